package co.zalravel.bus.event;

/**
 * Posted after a report on a past chat partner has been accepted.
 */
public class ReportSuccessEvent {
}
