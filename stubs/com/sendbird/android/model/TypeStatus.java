// Stand-in for the legacy SendBird SDK 2.x's TypeStatus (not served by any registry): another member started
// or stopped typing. The app reports no typing, so the stand-in never delivers one.
package com.sendbird.android.model;

public class TypeStatus {

    private final String channelUrl;
    private final String userId;

    public TypeStatus(String channelUrl, String userId) {
        this.channelUrl = channelUrl;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "TypeStatus{" + userId + " in " + channelUrl + "}";
    }
}
