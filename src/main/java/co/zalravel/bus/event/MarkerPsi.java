/*
 * Has no fields; any meaning rests on its class, which Otto uses to pick subscribers.
 */
package co.zalravel.bus.event;

public class MarkerPsi {
}
