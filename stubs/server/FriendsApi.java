// Part of the backend stand-in: contact sync (which numbers belong to app users), blocks, the shop search
// engine and shop reviews.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class FriendsApi implements BackendServer.Module {
    /** Reviews one page of get_reviews holds; get_review_row_number tells the app. */
    static final int REVIEW_ROWS = 10;
    /** Shops one page of search_engine holds. */
    static final int SEARCH_ROWS = 20;

    /** A shop the search engine lists. */
    public static class Shop {
        public String name;
        public String phone;
        public String address;
        public String category;
        public double latitude;
        public double longitude;
    }

    /** A review of a shop, one per user and shop. */
    public static class Review {
        public String userPhone;
        public String shopPhone;
        public String name;
        public float rate;
        public String content;
        public long time;
    }

    /** The shops the search engine knows, by number; a directory, filled by whoever runs the server. */
    private static final Map<String, Shop> shops = new ConcurrentHashMap<>();
    private static final List<Review> reviews = new CopyOnWriteArrayList<>();
    /** Client ids each user blocked, by the user's id. */
    private static final Map<Integer, Set<String>> blocked = new ConcurrentHashMap<>();

    /** Puts a shop into the search engine's directory. */
    public static Shop addShop(String name, String phone, String address, String category, double latitude, double longitude) {
        Shop shop = new Shop();
        shop.name = name;
        shop.phone = phone;
        shop.address = address;
        shop.category = category;
        shop.latitude = latitude;
        shop.longitude = longitude;
        shops.put(phone, shop);
        return shop;
    }

    /** The shop the search engine lists under the number, or null. */
    static Shop shop(Predicate<String> number) {
        for (Shop shop : shops.values()) {
            if (number.test(shop.phone)) {
                return shop;
            }
        }
        return null;
    }

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        // The body is the app's {"phone": [...]} encrypted with a key made from the hashkey; so is the answer.
        server.route("apis/app/sync_enc", request -> {
            Store.User user = request.user();
            if (user == null || request.get("enc") == null) {
                return result(4003);
            }
            String key = syncKey(user.hashkey);
            JsonObject body = JsonParser.parseString(decrypt(request.get("enc"), key)).getAsJsonObject();
            Map<String, Object> answer = ok(obj("users", syncRows(store, user, body.getAsJsonArray("phone"))));
            PushApi.addOrders(request, answer);
            return encrypt(BackendServer.GSON.toJson(answer), key);
        });
        server.route("apis/app/sync", request -> {
            Store.User user = request.user();
            if (user == null || request.json == null) {
                return result(4003);
            }
            return ok(obj("users", syncRows(store, user, request.json.getAsJsonObject().getAsJsonArray("phone"))));
        });
        server.route("apis/call/block", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            blockedBy(user).add(request.get("other_id", ""));
            return result(1000);
        });
        server.route("apis/call/unblock", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            blockedBy(user).remove(request.get("other_id", ""));
            return result(1000);
        });
        server.route("apis/call/block_list", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            List<Map<String, Object>> users = new ArrayList<>();
            for (String clientId : blockedBy(user)) {
                Store.User other = byClientId(store, clientId);
                if (other != null) {
                    users.add(obj("client_id", clientId, "image_icon", other.imagesIcon.isEmpty() ? "default" : other.imagesIcon.get(0),
                            "name", other.name, "phone", other.phone));
                }
            }
            return ok(obj("users", users));
        });
        server.route("apis/search/search_engine", request -> {
            String keyword = request.get("keyword", "").toLowerCase(Locale.ROOT);
            boolean located = request.get("x") != null && request.get("y") != null;
            double latitude = located ? Double.parseDouble(request.get("y")) : 0;
            double longitude = located ? Double.parseDouble(request.get("x")) : 0;
            List<Shop> found = new ArrayList<>();
            for (Shop shop : shops.values()) {
                if (!keyword.isEmpty() && (shop.name.toLowerCase(Locale.ROOT).contains(keyword)
                        || shop.category.toLowerCase(Locale.ROOT).contains(keyword)
                        || shop.address.toLowerCase(Locale.ROOT).contains(keyword))) {
                    found.add(shop);
                }
            }
            Collections.sort(found, Comparator.comparing(shop -> shop.name));
            if (located) {
                Collections.sort(found, Comparator.comparingDouble(shop -> distanceKm(latitude, longitude, shop)));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            int page = request.getInt("page", 0);
            for (int i = page * SEARCH_ROWS; i < found.size() && i < (page + 1) * SEARCH_ROWS; i++) {
                Shop shop = found.get(i);
                List<Review> shopReviews = reviewsOf(shop.phone);
                rows.add(obj("phone", shop.phone, "tel", shop.phone, "name", shop.name, "address", shop.address,
                        "roadAddress", shop.address, "type", "local", "x", String.valueOf(shop.longitude),
                        "y", String.valueOf(shop.latitude), "locs", List.of(shop.longitude, shop.latitude),
                        "category", List.of(shop.category), "distance", located ? distanceKm(latitude, longitude, shop) : 0,
                        "avg_rate", averageRate(shopReviews), "rvw_cnt", String.valueOf(shopReviews.size())));
            }
            Map<String, Object> answer = result(1000);
            answer.put("rows", rows);
            return answer;
        });
        server.route("apis/search/get_store_info", request -> {
            List<Review> shopReviews = reviewsOf(request.get("phone"));
            return ok(obj("avg_rate", averageRate(shopReviews), "rvw_cnt", String.valueOf(shopReviews.size())));
        });
        server.route("apis/search/get_review_row_number", request -> ok(obj("review_row_cnt", String.valueOf(REVIEW_ROWS))));
        server.route("apis/search/get_reviews", request -> {
            List<Review> shopReviews = reviewsOf(request.get("phone_local"));
            Comparator<Review> newest = Comparator.comparingLong(review -> -review.time);
            if ("rd".equals(request.get("type"))) {
                shopReviews.sort(Comparator.<Review>comparingDouble(review -> -review.rate).thenComparing(newest));
            } else {
                shopReviews.sort(newest);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            int page = request.getInt("page", 0);
            for (int i = page * REVIEW_ROWS; i < shopReviews.size() && i < (page + 1) * REVIEW_ROWS; i++) {
                rows.add(reviewRow(shopReviews.get(i)));
            }
            Map<String, Object> answer = result(1000);
            answer.put("rows", rows);
            return answer;
        });
        server.route("apis/search/get_written_review", request -> {
            Review review = find(request.get("phone_user"), request.get("phone_local"));
            return ok(review == null ? null : reviewRow(review));
        });
        server.route("apis/search/upload_review", request -> {
            String userPhone = request.get("phone_user");
            String shopPhone = request.get("phone_local");
            if (userPhone == null || shopPhone == null) {
                return result(2001);
            }
            Review review = find(userPhone, shopPhone);
            if (review == null) {
                review = new Review();
                review.userPhone = userPhone;
                review.shopPhone = shopPhone;
                reviews.add(review);
            }
            review.name = request.get("name", "");
            review.rate = Float.parseFloat(request.get("rate", "0"));
            review.content = request.get("content", "");
            review.time = System.currentTimeMillis();
            return result(1000);
        });
        server.route("apis/search/remove_review", request -> {
            Review review = find(request.get("phone_user"), request.get("phone_local"));
            if (review == null) {
                return result(2001);
            }
            reviews.remove(review);
            return result(1000);
        });
    }

    /**
     * One row for each number the app sent. Numbers of app users carry the user's id (as the "_id" object
     * the app reads), name, picture, client id and whether the asking user blocked them.
     */
    private static List<Map<String, Object>> syncRows(Store store, Store.User asking, JsonArray phones) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement element : phones) {
            String phone = element.getAsString();
            Store.User user = store.byPhone(phone);
            if (user == null || user == asking) {
                rows.add(obj("phone", phone));
                continue;
            }
            rows.add(obj("_id", obj("$oid", String.format("%024x", user.id)), "phone", phone, "name", user.name,
                    "image", user.images.isEmpty() ? "default" : user.images.get(0),
                    "image_icon", user.imagesIcon.isEmpty() ? "default" : user.imagesIcon.get(0),
                    "os_type", user.device.getOrDefault("os_type", ""), "app_ver", user.device.getOrDefault("app_ver", ""),
                    "client_id", String.valueOf(user.id), "is_block", blockedBy(asking).contains(String.valueOf(user.id))));
        }
        return rows;
    }

    private static Set<String> blockedBy(Store.User user) {
        return blocked.computeIfAbsent(user.id, id -> ConcurrentHashMap.newKeySet());
    }

    private static Store.User byClientId(Store store, String clientId) {
        try {
            return store.byId(Integer.parseInt(clientId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The reviews the server holds for a shop, in the order they were first written. */
    public static List<Review> reviewsOf(String shopPhone) {
        List<Review> list = new ArrayList<>();
        for (Review review : reviews) {
            if (review.shopPhone.equals(shopPhone)) {
                list.add(review);
            }
        }
        return list;
    }

    private static Review find(String userPhone, String shopPhone) {
        for (Review review : reviews) {
            if (review.shopPhone.equals(shopPhone) && review.userPhone.equals(userPhone)) {
                return review;
            }
        }
        return null;
    }

    static String averageRate(List<Review> list) {
        float sum = 0;
        for (Review review : list) {
            sum += review.rate;
        }
        return String.format(Locale.ROOT, "%.1f", list.isEmpty() ? 0 : sum / list.size());
    }

    private static Map<String, Object> reviewRow(Review review) {
        return obj("phone_user", review.userPhone, "phone_local", review.shopPhone, "name", review.name,
                "rate", review.rate, "content", review.content,
                "reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(review.time)));
    }

    private static double distanceKm(double latitude, double longitude, Shop shop) {
        double dLat = Math.toRadians(shop.latitude - latitude);
        double dLng = Math.toRadians(shop.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(shop.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The sync key: the hashkey's MD5 in hex, 33 times over. */
    private static String syncKey(String hashkey) throws Exception {
        String key = hashkey;
        for (int i = 0; i < 33; i++) {
            key = hex(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)));
        }
        return key;
    }

    /** AES/CBC with a zero IV; the AES key is the hex of the first 8 bytes of the key's SHA-1. */
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.ISO_8859_1));
        byte[] aesKey = hex(Arrays.copyOf(sha1, 8)).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static String encrypt(String text, String key) throws Exception {
        return Base64.getMimeEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String decrypt(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
