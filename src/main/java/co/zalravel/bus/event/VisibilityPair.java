/*
 * Two booleans, visible and active, both supplied by the only constructor.
 */
package co.zalravel.bus.event;

public class VisibilityPair {
  public boolean visible;
  public boolean active;

  public VisibilityPair(boolean visible, boolean active) {
    this.visible = visible;
    this.active = active;
  }
}
