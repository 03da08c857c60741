/*
 * Static helpers that turn amounts, durations and times into display strings. formatMessageTime
 * parses the fourteen-digit yyyyMMddHHmmss form that formatTimestamp produces, and applies
 * formatTimestamp to the current time to decide whether a message is from today. The two time-ago
 * methods share the same minute, hour and day thresholds and differ only in the string resources
 * they append.
 */
package co.zalravel.tool;

import android.content.Context;
import android.content.res.Resources;

import co.zalravel.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FormatUtils {
	
	public static String formatCurrency(float amount, String currency) {
		String formatted = "";
		
		// Zero or negative amounts, and any currency other than KRW, USD or JPY, yield an empty
		// string; a null currency with a positive amount throws.
		if(amount > 0) {
			if(currency.equalsIgnoreCase("KRW")) {
				// KRW is cast to int first, which drops any fraction (1500.9 becomes 1500). The
				// .00 suffix is trimmed if the locale formatter appends one.
				formatted = NumberFormat.getCurrencyInstance(Locale.KOREA).format((int) amount);

				if(formatted.endsWith(".00")) {  
					formatted = formatted.substring(0, formatted.length() - 3);
				}
			} else if(currency.equalsIgnoreCase("USD")) {
				formatted = NumberFormat.getCurrencyInstance(Locale.US).format(amount);
			} else if(currency.equalsIgnoreCase("JPY")) {
				formatted = NumberFormat.getCurrencyInstance(Locale.JAPAN).format(amount);
			}
		}
		
		return formatted;
	}
	
	public static String formatDuration(long milliseconds) {
		// Integer division truncates: 125999 ms gives 125 s, which is 2 min and 5 s, shown as
		// 02:05. Minutes are not wrapped into hours, so one hour shows as 60:00.
		long seconds = milliseconds / 1000;

		long min = seconds / 60;
		long sec = seconds % 60;

		String formatted = String.format(Locale.US, "%02d:%02d", min, sec);
		
		return formatted;
	}
	
	public static String formatTimestamp(long milliseconds) {
		// Uses the default time zone and locale, giving 14 digits: four for the year and two each
		// for month, day, hour, minute and second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date resultDate = new Date(milliseconds);
		
		return sdf.format(resultDate);
	}
	
	public static String formatMessageTime(String registrationTime1, long now) {
		GregorianCalendar myCal = null;
		SimpleDateFormat sdf = null;
		String registrationTime2 = formatTimestamp(now);
		
		if(registrationTime1 != null && registrationTime2 != null) {
			registrationTime1 = registrationTime1.trim();
			registrationTime2 = registrationTime2.trim();
			
			// A string shorter than 14 characters leaves myCal and sdf null, so the method returns
			// an empty string. Non-digit characters in the first 14 positions throw
			// NumberFormatException.
			if(registrationTime1.length() >= 14 && registrationTime2.length() >= 14) {
				int year1 = Integer.parseInt(registrationTime1.substring(0, 4));
				int month1 = Integer.parseInt(registrationTime1.substring(4, 6));
				int day1 = Integer.parseInt(registrationTime1.substring(6, 8));
				int hour1 = Integer.parseInt(registrationTime1.substring(8, 10));
				int minute1 = Integer.parseInt(registrationTime1.substring(10, 12));
				int second1 = Integer.parseInt(registrationTime1.substring(12, 14));
				
				// GregorianCalendar months are zero-based, hence month1 - 1.
				myCal = new GregorianCalendar(year1, month1 - 1, day1, hour1, minute1, second1);
				
				String myDate = registrationTime1.substring(0, 8);
				String nowDate = registrationTime2.substring(0, 8);
				
				// Only the first eight characters, the calendar date, are compared. A time from
				// today shows as an AM/PM marker with 12-hour time; any other day shows as
				// year/month/day.
				if(myDate.equals(nowDate)) {
					sdf = new SimpleDateFormat("a hh:mm", Locale.getDefault());
				} else {
					sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
				}
			}
		}
		
		return myCal != null && sdf != null ? sdf.format(myCal.getTime()) : "";
	}
	
	public static String formatTimeAgo(Context context, long registrationTime) {
		long now = System.currentTimeMillis();
		// Elapsed whole seconds; a registration time in the future gives a negative value, which
		// falls into the first branch.
		long diff = (now - registrationTime) / 1000;
		
		String formatted = null;
		Resources res = context.getResources();
		
		// Anything under a minute is rounded up to 1 minute. For example, 90000 s is 1500 minutes
		// or 25 hours, which reaches the last branch and shows 1 day.
		if((diff / 60) < 1) {
			formatted = "1" + res.getString(R.string.minutes_ago);
		} else if((diff / 60) >= 1 && (diff / 60) < 60) {
			formatted = (diff / 60) + res.getString(R.string.minutes_ago);
		} else if(((diff / 60) / 60) < 24) {
			formatted = (int) ((diff / 60) / 60) + res.getString(R.string.hours_ago);
		} else {
			formatted = (int) ((diff / 60) / 60) / 24 + res.getString(R.string.days_ago);
		}
		
		return formatted;
	}
	
	public static String formatTimeAgoShort(Context context, long registrationTime) {
		
		// Unlike formatTimeAgo, a null context returns an empty string instead of throwing.
		if(context == null)
			return "";
		
		long now = System.currentTimeMillis();
		long diff = (now - registrationTime) / 1000;
		
		String formatted = null;
		Resources res = context.getResources();
		
		if((diff / 60) < 1) {
			formatted = "1" + res.getString(R.string.minutes);
		} else if((diff / 60) >= 1 && (diff / 60) < 60) {
			formatted = (diff / 60) + res.getString(R.string.minutes);
		} else if(((diff / 60) / 60) < 24) {
			formatted = (int) ((diff / 60) / 60) + res.getString(R.string.hours);
		} else {
			formatted = (int) ((diff / 60) / 60) / 24 + res.getString(R.string.days);
		}
		
		return formatted;
	}
}
