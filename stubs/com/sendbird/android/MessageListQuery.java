// Stand-in for the legacy SendBird SDK 2.x's MessageListQuery (not served by any registry): loads part of a
// channel's history from the SendBirdStore and hands it over on the main thread.
package com.sendbird.android;

import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessageModel;

import java.util.ArrayList;
import java.util.List;

public class MessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<MessageModel> messageList);

        void onError(Exception e);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String channelUrl;

    MessageListQuery(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    /**
     * Up to prevLimit messages at or before messageTs (milliseconds since 1970) and up to nextLimit after it,
     * oldest first. An unknown channel gives onError.
     */
    public void load(long messageTs, int prevLimit, int nextLimit, final MessageListQueryResult result) {
        final List<Message> messages = SendBirdStore.getInstance().list(channelUrl, messageTs, prevLimit, nextLimit);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (messages == null) {
                    result.onError(new IllegalArgumentException("no channel " + channelUrl));
                } else {
                    result.onResult(new ArrayList<MessageModel>(messages));
                }
            }
        });
    }
}
