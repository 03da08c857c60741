/*
 * Pairs a label string with int width and height, left at defaults.
 */
package co.zalravel.bus.event;

public class LabelSize {
  public String label;
  public int width;
  public int height;
}
