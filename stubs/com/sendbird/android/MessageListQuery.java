// Stand-in for the legacy SendBird SDK 2.x's MessageListQuery (not served by any registry): loads part of a
// channel's history from the chat service (ChatService) and hands it over on the main thread.
package com.sendbird.android;

import com.sendbird.android.model.MessageModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<MessageModel> messageList);

        void onError(Exception e);
    }

    private final String channelUrl;

    MessageListQuery(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    /**
     * Up to prevLimit messages at or before messageTs (milliseconds since 1970) and up to nextLimit after it,
     * oldest first. An unknown channel, or a service that can't be reached, gives onError.
     */
    public void load(final long messageTs, final int prevLimit, final int nextLimit, final MessageListQueryResult result) {
        SendBird.inBackground(() -> {
            try {
                final List<MessageModel> messages = new ArrayList<MessageModel>(
                        ChatService.list(channelUrl, messageTs, prevLimit, nextLimit));
                SendBird.postOnMainThread(() -> result.onResult(messages));
            } catch (final IOException e) {
                SendBird.postOnMainThread(() -> result.onError(e));
            }
        });
    }
}
