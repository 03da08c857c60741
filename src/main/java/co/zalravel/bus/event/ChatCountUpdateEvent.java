package co.zalravel.bus.event;

/**
 * Posted after the stored tutor credit and chat counts were updated from the server.
 */
public class ChatCountUpdateEvent {
}
