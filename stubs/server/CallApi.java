// Part of the backend stand-in: free calls (the callee lookup, the refresh that wakes the callee's
// phone, the switch to a regular call, the end-of-call push, number info) and the call logs on the
// log server.
package server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class CallApi implements BackendServer.Module {
    /**
     * The time a callee's phone takes to wake on the refresh push and register with the SIP
     * server, before the caller hears that the callee is ready.
     */
    static final long WAKE_MILLIS = 500;

    /** Call quality logs and error logs as the log server got them, in order. */
    public static final List<Map<String, String>> callLogs = new ArrayList<>();
    public static final List<Map<String, String>> errorLogs = new ArrayList<>();

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        // The app's profile lookup by number: who the number belongs to and whether they use the app.
        server.route("apis/app/find_user_info", request -> {
            Store.User user = store.byPhone(request.get("phone"));
            boolean member = user != null && user.signedUp;
            if (!member) {
                return ok(obj("name", "", "image", "default", "image_icon", "default",
                        "bridge_user", false, "available", false, "is_using_bridge", false));
            }
            Map<String, Object> row = obj("name", user.name, "image", first(user.images), "image_icon", first(user.imagesIcon),
                    "bridge_user", true, "available", true, "is_using_bridge", true);
            // The app the user signed up with, when the sign-up said.
            if (user.device.containsKey("app_ver") && user.device.containsKey("os_type")) {
                row.put("app_ver", user.device.get("app_ver"));
                row.put("os_type", user.device.get("os_type"));
            }
            return ok(row);
        });
        // The caller asks the server to wake the callee's phone (the app's call screen, and its
        // dialer interception which asks with the number as dialed).
        // A channel call's refresh reaches the channel's host (PcallApi); any other, the callee.
        server.route("apis/app/refresh_request", request -> "pcall".equals(request.get("call_type"))
                ? PcallApi.refreshHost(request) : refresh(store, request));
        server.route("apis/app/refresh_request_userinfo", request -> refresh(store, request));
        // The caller wants the free call turned into a regular call. No code of the callee's app handles a
        // push of it, so only the answer tells whether the callee can take one.
        server.route("apis/app/change_to_pstn", request -> {
            Store.User caller = request.user();
            Store.User callee = store.byPhone(request.get("phone"));
            if (caller == null) {
                return result(4003);
            }
            if (callee == null || !callee.signedUp) {
                return result(4002);
            }
            return result(1000);
        });
        // One side ended a free call: the other side's phone is told.
        server.route("apis/app/end_call_push", request -> {
            Store.User caller = request.user();
            Store.User other = store.byPhone(request.get("phone"));
            if (caller == null) {
                return result(4003);
            }
            if (other != null) {
                PushApi.send(other, "type", "end_call", "phone", caller.phone);
            }
            return result(1000);
        });
        // What the server knows of a number: the campaign that advertises it (a sponsor), else the shop the
        // search engine lists under it (local) with its reviews; the campaign is "null" when there is none.
        server.route("apis/search/number_info", request -> {
            String phone = request.get("phone", "");
            Store.User asking = request.user();
            // the number as dialed, read in the asking user's country
            Predicate<String> asked = number -> number != null && (asking == null ? number.equals(phone)
                    : normalize(number, asking).equals(normalize(phone, asking)));
            RecentApi.Campaign campaign = RecentApi.campaign(asked);
            FriendsApi.Shop shop = FriendsApi.shop(asked);
            Map<String, Object> row = obj("phone", phone, "campaign", "null");
            if (campaign != null) {
                Map<String, Object> shown = RecentApi.row(campaign);
                shown.put("_id", BackendServer.GSON.toJson(obj("$oid", campaign.id)));
                row.putAll(obj("campaign", shown, "type", "sponsor", "call_count", shown.get("call_count"),
                        "avg_rate", shown.get("avg_rate"), "rvw_cnt", shown.get("rvw_cnt")));
            } else if (shop != null) {
                List<FriendsApi.Review> reviews = FriendsApi.reviewsOf(shop.phone);
                row.putAll(obj("type", "local", "avg_rate", FriendsApi.averageRate(reviews),
                        "rvw_cnt", String.valueOf(reviews.size()), "x", String.valueOf(shop.longitude),
                        "y", String.valueOf(shop.latitude)));
            }
            return ok(row);
        });
        server.route("apis/app/call_log", request -> {
            synchronized (callLogs) {
                callLogs.add(new LinkedHashMap<>(request.params));
            }
            return result(1000);
        });
        server.route("apis/app/error_log", request -> {
            synchronized (errorLogs) {
                errorLogs.add(new LinkedHashMap<>(request.params));
            }
            return result(1000);
        });
    }

    /**
     * The callee's phone is told the SIP server to register at, and who calls; the caller is told that domain
     * (3100) and, once the callee is up, that the callee is ready.
     */
    static Object refresh(Store store, BackendServer.Request request) {
        Store.User caller = request.user();
        if (caller == null) {
            return result(4003);
        }
        Store.User callee = store.byPhone(normalize(request.get("phone", ""), caller));
        if (callee == null || !callee.signedUp) {
            return result(4054);
        }
        PushApi.send(callee, "type", "refresh", "domain", store.sipDomain, "phone", caller.phone);
        PushApi.send(callee, "type", "call", "incoming_number", caller.phone);
        PushApi.send(caller, WAKE_MILLIS, "type", "refresh_result", "state", "CONNECTION_OK", "phone", callee.phone);
        Map<String, Object> answer = result(3100);
        List<Object> rows = new ArrayList<>();
        rows.add(obj("domain", store.sipDomain));
        answer.put("rows", rows);
        return answer;
    }

    /**
     * A number as dialed (e.g. 010-2000-0002) in the international form the users are kept by
     * (821020000002), read in the caller's country.
     */
    static String normalize(String number, Store.User caller) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return normalize(number, util.getRegionCodeForNumber(util.parse("+" + caller.phone, null)));
        } catch (NumberParseException e) {
            return number;
        }
    }

    /** A number as dialed, read in the given country, in the international form the users are kept by. */
    static String normalize(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberParseException e) {
            return number;
        }
    }

    private static String first(List<String> images) {
        return images.isEmpty() ? "default" : images.get(0);
    }
}
