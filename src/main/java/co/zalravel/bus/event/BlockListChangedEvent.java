package co.zalravel.bus.event;

/**
 * Posted after BlockListManager has changed the block list.
 */
public class BlockListChangedEvent {
}
