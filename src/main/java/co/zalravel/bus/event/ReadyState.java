/*
 * Two booleans, ready and done, both false when an instance is created.
 */
package co.zalravel.bus.event;

public class ReadyState {
  public boolean ready = false;
  public boolean done = false;
}
