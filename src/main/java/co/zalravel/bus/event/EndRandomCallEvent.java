package co.zalravel.bus.event;

/**
 * Posted when the random chat session is stopped.
 */
public class EndRandomCallEvent {
}
