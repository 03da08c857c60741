/*
 * Wraps a single string label, null until a caller assigns it.
 */
package co.zalravel.bus.event;

public class LabelHolder {
  public String label;
}
