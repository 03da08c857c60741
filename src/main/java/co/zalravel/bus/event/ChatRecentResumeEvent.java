package co.zalravel.bus.event;

/**
 * Posted to bring the random chat recent screen back after a purchase prompt.
 */
public class ChatRecentResumeEvent {
}
