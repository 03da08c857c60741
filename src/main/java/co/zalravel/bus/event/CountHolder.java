/*
 * Wraps a single int count, zero until a caller assigns it.
 */
package co.zalravel.bus.event;

public class CountHolder {
  public int count;
}
