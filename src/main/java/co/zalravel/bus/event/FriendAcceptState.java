/*
 * Bundles three flags, a position, a message and a user; flags start false, references null,
 * position zero.
 */
package co.zalravel.bus.event;

import co.zalravel.data.model.ChatAcceptFriend;

public class FriendAcceptState {
  public boolean accepted = false;
  public boolean declined = false;
  public boolean pending = false;
  public int position = 0;
  public String message = null;
  public ChatAcceptFriend.User user = null;
}
