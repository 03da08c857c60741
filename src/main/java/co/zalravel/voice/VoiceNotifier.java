/*
 * Receives and sends voice messages and shows a one-time guide dialog. A message from a null or
 * uncached number is stored with state 101 and downloaded. Once its MD5 matches the expected hash,
 * a notification with optional ringtone or vibration is shown on the main thread, and the record
 * is stored with its path and state 104. Messages from cached contacts are only confirmed to the
 * server. Uploads go through VoiceMessageApi and either update stored records by response code or
 * report to a caller's listener. The guide dialog lives in a static field, so it must be shown
 * before it is closed.
 */
package co.zalravel.voice;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.api.VoiceMessageApi;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.VoiceSendEvent;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.VoiceSend;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.VoiceSearchActivity;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.io.File;

/**
 * All members are static; the only shared state is the main-thread handler and the guide dialog.
 */
public class VoiceNotifier {

    public static final String TAG = VoiceNotifier.class.getSimpleName();

    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Bound to the main looper, so retries and notification work posted here run on the UI thread
     * whatever thread the download callback arrives on.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by showVoiceGuide and dereferenced without a null check by closeVoiceGuide.
     */
    private static Dialog guide = null;

    /**
     * Stores and downloads a received voice message only when the sender number is null or not in
     * the contact cache. For a cached contact it just confirms the message to the server and
     * returns false. Returns true when the message was already stored or was inserted, and in both
     * cases starts the download and notification, so a repeated call for the same message
     * downloads and notifies again.
     */
    public static boolean queueVoice(Context context, String phoneNum, String messageId, String fileHash, String fileName, String loadDate,  float duration, String name, String image, String imageIcon){

        boolean result = false;

        if( phoneNum == null || !ContactCache.getInstance().hasContactNumber(phoneNum) ){

            VoiceMessageManager.VoiceMessage msg = new VoiceMessageManager.VoiceMessage();
            msg.messageId = messageId;
            msg.fileHash = fileHash;
            msg.filePath = "null";
            msg.fileName = fileName;
            msg.type = "recv";
            // Initial state for a received message; downloadAndNotify moves it to 104 once the
            // file is verified.
            msg.state = 101;
            msg.phoneNum = phoneNum;
            msg.loadDate = loadDate;
            // The multiply applies before the cast, so a duration of 2.7 becomes 2700 ms.
            msg.totalTime = (int)(duration * 1000);
            msg.pauseTime = 0;
            msg.name = name;
            msg.image = image;
            msg.imageIcon = imageIcon;

            VoiceMessageManager manager = VoiceMessageManager.getInstance(context);
            result = manager.hasMessage(msg);
            if(!result){
                result = manager.insertMessage(msg);
            }
            if(result){
                notifyVoiceNamed(context, msg.messageId, msg.fileName, msg.fileHash, msg.phoneNum, msg.name);
            }

        } else {
            VoiceMessageApi.getInstance().sendConfirm(messageId, true, null);
        }

        return result;
    }

    /**
     * Starts the first download attempt with the sender's display name; notifyVoice does the same
     * with an empty name, which later falls back to the no_name string.
     */
    public static void notifyVoiceNamed(final Context context, final String messageId, final String fileName, final String fileHash, final String phoneNum, final String name){

        downloadAndNotify(context, messageId, fileName, fileHash, phoneNum, 0, name);

    }

    public static void notifyVoice(final Context context, final String messageId, final String fileName, final String fileHash, final String phoneNum){

        downloadAndNotify(context, messageId, fileName, fileHash, phoneNum, 0, "");

    }

    /**
     * Downloads the file and, when it checks out, notifies the user and records the local path.
     * Does nothing if messageId or fileName is null. An empty or "fail" path schedules another
     * attempt with retryCount raised by one. A path to a missing file, or to one whose MD5 differs
     * from fileHash, ends the process with no retry, and the stored state stays unchanged.
     */
    private static void downloadAndNotify(final Context context, final String messageId, final String fileName, final String fileHash, final String phoneNum, final int retryCount, final String name){

        if( messageId != null && fileName != null ) {

            VoiceMessageApi.getInstance().downloadVoiceMessage(context, messageId, fileName, new Response.Listener<String>() {
                @Override
                public void onResponse(String path) {
                    if (StringUtils.isEmptyOrNull(path) || "fail".equals(path)) {
                        // Worked delays: the first retry is scheduled after 0 ms, the second after
                        // 1000 ms and the third after 4000 ms, and each further failure schedules
                        // another attempt.
                        final int retry = retryCount + 1;
                        // retry with a delay that grows with the square of the attempt count
                        long wait = (long) (Math.pow(retryCount, 2.0) * 1000.0);
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                downloadAndNotify(context, messageId, fileName, fileHash, phoneNum, retry, name);
                            }
                        };
                        mainHandler.postDelayed(run, wait);
                    } else {
                        File voiceFile = new File(path);
                        if (voiceFile.exists()) {

                            String md5 = VoiceMessageManager.getFileMd5(path);

                            if (md5 != null && md5.equals(fileHash)) {

                                // Notification work is posted to the main handler, while the path
                                // update below runs right away on the callback thread, so the
                                // record can reach state 104 before the notification appears.
                                Runnable run = new Runnable() {
                                    @Override
                                    public void run() {

                                        // Falls back to a bare CallRecord for the number so
                                        // formatName can still be applied when the number has no
                                        // cached contact.
                                        CallRecord call = ContactCache.getInstance().findContactByNumber(phoneNum);
                                        if (call == null) {
                                            call = new CallRecord(phoneNum);
                                        }
                                        String caller = name;
                                        if (StringUtils.isEmptyOrNull(caller)) {
                                            caller = context.getResources().getString(R.string.no_name);
                                        }
                                        caller = call.formatName(caller);

                                        String message = String.format(context.getResources().getString(R.string.bridge_voice_notification), caller);

                                        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                                        // silentMode is true unless the ringer mode is silent; it
                                        // decides whether vibration may run.
                                        boolean silentMode = true;
                                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                                            silentMode = false;
                                        }
                                        // zeroVolume is true unless the ring stream volume is 0;
                                        // it decides whether the ringtone may play.
                                        boolean zeroVolume = true;
                                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                                            zeroVolume = false;
                                        }
                                        // When the voice_notification preference is false, sound
                                        // and vibration are skipped but the notification below is
                                        // still posted.
                                        boolean voiceNotification = SpUtils.getBooleanOrDefault("voice_notification", true);
                                        if (voiceNotification) {

                                            // Starts immediately, vibrates 200 ms, pauses 100 ms,
                                            // vibrates 200 ms; the -1 repeat index plays it once.
                                            long[] vibrationPattern = {0, 200, 100, 200};
                                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

                                            String vibrationVoice = SpUtils.getStringOrDefault("voice_noti_settings", "sound_vibration");

                                            // sound_vibration tries both outputs, sound and
                                            // vibration try one each, and silent or any other
                                            // value does neither; each output still needs its own
                                            // ringer or volume check to pass.
                                            if (vibrationVoice.equals("sound_vibration")) {
                                                if (zeroVolume)
                                                    playRingtone(context);

                                                if (silentMode)
                                                    v.vibrate(vibrationPattern, -1);

                                            } else if (vibrationVoice.equals("sound") && zeroVolume) {
                                                playRingtone(context);
                                            } else if (vibrationVoice.equals("vibration") && silentMode) {
                                                v.vibrate(vibrationPattern, -1);
                                            } else if (vibrationVoice.equals("silent")) {
                                            }
                                        }

                                        // A fixed id means each new voice notification replaces
                                        // the previous one, and the same value serves as the
                                        // PendingIntent request code.
                                        int id = 20;

                                        Intent intent = new Intent(context, NewMainActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                                .putExtra("fragment", "voice");
                                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing
                                        // PendingIntent with this request code, and FLAG_ONE_SHOT
                                        // lets it fire only once.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                        String ticket = context.getResources().getString(R.string.app_name);
                                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.zalravel_icon);

                                        // The two notifications differ only in the last argument
                                        // to buildNotificationSimple; the first is shown now and
                                        // is swapped for the second after two seconds.
                                        final Notification notification = CallNotifications.buildNotificationSimple(
                                                context, ticket, message, message, R.drawable.ic_n_brdgcll_noti, icon, true, null, null, 0L, null, pendingIntent, id, true);
                                        final Notification notification2 = CallNotifications.buildNotificationSimple(
                                                context, ticket, message, message, R.drawable.ic_n_brdgcll_noti, icon, true, null, null, 0L, null, pendingIntent, id, false);

                                        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        mNotificationManager.notify(id, notification);
                                        // Created inside a runnable that runs on the main looper,
                                        // so this Handler also uses the main looper.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNotificationManager.cancel(id);
                                                mNotificationManager.notify(id, notification2);
                                            }
                                        }, 2000);
                                    }
                                };
                                mainHandler.post(run);
                                // Stores the downloaded path with state 104 and refreshes the
                                // manager.
                                VoiceMessageManager manager = VoiceMessageManager.getInstance(context);
                                manager.updateFilePath(messageId, path, 104);
                                manager.refresh();

                            }
                        }
                    }
                }
            });
        }

    }



    /**
     * Plays the ringtone chosen in the voice_noti_ringtone preference (default basic) once from
     * the app's raw resources. Speakerphone is switched on first if it was off, and switched back
     * off 500 ms later; if it was already on, it is left alone. The player releases itself when
     * playback completes.
     */
    private static void playRingtone(Context context){

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        if(!isSpeakerPhoneOn) {
            audioManager.setSpeakerphoneOn(true);
        }

        MediaPlayer mp = new MediaPlayer();
        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        }

        // Each recognised preference value maps to the raw resource of the same name.
        String ringtone = SpUtils.getStringOrDefault("voice_noti_ringtone", "basic");
        if (ringtone.equals("basic")) {
            mp = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.basic));
        }
        else if (ringtone.equals("chimebell")){
            mp = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chimebell));
        }
        else if (ringtone.equals("marimba1")) {
            mp = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.marimba1));
        } else if (ringtone.equals("marimba2")) {
            mp = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.marimba2));
        }

        mp.setLooping(false);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();

        // audioManager and isSpeakerPhoneOn are effectively final locals captured here, so the
        // restore uses the state seen before playback began.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isSpeakerPhoneOn) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }, 500);

    }

    /**
     * Sends a recorded file and updates the stored outgoing message from the JSON response code.
     * Code 20000 with rows marks each row by ref_id and message_id with state 3 and the current
     * timestamp, then deletes the file named by voiceUUID 500 ms later and clears sent files. Code
     * 40420 sets flag 6 and runs the same delayed cleanup. Any other code, or an empty or null
     * response, sets flag 2 and keeps the file.
     */
    public static void uploadVoice(final Context context, final String phoneNum, String filePath, final String voiceUUID, int totalTime, final String messageId){
        VoiceMessageApi.getInstance().sendVoiceMessage(context, phoneNum, messageId, voiceUUID, filePath, totalTime, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                final VoiceMessageManager mngVoiceMessage = VoiceMessageManager.getInstance(context);

                if( result != null && result.length() > 0 ) {

                    Gson gson = new Gson();
                    VoiceSend voice = gson.fromJson(result, VoiceSend.class);
                    // The default label sits before case 40420, but Java still sends 40420 to its
                    // own case; only unlisted codes reach default.
                    switch (voice.code) {
                        case 20000:

                            // With code 20000 but no rows, nothing is updated, cleaned up or
                            // announced.
                            if (voice.rows != null) {
                                for (int i = 0; i < voice.rows.size(); i++) {
                                    VoiceSend.Row row = voice.rows.get(i);
                                    if (row != null) {
                                        mngVoiceMessage.updateLoadInfo(row.ref_id, row.message_id, 3, FormatUtils.formatTimestamp(System.currentTimeMillis()));
                                    }
                                }

                                // new Handler() binds to the looper of the thread running this
                                // callback, and the cleanup runs there after 500 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mngVoiceMessage.deleteFile(voiceUUID);
                                        mngVoiceMessage.refresh();
                                        mngVoiceMessage.clearSendFiles();
                                    }
                                }, 500);

                                // Posted once per successful upload, after the row updates and
                                // before the delayed cleanup runs.
                                BusHelper.postOnMainThread(new VoiceSendEvent());
                            }

                            break;

                        default:
                            mngVoiceMessage.updateFlag(messageId, 2);
                            mngVoiceMessage.refresh();
                            break;

                        case 40420:

                            mngVoiceMessage.updateFlag(messageId, 6);
                            mngVoiceMessage.refresh();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mngVoiceMessage.deleteFile(voiceUUID);
                                    mngVoiceMessage.refresh();
                                    mngVoiceMessage.clearSendFiles();
                                }
                            }, 500);
                            break;

                    }

                } else {
                    mngVoiceMessage.updateFlag(messageId, 2);
                    mngVoiceMessage.refresh();
                }
            }
        });
    }


    /**
     * Uploads like uploadVoice but with messageId "0" and no local record updates; the outcome
     * goes to the listener instead. Code 20000 calls onResponse with the raw JSON, any other code
     * calls onError with that code, and an empty or null response calls onError with -1. With a
     * null listener the result is dropped.
     */
    public static void uploadVoiceWithCallback(final Context context, final String phoneNum, String filePath, final String voiceUUID, int totalTime, final BaseApi2.ErrorListener<String> listener){
        VoiceMessageApi.getInstance().sendVoiceMessage(context, phoneNum,  "0", voiceUUID, filePath, totalTime, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                if( result != null && result.length() > 0 ) {

                    Gson gson = new Gson();
                    VoiceSend voice = gson.fromJson(result, VoiceSend.class);
                    switch (voice.code) {
                        case 20000:

                            if(listener != null){
                              listener.onResponse(result);
                            }

                            break;

                        default:
                            if(listener != null){
                                listener.onError(voice.code, result);
                            }
                            break;
                    }

                } else {
                    if(listener != null){
                        listener.onError(-1, result);
                    }
                }
            }
        });
    }

    /**
     * Builds and shows a translucent guide dialog from the application context, with the window
     * type set to TYPE_SYSTEM_ALERT. Tapping the main area, tapping outside or cancelling closes
     * it without opening search; tapping send closes it and opens VoiceSearchActivity. Each call
     * replaces the static guide reference.
     */
    public static void showVoiceGuide(){
        guide = new Dialog(BridgeApplication.getInstance().getApplicationContext(), android.R.style.Theme_Translucent_NoTitleBar);
        guide.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) BridgeApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = (RelativeLayout) inflater.inflate(R.layout.dialog_voice_guide, null);

        RelativeLayout close = (RelativeLayout) view.findViewById(R.id.main);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissVoiceGuide();
            }
        });

        ImageView send = (ImageView) view.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeVoiceGuide(true);
            }
        });

        guide.setContentView(view);
        // Outside touches cancel the dialog, which reaches dismissVoiceGuide through the cancel
        // listener set after show.
        guide.setCanceledOnTouchOutside(true);
        guide.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        guide.show();

        guide.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissVoiceGuide();
            }
        });

    }

    public static void dismissVoiceGuide(){
        closeVoiceGuide(false);
    }

    /**
     * Dismisses the guide, sets the voice_guide preference to false, calls refreshIfDummyPresent
     * and restores the main activity's status bar color. Needs showVoiceGuide to have run first,
     * since guide is dereferenced directly. The search screen opens only when searchVoice is true
     * and NewMainActivity.instance is set.
     */
    public static void closeVoiceGuide(boolean searchVoice){
        guide.dismiss();
        SpUtils.putBoolean2("voice_guide", false);

        VoiceMessageManager.getInstance(BridgeApplication.getInstance()).refreshIfDummyPresent();

        if(NewMainActivity.instance != null) {
            AppUtils.setStatusBarColor(NewMainActivity.instance, BridgeApplication.getInstance().getResources().getColor(R.color.status_bar));
            if(searchVoice){
                Intent searchIntent = new Intent(NewMainActivity.instance, VoiceSearchActivity.class);
                NewMainActivity.instance.startActivity(searchIntent);
            }
        }
    }

}
