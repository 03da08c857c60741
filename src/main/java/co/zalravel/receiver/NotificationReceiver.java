/*
 * Dispatches the actions sent by call notification buttons: place a call, answer, end or decline,
 * open SMS, toggle speaker, and toggle mute. Work on the call screens is posted to a Handler
 * rather than run inside onReceive. The call, answer, end and SMS branches cancel the notification
 * whose id arrives in the "id" extra and broadcast ACTION_CLOSE_SYSTEM_DIALOGS to collapse the
 * notification shade. The speaker and mute branches re-post the ongoing call notification instead.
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

public class NotificationReceiver extends BroadcastReceiver {

	public static final BridgeApplication app = BridgeApplication.getInstance();
	private final String TAG = NotificationReceiver.class.getSimpleName();

	/**
	 * This is resolved through the application singleton when the receiver is constructed, so the
	 * application must already exist at that point.
	 */
	private NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The Handler is bound to the constructing thread's looper. The posted call-screen actions run
	 * there after onReceive returns.
	 */
	Handler handler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "Notification Receiver: " + intent.getAction());

		String action = intent.getAction();
		if ("co.zalravel.MAKE_CALL".equals(action)) {						// 전화거기
			int id = intent.getIntExtra("id", -1);
			String contact = intent.getStringExtra("contact");
			String name = intent.getStringExtra("name");
			intent.getStringExtra("image");

			// The call target arrives as a Serializable CallRecord under the "address" key.
			CallRecord record = (CallRecord) intent.getSerializableExtra("address");

			Log.i(TAG, "Notification id: " + id + " / contact: " + contact + " / name: " + name);

			// 동시(연속) call 는 막음
			int callCount = 0;
			// Linphone calls are counted only when the manager exists. With no manager the count
			// stays 0 and placing the call is allowed.
			if (LinphoneManager.isInstanciated()) {
				callCount = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc()).size();
			}
			// Any existing call, even one, blocks the new call and shows a toast instead.
			if (callCount > 0) {
				Toast.makeText(context, app.getString(R.string.incoming_call_receiver_not_call_in_sync), Toast.LENGTH_SHORT).show();
			} else {

				// The record and its CallInfo are set as current before the availability check runs.
				app.setCurrentAddress(record);
				app.setCallInfo(new CallInfo(record));

				// The string argument tags the caller; the CallRecord it needs was set on the
				// application just above.
				CallUtils.checkFreeCallAvailability(context, NotificationReceiver.class.getSimpleName() + " 58");
			}

			// A missing id extra defaults to -1, which skips the cancel. A cancel happens whether
			// or not the call was placed.
			if (id >= 0) notificationManager.cancel(id);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


		} else if ("co.zalravel.RECEIVE_CALL".equals(action)) {						// 받기
			int id = intent.getIntExtra("id", -1);

			Log.i(TAG, "isCallInProgress() ? " + LinphoneManager.getInstance().isCallInProgress() + " / IncomingZalraVelActivity.isInstanciated() ? "
					+ IncomingZalraVelActivity.isInstanciated());
			// Answering needs both an active call and an incoming screen. The accept runs on the
			// handler, not inside onReceive.
			if (LinphoneManager.getInstance().isCallInProgress() && IncomingZalraVelActivity.isInstanciated()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						IncomingZalraVelActivity.getInstance().acceptCall(false, false);
					}
				});
			}

			if (id >= 0) notificationManager.cancel(id);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		} else if ("co.zalravel.END_CALL".equals(action)) {				// 끊기
			// With no incoming screen, the in-call activity is started with an "end_call" extra.
			// The checks below may also end the call directly if that screen is already active.
			if (!IncomingZalraVelActivity.isInstanciated()) {
				context.startActivity(new Intent(app, InZalraVelActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("end_call", true)
				);
			}


			int id = intent.getIntExtra("id", -1);

			Log.i(TAG, "isCallInProgress() ? " + LinphoneManager.getInstance().isCallInProgress() + " / IncomingZalraVelActivity.isInstanciated() ? "
					+ IncomingZalraVelActivity.isInstanciated());
			// The incoming screen is checked first, so a ringing call is declined rather than
			// ended.
			if (LinphoneManager.getInstance().isCallInProgress() && IncomingZalraVelActivity.isInstanciated()) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						IncomingZalraVelActivity.getInstance().declineCall();
					}
				});

			} else if (LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						InZalraVelActivity.getInstance().endCall();
					}
				});
			}

			if (id >= 0) notificationManager.cancel(id);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


		} else if ("co.zalravel.MESSAGE".equals(action)) {						// 메시지
			int id = intent.getIntExtra("id", -1);
			String contact = intent.getStringExtra("contact");
			Log.i(TAG, "Notification id: " + id + " / contact: " + contact);

			String uri = "smsto:"+ contact;
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));

			// launch 모드가 싱글 탑이기에 새로운 즉시 반영을 위한 설정
			smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Together these flags bring an existing SMS task to the front. NO_HISTORY keeps the
			// SMS activity out of the back stack once the user leaves it.
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			smsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			context.startActivity(smsIntent);


			if (id >= 0) notificationManager.cancel(id);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		} else if ("co.zalravel.SPEAKER".equals(action)) {
			// If the in-call screen isn't active, it is launched with a "speaker" extra. The
			// direct toggle below runs only when that screen is already active.
			if (!InZalraVelActivity.isActive()) {
				context.startActivity(new Intent(app, InZalraVelActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("speaker", true)
				);
			}

			if (LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						InZalraVelActivity.getInstance().toggleSpeaker();
					}
				});

			}
			CallNotifications.showCallNotification(app);

		} else if ("co.zalravel.MUTE".equals(action)) {				// 소거
			// Same pattern as speaker: launch the screen with a "mute" extra, or post toggleMute
			// when the screen is already active.
			if (!InZalraVelActivity.isActive()) {

				context.startActivity(new Intent(app, InZalraVelActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("mute", true)
				);
			}
			if (LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						InZalraVelActivity.getInstance().toggleMute();
					}
				});
			}
			CallNotifications.showCallNotification(app);


		} else if ("receive_pcall".equals(action)) {		// 통화대기
		} else if ("end_pcall".equals(action)) {	// 대기끊기

		}
	}


}
