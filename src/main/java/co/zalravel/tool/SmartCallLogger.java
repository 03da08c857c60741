/*
 * Debug-only logging that forwards messages to LogService over the event bus. setServiceRunning
 * starts or stops that service, and messages are dropped while LogService does not report itself
 * running. In non-debug builds every method does nothing.
 */
package co.zalravel.tool;

import android.content.Context;
import android.content.Intent;

import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.dev.bus.ApiRequestEvent;
import co.zalravel.dev.bus.LogService;

import java.text.DateFormat;
import java.util.Date;

public class SmartCallLogger {
	private static final BridgeApplication application = BridgeApplication.getInstance();
	
	public static void setServiceRunning(Context context, boolean isRunning) {
		if(!application.isDebugBuild()) {
			return;
		}
		
		if(isRunning) {
			// A start or stop is requested only when it would change LogService.isRunning.
			if(!LogService.isRunning) {
				context.startService(new Intent(context, LogService.class).putExtra("key_type", "smart_call"));
			}
		} else {
			if(LogService.isRunning) {
				context.stopService(new Intent(context, LogService.class).putExtra("key_type", "smart_call"));
			}
		}
	}
	
	public static void log(String message) {
		logMessage(message, false);
	}
	
	public static void logMessage(String message, boolean withTimestamp) {
		if(!application.isDebugBuild() || !LogService.isRunning) {
			return;
		}
		
		BusHelper.postOnMainThread(new ApiRequestEvent(message, "smart_call"));
		
		// The timestamp is sent as a separate message after the original one, formatted in the
		// default locale's date-time style.
		if(withTimestamp) {
			logTimestamp();
		}
	}
	
	public static void logTimestamp() {
		log(DateFormat.getDateTimeInstance().format(new Date()));
	}
}
