/*
 * Wraps a single int level, zero until a caller assigns it.
 */
package co.zalravel.bus.event;

public class LevelHolder {
  public int level;
}
