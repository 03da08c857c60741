package co.zalravel.bus.event;

/**
 * Posted when MainActivity is destroyed.
 */
public class MainDestroyedEvent {
}
