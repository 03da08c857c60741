package co.zalravel.bus.event;

/**
 * Posted to close the random chat recent screen.
 */
public class ChatRecentCloseEvent {
}
