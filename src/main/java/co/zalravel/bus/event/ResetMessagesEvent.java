package co.zalravel.bus.event;

/**
 * Posted after the pcall message bubbles have been reset.
 */
public class ResetMessagesEvent {
}
