// Part of the backend stand-in: start-up values and registration (SMS code, check, sign-up, tracking).
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

class RegisterApi implements BackendServer.Module {
    /** The app recognises its own SMS by this word and a 4 to 6 digit code between non-digits. */
    static final String SMS_TEXT = "ExampleApp code: %s .";
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/register/init", request -> ok(obj(
                "ruby_invite_join", 5.0f, "join_btn", true, "fb_join_btn", true,
                "ruby_student_en_intermediate", 10, "ruby_student_en_advanced", 20,
                "student_en_intermediate_second", 60, "student_en_advanced_second", 60,
                "en_intermediate_total_cnt", store.users.size(), "en_advanced_total_cnt", store.users.size(),
                "random_total_cnt", store.users.size())));
        server.route("testphone/*", request -> {
            String number = request.path.substring(request.path.lastIndexOf('/') + 1);
            return obj("row", obj("testphone", store.testPhones.contains(number)));
        });
        // The app sends the SMS to its own line itself, unless it asks the server to send it.
        server.route("apis/app/auth_number_request", request -> {
            String phone = request.get("phone");
            if (phone == null || phone.isEmpty()) {
                return result(2001);
            }
            String code = String.format("%04d", random.nextInt(10000));
            store.pendingCodes.put(phone, code);
            if ("1".equals(request.get("request_sms_send"))) {
                sendSms(store, phone, code);
                return obj("result", 1000, "one", "smsserversent");
            }
            return obj("result", 1000, "one", code);
        });
        server.route("apis/app/sms_request_from_server", request -> {
            String phone = request.get("phone", "").replace("+", "");
            String code = store.pendingCodes.get(phone);
            if (code == null) {
                return result(2001);
            }
            sendSms(store, phone, code);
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
            return ok(userRow(store, user));
        });
        server.route("apis/app/signup_complete", request -> {
            Store.User user = store.byPhone(request.get("phone"));
            if (user == null || user.hashkey == null || !user.hashkey.equals(request.get("hashkey"))) {
                return result(4003);
            }
            user.name = request.get("name", user.name);
            user.gender = request.get("gender", user.gender);
            user.birth = request.get("birth", user.birth);
            user.school = request.get("school", user.school);
            user.job = request.get("job", user.job);
            user.aboutme = request.get("aboutme", user.aboutme);
            user.lang = request.get("lang", user.lang);
            user.country = request.get("user_country", user.country);
            user.enName = request.get("en_name", user.enName);
            user.device.putAll(request.params);
            user.signedUp = true;
            return ok(new LinkedHashMap<>());
        });
        server.route("apis/app/join_tracking", request -> {
            synchronized (store.joinTracking) {
                store.joinTracking.add(new LinkedHashMap<>(request.params));
            }
            return result(1000);
        });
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
