// Stand-in for the legacy SendBird SDK 2.x's SendBird (not served by any registry): the one chat session of
// the process. init, login, join and connect bring the user into a channel; send adds a message; the state
// itself is kept by SendBirdStore, and every member connected to the channel (the sender too) gets
// onMessageReceived. Handlers are called on the main thread.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.model.Channel;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;

public final class SendBird {

    /** onError code: connect() before init, login and join, or a channel list asked for before login. */
    public static final int ERROR_NOT_READY = 400100;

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

    private static final SendBirdStore.Listener storeListener = new SendBirdStore.Listener() {
        @Override
        public void onMessage(final Message message) {
            final String userId = currentUserId();
            if (message.getChannelUrl().equals(connectedChannelUrl)) {
                if (userId != null && !userId.equals(message.getSenderId())) {
                    SendBirdStore.getInstance().markRead(message.getChannelUrl(), userId);
                }
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SendBirdEventHandler handler = eventHandler;
                        if (handler != null) {
                            handler.onMessageReceived(message);
                        }
                    }
                });
            } else if (userId != null) {
                final MessagingChannel messagingChannel =
                        SendBirdStore.getInstance().getMessagingChannel(message.getChannelUrl(), userId);
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SendBirdNotificationHandler handler = notificationHandler;
                        if (handler != null) {
                            handler.onMessagingChannelUpdated(messagingChannel);
                        }
                    }
                });
            }
        }

        @Override
        public void onRead(final ReadStatus readStatus) {
            if (readStatus.getChannelUrl().equals(connectedChannelUrl)) {
                postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SendBirdEventHandler handler = eventHandler;
                        if (handler != null) {
                            handler.onReadReceived(readStatus);
                        }
                    }
                });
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
     * Signs the session in as this user. Signing in as another user leaves the channel the former one was
     * connected to.
     */
    public static synchronized void login(LoginOption option) {
        if (user != null) {
            SendBirdStore.getInstance().removeListener(user.userId, storeListener);
            if (!user.userId.equals(option.userId)) {
                connectedChannelUrl = null;
            }
        }
        user = option;
        SendBirdStore.getInstance().addListener(option.userId, storeListener);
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
     * Without init, login and join, onError(ERROR_NOT_READY).
     */
    public static void connect() {
        final String channelUrl;
        final int memberCount;
        final String userId;
        synchronized (SendBird.class) {
            if (context == null || appId == null || user == null || joinedChannelUrl == null) {
                channelUrl = null;
                memberCount = 0;
                userId = null;
            } else {
                channelUrl = joinedChannelUrl;
                userId = user.userId;
                memberCount = SendBirdStore.getInstance().join(channelUrl, userId, user.userName);
                connectedChannelUrl = channelUrl;
            }
        }
        if (channelUrl == null) {
            postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    SendBirdEventHandler handler = eventHandler;
                    if (handler != null) {
                        handler.onError(ERROR_NOT_READY);
                    }
                }
            });
            return;
        }
        SendBirdStore.getInstance().markRead(channelUrl, userId);
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                SendBirdEventHandler handler = eventHandler;
                if (handler != null) {
                    handler.onConnect(new Channel(channelUrl, memberCount));
                }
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
        final boolean sent = channelUrl != null;
        if (sent) {
            SendBirdStore.getInstance().post(channelUrl, sender.userId, sender.userName, message, "");
        }
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                SendBirdEventHandler handler = eventHandler;
                if (handler != null) {
                    handler.onMessageDelivery(sent, message, "", tempId);
                }
            }
        });
    }

    public static MessageListQuery queryMessageList(String channelUrl) {
        return new MessageListQuery(channelUrl);
    }

    /** The channels of the user signed in now. */
    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(currentUserId());
    }

    private static void postOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static synchronized String currentUserId() {
        return user == null ? null : user.userId;
    }
}
