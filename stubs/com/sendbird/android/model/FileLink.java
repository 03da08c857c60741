// Stand-in for the legacy SendBird SDK 2.x's FileLink (not served by any registry): a file shared in a
// channel. The app sends no files, so the stand-in never delivers one.
package com.sendbird.android.model;

public class FileLink extends MessageModel {

    private final String senderId;
    private final String url;

    public FileLink(long messageId, long timestamp, String senderId, String url) {
        super(messageId, timestamp);
        this.senderId = senderId;
        this.url = url;
    }

    @Override
    public String toString() {
        return "FileLink{" + url + " from " + senderId + "}";
    }
}
