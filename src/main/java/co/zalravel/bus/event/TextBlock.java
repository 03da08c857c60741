/*
 * Holds three strings, each null until a caller assigns it.
 */
package co.zalravel.bus.event;

public class TextBlock {
  public String headline;
  public String subheadline;
  public String caption;
}
