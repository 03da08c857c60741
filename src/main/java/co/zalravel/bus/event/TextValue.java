/*
 * Wraps one string given at construction; the field stays public and reassignable.
 */
package co.zalravel.bus.event;

public class TextValue {
  public String text;

  public TextValue(String text) {
    this.text = text;
  }
}
