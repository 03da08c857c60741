/*
 * Handles the buttons on the app's call and message notifications, choosing a branch by the
 * intent's action string. Most branches read an "id" extra, cancel that notification when it is
 * non-negative and broadcast ACTION_CLOSE_SYSTEM_DIALOGS to collapse the shade. The call-control
 * branches check Linphone's call state and reach the call screens through their static instances,
 * posting those calls to a Handler. END_CALL is passed unchanged to NotificationReceiver.
 */
package co.zalravel.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.CallUtils;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;

public class NotificationReceiver2 extends BroadcastReceiver {
	private final String logTag = NotificationReceiver2.class.getSimpleName();
	public static final BridgeApplication application = BridgeApplication.getInstance();
	private NotificationManager notificationManager;

	public NotificationReceiver2() {
		notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Bound to the looper of the thread that constructs the receiver; activity calls are posted
	 * through it rather than made inline.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(logTag, "Notification Receiver: " + intent.getAction());
		int id;
		String contact;
		String action = intent.getAction();
		if("co.zalravel.MAKE_CALL".equals(action)) {
			// Defaults to -1 when the extra is absent, which the id >= 0 check below treats as no
			// notification to cancel.
			id = intent.getIntExtra("id", -1);
			contact = intent.getStringExtra("contact");
			String name = intent.getStringExtra("name");
			String image = intent.getStringExtra("image");
			CallRecord address = (CallRecord) intent.getSerializableExtra("address");

			Log.i(logTag, "Notification id: "+ id + " / contact: "+ contact + " / name: " + name);
			// With no LinphoneManager instance the call count is taken as 0, so a new call is
			// allowed.
			int nbCalls = LinphoneManager.isInstanciated() ? LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc()).size() : 0;
			// Any existing call blocks the new one with a toast; the notification is still
			// cancelled below.
			if (nbCalls > 0) {
				Toast.makeText(context, application.getString(R.string.incoming_call_receiver_not_call_in_sync), Toast.LENGTH_SHORT).show();
			} else {
				// The chosen address and a fresh CallInfo built from it are stored on the shared
				// application object before the call flow is handed to CallUtils.
				application.setCurrentAddress(address);
				application.setCallInfo(new CallInfo(address));
				CallUtils.checkFreeCallAvailability(context, "NotificationReceiver 58");
			}

			if (id >= 0) {
				notificationManager.cancel(id);
			}
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		} else if("co.zalravel.RECEIVE_CALL".equals(action)) {
			id = intent.getIntExtra("id", -1);

			Log.i(logTag, "isCallInProgress() ? " + LinphoneManager.getInstance().isCallInProgress()
					+ " / IncomingZalraVelActivity.isInstanciated() ? " + IncomingZalraVelActivity.isInstanciated());
			// Answers only when a call is in progress and the incoming-call screen exists;
			// otherwise the tap only dismisses the notification.
			if(LinphoneManager.getInstance().isCallInProgress() && IncomingZalraVelActivity.isInstanciated()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						IncomingZalraVelActivity.getInstance().answerCall(false, false);
					}
				});
			}

			if (id >= 0) {
				notificationManager.cancel(id);
			}
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} else if("co.zalravel.END_CALL".equals(action)) {
			// A new NotificationReceiver instance handles hang-up with the same context and
			// intent; nothing is cancelled here.
			new NotificationReceiver().onReceive(context, intent);
		} else if("co.zalravel.MESSAGE".equals(action)) {
			id = intent.getIntExtra("id", -1);
			contact = intent.getStringExtra("contact");

			Log.i(logTag, "Notification id: "+ id + " / contact: "+ contact);

			String uri = "smsto:"+ contact;
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

			// setFlags replaces any existing flags before the others are added; NEW_TASK is needed
			// because a receiver context is not an activity.
			smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(smsIntent);

			if (id >= 0) {
				notificationManager.cancel(id);
			}
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		} else if("co.zalravel.SPEAKER".equals(action)) {
			// When the in-call screen is not active, the request goes as a "speaker" extra on the
			// launch intent; the direct toggle below needs the screen to be active already.
			if(!InZalraVelActivity.isActive()) {
				context.startActivity(new Intent(application, InZalraVelActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("speaker", true));
			}
			if(LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						InZalraVelActivity.getInstance().toggleSpeaker();
					}
				});
			}
			// Re-posts the call notification after either path.
			CallNotifications.showCallNotification(application);
		} else if("co.zalravel.MUTE".equals(action)) {
			if(!InZalraVelActivity.isActive()) {
				context.startActivity(new Intent(application, InZalraVelActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("mute", true));
			}
			if(LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						InZalraVelActivity.getInstance().toggleMute();
					}
				});
			}
			CallNotifications.showCallNotification(application);
		}
	}
}
