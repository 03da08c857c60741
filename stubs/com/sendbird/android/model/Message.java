// Stand-in for the legacy SendBird SDK 2.x's Message (not served by any registry): a user's text message in a
// channel, as the chat service of the SendBird stand-in (com.sendbird.android.ChatService) hands it over.
package com.sendbird.android.model;

public class Message extends MessageModel {

    private final String channelUrl;
    private final String senderId;
    private final String senderName;
    private final String message;
    private final String data;

    public Message(long messageId, long timestamp, String channelUrl, String senderId, String senderName,
                   String message, String data) {
        super(messageId, timestamp);
        this.channelUrl = channelUrl;
        this.senderId = senderId;
        this.senderName = senderName;
        this.message = message;
        this.data = data;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Message{" + getMessageId() + " in " + channelUrl + " from " + senderId + " (" + senderName + "): "
                + message + (data == null || data.length() == 0 ? "" : " data " + data) + "}";
    }
}
