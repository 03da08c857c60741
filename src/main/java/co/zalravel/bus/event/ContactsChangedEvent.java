package co.zalravel.bus.event;

/**
 * Posted after the contact cache has been (re)loaded.
 */
public class ContactsChangedEvent {
}
