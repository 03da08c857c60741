package co.zalravel.bus.event;

/**
 * Posted when a pcall has ended.
 */
public class PcallEndEvent {
}
