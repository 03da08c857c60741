package co.zalravel.bus.event;

/**
 * Posted when the random chat screen switches to the in-call view.
 */
public class ChatInCallEvent {
}
