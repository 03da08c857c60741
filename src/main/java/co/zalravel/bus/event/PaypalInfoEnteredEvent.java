package co.zalravel.bus.event;

/**
 * Posted after the PayPal information has been sent.
 */
public class PaypalInfoEnteredEvent {
}
