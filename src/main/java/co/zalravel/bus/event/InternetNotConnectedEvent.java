package co.zalravel.bus.event;

/**
 * Posted when a call cannot go on because there is no internet connection.
 */
public class InternetNotConnectedEvent {
}
