/*
 * Holds a nickname, an avatar URL string and a checked flag starting false.
 */
package co.zalravel.bus.event;

public class UserInfo2 {
  public String nickname;
  public String avatarUrl;
  public boolean checked = false;
}
