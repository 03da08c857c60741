/*
 * Wraps one boolean given at construction; the field stays public and reassignable.
 */
package co.zalravel.bus.event;

public class OpenFlag {
  public boolean open;

  public OpenFlag(boolean open) {
    this.open = open;
  }
}
