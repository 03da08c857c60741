package co.zalravel.bus.event;

/**
 * Posted when the other party of a pcall changes.
 */
public class PcallOtherChangeEvent {
}
