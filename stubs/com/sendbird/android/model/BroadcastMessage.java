// Stand-in for the legacy SendBird SDK 2.x's BroadcastMessage (not served by any registry): a text the chat
// service's operator sends to a whole channel. The stand-in has no operator, so it sends none.
package com.sendbird.android.model;

public class BroadcastMessage extends MessageModel {

    private final String message;

    public BroadcastMessage(long messageId, long timestamp, String message) {
        super(messageId, timestamp);
        this.message = message;
    }

    @Override
    public String toString() {
        return "BroadcastMessage{" + message + "}";
    }
}
