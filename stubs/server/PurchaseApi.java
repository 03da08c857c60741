// Part of the backend stand-in: purchases and rewards (the ruby and credit products of the store, the
// purchases the app reports after the store completes them, the ruby balance, the store review reward),
// invitation links, and the ranking of users by the credit they earned.
package server;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class PurchaseApi implements BackendServer.Module {

    /** The unit of credit balances and credit product prices. */
    public static final String CREDIT_UNIT = "USD";
    /** Rubies given once for a review in the store (the free ruby screen shows the same 30). */
    public static final int REVIEW_REWARD = 30;
    /** Rows of the credit ranking per page. */
    public static final int RANKING_PAGE_SIZE = 10;

    /** Ruby products: the id ends in the number of rubies (the chat price screen reads it from there). */
    public static final int[] RUBY_PACKS = {10, 30, 50, 100, 300, 500};
    /** Price of ten rubies, in won for Korean users, in dollars for the others. */
    private static final float TEN_RUBIES_KRW = 1100f;
    private static final float TEN_RUBIES_USD = 0.99f;
    /** Credit products: the id ends in the dollars of credit they give, at that price. */
    public static final int[] CREDIT_PACKS = {5, 10, 20};

    /** An invitation link handed out by invite_permalink_sent. */
    public static class Invite {
        public final int from;
        public final String to;
        public final String country;
        public final String permalink;
        /** Whether the inviter got the reward for this invitation. */
        boolean rewarded;

        Invite(int from, String to, String country, String permalink) {
            this.from = from;
            this.to = to;
            this.country = country;
            this.permalink = permalink;
        }
    }

    /** The invitation links handed out, oldest first. */
    public static final List<Invite> invites = new ArrayList<>();
    /** The store orders already added to a balance, so a purchase counts once. */
    private static final Set<String> creditedOrders = ConcurrentHashMap.newKeySet();

    public static String rubyProductId(int rubies) {
        return "ruby_" + rubies;
    }

    public static String creditProductId(int dollars) {
        return "credit_usd_" + dollars;
    }

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("rcall/items/iab", request -> {
            Store.User user = request.user();
            boolean korean = user != null && "KR".equals(user.country);
            List<Object> items = new ArrayList<>();
            for (int rubies : RUBY_PACKS) {
                float price = rubies / 10f * (korean ? TEN_RUBIES_KRW : TEN_RUBIES_USD);
                items.add(obj("product_id", rubyProductId(rubies), "title", rubies + " rubies",
                        "description", null, "price", price, "price_unit", korean ? "KRW" : "USD",
                        "currency", korean ? "KRW" : "USD"));
            }
            return ok(obj("items", items));
        });
        // A purchase the store completed: its data must name the product and token reported with it, the store
        // must have it recorded as paid, and each order adds to the balance once.
        server.route("rcall/iab", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Integer rubies = amount(request, "ruby_", RUBY_PACKS);
            if (rubies == null) {
                return result(2001);
            }
            synchronized (user) {
                user.ruby += rubies;
                return ok(obj("amount", rubies, "remain_ruby", (float) user.ruby));
            }
        });
        server.route("credit/iab", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Integer dollars = amount(request, "credit_usd_", CREDIT_PACKS);
            if (dollars == null) {
                return result(2001);
            }
            // The premium API keeps the credit account that calls spend.
            PremiumApi.Account account = PremiumApi.account(user);
            synchronized (account) {
                account.add("purchase", dollars);
                return ok(obj("credit", account.credit, "credit_unit", CREDIT_UNIT));
            }
        });
        server.route("apis/rcall/play_review", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (user) {
                if (user.reviewRewarded) {
                    return result(2002);
                }
                user.reviewRewarded = true;
                user.ruby += REVIEW_REWARD;
                return ok(obj("amount", REVIEW_REWARD, "remain_ruby", (float) user.ruby));
            }
        });
        server.route("apis/rcall/credit_ranking", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            List<Store.User> ranked = new ArrayList<>();
            for (Store.User other : store.users.values()) {
                if (other.tutorCredit > 0) {
                    ranked.add(other);
                }
            }
            ranked.sort(Comparator.comparingDouble((Store.User other) -> -other.tutorCredit)
                    .thenComparingInt(other -> other.id));
            int page = Math.max(1, request.getInt("page", 1));
            int from = Math.min(ranked.size(), (page - 1) * RANKING_PAGE_SIZE);
            int to = Math.min(ranked.size(), from + RANKING_PAGE_SIZE);
            List<Object> rows = new ArrayList<>();
            for (int i = from; i < to; i++) {
                rows.add(rankingRow(ranked.get(i), i + 1));
            }
            return ok(obj("total_cnt", ranked.size(), "last_page", to >= ranked.size(),
                    "user", rankingRow(user, ranked.indexOf(user) + 1), "ranking", rows));
        });
        // Each invitation gets its own link; the app sends it to the friend by SMS or a messenger.
        server.route("apis/app/invite_permalink_sent", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            Invite invite = new Invite(user.id, request.get("to", ""), request.get("user_country", ""),
                    "http://localhost/invite/" + code);
            synchronized (invites) {
                invites.add(invite);
            }
            return ok(obj("permalink", invite.permalink));
        });
    }

    /** Each inviter whose link went to the user's number gets the reward, once for each invitation. */
    static void rewardInviters(Store store, Store.User user, int reward) {
        synchronized (invites) {
            for (Invite invite : invites) {
                Store.User inviter = store.byId(invite.from);
                if (!invite.rewarded && inviter != null && user.phone.equals(CallApi.normalize(invite.to, invite.country))) {
                    invite.rewarded = true;
                    synchronized (inviter) {
                        inviter.ruby += reward;
                    }
                }
            }
        }
    }

    /**
     * The amount the reported product gives, or null when the product is unknown, the purchase data does
     * not match what was reported with it, the store did not record the order as paid, or the order was
     * already added.
     */
    private static Integer amount(BackendServer.Request request, String prefix, int[] packs) {
        String productId = request.get("product_id", "");
        String orderId = request.get("order_id", "");
        JsonObject data;
        try {
            data = JsonParser.parseString(request.get("purchase_data", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        String token = request.get("purchase_token", "");
        if (!productId.equals(string(data, "productId")) || !orderId.equals(string(data, "orderId"))
                || !token.equals(string(data, "purchaseToken"))
                || !InAppBillingService.getInstance().isPaid(productId, orderId, token)) {
            return null;
        }
        for (int pack : packs) {
            if (productId.equals(prefix + pack)) {
                return creditedOrders.add(orderId) ? pack : null;
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static Map<String, Object> rankingRow(Store.User user, int no) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("client_id", user.sipId);
        row.put("name", user.name);
        row.put("image_icon", user.imagesIcon.isEmpty() ? "" : user.imagesIcon.get(0));
        row.put("credit", user.tutorCredit);
        row.put("no", no);
        return row;
    }
}
