// Stand-in for the legacy SendBird SDK 2.x's MessagingChannelListQuery (not served by any registry): the
// channels a user is a member of, from the SendBirdStore, handed over on the main thread. The first next()
// gives them all; the ones after it give an empty list (the end).
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.model.MessagingChannel;

import java.util.ArrayList;
import java.util.List;

public class MessagingChannelListQuery {

    public interface MessagingChannelListQueryResult {
        void onResult(List<MessagingChannel> channels);

        void onError(int code);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String userId;
    private boolean loaded = false;

    MessagingChannelListQuery(String userId) {
        this.userId = userId;
    }

    /** Without a signed-in user, onError(SendBird.ERROR_NOT_READY). */
    public void next(final MessagingChannelListQueryResult result) {
        final List<MessagingChannel> channels;
        synchronized (this) {
            if (userId == null) {
                channels = null;
            } else if (loaded) {
                channels = new ArrayList<MessagingChannel>();
            } else {
                channels = SendBirdStore.getInstance().getMessagingChannels(userId);
                loaded = true;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (channels == null) {
                    result.onError(SendBird.ERROR_NOT_READY);
                } else {
                    result.onResult(channels);
                }
            }
        });
    }
}
