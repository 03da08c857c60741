// Stand-in for the legacy SendBird SDK 2.x's Mention (not served by any registry): a mention of the user in
// a channel. The app mentions nobody, so the stand-in never delivers one.
package com.sendbird.android.model;

public class Mention {

    private final String channelUrl;
    private final String senderId;

    public Mention(String channelUrl, String senderId) {
        this.channelUrl = channelUrl;
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        return "Mention{" + senderId + " in " + channelUrl + "}";
    }
}
