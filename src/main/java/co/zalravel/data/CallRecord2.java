/*
 * A call-log row that fills the inherited CallRecord3 fields and adds count and recordId, with
 * accessors and predicates that read the flag and status codes. Flag checks compare exact strings
 * with equals, so a null flag makes every flag predicate false. The status checks split the comma
 * list and need a non-null status.
 */
package co.zalravel.data;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

public class CallRecord2 extends CallRecord3 {

    public static final BridgeApplication app = BridgeApplication.getInstance();

    public int count;
    public String recordId;

    public CallRecord2(String number, String name, String date, String time, String status, int dur, String image, String imageIcon, int count, String recordId, String note, String extra, String flag, int position) {
        this.number = number;
        this.name = name;
        this.date = date;
        this.time = time;
        this.status = status;
        this.duration = dur;
        this.image = image;
        this.imageIcon = imageIcon;
        this.count = count;
        this.recordId = recordId;
        this.note = note;
        this.extra = extra;
        this.flag = flag;
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDuration(int dur) {
        this.duration = dur;
    }

    /**
     * Same formatting as CallHistoryEntry: 59 seconds yields only the second part, while 60 yields
     * 1, the minute label, a space, then 0 and the second label.
     */
    public String getDurationText() {
        int minute = duration / 60;
        int second = duration % 60;
        String minuteText = minute > 0 ? minute + app.getResources().getString(R.string.fragment_recent_minute) + " " : "";
        String secondText = second + app.getResources().getString(R.string.fragment_recent_second);

        return minuteText + secondText;
    }

    @Override
    public String toString() {
        return "[number:" + number + ", name:" + name + ", date:" + date + ", time:" + time + ", status:" + status + ", dur:" + duration + ", image:" + image + ", image_icon:" + imageIcon + ", count:" + count + "]";
    }

    public boolean isFriendCall() {
        return "F".equals(flag) || "FR".equals(flag);
    }

    public boolean isPrivateCall() {
        return "P".equals(flag)  || "PR".equals(flag);
    }

    /**
     * Four codes count as recorded: R, FR, PR and PC; F and P alone do not.
     */
    public boolean isRecorded() {
        return "R".equals(flag) || "FR".equals(flag) || "PR".equals(flag) || "PC".equals(flag);
    }

    public boolean isExcluded() {
        return "E".equals(flag);
    }

    public boolean isFriendOrPending() {
        return "F".equals(flag) || "P".equals(flag);
    }

    /**
     * Reads status rather than flag, and only its first comma-separated entry.
     */
    public boolean isTerminated() {
        return "R".equals(getPrimaryStatus()) || "PC".equals(getPrimaryStatus());
    }

    /**
     * For "R,F" this returns "R"; a status without a comma, including an empty one, is returned
     * whole.
     */
    public String getPrimaryStatus() {
        return status.contains(",") ? status.split(",")[0] : status;
    }
}
