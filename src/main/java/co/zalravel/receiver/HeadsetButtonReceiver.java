/*
 * Maps a headset media-button press to call control. On key-down while a call is in progress, it
 * answers through the incoming-call screen if that screen exists. Otherwise it ends the call if
 * the in-call screen is active. Key-up events, other actions and intents without a KeyEvent do
 * nothing beyond logging.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;

import org.linphone.LinphoneManager;

public class HeadsetButtonReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyAudioHelper.logMessage("Button Receiver: " + intent.getAction());
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			if (event == null)
				return;

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				TelephonyAudioHelper.logMessage("Button Receiver: ACTION_DOWN");

				// The incoming screen is checked first, so when both screens exist a press goes to
				// the incoming-call handler, not to endCall.
				if (LinphoneManager.getInstance().isCallInProgress() && IncomingZalraVelActivity.isInstanciated()) {
					IncomingZalraVelActivity.getInstance().onHeadsetButtonPressed();
				} else if (LinphoneManager.getInstance().isCallInProgress() && InZalraVelActivity.isActive()) {
					InZalraVelActivity.getInstance().endCall();
				}

			}

		}
	}

}
