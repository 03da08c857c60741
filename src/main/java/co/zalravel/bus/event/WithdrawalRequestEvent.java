package co.zalravel.bus.event;

/**
 * Posted after a credit withdrawal has been requested.
 */
public class WithdrawalRequestEvent {
}
