// Part of the backend stand-in: the settings area (profile edit, the free-call settings the app reports,
// suggestions, deactivation, the notice list, the FAQ and about-us pages its WebViews show, and the
// latest release: the China build's check and the app's page on the app store).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.BackendServer.obj;
import static server.BackendServer.result;

public class SettingsApi implements BackendServer.Module {

    /** One notice of the notice list; reg_date is written "yyyy.MM.dd". */
    public static class Notice {
        public final String title;
        public final String regDate;
        public final String message;

        Notice(String title, String regDate, String message) {
            this.title = title;
            this.regDate = regDate;
            this.message = message;
        }
    }

    /** A question of the FAQ page with its answer. */
    public static class Question {
        public final String question;
        public final String answer;

        Question(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    /** The notices, newest first. */
    public static final List<Notice> notices = new ArrayList<>();
    /** The FAQ page, in the order it is shown. */
    public static final List<Question> questions = new ArrayList<>();
    /** The suggestions users sent, oldest first (each the posted fields). */
    public static final List<Map<String, String>> suggestions = new ArrayList<>();
    /** The deactivation reports, oldest first (each the posted fields). */
    public static final List<Map<String, String>> deactivations = new ArrayList<>();
    /** The free-call settings each user last reported (sp_use_bridge, sp_wifi_only), by user id. */
    public static final Map<Integer, Map<String, String>> freeCallSettings = new ConcurrentHashMap<>();
    /** The version of the latest release (the China build's check and the store page), or null before one is published. */
    public static volatile String latestRelease;

    static {
        questions.add(new Question("Are free calls really free?",
                "Calls between two users over Wi-Fi or mobile data cost nothing; mobile data may count against your plan."));
        questions.add(new Question("Why did my call go out as a regular call?",
                "When the free call service is off, or you allow Wi-Fi only and are on mobile data, calls go through your carrier."));
    }

    /** Publishes a notice; it becomes the newest. */
    public static synchronized void postNotice(String title, String regDate, String message) {
        notices.add(0, new Notice(title, regDate, message));
    }

    /** The user's profile as the request gives it: name, en_name, gender, birth, school, job, aboutme. */
    static void updateProfile(Store.User user, BackendServer.Request request) {
        user.name = request.get("name", user.name);
        user.enName = request.get("en_name", user.enName);
        user.gender = request.get("gender", user.gender);
        user.birth = request.get("birth", user.birth);
        user.school = request.get("school", user.school);
        user.job = request.get("job", user.job);
        user.aboutme = request.get("aboutme", user.aboutme);
    }

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/app/profile_update_info", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            updateProfile(user, request);
            return result(1000);
        });
        server.route("apis/app/user_sp", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Map<String, String> settings = new LinkedHashMap<>();
            settings.put("sp_use_bridge", request.get("sp_use_bridge"));
            settings.put("sp_wifi_only", request.get("sp_wifi_only"));
            freeCallSettings.put(user.id, settings);
            return result(1000);
        });
        // A plain suggestion is acknowledged without a row; the app then shows its thank-you text.
        server.route("apis/app/suggestion_submit", request -> {
            String message = request.get("message");
            if (message == null || message.isEmpty()) {
                return result(2001);
            }
            synchronized (suggestions) {
                suggestions.add(new LinkedHashMap<>(request.params));
            }
            return result(1000);
        });
        // The account goes with its report: the number signs up afresh next time.
        server.route("apis/app/deactivate_submit", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (deactivations) {
                deactivations.add(new LinkedHashMap<>(request.params));
            }
            store.users.remove(user.phone);
            freeCallSettings.remove(user.id);
            return result(1000);
        });
        server.route("apis/app/announcement", request -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            synchronized (SettingsApi.class) {
                for (Notice notice : notices) {
                    rows.add(obj("title", notice.title, "reg_date", notice.regDate, "message", notice.message));
                }
            }
            Map<String, Object> answer = result(1000);
            answer.put("rows", rows);
            return answer;
        });
        server.route("apis/app/faq", request -> {
            StringBuilder html = page("FAQ", request.get("lang", "en"));
            for (Question question : questions) {
                html.append("<h3>").append(escape(question.question)).append("</h3><p>")
                        .append(escape(question.answer)).append("</p>");
            }
            return html.append("</body></html>").toString();
        });
        server.route("apis/app/aboutus", request -> {
            StringBuilder html = page("About us", request.get("lang", "en"));
            html.append("<p>").append(store.users.size()).append(" people call their friends for free with us.</p>");
            return html.append("</body></html>").toString();
        });
        server.route("android_latest.php", request -> {
            String version = latestRelease;
            return version == null ? "" : "bridge_" + version + ".apk";
        });
        // The app's page on the app store, with the same latest release; none before one is published.
        server.route("store/apps/details", request -> {
            String version = latestRelease;
            return version == null ? BackendServer.NOT_FOUND : page("App details", "en")
                    .append("<div class=\"content\" itemprop=\"softwareVersion\"> ").append(escape(version))
                    .append(" </div></body></html>").toString();
        });
    }

    private static StringBuilder page(String title, String lang) {
        return new StringBuilder("<html lang=\"").append(escape(lang)).append("\"><head><title>").append(title)
                .append("</title></head><body><h1>").append(title).append("</h1>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
