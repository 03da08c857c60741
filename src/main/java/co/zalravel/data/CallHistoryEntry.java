/*
 * A call-history record that stores date, time, status, duration, note and flag in fields
 * inherited from CallRecord3, and can render a localized duration or a debug string.
 */
package co.zalravel.data;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

/**
 * 통화기록 오브젝트
 */
public class CallHistoryEntry extends CallRecord3 {

	public static final BridgeApplication app = BridgeApplication.getInstance();
	
	/**
	 * 생성자
	 */
	public CallHistoryEntry(String date, String time, String status, int dur, String note, String flag) {
		this.date = date;
		this.time = time;
		this.status = status;
		this.duration = dur;
		this.note = note;
		this.flag = flag;
	}

	/**
	 * 통화시간 텍스트 반환
	 */
	public String getDurationText() {
		// Example: 125 seconds gives 2 and 5, shown as 2, the minute label, a space, 5 and the
		// second label; under 60 seconds only the second part appears.
		int minute = duration / 60;
		int second = duration % 60;
		String minuteText = minute > 0 ? minute + app.getResources().getString(R.string.fragment_recent_minute) + " " : "";
		String secondText = second + app.getResources().getString(R.string.fragment_recent_second);
		
		return minuteText + secondText;
	}
	
	@Override
	public String toString() {
		return "[date:" + date + ", time:" + time + ", status:" + status + ", dur:" + duration + "]";
	}
	
}
