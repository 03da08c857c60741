package co.zalravel.bus.event;

/**
 * Posted after the user's own profile has been saved.
 */
public class MyProfileChangeEvent {
}
