// Part of the backend stand-in: start-up values and registration (SMS code and its check, sign-up, push
// registration, profile pictures taken from a social network profile, first invitations, tracking).
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class RegisterApi implements BackendServer.Module {
    /**
     * The text of the app's own verification SMS (R.string.register_sms_auth_sms_message): the app
     * recognises it by the word ExampleApp and a 4 to 6 digit code between non-digits.
     */
    static final String SMS_TEXT = "Your ExampleApp verification code is %s. Enter it in the app to finish signing up.";
    /** The first invitations sent by SMS (invite_first_sent): phone, to, user_country. */
    public static final List<Map<String, String>> firstInvites = new ArrayList<>();
    /** Rubies an inviter gets when a number invited with a link signs up (ruby_invite_join). */
    static final int INVITE_REWARD = 5;
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/register/init", request -> ok(obj(
                "ruby_invite_join", (float) INVITE_REWARD, "join_btn", true, "fb_join_btn", true,
                "ruby_student_en_intermediate", 10, "ruby_student_en_advanced", 20,
                "student_en_intermediate_second", 60, "student_en_advanced_second", 60,
                "en_intermediate_total_cnt", store.users.size(), "en_advanced_total_cnt", store.users.size(),
                "random_total_cnt", store.users.size())));
        server.route("testphone/*", request -> {
            String number = request.path.substring(request.path.lastIndexOf('/') + 1);
            return obj("row", obj("testphone", store.testPhones.contains(number)));
        });
        // The app sends the SMS to its own line itself, unless it asks the server to send it.
        // Without a SIM it asks the server directly, which then makes the code.
        server.route("apis/app/auth_number_request", request -> {
            String phone = request.get("phone");
            if (phone == null || phone.isEmpty()) {
                return result(2001);
            }
            String code = newCode(store, phone);
            if ("1".equals(request.get("request_sms_send"))) {
                sendSms(store, phone, code);
                return obj("result", 1000, "one", "smsserversent");
            }
            return obj("result", 1000, "one", code);
        });
        server.route("apis/app/sms_request_from_server", request -> {
            String phone = request.get("phone", "").replace("+", "");
            if (phone.isEmpty()) {
                return result(2001);
            }
            String code = store.pendingCodes.get(phone);
            sendSms(store, phone, code == null ? newCode(store, phone) : code);
            return result(1000);
        });
        server.route("apis/app/auth_number_check", request -> {
            String phone = request.get("phone");
            String code = phone == null ? null : store.pendingCodes.get(phone);
            if (code == null || !code.equals(request.get("encoded"))) {
                return result(2002);
            }
            store.pendingCodes.remove(phone);
            Store.User user = store.userFor(phone);
            return ok(UpkeepApi.withServers(userRow(store, user)));
        });
        server.route("apis/app/signup_complete", request -> {
            Store.User user = store.byPhone(request.get("phone"));
            if (user == null || user.hashkey == null || !user.hashkey.equals(request.get("hashkey"))) {
                return result(4003);
            }
            SettingsApi.updateProfile(user, request);
            user.lang = request.get("lang", user.lang);
            user.country = request.get("user_country", user.country);
            user.device.putAll(request.params);
            user.signedUp = true;
            PurchaseApi.rewardInviters(store, user, INVITE_REWARD);
            return ok(new LinkedHashMap<>());
        });
        // The pictures of a social network profile become the user's profile pictures, in order.
        server.route("sns/images", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            List<String> images = new ArrayList<>();
            for (int i = 0; request.get("image" + i) != null; i++) {
                images.add(request.get("image" + i));
            }
            if (!images.isEmpty()) {
                user.images = images;
                user.imagesIcon = new ArrayList<>(images);
            }
            return ok(obj("images", user.images, "images_icon", user.imagesIcon));
        });
        // Push registration of the signed-in device; an empty id ends it.
        server.route("apis/app/gcm_register", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            user.device.put("reg_id", request.get("reg_id", ""));
            return result(1000);
        });
        server.route("apis/app/invite_first_sent", request -> {
            if (request.user() == null) {
                return result(4003);
            }
            synchronized (firstInvites) {
                firstInvites.add(fields(request, "phone", "to", "user_country"));
            }
            return result(1000);
        });
        // The app times this answer to pick the nearest API server.
        server.route("apis/info/ping", request -> "pong");
        server.route("apis/app/join_tracking", request -> {
            synchronized (store.joinTracking) {
                store.joinTracking.add(new LinkedHashMap<>(request.params));
            }
            return result(1000);
        });
    }

    private String newCode(Store store, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        store.pendingCodes.put(phone, code);
        return code;
    }

    private static Map<String, String> fields(BackendServer.Request request, String... keys) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String key : keys) {
            row.put(key, request.get(key, ""));
        }
        return row;
    }

    private static void sendSms(Store store, String phone, String code) {
        store.smsOutbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(String.format(SMS_TEXT, code));
    }

    /** The profile row that SMS auth hands the app. */
    static Map<String, Object> userRow(Store store, Store.User user) {
        List<String> images = user.images;
        return obj("hashkey", user.hashkey, "name", user.name, "en_name", user.enName,
                "image", images.isEmpty() ? "" : images.get(0), "image_icon", user.imagesIcon.isEmpty() ? "" : user.imagesIcon.get(0),
                "images", BackendServer.GSON.toJson(images), "images_icon", BackendServer.GSON.toJson(user.imagesIcon),
                "sip_id", user.sipId, "sip_password", user.sipPassword, "sip_domain", store.sipDomain,
                "client_id", String.valueOf(user.id), "birth", user.birth, "gender", user.gender, "school", user.school,
                "job", user.job, "aboutme", user.aboutme, "passcall_user", "false", "tutor_status", user.tutorStatus,
                "tutor_group", user.tutorGroup, "use_msg", user.useMsg);
    }
}
