package co.zalravel.bus.event;

/**
 * Posted when a back press leaves the random chat screen.
 */
public class BackButtonPressedEvent {
}
