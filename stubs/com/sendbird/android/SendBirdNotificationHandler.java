// Stand-in for the legacy SendBird SDK 2.x's SendBirdNotificationHandler (not served by any registry): news of
// the user's other channels, on the main thread. The stand-in calls onMessagingChannelUpdated when a message
// arrives in a channel the user is a member of but not connected to; nobody is mentioned, so onMentionUpdated
// is never called.
package com.sendbird.android;

import com.sendbird.android.model.Mention;
import com.sendbird.android.model.MessagingChannel;

public interface SendBirdNotificationHandler {

    void onMessagingChannelUpdated(MessagingChannel messagingChannel);

    void onMentionUpdated(Mention mention);
}
