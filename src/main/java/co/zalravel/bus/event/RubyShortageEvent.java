package co.zalravel.bus.event;

/**
 * Posted when the rubies run short of the call price.
 */
public class RubyShortageEvent {
}
