package co.zalravel.bus.event;

/**
 * Posted when the premium call credit is used up, so the drawer drops its credit rows.
 */
public class RefreshInitDrawerEvent {
}
