/*
 * Holds a title, subtitle and scale; the constructors set none, only the scale, or all three,
 * leaving the rest null or zero.
 */
package co.zalravel.bus.event;

public class TitleSpec {
  public String title;
  public String subtitle;
  public float scale;

  public TitleSpec() {
  }

  public TitleSpec(float scale) {
    this.scale = scale;
  }

  public TitleSpec(String title, String subtitle, float scale) {
    this.title = title;
    this.subtitle = subtitle;
    this.scale = scale;
  }
}
