package co.zalravel.data;

/**
 * A recent call: the stored row plus the values the recent lists show (CallRecord2 for a list
 * row, CallHistoryEntry for one call of the detail screen).
 */
public class CallRecord3 extends RecentCall {
    /** Time of day the call started, formatted for display. */
    public String time;
    /** The state codes of the calls in the row, comma separated, the first one primary. */
    public String status;
    /** The _id values of the calls in the row, comma separated. */
    public String note;
    /** The client id. */
    public String extra;
    /** The kind of call, as call_type. */
    public String flag;
    public int position;
    /** SystemClock.elapsedRealtime() when a random chat call started, to measure its duration. */
    public long startTime;

    /**
     * True for free and premium calls, which are made to a phone number; random and English
     * chat calls have none.
     */
    public boolean isPhoneCall() {
        return "F".equals(flag) || "FR".equals(flag) || "P".equals(flag) || "PR".equals(flag);
    }
}
