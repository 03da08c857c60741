// Part of the backend stand-in: messaging. The app's own endpoints (apis/msg/version_check, apis/msg/channel/create
// and apis/msg/channel/leave) and, under sendbird/, the chat service that the SendBird stand-in
// (stubs/com/sendbird/android) reaches over HTTP: channels with their members, their messages in the order sent,
// how far each member has read, and the news of each member's channels, handed out by a long poll (sendbird/events);
// the other members of a channel get a push (PushApi) for each message sent.
// Chat users are named by client id (the Store user's id).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.BackendServer.obj;
import static server.BackendServer.ok;
import static server.BackendServer.result;

public class MessageApi implements BackendServer.Module {

    /** The app version messaging came with (the version ChatManager speaks); older apps can't take part. */
    static final String MESSAGING_VERSION = "2.0.6";
    /** How long sendbird/events waits for news before it answers with none. */
    private static final long POLL_MILLIS = 1000;

    /** Rubies a new message channel costs; set on the server side (0: free). Channels made in a call are free. */
    public static volatile int channelPrice = 0;

    static final class Channel {
        final String url;
        /** The call the channel was made in ("random"), or null for a message channel. */
        final String rcallChannel;
        /** Member id to nickname. */
        final Map<String, String> members = new LinkedHashMap<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
        /** Member id to the time of the last message the member has read. */
        final Map<String, Long> readUpTo = new ConcurrentHashMap<>();

        Channel(String url, String rcallChannel) {
            this.url = url;
            this.rcallChannel = rcallChannel;
        }
    }

    /** One piece of news for some users, numbered in order. */
    private static final class Event {
        final long seq;
        final List<String> to;
        final Map<String, Object> body;

        Event(long seq, List<String> to, Map<String, Object> body) {
            this.seq = seq;
            this.to = to;
            this.body = body;
        }
    }

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private long lastSeq = 0;
    private long lastMessageId = 0;
    private long lastTimestamp = 0;
    private int lastChannel = 0;

    @Override
    public void register(BackendServer server) {
        Store store = Store.get();
        server.route("apis/msg/version_check", request -> {
            Store.User me = request.user();
            if (me == null) {
                return result(4003);
            }
            Store.User other = byClientId(store, request.get("other_id"));
            if (other == null) {
                return result(2001);
            }
            if (older(me, MESSAGING_VERSION)) {
                Map<String, Object> answer = result(1000);
                answer.put("orders", List.of(obj("cmd", "update", "update_ver", MESSAGING_VERSION, "update_force", false)));
                return answer;
            }
            if (older(other, MESSAGING_VERSION)) {
                return result(4080);
            }
            Channel channel = messageChannel(me, other);
            int need = channel == null ? channelPrice : 0;
            return ok(obj("ruby_insufficient", me.ruby < need, "need_ruby", need,
                    "channel_url", channel == null ? "" : channel.url));
        });
        server.route("apis/msg/channel/create", request -> {
            Store.User me = request.user();
            if (me == null) {
                return result(4003);
            }
            Store.User other = byClientId(store, request.get("other_id"));
            if (other == null) {
                return result(2001);
            }
            String rcallChannel = request.get("rcall_channel");
            Channel channel = rcallChannel == null ? messageChannel(me, other) : null;
            if (channel == null) {
                int price = rcallChannel == null ? channelPrice : 0;
                synchronized (me) {
                    if (me.ruby < price) {
                        return result(2002);
                    }
                    me.ruby -= price;
                }
                synchronized (this) {
                    channel = new Channel("sendbird_channel_" + (++lastChannel), rcallChannel);
                    for (Store.User member : new Store.User[] {me, other}) {
                        channel.members.put(String.valueOf(member.id), member.name);
                        channel.readUpTo.put(String.valueOf(member.id), 0L);
                    }
                    channels.put(channel.url, channel);
                }
            }
            return ok(obj("remain_ruby", (float) me.ruby, "channel_url", channel.url, "client_id", String.valueOf(me.id)));
        });
        server.route("apis/msg/channel/leave", request -> {
            Store.User me = request.user();
            if (me == null) {
                return result(4003);
            }
            synchronized (this) {
                Channel channel = channels.get(request.get("channel_url", ""));
                if (channel == null || channel.members.remove(String.valueOf(me.id)) == null) {
                    return result(2001);
                }
                channel.readUpTo.remove(String.valueOf(me.id));
            }
            return result(1000);
        });

        // The chat service. A channel the app's backend did not make is made on the first join.
        server.route("sendbird/join", request -> {
            String userId = request.get("user_id", "");
            synchronized (this) {
                Channel channel = channels.computeIfAbsent(request.get("channel_url", ""), url -> new Channel(url, null));
                channel.members.put(userId, request.get("nickname", ""));
                channel.readUpTo.putIfAbsent(userId, 0L);
                return obj("member_count", channel.members.size());
            }
        });
        server.route("sendbird/send", request -> {
            String userId = request.get("user_id", "");
            synchronized (this) {
                Channel channel = channels.get(request.get("channel_url", ""));
                if (channel == null || !channel.members.containsKey(userId)) {
                    return obj("error", userId + " is not a member of " + request.get("channel_url"));
                }
                long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
                lastTimestamp = timestamp;
                Map<String, Object> message = obj("message_id", ++lastMessageId, "timestamp", timestamp,
                        "channel_url", channel.url, "sender_id", userId, "sender_name", channel.members.get(userId),
                        "message", request.get("message", ""), "data", request.get("data", ""));
                channel.messages.add(message);
                channel.readUpTo.put(userId, timestamp);
                publish(new ArrayList<>(channel.members.keySet()), obj("type", "message", "message", message));
                // The other members' phones are told by a push, with how many messages they have unread.
                for (String member : channel.members.keySet()) {
                    Store.User to = member.equals(userId) ? null : byClientId(store, member);
                    if (to != null) {
                        PushApi.send(to, "type", "message", "name", channel.members.get(userId), "channel_url", channel.url,
                                "badge", String.valueOf(unread(member)));
                    }
                }
                return message;
            }
        });
        server.route("sendbird/messages", request -> {
            long messageTs = Long.parseLong(request.get("message_ts"));
            int prevLimit = request.getInt("prev_limit", 0);
            int nextLimit = request.getInt("next_limit", 0);
            synchronized (this) {
                Channel channel = channels.get(request.get("channel_url", ""));
                if (channel == null) {
                    return obj("error", "no channel " + request.get("channel_url"));
                }
                List<Map<String, Object>> before = new ArrayList<>();
                List<Map<String, Object>> after = new ArrayList<>();
                for (Map<String, Object> message : channel.messages) {
                    if ((long) message.get("timestamp") <= messageTs) {
                        before.add(message);
                    } else if (after.size() < nextLimit) {
                        after.add(message);
                    }
                }
                List<Map<String, Object>> list = new ArrayList<>(before.subList(Math.max(0, before.size() - prevLimit), before.size()));
                list.addAll(after);
                return obj("messages", list);
            }
        });
        server.route("sendbird/read", request -> {
            String userId = request.get("user_id", "");
            synchronized (this) {
                Channel channel = channels.get(request.get("channel_url", ""));
                if (channel == null || !channel.members.containsKey(userId) || channel.messages.isEmpty()) {
                    return obj();
                }
                long last = (long) channel.messages.get(channel.messages.size() - 1).get("timestamp");
                if (channel.readUpTo.get(userId) < last) {
                    channel.readUpTo.put(userId, last);
                    List<String> others = new ArrayList<>(channel.members.keySet());
                    others.remove(userId);
                    publish(others, obj("type", "read", "channel_url", channel.url, "user_id", userId, "timestamp", last));
                }
                return obj();
            }
        });
        // The user's channels (or the one named), the one with the latest message first.
        server.route("sendbird/channels", request -> {
            String userId = request.get("user_id", "");
            String only = request.get("channel_url");
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Channel channel : channels.values()) {
                    if (channel.members.containsKey(userId) && (only == null || only.equals(channel.url))) {
                        list.add(snapshot(channel, userId));
                    }
                }
            }
            list.sort((first, second) -> Long.compare(lastTime(second), lastTime(first)));
            return obj("channels", list);
        });
        // The news for a user after the given number, waiting a while for some; after=-1 gives only the last number.
        server.route("sendbird/events", request -> {
            String userId = request.get("user_id", "");
            long after = Long.parseLong(request.get("after", "-1"));
            long end = System.currentTimeMillis() + POLL_MILLIS;
            synchronized (this) {
                List<Map<String, Object>> news = new ArrayList<>();
                while (after >= 0) {
                    for (Event event : events) {
                        if (event.seq > after && event.to.contains(userId)) {
                            news.add(event.body);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (!news.isEmpty() || left <= 0) {
                        break;
                    }
                    wait(left);
                }
                return obj("last", lastSeq, "events", news);
            }
        });
    }

    private void publish(List<String> to, Map<String, Object> body) {
        events.add(new Event(++lastSeq, to, body));
        notifyAll();
    }

    /** The channel as the member sees it: members, last message and how many messages from others are unread. */
    private static Map<String, Object> snapshot(Channel channel, String userId) {
        List<Map<String, Object>> members = new ArrayList<>();
        for (Map.Entry<String, String> member : channel.members.entrySet()) {
            members.add(obj("user_id", member.getKey(), "nickname", member.getValue()));
        }
        long readUpTo = channel.readUpTo.get(userId);
        int unread = 0;
        for (Map<String, Object> message : channel.messages) {
            if ((long) message.get("timestamp") > readUpTo && !userId.equals(message.get("sender_id"))) {
                unread++;
            }
        }
        Map<String, Object> row = obj("channel_url", channel.url, "members", members, "unread_message_count", unread);
        if (!channel.messages.isEmpty()) {
            row.put("last_message", channel.messages.get(channel.messages.size() - 1));
        }
        return row;
    }

    /** How many messages from others the member has not read, in all the member's channels. */
    private int unread(String userId) {
        int unread = 0;
        for (Channel channel : channels.values()) {
            if (channel.members.containsKey(userId)) {
                unread += (int) snapshot(channel, userId).get("unread_message_count");
            }
        }
        return unread;
    }

    @SuppressWarnings("unchecked")
    private static long lastTime(Map<String, Object> row) {
        Map<String, Object> message = (Map<String, Object>) row.get("last_message");
        return message == null ? 0 : (long) message.get("timestamp");
    }

    /** The message channel (not one made in a call) the two users are both still members of. */
    private synchronized Channel messageChannel(Store.User me, Store.User other) {
        for (Channel channel : channels.values()) {
            if (channel.rcallChannel == null && channel.members.containsKey(String.valueOf(me.id))
                    && channel.members.containsKey(String.valueOf(other.id))) {
                return channel;
            }
        }
        return null;
    }

    private static Store.User byClientId(Store store, String clientId) {
        try {
            return store.byId(Integer.parseInt(clientId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the app the user signed up with (app_ver) is older than the version; unknown counts as older. */
    private static boolean older(Store.User user, String version) {
        String[] mine = user.device.getOrDefault("app_ver", "0").split("\\.");
        String[] wanted = version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, wanted.length); i++) {
            int a = i < mine.length ? parse(mine[i]) : 0;
            int b = i < wanted.length ? parse(wanted[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
