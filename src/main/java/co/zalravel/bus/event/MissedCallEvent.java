package co.zalravel.bus.event;

/**
 * Posted after a missed call has been counted.
 */
public class MissedCallEvent {
}
