package co.zalravel.bus.event;

/**
 * Posted when a cellular call is answered during a random chat.
 */
public class PstnOffhookEvent {
}
