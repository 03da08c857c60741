// Stand-in for the legacy SendBird SDK 2.x's SystemMessage (not served by any registry): a notice from the
// chat service in a channel, with a numeric category and a text the app may replace. The stand-in sends none
// (it has no rate limit, blocking or deactivation).
package com.sendbird.android.model;

public class SystemMessage extends MessageModel {

    private final int category;
    private String message;

    public SystemMessage(long messageId, long timestamp, int category, String message) {
        super(messageId, timestamp);
        this.category = category;
        this.message = message;
    }

    public int getCategory() {
        return category;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "SystemMessage{" + category + ": " + message + "}";
    }
}
