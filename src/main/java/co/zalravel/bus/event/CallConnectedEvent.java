package co.zalravel.bus.event;

/**
 * Posted when the random call state machine reaches the connected call.
 */
public class CallConnectedEvent {
}
