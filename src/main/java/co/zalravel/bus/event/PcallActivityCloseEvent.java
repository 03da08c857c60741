package co.zalravel.bus.event;

/**
 * Posted to close PcallActivity when the pcall has ended.
 */
public class PcallActivityCloseEvent {
}
