package co.zalravel.bus.event;

/**
 * Posted after the initial values from the server have been stored.
 */
public class InitValuesLoadedEvent {
}
