/*
 * Bundles three flags, an index, an error message and a friend; flags start false, references
 * null, index zero.
 */
package co.zalravel.bus.event;

import co.zalravel.data.model.ChatAcceptFriend;

public class FriendAcceptStatus {
  public boolean accepted = false;
  public boolean declined = false;
  public boolean pending = false;
  public int index = 0;
  public String errorMessage = null;
  public ChatAcceptFriend.User friend = null;
}
