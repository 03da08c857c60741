package co.zalravel.bus.event;

/**
 * Posted after a favorite contact has been added or removed.
 */
public class FavoriteChangeEvent {
}
