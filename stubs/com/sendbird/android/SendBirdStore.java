// Part of the stand-in for the legacy SendBird SDK 2.x (not served by any registry): the chat service's
// state, which the SendBird session reads and writes only through this class. It keeps each channel's members,
// messages (in the order sent) and how far each member has read, and tells the listeners of each member of
// what happens in the member's channels. It is in memory for now; what one user sends, another user of the
// same store lists.
// For tests it is also the other user's side: join(url, userId, name) then post(url, userId, name, text, "")
// sends as that user; getMessagingChannels(userId) lists a user's channels with their unread counts; clear()
// forgets the channels.
package com.sendbird.android;

import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SendBirdStore {

    /** Told on the thread that changed the store. */
    public interface Listener {
        /** A message in one of the user's channels, the user's own included. */
        void onMessage(Message message);

        /** Another member read one of the user's channels. */
        void onRead(ReadStatus readStatus);
    }

    private static final class ChannelRecord {
        final Map<String, String> members = new LinkedHashMap<String, String>();
        final List<Message> messages = new ArrayList<Message>();
        final Map<String, Long> readUpTo = new HashMap<String, Long>();
    }

    private static final SendBirdStore instance = new SendBirdStore();

    private final Map<String, ChannelRecord> channels = new LinkedHashMap<String, ChannelRecord>();
    private final Map<String, List<Listener>> listeners = new HashMap<String, List<Listener>>();
    private long lastMessageId = 0;
    private long lastTimestamp = 0;

    private SendBirdStore() {
    }

    public static SendBirdStore getInstance() {
        return instance;
    }

    public synchronized void addListener(String userId, Listener listener) {
        List<Listener> list = listeners.get(userId);
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(userId, list);
        }
        list.add(listener);
    }

    public synchronized void removeListener(String userId, Listener listener) {
        List<Listener> list = listeners.get(userId);
        if (list != null) {
            list.remove(listener);
        }
    }

    /** Makes the user a member of the channel (made on first join); returns the number of members. */
    public synchronized int join(String channelUrl, String userId, String userName) {
        ChannelRecord channel = channels.get(channelUrl);
        if (channel == null) {
            channel = new ChannelRecord();
            channels.put(channelUrl, channel);
        }
        channel.members.put(userId, userName);
        if (!channel.readUpTo.containsKey(userId)) {
            channel.readUpTo.put(userId, 0L);
        }
        return channel.members.size();
    }

    /** Adds a message from a member; every member's listeners hear of it. */
    public Message post(String channelUrl, String senderId, String senderName, String text, String data) {
        Message message;
        List<Listener> told = new ArrayList<Listener>();
        synchronized (this) {
            ChannelRecord channel = channels.get(channelUrl);
            if (channel == null || !channel.members.containsKey(senderId)) {
                throw new IllegalStateException(senderId + " is not a member of " + channelUrl);
            }
            long timestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            lastTimestamp = timestamp;
            message = new Message(++lastMessageId, timestamp, channelUrl, senderId, senderName, text, data);
            channel.messages.add(message);
            channel.readUpTo.put(senderId, timestamp);
            for (String member : channel.members.keySet()) {
                addListenersOf(member, told);
            }
        }
        for (Listener listener : told) {
            listener.onMessage(message);
        }
        return message;
    }

    /**
     * Up to prevLimit messages at or before messageTs and up to nextLimit after it, oldest first; null if
     * there is no such channel.
     */
    public synchronized List<Message> list(String channelUrl, long messageTs, int prevLimit, int nextLimit) {
        ChannelRecord channel = channels.get(channelUrl);
        if (channel == null) {
            return null;
        }
        List<Message> before = new ArrayList<Message>();
        List<Message> after = new ArrayList<Message>();
        for (Message message : channel.messages) {
            if (message.getTimestamp() <= messageTs) {
                before.add(message);
            } else if (after.size() < nextLimit) {
                after.add(message);
            }
        }
        List<Message> result = new ArrayList<Message>(before.subList(Math.max(0, before.size() - prevLimit),
                before.size()));
        result.addAll(after);
        return result;
    }

    /** The member has read the channel up to its last message; the other members' listeners hear of it. */
    public void markRead(String channelUrl, String userId) {
        ReadStatus readStatus;
        List<Listener> told = new ArrayList<Listener>();
        synchronized (this) {
            ChannelRecord channel = channels.get(channelUrl);
            if (channel == null || !channel.members.containsKey(userId) || channel.messages.isEmpty()) {
                return;
            }
            long last = channel.messages.get(channel.messages.size() - 1).getTimestamp();
            if (channel.readUpTo.get(userId) >= last) {
                return;
            }
            channel.readUpTo.put(userId, last);
            readStatus = new ReadStatus(channelUrl, userId, last);
            for (String member : channel.members.keySet()) {
                if (!member.equals(userId)) {
                    addListenersOf(member, told);
                }
            }
        }
        for (Listener listener : told) {
            listener.onRead(readStatus);
        }
    }

    /** The channel as the member sees it; null if there is no such channel or the user is not a member. */
    public synchronized MessagingChannel getMessagingChannel(String channelUrl, String userId) {
        ChannelRecord channel = channels.get(channelUrl);
        if (channel == null || !channel.members.containsKey(userId)) {
            return null;
        }
        List<MessagingChannel.Member> members = new ArrayList<MessagingChannel.Member>();
        for (Map.Entry<String, String> member : channel.members.entrySet()) {
            members.add(new MessagingChannel.Member(member.getKey(), member.getValue()));
        }
        Message lastMessage = channel.messages.isEmpty() ? null : channel.messages.get(channel.messages.size() - 1);
        long readUpTo = channel.readUpTo.get(userId);
        int unread = 0;
        for (Message message : channel.messages) {
            if (message.getTimestamp() > readUpTo && !userId.equals(message.getSenderId())) {
                unread++;
            }
        }
        return new MessagingChannel(channelUrl, members, lastMessage, unread);
    }

    /** The channels the user is a member of, the one with the latest message first. */
    public synchronized List<MessagingChannel> getMessagingChannels(String userId) {
        List<MessagingChannel> result = new ArrayList<MessagingChannel>();
        for (String channelUrl : channels.keySet()) {
            MessagingChannel channel = getMessagingChannel(channelUrl, userId);
            if (channel != null) {
                result.add(channel);
            }
        }
        Collections.sort(result, new Comparator<MessagingChannel>() {
            @Override
            public int compare(MessagingChannel first, MessagingChannel second) {
                long firstTime = first.getLastMessage() == null ? 0 : first.getLastMessage().getTimestamp();
                long secondTime = second.getLastMessage() == null ? 0 : second.getLastMessage().getTimestamp();
                return firstTime < secondTime ? 1 : (firstTime == secondTime ? 0 : -1);
            }
        });
        return result;
    }

    /** Forgets every channel (the listeners stay). */
    public synchronized void clear() {
        channels.clear();
    }

    private void addListenersOf(String userId, List<Listener> into) {
        List<Listener> list = listeners.get(userId);
        if (list != null) {
            into.addAll(list);
        }
    }
}
