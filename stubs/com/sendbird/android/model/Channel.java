// Stand-in for the legacy SendBird SDK 2.x's Channel (not served by any registry): the channel a session is
// connected to, by its URL.
package com.sendbird.android.model;

public class Channel {

    private final String url;
    private final int memberCount;

    public Channel(String url, int memberCount) {
        this.url = url;
        this.memberCount = memberCount;
    }

    @Override
    public String toString() {
        return "Channel{" + url + ", " + memberCount + " members}";
    }
}
