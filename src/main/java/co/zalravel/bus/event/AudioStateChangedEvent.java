package co.zalravel.bus.event;

/**
 * Posted after CallAudioManager switches the speakerphone or the microphone.
 */
public class AudioStateChangedEvent {
}
