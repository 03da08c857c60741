// Part of the backend stand-in: sponsored hot-call campaigns (info, call and click logs) and the
// profile of a call partner shown on the recent-call detail screen, with the rating the partner has in
// the chat channel asked for (random chat when none).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class RecentApi implements BackendServer.Module {

    /** A sponsored business line. Campaigns are set up on the server side, not by the app. */
    public static class Campaign {
        public String id;
        public String owner;
        public String ment;
        public String phone;
        public List<String> images = new ArrayList<>();
        public String bizTime = "";
        public String bizAddress = "";
        public List<String> bizLocs = new ArrayList<>();
        public float avgRate;
        public int reviewCount;
        /** The calls reported through call_log, with their parameters. */
        public final List<Map<String, String>> callLogs = new ArrayList<>();
        /** The detail views reported through detail_log, with their parameters. */
        public final List<Map<String, String>> detailLogs = new ArrayList<>();
    }

    /** Campaigns by id. */
    public static final Map<String, Campaign> campaigns = new ConcurrentHashMap<>();
    /** The last location each user sent (longitude, latitude), by user id. */
    private final Map<Integer, float[]> locations = new ConcurrentHashMap<>();

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/search/campaign_info", request -> {
            Campaign campaign = campaigns.get(request.get("_id", ""));
            return ok(campaign == null ? null : row(campaign));
        });
        server.route("apis/campaign/call_log", request -> log(request, true));
        server.route("apis/campaign/detail_log", request -> log(request, false));
        server.route("apis/rcall/other_user_profile", request -> {
            Store.User me = request.user();
            if (me == null) {
                return result(4003);
            }
            float[] here = {parse(request.get("city_x")), parse(request.get("city_y"))};
            locations.put(me.id, here);
            Store.User other;
            try {
                other = store.byId(Integer.parseInt(request.get("client_id", "")));
            } catch (NumberFormatException e) {
                other = null;
            }
            if (other == null) {
                return ok(null);
            }
            float[] there = locations.getOrDefault(other.id, new float[] {0, 0});
            return ok(obj("name", other.name, "gender", other.gender, "school", other.school, "job", other.job,
                    "aboutme", other.aboutme, "country", other.country, "images", other.images,
                    "images_icon", other.imagesIcon,
                    "city", obj("city", "", "lang", other.lang, "x", there[0], "y", there[1]),
                    "distance", distanceKm(here, there),
                    "rating", RcallApi.rating(other, request.get("channel", "").isEmpty() ? RcallApi.RANDOM : request.get("channel"))));
        });
    }

    /** The campaign as campaign_info and number_info show it. */
    static Map<String, Object> row(Campaign campaign) {
        Map<String, Object> row = obj("_id", campaign.id, "owner", campaign.owner, "ment", campaign.ment,
                "phone", campaign.phone, "images", campaign.images, "biz_time", campaign.bizTime,
                "biz_address", campaign.bizAddress);
        if (!campaign.bizLocs.isEmpty()) {
            row.put("biz_locs", campaign.bizLocs);
        }
        synchronized (campaign) {
            row.put("call_count", String.valueOf(campaign.callLogs.size()));
        }
        if (campaign.reviewCount > 0) {
            row.put("rvw_cnt", String.valueOf(campaign.reviewCount));
            row.put("avg_rate", String.valueOf(campaign.avgRate));
        }
        return row;
    }

    /** The campaign of the business line that the number is, or null. */
    static Campaign campaign(Predicate<String> number) {
        for (Campaign campaign : campaigns.values()) {
            if (number.test(campaign.phone)) {
                return campaign;
            }
        }
        return null;
    }

    private static Map<String, Object> log(BackendServer.Request request, boolean call) {
        Campaign campaign = campaigns.get(request.get("_id", ""));
        if (campaign == null) {
            return result(2001);
        }
        synchronized (campaign) {
            (call ? campaign.callLogs : campaign.detailLogs).add(new LinkedHashMap<>(request.params));
        }
        return result(1000);
    }

    private static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance between two (longitude, latitude) points. */
    private static float distanceKm(float[] a, float[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (6371 * 2 * Math.asin(Math.sqrt(h)));
    }
}
