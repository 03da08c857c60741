// Part of the backend stand-in: random voice chat and the English tutor chat (apis/rcall/*). Users enter a
// channel, ask for the next partner and are matched with another user waiting in the same channel (the asker
// calls, the one who waited answers); the server keeps the rubies the chats cost, the ratings, reports, friend
// requests and tips, and records how each chat ended. What a user's phone is told goes out through PushApi.
package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class RcallApi implements BackendServer.Module {
    public static final String RANDOM = "random";
    public static final String INTERMEDIATE = "en_intermediate";
    public static final String ADVANCED = "en_advanced";

    /** Rubies a gender filter costs per match, a report past the free ones, a friend request. */
    public static final int RUBY_SELECT_GENDER = 10;
    public static final int RUBY_REPORT = 5;
    public static final int RUBY_ACCEPT_FRIEND = 5;
    public static final int REPORT_DAILY_FREE = 1;
    /** Rubies a rating earns the rater, for at most RATING_DAILY_MAX ratings a day. */
    public static final int RUBY_RATING = 1;
    public static final int RATING_DAILY_MAX = 3;
    /** A student in an English channel pays this many rubies for each period of that many seconds. */
    public static final int RUBY_EN_INTERMEDIATE = 10;
    public static final int RUBY_EN_ADVANCED = 20;
    public static final int EN_SECOND = 60;
    /** Credit a tutor or tip receiver earns per ruby paid to them. */
    public static final float CREDIT_PER_RUBY = 0.05f;
    /** Error codes the app reads. */
    static final int NOT_ENTERED = 4050;
    static final int NO_MATCH = 4052;
    static final int NO_RUBY = 4053;
    static final int ALREADY_FRIENDS = 4070;
    static final int NO_ENGLISH_NAME = 4091;

    /** A user in the chat: the channel entered, the SIP account handed out for it, the partner. */
    public static class Chatter {
        public final Store.User user;
        public final String rcallId;
        public final String rcallPw;
        public String channel;
        public boolean entered;
        /** Asked for a partner and not matched yet, with the filters asked with. */
        public boolean waiting;
        public String selectGender = "ALL";
        public String selectCountry = "ALL";
        public String selectYear = "ALL";
        public float x;
        public float y;
        public String cityLang;
        public long lastEnter;
        /** How often the app asked whether its partner is still there. */
        public int pings;
        public Match match;
        /** The SIP states and call end states the app reported, in order. */
        public final List<String> sipStates = new CopyOnWriteArrayList<>();
        public final List<String> endCallStates = new CopyOnWriteArrayList<>();

        Chatter(Store.User user) {
            this.user = user;
            this.rcallId = "r" + user.id;
            this.rcallPw = UUID.randomUUID().toString().substring(0, 8);
        }

        boolean isTutor() {
            return "confirm".equals(user.tutorStatus);
        }
    }

    /** Two users put together: the caller dials the callee. */
    public static class Match {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final String channel;
        public final Chatter caller;
        public final Chatter callee;
        public final long start = System.currentTimeMillis();
        /** Rubies paid for it (gender filter, English periods). */
        public int paid;
        /** Who ended it (end or exit) and with what code; null while it lasts. */
        public Chatter endedBy;
        public String endedWith;

        Match(String channel, Chatter caller, Chatter callee) {
            this.channel = channel;
            this.caller = caller;
            this.callee = callee;
        }

        Chatter other(Chatter chatter) {
            return chatter == caller ? callee : caller;
        }
    }

    /** A rating, report, tip or friend request between two users. */
    public static class Act {
        public final Store.User from;
        public final Store.User to;
        public final String channel;
        public final String value;
        public final long time = System.currentTimeMillis();

        Act(Store.User from, Store.User to, String channel, String value) {
            this.from = from;
            this.to = to;
            this.channel = channel;
            this.value = value;
        }
    }

    /** Chatters by user id. */
    public static final Map<Integer, Chatter> chatters = new ConcurrentHashMap<>();
    /** Every match made, oldest first. */
    public static final List<Match> matches = new ArrayList<>();
    /** The users who left a channel (exit), with the channel, oldest first. */
    public static final List<Act> exits = new ArrayList<>();
    public static final List<Act> ratings = new ArrayList<>();
    public static final List<Act> reports = new ArrayList<>();
    public static final List<Act> tips = new ArrayList<>();
    public static final List<Act> profileNotices = new ArrayList<>();
    /** Friend requests not answered yet, and the pairs of friends (by user id, lower first). */
    public static final List<Act> friendRequests = new ArrayList<>();
    public static final Set<String> friends = ConcurrentHashMap.newKeySet();

    /** The user's chatter, made on first use. */
    public static Chatter chatter(Store.User user) {
        return chatters.computeIfAbsent(user.id, id -> new Chatter(user));
    }

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/rcall/enter", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            String channel = request.get("channel", "");
            if (!RANDOM.equals(channel) && !INTERMEDIATE.equals(channel) && !ADVANCED.equals(channel)) {
                return result(2001);
            }
            if (!RANDOM.equals(channel) && (user.enName == null || user.enName.isEmpty())) {
                return result(NO_ENGLISH_NAME);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatter(user);
                leaveMatch(me, "end", "0");
                me.channel = channel;
                me.entered = true;
                me.waiting = false;
                me.x = parse(request.get("city_x"));
                me.y = parse(request.get("city_y"));
                me.cityLang = request.get("city_lang");
                me.lastEnter = System.currentTimeMillis();
                int matchCount = 0;
                for (Match match : matches) {
                    if (match.caller == me || match.callee == me) {
                        matchCount++;
                    }
                }
                return ok(obj("country", user.country, "min_version", "", "enter_tutor_count", count(channel, true),
                        "enter_student_count", count(channel, false), "ruby_report", RUBY_REPORT, "ruby_select_country", 0,
                        "ruby_select_gender", RUBY_SELECT_GENDER, "ruby_select_year", 0, "ruby_rating_group", 0,
                        "ruby_rating_daily_max", RATING_DAILY_MAX, "ruby_report_daily_free", REPORT_DAILY_FREE,
                        "ruby_rating", RUBY_RATING, "ruby_review", 0, "ruby_accept_friend", RUBY_ACCEPT_FRIEND,
                        "tutor_credit", user.tutorCredit, "sip_connection_timeout", 10, "match_ruby_delay", 3,
                        "next_again_second", 2, "log_after_push_second", 3, "rating_after_second", 10,
                        "next_min_delay", 10, "report_cnt", countToday(reports, user), "log_save", false,
                        "rcall_id", me.rcallId, "rcall_pw", me.rcallPw, "rcall_domain", store.sipDomain,
                        "ruby_student_en_intermediate", RUBY_EN_INTERMEDIATE, "ruby_student_en_advanced", RUBY_EN_ADVANCED,
                        "student_en_intermediate_second", EN_SECOND, "student_en_advanced_second", EN_SECOND,
                        "blocked", false, "blocked_days", 0, "blocked_warning", false, "inactive_user_days", 0,
                        "inactive_reward_ruby", 0, "extra_profile_required", false, "total_match_count", matchCount));
            }
        });
        // The asker is matched with a user waiting in the same channel whom both filters allow; the
        // asker calls. A user someone else matched learns it here and waits for the call.
        server.route("apis/rcall/next", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatters.get(user.id);
                String channel = request.get("channel", "");
                if (me == null || !me.entered || !channel.equals(me.channel)) {
                    return result(NOT_ENTERED);
                }
                if (me.match != null) {
                    return ok(matchRow(store, me, false));
                }
                me.selectGender = request.get("select_gender", "ALL");
                me.selectCountry = request.get("select_country", "ALL");
                me.selectYear = request.get("select_year", "ALL");
                me.x = parse(request.get("city_x"));
                me.y = parse(request.get("city_y"));
                if (user.ruby < price(me)) {
                    me.waiting = false;
                    return result(NO_RUBY);
                }
                for (Chatter other : chatters.values()) {
                    if (other != me && other.entered && other.waiting && channel.equals(other.channel)
                            && allows(me, other) && allows(other, me)
                            && (RANDOM.equals(channel) || me.isTutor() != other.isTutor())) {
                        Match match = new Match(channel, me, other);
                        matches.add(match);
                        me.match = match;
                        other.match = match;
                        me.waiting = false;
                        other.waiting = false;
                        return ok(matchRow(store, me, true));
                    }
                }
                me.waiting = true;
                return ok(obj("matched", false, "do_call", false, "remain_ruby", (float) user.ruby,
                        "enter_tutor_count", count(channel, true), "enter_student_count", count(channel, false)));
            }
        });
        server.route("apis/rcall/ping", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatter(user);
                me.pings++;
                String otherId = request.get("other_id", "");
                boolean partner = me.match != null && me.match.other(me).rcallId.equals(otherId);
                return ok(obj("other_exited", !partner));
            }
        });
        // The price of a match (gender filter, an English period) is paid here, once the call is up.
        server.route("apis/rcall/match_ruby", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatters.get(user.id);
                if (me == null || me.match == null || !me.match.other(me).rcallId.equals(request.get("other_id", ""))) {
                    return result(NO_MATCH);
                }
                int cost;
                if (RANDOM.equals(me.match.channel)) {
                    cost = "ALL".equals(request.get("select_gender", "ALL")) ? 0 : RUBY_SELECT_GENDER;
                } else {
                    cost = me.isTutor() ? 0 : englishPrice(me.match.channel);
                }
                if (user.ruby < cost) {
                    return result(NO_RUBY);
                }
                user.ruby -= cost;
                me.match.paid += cost;
                if (!RANDOM.equals(me.match.channel)) {
                    me.match.other(me).user.tutorCredit += cost * CREDIT_PER_RUBY;
                }
                return ok(obj("remain_ruby", (float) user.ruby, "used_ruby", (float) cost));
            }
        });
        server.route("apis/rcall/sip_state", request -> record(request, false));
        server.route("apis/rcall/end_call_state", request -> record(request, true));
        server.route("apis/rcall/end", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatters.get(user.id);
                if (me == null || me.match == null) {
                    return result(NO_MATCH);
                }
                leaveMatch(me, "end", request.get("reason", "0"));
                return result(1000);
            }
        });
        server.route("apis/rcall/exit", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Chatter me = chatters.get(user.id);
                if (me == null || !me.entered) {
                    return result(NOT_ENTERED);
                }
                leaveMatch(me, "exit", request.get("reason", "1"));
                me.entered = false;
                me.waiting = false;
                exits.add(new Act(user, null, me.channel, request.get("reason", "1")));
                return ok(obj("tutor_credit", user.tutorCredit, "random_total_cnt", count(RANDOM, null),
                        "en_intermediate_total_cnt", count(INTERMEDIATE, null),
                        "en_advanced_total_cnt", count(ADVANCED, null)));
            }
        });
        // A report of the partner (other_id) or of a user named by client id; past the free ones a
        // day it costs rubies.
        server.route("apis/rcall/reporting", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Store.User other = request.get("other_id") != null ? byRcallId(request.get("other_id"))
                        : byClientId(store, request.get("client_id"));
                if (other == null) {
                    return result(2001);
                }
                boolean paid = countToday(reports, user) >= REPORT_DAILY_FREE;
                if (paid && user.ruby < RUBY_REPORT) {
                    return result(NO_RUBY);
                }
                if (paid) {
                    user.ruby -= RUBY_REPORT;
                }
                reports.add(new Act(user, other, null, request.get("reason", "")));
                return ok(obj("ruby_used", paid, "remain_ruby", (float) user.ruby));
            }
        });
        server.route("apis/rcall/rating", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Store.User other = byRcallId(request.get("other_id", ""));
                float rating = parse(request.get("rating"));
                if (other == null || rating < 1 || rating > 5) {
                    return result(2001);
                }
                int earned = countToday(ratings, user) < RATING_DAILY_MAX ? RUBY_RATING : 0;
                ratings.add(new Act(user, other, request.get("channel", RANDOM), String.valueOf(rating)));
                user.ruby += earned;
                return ok(obj("ruby", (float) earned, "remain_ruby", (float) user.ruby,
                        "daily_limit_reached", countToday(ratings, user) >= RATING_DAILY_MAX));
            }
        });
        server.route("apis/rcall/info", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            return ok(obj("remain_ruby", (float) user.ruby, "country", user.country, "rating", rating(user, null)));
        });
        server.route("apis/rcall/request_friend", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Store.User other = byClientId(store, request.get("to"));
                if (other == null || other == user) {
                    return result(2001);
                }
                if (friends.contains(pair(user, other))) {
                    return result(ALREADY_FRIENDS);
                }
                if (user.ruby < RUBY_ACCEPT_FRIEND) {
                    return result(NO_RUBY);
                }
                user.ruby -= RUBY_ACCEPT_FRIEND;
                String callType = request.get("call_type", "");
                friendRequests.add(new Act(user, other, callType, null));
                PushApi.send(other, "type", "friend_request", "from_client_id", String.valueOf(user.id),
                        "call_type", callType);
                return result(1000);
            }
        });
        // Accepting a request from "to": both become friends, and each gets the other's contact.
        server.route("apis/rcall/accept_friend", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Store.User from = byClientId(store, request.get("to"));
                Act asked = null;
                for (Act act : friendRequests) {
                    if (act.from == from && act.to == user) {
                        asked = act;
                    }
                }
                if (from != null && friends.contains(pair(user, from))) {
                    return result(ALREADY_FRIENDS);
                }
                if (asked == null) {
                    return result(2001);
                }
                friendRequests.remove(asked);
                friends.add(pair(user, from));
                PushApi.send(from, "type", "friend_accept", "user", BackendServer.GSON.toJson(contact(user)),
                        "call_type", asked.channel);
                return ok(obj("user", contact(from)));
            }
        });
        server.route("apis/rcall/notify_profile", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            Store.User other = byRcallId(request.get("other_id", ""));
            if (other == null) {
                return result(2001);
            }
            synchronized (profileNotices) {
                profileNotices.add(new Act(user, other, request.get("call_type"), null));
            }
            return result(1000);
        });
        // Rubies given to the partner (other_id is the partner's client id); the receiver earns credit.
        server.route("apis/rcall/tip", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            synchronized (RcallApi.class) {
                Store.User other = byClientId(store, request.get("other_id"));
                int tip = (int) parse(request.get("tip"));
                if (other == null || other == user || tip <= 0) {
                    return result(2001);
                }
                if (user.ruby < tip) {
                    return result(NO_RUBY);
                }
                user.ruby -= tip;
                other.tutorCredit += tip * CREDIT_PER_RUBY;
                tips.add(new Act(user, other, request.get("channel", ""), String.valueOf(tip)));
                String callType = request.get("call_type");
                if (callType == null) {
                    PushApi.send(other, "type", "tip", "from_name", user.name, "score", String.valueOf(other.tutorCredit));
                } else {
                    PushApi.send(other, "type", "tip", "from_name", user.name, "score", String.valueOf(other.tutorCredit),
                            "call_type", callType);
                }
                return result(1000);
            }
        });
        // The users who entered the channel lately, newest first, ten a page; only users with a picture
        // are shown.
        server.route("apis/rcall/recent", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(4003);
            }
            String channel = request.get("channel", "");
            List<Chatter> recent = new ArrayList<>();
            for (Chatter chatter : chatters.values()) {
                if (channel.equals(chatter.channel) && !chatter.user.images.isEmpty()) {
                    recent.add(chatter);
                }
            }
            recent.sort((a, b) -> Long.compare(b.lastEnter, a.lastEnter));
            int page = Math.max(1, request.getInt("page", 1));
            List<Object> rows = new ArrayList<>();
            for (int i = (page - 1) * 10; i < Math.min(recent.size(), page * 10); i++) {
                Chatter chatter = recent.get(i);
                Store.User other = chatter.user;
                rows.add(obj("last", obj("$date", chatter.lastEnter), "rcall_id", chatter.rcallId, "name", other.name,
                        "gender", other.gender, "year", birthYear(other), "city", obj("city", "", "lang", chatter.cityLang,
                                "x", chatter.x, "y", chatter.y), "school", other.school, "job", other.job,
                        "rating", rating(other, channel), "images", other.images, "images_icon", other.imagesIcon,
                        "aboutme", other.aboutme, "country", other.country, "is_live", chatter.entered));
            }
            return ok(obj("recent", rows));
        });
        server.route("apis/call/sip_server_list", request -> {
            if (request.user() == null) {
                return result(4003);
            }
            return ok(obj("sip_servers", UpkeepApi.sipServerRows()));
        });
    }

    /** Ends the chatter's match, if any, and tells the partner's phone (rcall_end or rcall_exit). */
    private static void leaveMatch(Chatter me, String how, String code) {
        Match match = me.match;
        if (match == null) {
            return;
        }
        match.endedBy = me;
        match.endedWith = how;
        Chatter other = match.other(me);
        me.match = null;
        other.match = null;
        if ("exit".equals(how)) {
            PushApi.send(other.user, "type", "rcall_exit", "phonepad_id", me.rcallId, "exit_code", code,
                    "matched_id", match.id);
        } else {
            PushApi.send(other.user, "type", "rcall_end", "phonepad_id", me.rcallId, "end_code", code,
                    "matched_id", match.id);
        }
    }

    private static Map<String, Object> record(BackendServer.Request request, boolean endState) {
        Store.User user = request.user();
        if (user == null) {
            return result(4003);
        }
        Chatter me = chatter(user);
        (endState ? me.endCallStates : me.sipStates).add(request.get("state", ""));
        return result(1000);
    }

    /** The match as the chatter's app reads it: the partner, and whether this side calls. */
    private static Map<String, Object> matchRow(Store store, Chatter me, boolean doCall) {
        Chatter other = me.match.other(me);
        Store.User o = other.user;
        return obj("matched", true, "matched_id", me.match.id, "do_call", doCall, "other_id", other.rcallId,
                "other_domain", store.sipDomain, "client_id", String.valueOf(o.id), "name", o.name, "birth", o.birth,
                "gender", o.gender, "images", o.images, "images_icon", o.imagesIcon, "country", o.country,
                "distance", distanceKm(me, other), "year", birthYear(o),
                "city", obj("city", "", "lang", other.cityLang, "x", other.x, "y", other.y), "school", o.school,
                "job", o.job, "aboutme", o.aboutme, "group", o.tutorGroup, "rating", rating(o, me.match.channel),
                "tutor_credit", me.user.tutorCredit, "app_ver", o.device.getOrDefault("app_ver", ""),
                "enter_tutor_count", count(me.channel, true), "enter_student_count", count(me.channel, false),
                "remain_ruby", (float) me.user.ruby, "other_ruby", (float) o.ruby,
                "is_friend", friends.contains(pair(me.user, o)), "blocked", false);
    }

    /** Whether the asker's filters (gender, country, birth year) let the other user through. */
    private static boolean allows(Chatter asker, Chatter other) {
        if (!"ALL".equals(asker.selectGender) && !asker.selectGender.equalsIgnoreCase(other.user.gender)) {
            return false;
        }
        if ("LOCAL".equals(asker.selectCountry) && !asker.user.country.equals(other.user.country)
                || "ABROAD".equals(asker.selectCountry) && asker.user.country.equals(other.user.country)) {
            return false;
        }
        if (!"ALL".equals(asker.selectYear)) {
            int year = birthYear(other.user);
            String[] range = asker.selectYear.split("-");
            try {
                int from = Integer.parseInt(range[0]);
                int to = Integer.parseInt(range[range.length - 1]);
                return year >= from && year <= to;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /** The rubies a user must hold to be matched: a gender filter, or a student's English period. */
    private static int price(Chatter me) {
        if (RANDOM.equals(me.channel)) {
            return "ALL".equals(me.selectGender) ? 0 : RUBY_SELECT_GENDER;
        }
        return me.isTutor() ? 0 : englishPrice(me.channel);
    }

    private static int englishPrice(String channel) {
        return INTERMEDIATE.equals(channel) ? RUBY_EN_INTERMEDIATE : RUBY_EN_ADVANCED;
    }

    /** Users in the channel now: tutors, students, or all (null). */
    private static int count(String channel, Boolean tutors) {
        int count = 0;
        for (Chatter chatter : chatters.values()) {
            if (chatter.entered && channel.equals(chatter.channel) && (tutors == null || tutors == chatter.isTutor())) {
                count++;
            }
        }
        return count;
    }

    private static int countToday(List<Act> acts, Store.User from) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        int count = 0;
        synchronized (RcallApi.class) {
            for (Act act : acts) {
                if (act.from == from && act.time >= today.getTimeInMillis()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The average of the ratings the user got in the channel (every channel for null), 0 for none. */
    public static float rating(Store.User user, String channel) {
        float sum = 0;
        int count = 0;
        synchronized (RcallApi.class) {
            for (Act act : ratings) {
                if (act.to == user && (channel == null || channel.equals(act.channel))) {
                    sum += Float.parseFloat(act.value);
                    count++;
                }
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    private static Store.User byRcallId(String rcallId) {
        for (Chatter chatter : chatters.values()) {
            if (chatter.rcallId.equals(rcallId)) {
                return chatter.user;
            }
        }
        return null;
    }

    private static Store.User byClientId(Store store, String clientId) {
        try {
            return store.byId(Integer.parseInt(clientId));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String pair(Store.User a, Store.User b) {
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    /** A user as a new friend's address book keeps them. */
    private static Map<String, Object> contact(Store.User user) {
        return obj("client_id", String.valueOf(user.id), "name", user.name,
                "image", user.images.isEmpty() ? "" : user.images.get(0),
                "image_icon", user.imagesIcon.isEmpty() ? "" : user.imagesIcon.get(0), "phone", user.phone,
                "app_ver", user.device.getOrDefault("app_ver", ""), "os_type", user.device.getOrDefault("os_type", "ANDROID"));
    }

    private static int birthYear(Store.User user) {
        try {
            return Integer.parseInt(user.birth.substring(0, 4));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static float parse(String value) {
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance between the two chatters' last (longitude, latitude). */
    private static float distanceKm(Chatter a, Chatter b) {
        double lat1 = Math.toRadians(a.y);
        double lat2 = Math.toRadians(b.y);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.x - a.x);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (6371 * 2 * Math.asin(Math.sqrt(h)));
    }
}
