// Stand-in for the legacy SendBird SDK 2.x's MessageModel (not served by any registry): what every item of a
// channel's history has, an id and a time (milliseconds since 1970).
package com.sendbird.android.model;

public abstract class MessageModel {

    private final long messageId;
    private final long timestamp;

    protected MessageModel(long messageId, long timestamp) {
        this.messageId = messageId;
        this.timestamp = timestamp;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
