// Part of the stand-in for the legacy SendBird SDK 2.x (not served by any registry): the link to the chat
// service, which the backend stand-in keeps (stubs/server/MessageApi.java: channels, members, messages and how far
// each member has read) and serves over HTTP on this machine under /sendbird/. The SendBird session reads and
// writes the service only through this class; its calls block, so the session makes them off the main thread.
// One poller thread fetches the news of the listening user's channels and tells the listener, on that thread.
// For tests it is also another member's side: join(url, userId, name) then post(url, userId, text, "") sends as
// that member, through the backend.
package com.sendbird.android;

import android.util.Log;

import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public final class ChatService {

    private static final String TAG = "SendBird";
    private static final String BASE_URL = "http://localhost/sendbird/";

    interface Listener {
        /** A message in one of the user's channels, the user's own included. */
        void onMessage(Message message);

        /** Another member read one of the user's channels. */
        void onRead(ReadStatus readStatus);
    }

    private static String listeningUserId;
    private static Listener listener;
    /** The number of the last news the listener has had. */
    private static long cursor;
    private static Thread poller;

    private ChatService() {
    }

    /** Makes the user a member of the channel; returns the number of members. */
    public static int join(String channelUrl, String userId, String userName) throws IOException {
        return call("join", "channel_url", channelUrl, "user_id", userId, "nickname", userName).optInt("member_count");
    }

    /** Adds a message from a member; every member's listener hears of it. */
    public static Message post(String channelUrl, String userId, String text, String data) throws IOException {
        return message(call("send", "channel_url", channelUrl, "user_id", userId, "message", text, "data", data));
    }

    /** Up to prevLimit messages at or before messageTs and up to nextLimit after it, oldest first. */
    static List<Message> list(String channelUrl, long messageTs, int prevLimit, int nextLimit) throws IOException {
        JSONArray array = call("messages", "channel_url", channelUrl, "message_ts", String.valueOf(messageTs),
                "prev_limit", String.valueOf(prevLimit), "next_limit", String.valueOf(nextLimit)).optJSONArray("messages");
        List<Message> messages = new ArrayList<Message>();
        for (int i = 0; i < array.length(); i++) {
            messages.add(message(array.optJSONObject(i)));
        }
        return messages;
    }

    /** The member has read the channel up to its last message; the other members' listeners hear of it. */
    static void markRead(String channelUrl, String userId) throws IOException {
        call("read", "channel_url", channelUrl, "user_id", userId);
    }

    /** The channels the user is a member of, the one with the latest message first; with a URL, only that one. */
    public static List<MessagingChannel> getMessagingChannels(String userId, String channelUrl) throws IOException {
        JSONArray array = (channelUrl == null ? call("channels", "user_id", userId)
                : call("channels", "user_id", userId, "channel_url", channelUrl)).optJSONArray("channels");
        List<MessagingChannel> channels = new ArrayList<MessagingChannel>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            List<MessagingChannel.Member> members = new ArrayList<MessagingChannel.Member>();
            JSONArray memberRows = row.optJSONArray("members");
            for (int j = 0; j < memberRows.length(); j++) {
                JSONObject member = memberRows.optJSONObject(j);
                members.add(new MessagingChannel.Member(member.optString("user_id"), member.optString("nickname")));
            }
            JSONObject last = row.optJSONObject("last_message");
            channels.add(new MessagingChannel(row.optString("channel_url"), members, last == null ? null : message(last),
                    row.optInt("unread_message_count")));
        }
        return channels;
    }

    /**
     * From now on the listener hears the news of this user's channels (and no longer those of the user before).
     */
    static void listen(String userId, Listener newListener) throws IOException {
        long last = call("events", "user_id", userId, "after", "-1").optLong("last");
        synchronized (ChatService.class) {
            listeningUserId = userId;
            listener = newListener;
            cursor = last;
            if (poller == null) {
                poller = new Thread(ChatService::poll, "sendbird-events");
                poller.setDaemon(true);
                poller.start();
            }
        }
    }

    private static void poll() {
        while (true) {
            String userId;
            long after;
            synchronized (ChatService.class) {
                userId = listeningUserId;
                after = cursor;
            }
            JSONObject answer;
            try {
                answer = call("events", "user_id", userId, "after", String.valueOf(after));
            } catch (IOException e) {
                Log.d(TAG, "events: " + e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    return;
                }
                continue;
            }
            Listener told;
            synchronized (ChatService.class) {
                // news asked for before the user changed is dropped
                if (!userId.equals(listeningUserId) || after != cursor) {
                    continue;
                }
                cursor = answer.optLong("last");
                told = listener;
            }
            JSONArray events = answer.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if ("message".equals(event.optString("type"))) {
                    told.onMessage(message(event.optJSONObject("message")));
                } else {
                    told.onRead(new ReadStatus(event.optString("channel_url"), event.optString("user_id"),
                            event.optLong("timestamp")));
                }
            }
        }
    }

    private static Message message(JSONObject row) {
        return new Message(row.optLong("message_id"), row.optLong("timestamp"), row.optString("channel_url"),
                row.optString("sender_id"), row.optString("sender_name"), row.optString("message"), row.optString("data"));
    }

    /** Posts the form to the service; an answer with "error" is thrown. */
    private static JSONObject call(String path, String... keyValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
            in.close();
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (answer.has("error")) {
                throw new IOException(path + ": " + answer.optString("error"));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException(path + ": " + e);
        } finally {
            connection.disconnect();
        }
    }
}
