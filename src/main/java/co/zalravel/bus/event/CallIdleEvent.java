package co.zalravel.bus.event;

/**
 * Posted when the random call state machine returns to idle.
 */
public class CallIdleEvent {
}
