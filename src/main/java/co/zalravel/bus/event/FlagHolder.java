/*
 * Wraps one boolean given at construction; the field stays public and reassignable.
 */
package co.zalravel.bus.event;

public class FlagHolder {
  public boolean flag;

  public FlagHolder(boolean flag) {
    this.flag = flag;
  }
}
