/*
 * Wraps one boolean given at construction; the field stays public and reassignable.
 */
package co.zalravel.bus.event;

public class EnabledFlag {
  public boolean enabled;

  public EnabledFlag(boolean enabled) {
    this.enabled = enabled;
  }
}
