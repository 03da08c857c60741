/*
 * Two booleans, locked and hidden, both false when an instance is created.
 */
package co.zalravel.bus.event;

public class LockState {
  public boolean locked = false;
  public boolean hidden = false;
}
