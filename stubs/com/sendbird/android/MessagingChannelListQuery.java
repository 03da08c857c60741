// Stand-in for the legacy SendBird SDK 2.x's MessagingChannelListQuery (not served by any registry): the
// channels a user is a member of, from the chat service (ChatService), handed over on the main thread. The first
// next() gives them all; the ones after it give an empty list (the end).
package com.sendbird.android;

import com.sendbird.android.model.MessagingChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessagingChannelListQuery {

    public interface MessagingChannelListQueryResult {
        void onResult(List<MessagingChannel> channels);

        void onError(int code);
    }

    private final String userId;
    private boolean loaded = false;

    MessagingChannelListQuery(String userId) {
        this.userId = userId;
    }

    /**
     * Without a signed-in user, onError(SendBird.ERROR_NOT_READY); when the service can't be reached,
     * onError(SendBird.ERROR_NETWORK).
     */
    public void next(final MessagingChannelListQueryResult result) {
        final boolean first;
        synchronized (this) {
            first = !loaded;
            loaded = true;
        }
        SendBird.inBackground(() -> {
            try {
                if (userId == null) {
                    SendBird.postOnMainThread(() -> result.onError(SendBird.ERROR_NOT_READY));
                    return;
                }
                final List<MessagingChannel> channels = first ? ChatService.getMessagingChannels(userId, null)
                        : new ArrayList<MessagingChannel>();
                SendBird.postOnMainThread(() -> result.onResult(channels));
            } catch (IOException e) {
                SendBird.postOnMainThread(() -> result.onError(SendBird.ERROR_NETWORK));
            }
        });
    }
}
