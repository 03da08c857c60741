// Part of the backend stand-in: the tutor area (applying as a tutor, the tutor status and the credit earned from
// tips, the student-notification choice, the PayPal address and withdrawal requests).
package server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class TutorApi implements BackendServer.Module {
    /** Answer codes: success, a missing or unusable value, an unknown account (the app signs out). */
    static final int SUCCESS = 1000;
    static final int REFUSED = 2001;
    static final int NO_ACCOUNT = 4003;

    /** What the server keeps of a user's tutoring besides the status, group and credit (kept on Store.User). */
    public static class Tutor {
        public volatile String paypalEmail;
        /** Whether the tutor wants to hear of waiting students, as last reported. */
        public volatile boolean studentNotice = true;
    }

    /** One withdrawal request: the credit it takes out and the PayPal address it is paid to. */
    public static class Withdrawal {
        public final Store.User user;
        public final float credit;
        public final String paypalEmail;

        Withdrawal(Store.User user, float credit, String paypalEmail) {
            this.user = user;
            this.credit = credit;
            this.paypalEmail = paypalEmail;
        }
    }

    public static final Map<Integer, Tutor> tutors = new ConcurrentHashMap<>();
    /** Withdrawal requests, oldest first. */
    public static final List<Withdrawal> withdrawals = new CopyOnWriteArrayList<>();

    /** The user's tutoring record, made empty on first use. */
    public static Tutor tutor(Store.User user) {
        return tutors.computeIfAbsent(user.id, id -> new Tutor());
    }

    @Override
    public void register(BackendServer server) {
        // The status, group and credit the app shows; it also reports the student-notification choice.
        server.route("apis/settings/confirm_tutor", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Tutor tutor = tutor(user);
            if (request.get("student_notice") != null) {
                tutor.studentNotice = Boolean.parseBoolean(request.get("student_notice"));
            }
            return ok(obj("status", user.tutorStatus, "group", user.tutorGroup, "credit", user.tutorCredit,
                    "paypal_email", tutor.paypalEmail));
        });
        // An application waits for review; a confirmed tutor has nothing to apply for.
        server.route("apis/settings/request_tutor", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            synchronized (user) {
                if ("confirm".equals(user.tutorStatus)) {
                    return result(REFUSED);
                }
                user.tutorStatus = "pending";
            }
            return result(SUCCESS);
        });
        server.route("apis/settings/request_paypal", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            String email = request.get("email", "").trim();
            if (email.isEmpty()) {
                return result(REFUSED);
            }
            tutor(user).paypalEmail = email;
            return result(SUCCESS);
        });
        // Takes the named credit out of the balance, to be paid to the PayPal address on record.
        server.route("apis/settings/request_credit", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Tutor tutor = tutor(user);
            float credit;
            try {
                credit = Float.parseFloat(request.get("credit", ""));
            } catch (NumberFormatException e) {
                return result(REFUSED);
            }
            synchronized (user) {
                if (tutor.paypalEmail == null || credit <= 0 || credit > user.tutorCredit) {
                    return result(REFUSED);
                }
                user.tutorCredit -= credit;
                withdrawals.add(new Withdrawal(user, credit, tutor.paypalEmail));
            }
            return result(SUCCESS);
        });
    }
}
