// Stand-in for the legacy SendBird SDK 2.x's ReadStatus (not served by any registry): another member of the
// channel has read it up to a time (milliseconds since 1970).
package com.sendbird.android.model;

public class ReadStatus {

    private final String channelUrl;
    private final String userId;
    private final long timestamp;

    public ReadStatus(String channelUrl, String userId, long timestamp) {
        this.channelUrl = channelUrl;
        this.userId = userId;
        this.timestamp = timestamp;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    @Override
    public String toString() {
        return "ReadStatus{" + userId + " read " + channelUrl + " up to " + timestamp + "}";
    }
}
