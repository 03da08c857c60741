// Stand-in for the legacy SendBird SDK 2.x's SendBird (not served by any registry): the one chat session of
// the process. init, login, join and connect bring the user into a channel; send adds a message. The chat service
// itself is on the backend stand-in, reached through ChatService on one worker thread (so requests keep their
// order); every member connected to the channel (the sender too) gets onMessageReceived. Handlers are called on
// the main thread.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SendBird {

    /** onError code: connect() before init, login and join, or a channel list asked for before login. */
    public static final int ERROR_NOT_READY = 400100;

    /** onError code: the chat service could not be reached. */
    public static final int ERROR_NETWORK = 400200;

    private static final String TAG = "SendBird";

    /** The kinds of bulk data onAllDataReceived reports; the stand-in delivers none. */
    public enum SendBirdDataType {
    }

    public static final class LoginOption {
        private final String userId;
        private String userName;
        private String imageUrl;

        private LoginOption(String userId) {
            this.userId = userId;
        }

        public static LoginOption build(String userId) {
            return new LoginOption(userId);
        }

        public LoginOption setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public LoginOption setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }
    }

    private static Context context;
    private static String appId;
    private static LoginOption user;
    private static volatile SendBirdEventHandler eventHandler;
    private static volatile SendBirdNotificationHandler notificationHandler;
    private static String joinedChannelUrl;
    private static volatile String connectedChannelUrl;
    private static long lastTempId = 0;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "sendbird");
        thread.setDaemon(true);
        return thread;
    });

    private static final ChatService.Listener serviceListener = new ChatService.Listener() {
        @Override
        public void onMessage(final Message message) {
            final String userId = currentUserId();
            try {
                if (message.getChannelUrl().equals(connectedChannelUrl)) {
                    if (userId != null && !userId.equals(message.getSenderId())) {
                        ChatService.markRead(message.getChannelUrl(), userId);
                    }
                    tell(handler -> handler.onMessageReceived(message));
                } else if (userId != null) {
                    List<MessagingChannel> channels = ChatService.getMessagingChannels(userId, message.getChannelUrl());
                    final MessagingChannel channel = channels.isEmpty() ? null : channels.get(0);
                    postOnMainThread(() -> {
                        SendBirdNotificationHandler handler = notificationHandler;
                        if (handler != null) {
                            handler.onMessagingChannelUpdated(channel);
                        }
                    });
                }
            } catch (IOException e) {
                Log.d(TAG, "message news: " + e);
            }
        }

        @Override
        public void onRead(final ReadStatus readStatus) {
            if (readStatus.getChannelUrl().equals(connectedChannelUrl)) {
                tell(handler -> handler.onReadReceived(readStatus));
            }
        }
    };

    private SendBird() {
    }

    public static synchronized void init(Context context, String appId) {
        SendBird.context = context.getApplicationContext();
        SendBird.appId = appId;
    }

    /**
     * Signs the session in as this user, who hears the news of the user's channels from then on. Signing in as
     * another user leaves the channel the former one was connected to.
     */
    public static synchronized void login(LoginOption option) {
        if (user != null && !user.userId.equals(option.userId)) {
            connectedChannelUrl = null;
        }
        user = option;
        final String userId = option.userId;
        worker.execute(() -> {
            try {
                ChatService.listen(userId, serviceListener);
            } catch (IOException e) {
                Log.d(TAG, "login: " + e);
            }
        });
    }

    public static void registerNotificationHandler(SendBirdNotificationHandler handler) {
        notificationHandler = handler;
    }

    public static void setEventHandler(SendBirdEventHandler handler) {
        eventHandler = handler;
    }

    /** The channel the next connect() goes to. */
    public static synchronized void join(String channelUrl) {
        joinedChannelUrl = channelUrl;
    }

    /**
     * Connects to the joined channel: the user becomes a member, has read what is in it, and gets onConnect.
     * Without init, login and join, onError(ERROR_NOT_READY); when the chat service can't be reached,
     * onError(ERROR_NETWORK).
     */
    public static void connect() {
        final String channelUrl;
        final LoginOption member;
        synchronized (SendBird.class) {
            if (context == null || appId == null || user == null || joinedChannelUrl == null) {
                tell(handler -> handler.onError(ERROR_NOT_READY));
                return;
            }
            channelUrl = joinedChannelUrl;
            member = user;
            connectedChannelUrl = channelUrl;
        }
        worker.execute(() -> {
            try {
                final int memberCount = ChatService.join(channelUrl, member.userId, member.userName);
                ChatService.markRead(channelUrl, member.userId);
                tell(handler -> handler.onConnect(new Channel(channelUrl, memberCount)));
            } catch (IOException e) {
                Log.d(TAG, "connect: " + e);
                tell(handler -> handler.onError(ERROR_NETWORK));
            }
        });
    }

    /** Sends a text to the connected channel; onMessageDelivery tells whether it was sent. */
    public static void send(final String message) {
        final String tempId;
        final String channelUrl;
        final LoginOption sender;
        synchronized (SendBird.class) {
            tempId = String.valueOf(++lastTempId);
            channelUrl = connectedChannelUrl;
            sender = user;
        }
        worker.execute(() -> {
            boolean sent = false;
            if (channelUrl != null) {
                try {
                    ChatService.post(channelUrl, sender.userId, message, "");
                    sent = true;
                } catch (IOException e) {
                    Log.d(TAG, "send: " + e);
                }
            }
            final boolean delivered = sent;
            tell(handler -> handler.onMessageDelivery(delivered, message, "", tempId));
        });
    }

    public static MessageListQuery queryMessageList(String channelUrl) {
        return new MessageListQuery(channelUrl);
    }

    /** The channels of the user signed in now. */
    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(currentUserId());
    }

    /** Runs a request to the chat service on the session's worker, after the ones asked for before it. */
    static void inBackground(Runnable request) {
        worker.execute(request);
    }

    static void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Hands the event to the event handler set when it is delivered on the main thread, if there is one. */
    private static void tell(final EventDelivery delivery) {
        postOnMainThread(() -> {
            SendBirdEventHandler handler = eventHandler;
            if (handler != null) {
                delivery.deliver(handler);
            }
        });
    }

    private interface EventDelivery {
        void deliver(SendBirdEventHandler handler);
    }

    private static synchronized String currentUserId() {
        return user == null ? null : user.userId;
    }
}
