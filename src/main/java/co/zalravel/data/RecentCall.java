package co.zalravel.data;

/**
 * One row of the "recent" table of RecentCallDatabase, field for column.
 */
public class RecentCall {
    /** recent_id: unique when set. */
    public String recentId;
    /** client_id: the other user's id for calls made through the app's chat. */
    public String clientId;
    public String name;
    public String number;
    public String image;
    /** image_icon */
    public String imageIcon;
    /** Start of the call in epoch milliseconds, as text. */
    public String date;
    /** In seconds. */
    public int duration;
    /** The call's state code: "1" to "8" for calls (e.g. "1" incoming), "R", "EI", "EA" or "PC". */
    public String type;
    /** call_type: the kind of call, "F"/"FR" free, "P"/"PR" premium, "R" random, "E" English, "PC". */
    public String callType;
}
