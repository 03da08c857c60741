// Part of the backend stand-in: the premium call and credit API (the signed registration of the Sinch client,
// the credit balance and its check before a call, call durations billed against the balance, price lists,
// coupons, the credit products) and the web pages of the credit screens. The premium service learns of a
// call's progress from the Sinch stand-in, as a real backend hears of it from the calling service.
package server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.RemoteSide;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class PremiumApi implements BackendServer.Module {

    /** The currency of balances, prices and products. */
    public static final String UNIT = "USD";

    /** A user's credit account. */
    public static class Account {
        public float credit;
        /** The sequence of the last signed registration. */
        int sequence;
        /** Billed calls by call id, in the order they were first billed. */
        final Map<String, BilledCall> calls = new LinkedHashMap<>();
        /** Credit added: when, how and how much. */
        final List<Object[]> additions = new ArrayList<>();
        final Set<String> usedCoupons = new HashSet<>();

        void add(String source, float amount) {
            credit += amount;
            additions.add(new Object[] {System.currentTimeMillis(), source, amount});
        }
    }

    /** A call as billed so far. */
    public static class BilledCall {
        public String to;
        public long started;
        public int seconds;
        public float cost;
        public String lastEvent;
        /** The minutes billed. */
        int minutes;
        /** Whether the call had ended when it was last billed. */
        boolean ended;
    }

    /** Price per started minute, by region, for mobile and fixed lines. */
    private static final Map<String, float[]> RATES = new LinkedHashMap<>();
    /** For any region not listed. */
    private static final float[] OTHER_RATE = {0.20f, 0.20f};
    /** Coupon codes and the credit each gives, once per user. */
    private static final Map<String, Float> COUPONS = new LinkedHashMap<>();
    /** The credit products of the store: product id and the credit it buys, which is also its price. */
    private static final Object[][] PRODUCTS = {
            {"credit_usd_5", 5f},
            {"credit_usd_10", 10f},
            {"credit_usd_20", 20f},
    };

    static {
        RATES.put("US", new float[] {0.02f, 0.02f});
        RATES.put("CA", new float[] {0.02f, 0.02f});
        RATES.put("CN", new float[] {0.03f, 0.02f});
        RATES.put("KR", new float[] {0.06f, 0.04f});
        RATES.put("JP", new float[] {0.12f, 0.06f});
        COUPONS.put("Z92EW", 1f);
        COUPONS.put("77", 1f);
    }

    /** Accounts by user id. */
    private static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    private static final byte[] SIGNING_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(SIGNING_KEY);
    }

    public static Account account(Store.User user) {
        return accounts.computeIfAbsent(user.id, id -> new Account());
    }

    /** The call as the premium service billed it, or null. */
    public static BilledCall billedCall(Store.User user, String callId) {
        Account account = account(user);
        synchronized (account) {
            return account.calls.get(callId);
        }
    }

    @Override
    public void register(BackendServer server) {
        // Every second the service bills the calls its users placed that go on, as the minutes start.
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread meter = new Thread(task, "premium call meter");
            meter.setDaemon(true);
            return meter;
        }).scheduleWithFixedDelay(() -> {
            for (Map.Entry<Integer, Account> account : accounts.entrySet()) {
                Store.User user = Store.get().byId(account.getKey());
                if (user != null) {
                    for (Call call : RemoteSide.placedCalls(user.phone)) {
                        bill(account.getValue(), call.getCallId());
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        server.route("token", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Account account = account(user);
            int sequence;
            synchronized (account) {
                sequence = ++account.sequence;
            }
            return ok(obj("signature", sign(user.phone + ":" + sequence), "nonce", sequence));
        });
        server.route("credit", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Account account = account(user);
            synchronized (account) {
                settle(account);
                return ok(obj("credit", account.credit, "credit_unit", UNIT));
            }
        });
        // A call may start while the balance pays for its first minute.
        server.route("credit/validate", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Account account = account(user);
            float minute = rate(request.get("to", ""));
            synchronized (account) {
                settle(account);
                return ok(obj("validation", account.credit >= minute));
            }
        });
        server.route("credit/items/iab", request -> {
            List<Object> items = new ArrayList<>();
            for (Object[] product : PRODUCTS) {
                float credit = (Float) product[1];
                items.add(obj("product_id", product[0], "title", format(credit) + " credit",
                        "description", "Premium call credit of " + format(credit), "price", credit,
                        "price_unit", UNIT, "currency", UNIT));
            }
            return ok(obj("items", items));
        });
        server.route("call/duration", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            BilledCall call = bill(account(user), request.get("callid", ""));
            if (call == null) {
                return result(2001);
            }
            return ok(obj("duration", (float) call.seconds, "last_event", call.lastEvent));
        });
        server.route("api/price_list/*", request -> {
            String region = request.path.substring(request.path.lastIndexOf('/') + 1).toUpperCase(Locale.ROOT);
            float[] rates = RATES.get(region);
            if (rates == null) {
                return result(2001);
            }
            List<Object> rows = new ArrayList<>();
            rows.add(obj("country", region, "mobile", format(rates[0]), "landline", format(rates[1])));
            return obj("result", 1000, "rows", rows);
        });
        server.route("api/check_coupon", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            return result(couponState(account(user), request.get("code", "")));
        });
        server.route("api/use_coupon", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            return result(useCoupon(account(user), request.get("code", "")));
        });
        server.route("webview/call_history", request -> page(request, "Call history", PremiumApi::callHistory));
        server.route("webview/credit_history", request -> page(request, "Credit history", PremiumApi::creditHistory));
        server.route("webview/coupon", request -> page(request, "Promotion code", PremiumApi::couponPage));
        // the settings tab's code entry: the same page and the same used codes
        server.route("apis/settings/coupon", request -> page(request, "Promotion code", PremiumApi::couponPage));
        server.route("webview/price_info", request -> page(request, "Call rates", (r, user, account, html) -> priceInfo(html)));
    }

    /**
     * Bills the seconds of a call that the Sinch stand-in reports, per started minute at the rate of
     * its destination; a call asked about again is billed only for its minutes not yet billed. A minute
     * the balance can't pay is not billed: the service ends the call there (DENIED, NOCREDIT).
     */
    static BilledCall bill(Account account, String callId) {
        Call call = RemoteSide.find(callId);
        if (call == null) {
            return null;
        }
        CallDetails details = call.getDetails();
        synchronized (account) {
            BilledCall billed = account.calls.get(callId);
            if (billed == null) {
                billed = new BilledCall();
                billed.to = call.getRemoteUserId();
                billed.started = details.getStartedTime() * 1000L;
                account.calls.put(callId, billed);
            }
            billed.seconds = details.getDuration();
            float rate = rate(billed.to);
            int started = (billed.seconds + 59) / 60 - billed.minutes;
            int paid = Math.max(0, Math.min(started, (int) (account.credit / rate + 0.001f)));
            account.credit -= paid * rate;
            billed.cost += paid * rate;
            billed.minutes += paid;
            boolean spent = paid < started || "NOCREDIT".equals(billed.lastEvent);
            if (spent) {
                RemoteSide.end(callId, CallEndCause.DENIED);
            }
            CallEndCause cause = details.getEndCause();
            billed.ended = cause != CallEndCause.NONE;
            if (spent) {
                billed.lastEvent = "NOCREDIT";
            } else if (cause != CallEndCause.NONE) {
                billed.lastEvent = cause.name();
            } else {
                billed.lastEvent = details.getEstablishedTime() != 0 ? "ANSWERED" : "PROGRESSING";
            }
            return billed;
        }
    }

    /** Bills the calls that were still going when they were last billed. */
    static void settle(Account account) {
        synchronized (account) {
            for (String callId : new ArrayList<>(account.calls.keySet())) {
                if (!account.calls.get(callId).ended) {
                    bill(account, callId);
                }
            }
        }
    }

    /** 1000 when the user may still use the coupon, 2001 for an unknown code, 2002 once used. */
    static int couponState(Account account, String code) {
        if (!COUPONS.containsKey(code)) {
            return 2001;
        }
        synchronized (account) {
            return account.usedCoupons.contains(code) ? 2002 : 1000;
        }
    }

    static int useCoupon(Account account, String code) {
        synchronized (account) {
            int state = couponState(account, code);
            if (state == 1000) {
                account.usedCoupons.add(code);
                account.add("Promotion code " + code, COUPONS.get(code));
            }
            return state;
        }
    }

    /** The price of a started minute to a number given with its country code, with or without "+". */
    static float rate(String number) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsed = util.parse(number.startsWith("+") ? number : "+" + number, "ZZ");
            float[] rates = RATES.getOrDefault(util.getRegionCodeForNumber(parsed), OTHER_RATE);
            return util.getNumberType(parsed) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE ? rates[1] : rates[0];
        } catch (NumberParseException e) {
            return OTHER_RATE[0];
        }
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String format(float amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    private interface Body {
        void write(BackendServer.Request request, Store.User user, Account account, StringBuilder html);
    }

    /** A plain HTML page for the user the hashkey in the address names. */
    private static String page(BackendServer.Request request, String title, Body body) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>");
        Store.User user = request.user();
        if (user == null) {
            html.append("<p>Unknown user.</p>");
        } else {
            Account account = account(user);
            synchronized (account) {
                settle(account);
                body.write(request, user, account, html);
            }
        }
        return html.append("</body></html>").toString();
    }

    private static void callHistory(BackendServer.Request request, Store.User user, Account account, StringBuilder html) {
        html.append("<p>Balance: ").append(format(account.credit)).append(' ').append(UNIT).append("</p>");
        html.append("<table><tr><th>Date</th><th>Number</th><th>Seconds</th><th>Cost</th></tr>");
        for (BilledCall call : account.calls.values()) {
            html.append("<tr><td>").append(date(call.started)).append("</td><td>").append(call.to)
                    .append("</td><td>").append(call.seconds).append("</td><td>").append(format(call.cost))
                    .append("</td></tr>");
        }
        html.append("</table>");
    }

    private static void creditHistory(BackendServer.Request request, Store.User user, Account account, StringBuilder html) {
        html.append("<table><tr><th>Date</th><th>Credit</th><th>Amount</th></tr>");
        for (Object[] addition : account.additions) {
            html.append("<tr><td>").append(date((Long) addition[0])).append("</td><td>").append(addition[1])
                    .append("</td><td>").append(format((Float) addition[2])).append(' ').append(UNIT)
                    .append("</td></tr>");
        }
        html.append("</table>");
    }

    /** The code typed into the page's form comes back to the page and is used at once. */
    private static void couponPage(BackendServer.Request request, Store.User user, Account account, StringBuilder html) {
        String code = request.get("code");
        if (code != null) {
            int state = useCoupon(account, code);
            html.append("<p>").append(state == 1000 ? "The credit was added."
                    : state == 2002 ? "This code was already used." : "This code is not valid.").append("</p>");
            if (state == 1000) {
                // the credit screens show the new balance
                html.append("<script>if (window.bridge) bridge.refreshCredit();</script>");
            }
        }
        html.append("<form method=\"get\"><input type=\"hidden\" name=\"hashkey\" value=\"").append(user.hashkey)
                .append("\"><input name=\"code\"><button type=\"submit\">Use</button></form>");
        html.append("<p>Codes used: ").append(account.usedCoupons.size()).append("</p>");
    }

    private static void priceInfo(StringBuilder html) {
        html.append("<p>Per started minute, in ").append(UNIT).append(".</p>");
        html.append("<table><tr><th>Country</th><th>Mobile</th><th>Landline</th></tr>");
        for (Map.Entry<String, float[]> rate : RATES.entrySet()) {
            html.append("<tr><td>").append(rate.getKey()).append("</td><td>").append(format(rate.getValue()[0]))
                    .append("</td><td>").append(format(rate.getValue()[1])).append("</td></tr>");
        }
        html.append("<tr><td>Other</td><td>").append(format(OTHER_RATE[0])).append("</td><td>")
                .append(format(OTHER_RATE[1])).append("</td></tr></table>");
    }
}
