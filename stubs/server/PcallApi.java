// Part of the backend stand-in: pcall channels (apis/pcall/*): the channels users host, the list others
// browse, joining one (the guest pays the host's ruby price as the call goes on), waking the host's phone
// for the guest's call (refresh_request with call_type pcall), the call's pings and its end, likes; and
// the word filter of apis/call/filtering that channel titles pass too.
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class PcallApi implements BackendServer.Module {
    /** Answer codes the app reads. */
    static final int NO_ACCOUNT = 4003;
    static final int NO_RUBIES = 4053;
    static final int HAS_CHANNEL = 4110;
    static final int BAD_WORDS = 4111;
    static final int NO_CHANNEL = 4112;
    static final int CHANNEL_BUSY = 4113;
    static final int PRICE_CHANGED = 4117;
    static final int NO_ANSWER = 4021;

    /** Words no title or name may hold. */
    static final List<String> BAD_WORDS_LIST = List.of("fuck", "shit", "bitch", "asshole");

    /** The service's settings for calls on channels, as its operators set them (apis/pcall/init). */
    static final int PING_SECONDS = 10;
    static final int RUBY_REPORT = 2;
    static final int REPORTS_FREE_DAILY = 3;
    static final int RUBY_ACCEPT_FRIEND = 5;
    static final int INACTIVE_DAYS = 7;
    static final int INACTIVE_REWARD_RUBY = 5;

    /** A channel a user hosts; one per user. */
    public static class Channel {
        public String id;
        public Store.User host;
        public String title;
        /** Rubies the guest pays each time the call is charged; 0 for a free channel. */
        public int ruby;
        public long updated;
        /** The call going on now on the channel, or null. */
        public Join join;
    }

    /** A guest's call on a channel, named by the number the guest dials to reach the host. */
    public static class Join {
        public String id;
        public Channel channel;
        public Store.User guest;
        public int usedRuby;
        public boolean ended;
        /** The sides that pinged, by whether they host. */
        public final Set<Boolean> pinged = ConcurrentHashMap.newKeySet();
    }

    /** A match log the host's app sent when a call got through. */
    public static class MatchLog {
        public Store.User host;
        public String channelId;
        public String joinedId;
        public String otherId;
    }

    /** Channels by host id. */
    public static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    public static final Map<String, Join> joins = new ConcurrentHashMap<>();
    public static final List<MatchLog> matchLogs = new CopyOnWriteArrayList<>();
    /** Who liked whom: "liker id:liked id". */
    public static final Set<String> likes = ConcurrentHashMap.newKeySet();
    private static final AtomicLong nextId = new AtomicLong(1);

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/call/filtering", request -> {
            if (request.user() == null) {
                return result(NO_ACCOUNT);
            }
            return result(hasBadWords(request.get("string", "")) ? BAD_WORDS : 1000);
        });
        // The free-call area answers the other refresh requests (see refreshHost).
        server.route("apis/pcall/init", request -> {
            if (request.user() == null) {
                return result(NO_ACCOUNT);
            }
            return ok(obj("pcall_ping_repeat_second", PING_SECONDS, "ruby_report", RUBY_REPORT,
                    "ruby_report_daily_free", REPORTS_FREE_DAILY, "ruby_accept_friend", RUBY_ACCEPT_FRIEND,
                    "inactive_user_days", INACTIVE_DAYS, "inactive_reward_ruby", INACTIVE_REWARD_RUBY));
        });
        server.route("apis/pcall/add_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            String title = request.get("title", "");
            if (hasBadWords(title)) {
                return result(BAD_WORDS);
            }
            Channel channel = new Channel();
            channel.id = String.format("%024x", nextId.getAndIncrement());
            channel.host = user;
            channel.title = title;
            channel.ruby = request.getInt("ruby", 0);
            channel.updated = System.currentTimeMillis();
            if (channels.putIfAbsent(user.id, channel) != null) {
                return result(HAS_CHANNEL);
            }
            return ok(obj("_id", oid(channel)));
        });
        server.route("apis/pcall/update_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Channel channel = channels.get(user.id);
            String title = request.get("title", "");
            if (channel == null) {
                return result(NO_CHANNEL);
            }
            if (hasBadWords(title)) {
                return result(BAD_WORDS);
            }
            channel.title = title;
            channel.ruby = request.getInt("ruby", channel.ruby);
            channel.updated = System.currentTimeMillis();
            return ok(obj("_id", oid(channel)));
        });
        server.route("apis/pcall/delete_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            return result(channels.remove(user.id) == null ? NO_CHANNEL : 1000);
        });
        server.route("apis/pcall/check_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Channel channel = channels.get(user.id);
            if (channel == null) {
                return ok(obj("channel", false));
            }
            // A guest's call going on: the join as the host sees it, the guest as the other side.
            Join join = channel.join;
            return ok(obj("channel", true, "data", obj("_id", oid(channel), "title", channel.title, "ruby", channel.ruby),
                    "join", join == null ? null : joinRow(join, user, join.guest)));
        });
        // The host is still there: the channel moves up the list.
        server.route("apis/pcall/refresh_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Channel channel = channels.get(user.id);
            if (channel == null) {
                return result(NO_CHANNEL);
            }
            channel.updated = System.currentTimeMillis();
            return result(1000);
        });
        server.route("apis/pcall/list_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            String location = request.get("location", "all");
            List<Channel> found = new ArrayList<>();
            for (Channel channel : channels.values()) {
                boolean local = channel.host.country.equalsIgnoreCase(user.country);
                if ("all".equals(location) || "local".equals(location) == local) {
                    found.add(channel);
                }
            }
            found.sort(Comparator.comparingLong((Channel channel) -> channel.updated).reversed());
            int size = Math.max(1, request.getInt("page_size", 20));
            int from = Math.max(0, (request.getInt("page_number", 1) - 1) * size);
            List<Object> rows = new ArrayList<>();
            for (Channel channel : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
                Store.User host = channel.host;
                rows.add(obj("_id", oid(channel), "title", channel.title, "name", host.name,
                        "like_count", likeCount(host), "update_date", obj("$date", channel.updated),
                        "image", first(host.images), "image_icon", first(host.imagesIcon), "ruby", channel.ruby,
                        "tutor", "confirm".equals(host.tutorStatus), "match", channel.join != null));
            }
            return ok(obj("total_count", found.size(), "channel_list", rows));
        });
        server.route("apis/pcall/join_channel", request -> {
            Store.User guest = request.user();
            if (guest == null) {
                return result(NO_ACCOUNT);
            }
            Channel channel = byId(request.get("channel_id"));
            if (channel == null) {
                return result(NO_CHANNEL);
            }
            synchronized (channel) {
                if (channel.join != null) {
                    return result(CHANNEL_BUSY);
                }
                // The guest saw another price than the host asks now.
                if (request.getInt("ruby", 0) != channel.ruby) {
                    return result(PRICE_CHANGED);
                }
                if (guest.ruby < channel.ruby) {
                    return result(NO_RUBIES);
                }
                Join join = new Join();
                join.id = String.valueOf(9000000000L + nextId.getAndIncrement());
                join.channel = channel;
                join.guest = guest;
                channel.join = join;
                joins.put(join.id, join);
                return ok(joinRow(join, guest, channel.host));
            }
        });
        server.route("apis/pcall/ping", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Join join = joins.get(request.get("joined_id", ""));
            if (join == null) {
                return result(NO_CHANNEL);
            }
            join.pinged.add(Boolean.parseBoolean(request.get("is_host")));
            return ok(obj("other_exited", join.ended));
        });
        // The guest pays the channel's price for the time to come; the host earns it.
        server.route("apis/pcall/match_ruby", request -> {
            Store.User guest = request.user();
            if (guest == null) {
                return result(NO_ACCOUNT);
            }
            Join join = joins.get(request.get("joined_id", ""));
            if (join == null || join.ended || join.guest != guest) {
                return result(NO_CHANNEL);
            }
            int price = join.channel.ruby;
            synchronized (guest) {
                if (guest.ruby < price) {
                    return result(NO_RUBIES);
                }
                guest.ruby -= price;
            }
            join.usedRuby += price;
            // The host earns what the guest pays, in dollars at the paid-channel rate.
            synchronized (join.channel.host) {
                join.channel.host.tutorCredit += price * MainApi.settings.dollarsPerRuby;
            }
            return ok(obj("remain_ruby", guest.ruby, "used_ruby", join.usedRuby));
        });
        server.route("apis/pcall/match_log", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            MatchLog log = new MatchLog();
            log.host = user;
            log.channelId = request.get("channel_id");
            log.joinedId = request.get("joined_id");
            log.otherId = request.get("other_id");
            matchLogs.add(log);
            return result(1000);
        });
        // Either side ends the call; the channel is free for the next guest, and the other side is told.
        server.route("apis/pcall/end_channel", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Join join = joins.get(request.get("joined_id", ""));
            if (join == null) {
                return result(NO_CHANNEL);
            }
            synchronized (join.channel) {
                join.ended = true;
                if (join.channel.join == join) {
                    join.channel.join = null;
                }
            }
            PushApi.send(user == join.guest ? join.channel.host : join.guest, "type", "pcall_end", "joined_id", join.id);
            return ok(obj("credit", user.tutorCredit));
        });
        server.route("apis/pcall/like", request -> {
            Store.User user = request.user();
            if (user == null) {
                return result(NO_ACCOUNT);
            }
            Store.User other = store.byId(Integer.parseInt(request.get("other_id", "0")));
            if (other == null) {
                return result(NO_CHANNEL);
            }
            likes.add(user.id + ":" + other.id);
            return result(1000);
        });
    }

    /**
     * The guest's app asks the server to wake the host's phone before it dials the join's number
     * (apis/app/refresh_request with call_type pcall): 1000 while the call may go on.
     */
    static Object refreshHost(BackendServer.Request request) {
        if (request.user() == null) {
            return result(NO_ACCOUNT);
        }
        Join join = joins.get(request.get("phone", ""));
        return result(join == null || join.ended ? NO_ANSWER : 1000);
    }

    static boolean hasBadWords(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : BAD_WORDS_LIST) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The channel with this id, or null. */
    public static Channel byId(String id) {
        for (Channel channel : channels.values()) {
            if (channel.id.equals(id)) {
                return channel;
            }
        }
        return null;
    }

    private static int likeCount(Store.User user) {
        int count = 0;
        for (String like : likes) {
            if (like.endsWith(":" + user.id)) {
                count++;
            }
        }
        return count;
    }

    /** The join as one side sees it: its own profile and rubies as user, the other side as other. */
    private static Map<String, Object> joinRow(Join join, Store.User me, Store.User them) {
        Map<String, Object> user = profile(me);
        user.put("ruby", me.ruby);
        Map<String, Object> other = profile(them);
        other.put("ruby", join.channel.ruby);
        return obj("joined_id", join.id, "number", join.id, "is_like", likes.contains(me.id + ":" + them.id),
                "user", user, "other", other);
    }

    private static Map<String, Object> oid(Channel channel) {
        return obj("$oid", channel.id);
    }

    private static Map<String, Object> profile(Store.User user) {
        return obj("client_id", String.valueOf(user.id), "name", user.name, "images", user.images,
                "country", user.country, "gender", user.gender, "aboutme", user.aboutme, "birth", user.birth,
                "school", user.school, "job", user.job, "tutor_credit", user.tutorCredit,
                "app_ver", user.device.get("app_ver"), "os_type", user.device.get("os_type"));
    }

    private static String first(List<String> images) {
        return images.isEmpty() ? "" : images.get(0);
    }
}
