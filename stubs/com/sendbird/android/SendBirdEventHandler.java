// Stand-in for the legacy SendBird SDK 2.x's SendBirdEventHandler (not served by any registry): what the
// session tells the app about the channel it is connected to, on the main thread. The stand-in sends
// onConnect, onError, onMessageReceived (the user's own messages included), onMessageDelivery and
// onReadReceived; it has no files, typing, broadcasts, system notices, muting, hiding or messaging channels to
// report, so the other methods are never called.
package com.sendbird.android;

import com.sendbird.android.model.BroadcastMessage;
import com.sendbird.android.model.Channel;
import com.sendbird.android.model.FileLink;
import com.sendbird.android.model.Message;
import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.model.ReadStatus;
import com.sendbird.android.model.SystemMessage;
import com.sendbird.android.model.TypeStatus;

public interface SendBirdEventHandler {

    void onConnect(Channel channel);

    void onError(int code);

    void onChannelLeft(Channel channel);

    void onMessageReceived(Message message);

    void onSystemMessageReceived(SystemMessage systemMessage);

    void onBroadcastMessageReceived(BroadcastMessage broadcastMessage);

    void onFileReceived(FileLink fileLink);

    void onReadReceived(ReadStatus readStatus);

    void onTypeStartReceived(TypeStatus typeStatus);

    void onTypeEndReceived(TypeStatus typeStatus);

    void onAllDataReceived(SendBird.SendBirdDataType sendBirdDataType, int count);

    void onMessageDelivery(boolean sent, String message, String data, String tempId);

    void onMessagingStarted(MessagingChannel messagingChannel);

    void onMessagingUpdated(MessagingChannel messagingChannel);

    void onMessagingEnded(MessagingChannel messagingChannel);

    void onAllMessagingEnded();

    void onMessagingHidden(MessagingChannel messagingChannel);

    void onAllMessagingHidden();

    void onMutedFileReceived(FileLink fileLink);

    void onMutedMessageReceived(Message message);
}
