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
        SendBird.inBackground(new Runnable() {
            @Override
            public void run() {
                List<MessagingChannel> channels = null;
                int error = SendBird.ERROR_NOT_READY;
                if (userId != null && !first) {
                    channels = new ArrayList<MessagingChannel>();
                } else if (userId != null) {
                    try {
                        channels = ChatService.getMessagingChannels(userId, null);
                    } catch (IOException e) {
                        error = SendBird.ERROR_NETWORK;
                    }
                }
                final List<MessagingChannel> found = channels;
                final int code = error;
                SendBird.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found == null) {
                            result.onError(code);
                        } else {
                            result.onResult(found);
                        }
                    }
                });
            }
        });
    }
}
