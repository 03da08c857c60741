/*
 * Wraps a single int index, zero until a caller assigns it.
 */
package co.zalravel.bus.event;

public class IndexHolder {
  public int index;
}
