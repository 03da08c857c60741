package co.zalravel.bus.event;

/**
 * Posted after a voice message has been sent.
 */
public class VoiceSendEvent {
}
