/*
 * Wraps the SendBird messaging SDK for in-call text chat between two users. createChannel asks the
 * server for a message channel when AppUtils.compareVersions ranks the other side's value at least
 * equal to the local version, then calls login. login initialises SendBird, registers handlers,
 * joins the channel URL and connects. Received messages go through dispatchMessage, which sends
 * the text to the random-call screen or the pcall fragment depending on channelType. sendMessage
 * remembers the last text so its echo can be filtered, and leaveChannel asks the server to close
 * the remembered channelUrl.
 */
package co.zalravel.chat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.MsgChannelCreate;
import co.zalravel.message.MessageHelper;
import co.zalravel.pcall.InPcallFragment;
import co.zalravel.pcall.PcallState;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.widget.MessageDialog;

import com.sendbird.android.MessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdEventHandler;
import com.sendbird.android.SendBirdNotificationHandler;
import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Mention;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessageModel;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.TypeStatus;

import java.util.List;

public class ChatManager {

    private static final String TAG = ChatManager.class.getSimpleName();

    private final BridgeApplication application;

    /**
     * Local version compared in createChannel with the value taken from the other side.
     */
    private final String version;
    public static ChatManager instance = null;
    private String clientId;
    private String userName;
    private String imageUrl;

    /**
     * "random" or "pcall" selects where dispatchMessage shows text; any other value, or null,
     * shows nothing.
     */
    private String channelType;
    /**
     * Last text passed to sendMessage, used by onMessageReceived to recognise the echo of our own
     * message.
     */
    private String lastSentMessage;

    /**
     * Channel joined most recently; set by login and onMessagingStarted, read by leaveChannel.
     */
    private String channelUrl;

    /**
     * Reads identity from preferences once; a missing id or name becomes an empty string. The
     * avatar URL gets the image base URL prepended unless the stored value is null or "default",
     * in which case it is "default".
     */
    public ChatManager() {
        application = BridgeApplication.getInstance();
        version = "2.0.6";

        clientId = StringUtils.nullToEmpty(SpUtils.getString2("client_id"));
        userName = StringUtils.nullToEmpty(SpUtils.getString2("user_name"));

        String imageUrlPart = SpUtils.getString2("image0_icon_url");
        if (imageUrlPart != null && !imageUrlPart.equals("default")) {
            imageUrl = BaseApi2.getImageBaseUrl() + StringUtils.nullToEmpty(SpUtils.getString2("image0_icon_url"));
        } else {
            imageUrl = "default";
        }
    }

    /**
     * Creates the instance lazily under a lock; the constructor is public, so other instances can
     * still be made directly.
     */
    public synchronized static ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        return instance;
    }

    /**
     * channelType is passed to the server request, while messageChannelType is stored for routing;
     * the second request argument is always "random".
     */
    public void createChannel(final Context context, String channelType, final String messageChannelType, final String message) {
        Log.d(TAG, "create message channel");
        this.channelType = messageChannelType;
        String remoteVersion = "";
        if ("random".equals(messageChannelType)) {
            remoteVersion = RandomChatManager.getInstance().getAppVersion();
        } else if ("pcall".equals(messageChannelType)) {
            remoteVersion = PcallState.getInstance().getCallerId();
        }
        // A result below zero shows a version-error toast and creates no channel.
        if (AppUtils.compareVersions(remoteVersion, version) >= 0) {
            ChatApi.getInstance().createMsgChannel(channelType, "random", new BaseApi2.ErrorListener<MsgChannelCreate>() {
                @Override
                public void onResponse(MsgChannelCreate response) {
                    // A response without a row shows the error dialog instead of logging in.
                    if (response.row != null) {
                        // The server's client id replaces the stored one before login, so SendBird
                        // logs in under it; passing true makes the connect callback send message.
                        clientId = response.row.client_id;
                        login(response.row.channel_url, messageChannelType, true, message);
                    } else {
                        MessageDialog alertDialog = new MessageDialog(context, context.getResources().getString(R.string.popup_msg_error1));
                        alertDialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                        alertDialog.show();
                    }
                }

                @Override
                public void onError(int error, String message) {
                    MessageDialog alertDialog = new MessageDialog(context, context.getResources().getString(R.string.popup_msg_error1));
                    alertDialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                    alertDialog.show();
                }
            });
        } else {
            Toast.makeText(context, context.getString(R.string.message_popup_msg_error_version), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With b true, message is sent once connected. With b false, recent history is loaded on
     * connect and its first entry is dispatched instead.
     */
    public void login(final String channel_url, String channelType, final boolean b, final String message) {
        // Marks in preferences that chat has been initialised.
        SpUtils.putBoolean2("init_chat", true);
        // A null channelType keeps the type set earlier, for example by createChannel.
        if (channelType != null) {
            this.channelType = channelType;
        }

        // SendBird is initialised with the app id from MessageHelper before the login options are
        // built.
        SendBird.init(application, MessageHelper.getInstance(application).getAdminDevId());

        SendBird.LoginOption option = SendBird.LoginOption.build(clientId).setUserName(userName).setImageUrl(imageUrl);

        Log.d(TAG, "user id: " + clientId);
        Log.d(TAG, "user name: " + userName);
        Log.d(TAG, "image url: " + imageUrl);

        Log.d(TAG, "channel url: " + channel_url);

        this.channelUrl = channel_url;

        SendBird.login(option);

        // The notification handler only logs; it changes no state.
        SendBird.registerNotificationHandler(new SendBirdNotificationHandler() {
            @Override
            public void onMessagingChannelUpdated(MessagingChannel messagingChannel) {
                Log.d(TAG, "onMessagingChannelUpdated() messagingChannel: " + messagingChannel);

            }

            @Override
            public void onMentionUpdated(Mention mention) {
                Log.d(TAG, "onMentionUpdated() mention: " + mention);
            }
        });

        SendBird.setEventHandler(new SendBirdEventHandler() {
            @Override
            public void onConnect(Channel channel) {
                Log.d(TAG, "onConnect() channel: " + channel);

                if (b) {
                    sendMessage(message);
                } else {
                    SendBird.queryMessageList(channel_url).load(Long.MAX_VALUE, 30, 10,
                            new MessageListQuery.MessageListQueryResult() {
                        @Override
                        public void onResult(List<MessageModel> messageList) {
                            // Only the entry at index 0 can be dispatched, so at most one message
                            // is shown.
                            for (int i = 0; i < messageList.size(); ++i) {
                                if (i == 0 && messageList.get(i) instanceof Message) {
                                    // An entry that is a MessageModel other than Message is
                                    // skipped.
                                    final Message msg = (Message) messageList.get(i);
                                    Log.d(TAG, "fist message: " + msg.getMessage());
                                    dispatchMessage(msg);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            }

            @Override
            public void onError(int code) {
                Log.e(TAG, "onError() code: " + code);
            }

            @Override
            public void onChannelLeft(Channel channel) {
                Log.d(TAG, "onChannelLeft() code: " + channel);

            }

            @Override
            public void onMessageReceived(Message msg) {
                Log.d(TAG, "onMessageReceived() message: " + msg);
                // A received text equal to the last text sent from here, sent by this user, is not
                // dispatched. This drops the echo of our own message only.
                if (!(msg.getMessage().equals(lastSentMessage) && clientId != null && clientId.equals(msg.getSenderId()))) {
                    dispatchMessage(msg);
                }
            }

            @Override
            public void onSystemMessageReceived(SystemMessage sysmsg) {
                Log.d(TAG, "onSystemMessageReceived() systemMessage: " + sysmsg);
                // Replaces the text of three system-message categories; the message is not
                // dispatched, so nothing else reads the new text here.
                switch (sysmsg.getCategory()) {
                    case 10200:
                        sysmsg.setMessage("Too many messages. Please try later.");
                        break;
                    case 10300:
                        sysmsg.setMessage("Blocked.");
                        break;
                    case 10400:
                        sysmsg.setMessage("Deactivated.");
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onBroadcastMessageReceived(BroadcastMessage broadcastMessage) {
                Log.d(TAG, "onBroadcastMessageReceived() broadcastMessage: " + broadcastMessage);
            }

            @Override
            public void onFileReceived(FileLink fileLink) {
                Log.d(TAG, "onFileReceived() fileLink: " + fileLink);
            }

            @Override
            public void onReadReceived(ReadStatus readStatus) {
                Log.d(TAG, "onReadReceived() readStatus: " + readStatus);
            }

            @Override
            public void onTypeStartReceived(TypeStatus typeStatus) {
                Log.d(TAG, "onTypeStartReceived() typeStatus: " + typeStatus);
            }

            @Override
            public void onTypeEndReceived(TypeStatus typeStatus) {
                Log.d(TAG, "onTypeEndReceived() typeStatus: " + typeStatus);
            }

            @Override
            public void onAllDataReceived(SendBird.SendBirdDataType sendbirdDataType, int count) {
                Log.d(TAG, "onAllDataReceived() sendbirdDataType: " + sendbirdDataType + "count: " +count);
            }

            @Override
            public void onMessageDelivery(boolean b, String s, String s1, String s2) {
                Log.d(TAG, "onMessageDelivery() sent: " + b + "message: " + s + "data: " + s1 + "tempId: " + s2);

            }

            @Override
            public void onMessagingStarted(MessagingChannel messagingChannel) {
                Log.d(TAG, "onMessagingStarted() messagingChannel: " + messagingChannel);
                SendBird.queryMessageList(messagingChannel.getUrl()).load(Long.MAX_VALUE, 30, 10,
                        new MessageListQuery.MessageListQueryResult() {
                    @Override
                    public void onResult(List<MessageModel> messageList) {
                        // Unlike onConnect, only the last entry of the list is dispatched.
                        for (int i = 0; i < messageList.size(); ++i) {
                            if (i == messageList.size() - 1 && messageList.get(i) instanceof Message) {
                                final Message msg = (Message) messageList.get(i);
                                Log.d(TAG, "fist message: " + msg.getMessage());
                                dispatchMessage(msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                // Joining the channel that just started and reconnecting switches the session to
                // it. channelUrl is updated so leaveChannel() closes this channel.
                channelUrl = messagingChannel.getUrl();
                SendBird.join(messagingChannel.getUrl());
                SendBird.connect();
            }

            @Override
            public void onMessagingUpdated(MessagingChannel messagingChannel) {
                Log.d(TAG, "onMessagingUpdated() messagingChannel: " + messagingChannel);
            }

            @Override
            public void onMessagingEnded(MessagingChannel messagingChannel) {
                Log.d(TAG, "onMessagingEnded() messagingChannel: " + messagingChannel);
            }

            @Override
            public void onAllMessagingEnded() {
                Log.d(TAG, "onAllMessagingEnded()");
            }

            @Override
            public void onMessagingHidden(MessagingChannel messagingChannel) {
                Log.d(TAG, "onMessagingHidden() messagingChannel: " + messagingChannel);
            }

            @Override
            public void onAllMessagingHidden() {
                Log.d(TAG, "onAllMessagingHidden()");
            }

            @Override
            public void onMutedFileReceived(FileLink fileLink) {
                Log.d(TAG, "onMessagingHidden() fileLink: " + fileLink);
            }

            @Override
            public void onMutedMessageReceived(Message message) {
                Log.d(TAG, "onMessagingHidden() message: " + message);
            }
        });

        // Handlers are registered above before joining and connecting, so the connect callback
        // reaches onConnect.
        SendBird.join(channel_url);
        SendBird.connect();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void sendMessage(String message) {
        SendBird.send(message);
        // Stored after sending; onMessageReceived drops a message only when both the text and the
        // sender id match.
        lastSentMessage = message;
    }

    /**
     * Does nothing when no channel was ever joined. Otherwise it asks the server to close the
     * channel and only logs the outcome.
     */
    public void leaveChannel() {
        Log.d(TAG, "leave channel: " + channelUrl);
        if (channelUrl != null) {
            ChatApi.getInstance().leaveMsgChannel(channelUrl, "random", new BaseApi2.ErrorListener<CommonBase>() {
                @Override
                public void onResponse(CommonBase response) {
                    Log.d(TAG, "Channel closed");
                }

                @Override
                public void onError(int error, String message) {
                    Log.d(TAG, "Channel closed with error: " + error);
                }
            });
        }
    }

    /**
     * Routes text by the stored channel type; for any other type the message is dropped.
     */
    private void dispatchMessage(Message msg) {
        if ("random".equals(getChannelType())) {
            ChatCallScreen.getInstance().showTip2(msg.getMessage());
        } else if ("pcall".equals(getChannelType())) {
            InPcallFragment.getInstance().showOtherMessage(msg.getMessage());
        }
    }

    public String getChannelType() {
        return channelType;
    }
}
