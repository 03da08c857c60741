/*
 * Bundles a messaging channel with three flags, each false until set.
 */
package co.zalravel.bus.event;

import com.sendbird.android.model.MessagingChannel;

public class ChannelState {
  public MessagingChannel channel;
  public boolean muted = false;
  public boolean pinned = false;
  public boolean archived = false;
}
