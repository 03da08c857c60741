package co.zalravel.bus.event;

/**
 * Posted when NewMainActivity is destroyed.
 */
public class MainDestroyEvent {
}
