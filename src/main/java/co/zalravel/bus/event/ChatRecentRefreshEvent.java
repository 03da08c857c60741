package co.zalravel.bus.event;

/**
 * Posted after the random chat recent list has changed.
 */
public class ChatRecentRefreshEvent {
}
