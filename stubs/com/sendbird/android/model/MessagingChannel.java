// Stand-in for the legacy SendBird SDK 2.x's MessagingChannel (not served by any registry): a channel as one
// of its members sees it, with the members, the last message and the number of messages from others that
// member has not read. A snapshot of the chat service (com.sendbird.android.ChatService).
package com.sendbird.android.model;

import java.util.Collections;
import java.util.List;

public class MessagingChannel {

    public static class Member {
        private final String id;
        private final String name;

        public Member(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private final String url;
    private final List<Member> members;
    private final MessageModel lastMessage;
    private final int unreadMessageCount;

    public MessagingChannel(String url, List<Member> members, MessageModel lastMessage, int unreadMessageCount) {
        this.url = url;
        this.members = Collections.unmodifiableList(members);
        this.lastMessage = lastMessage;
        this.unreadMessageCount = unreadMessageCount;
    }

    public String getUrl() {
        return url;
    }

    public List<Member> getMembers() {
        return members;
    }

    /** Null while the channel has no message. */
    public MessageModel getLastMessage() {
        return lastMessage;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    @Override
    public String toString() {
        return "MessagingChannel{" + url + ", " + members.size() + " members, " + unreadMessageCount + " unread}";
    }
}
