/*
 * Handles the one-to-one messaging feature: it caches the user's identity from preferences, opens
 * or creates chat channels through ChatApi, and raises new-message notifications. openChannel asks
 * the server about a channel first. An existing channel URL leads straight to the message fragment
 * of NewMainActivity. Otherwise createChannel runs, either at once when no ruby is needed or after
 * a confirm dialog. Both paths turn on the "is_message" preference on first use and post a pinned
 * ChannelState on the bus, and createChannel also stores the remaining ruby and posts a Ruby
 * event. showMessageNotification uses the ringer state and the user's settings to pick sound and
 * vibration, then posts notification id 30 and swaps in a second variant two seconds later.
 */
package co.zalravel.message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChannelState;
import co.zalravel.chat.ChatApi;
import co.zalravel.api.BaseApi2;
import co.zalravel.data.model.MsgChannelCreate;
import co.zalravel.data.model.MsgVersionCheck;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.ui.activity.BaseFragmentActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.widget.MessageDialog;

public class MessageHelper {
    public static final String TAG = MessageHelper.class.getSimpleName();

    /**
     * These three values are read from preferences only in the constructor, and the shared
     * instance keeps them, so preference writes made after the first getInstance call are not
     * reflected here.
     */
    private String clientId;
    private String userName;
    private String iconUrl;

    private static MessageHelper instance;

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check under the class lock means two threads that both saw null still create only one
     * instance. The context of the first caller is the one passed to the constructor.
     */
    public static MessageHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageHelper.class) {
                if (instance == null) {
                    instance = new MessageHelper(context);
                }
            }
        }
        return instance;
    }

    public MessageHelper(Context context) {
        this.clientId = StringUtils.nullToEmpty(SpUtils.getString2("client_id"));
        this.userName = StringUtils.nullToEmpty(SpUtils.getString2("user_name"));

        String imageUrl = SpUtils.getString2("image0_icon_url");
        // A stored value of null or the literal "default" keeps the sentinel "default". Any other
        // value is treated as a path relative to the image server, so a stored "u/1.png" becomes
        // BaseApi2.getImageBaseUrl() + "u/1.png". The preference is read a second time for the
        // join.
        if (imageUrl != null && !imageUrl.equals("default")) {
            this.iconUrl = BaseApi2.getImageBaseUrl() + StringUtils.nullToEmpty(SpUtils.getString2("image0_icon_url"));
        } else {
            this.iconUrl = "default";
        }
    }

    public boolean isMessageEnabled() {
        return SpUtils.getBoolean2("is_message");
    }

    /**
     * Picks one of two fixed ids depending on the "admin_dev" preference flag, which defaults to
     * whatever SpUtils.getBoolean2 returns for a missing key.
     */
    public String getAdminDevId() {
        if (SpUtils.getBoolean2("admin_dev")) {
            return "DEV_APP_ID_PLACEHOLDER";
        } else {
            return "APP_ID_PLACEHOLDER";
        }
    }

    public String getClientId() { return clientId; }

    public String getUserName() { return userName; }

    public String getIconUrl() { return iconUrl; }

    public static String channelUrl;


    /**
     * When the context is a BaseFragmentActivity whose clicks are locked, the method returns
     * without sending any request and without any feedback.
     */
    public static void openChannel(final Context context, final String channelId, final String name) {
        if (context instanceof BaseFragmentActivity) {
            if (((BaseFragmentActivity)context).isClickLocked()) {
                return;
            }
        }

        ChatApi.getInstance().checkMsgVersion(channelId, new BaseApi2.ErrorListener<MsgVersionCheck>() {
            @Override
            public void onResponse(MsgVersionCheck response) {

                // A response without a row is dropped silently, with no dialog or navigation.
                if (response.row == null) return;

                // A non-empty channel_url means the channel already exists, so the user is taken
                // to it without any ruby prompt.
                if (!StringUtils.isEmptyOrNull(response.row.channel_url)) {
                    try {
                        // For an Activity context the state update is moved onto the UI thread.
                        // For any other context it runs on whatever thread delivered the callback.
                        if (context instanceof Activity) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChannelState channelState = new ChannelState();

                                    // Only the first channel ever opened flips "is_message" to
                                    // true and marks the event muted. Later events carry pinned
                                    // only.
                                    if (!SpUtils.getBoolean2("is_message")) {
                                        Log.d(TAG, "message enabled: true");
                                        SpUtils.putBoolean2("is_message", true);

                                        channelState.muted = true;
                                    }
                                    channelState.pinned = true;
                                    BusHelper.postOnMainThread(channelState);
                                }
                            });
                        } else {
                            ChannelState channelState = new ChannelState();
                            if (!SpUtils.getBoolean2("is_message")) {
                                Log.d(TAG, "message enabled: true");
                                SpUtils.putBoolean2("is_message", true);
                                channelState.muted = true;
                            }
                            channelState.pinned = true;
                            BusHelper.postOnMainThread(channelState);
                        }

                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }

                    // NewMainActivity is reached with the extras "fragment"="message" and
                    // "start_activity"=channel URL. REORDER_TO_FRONT brings an existing instance
                    // forward instead of stacking a new one.
                    Intent intent = new Intent(context, NewMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("fragment", "message");
                    intent.putExtra("start_activity", response.row.channel_url);

                    // The intent is started only from an Activity context, so other contexts get
                    // the state update but no navigation.
                    if (intent != null && context instanceof Activity) {
                        ((Activity)context).startActivity(intent);
                    }
                } else {
                    // Zero or a negative cost means the channel is free, so it is created without
                    // asking.
                    if (response.row.need_ruby <= 0) {
                        createChannel(context, channelId);
                    } else {
                        // The title includes the partner's name when one is given, otherwise a
                        // generic one-to-one title is used.
                        String title = "";
                        if (!StringUtils.isEmptyOrNull(name))
                            title = String.format(context.getResources().getString(R.string.message_title_one_to_one_with), name);
                        else
                            title = context.getResources().getString(R.string.message_title_one_to_one);

                        // Captured as a final local so the click listener below can branch on it
                        // after the response has gone.
                        final boolean ruby_insufficient = response.row.ruby_insufficient;
                        String message = "";
                        if (ruby_insufficient) {
                            // The cost is cast to int for the format string, which drops any
                            // fraction, e.g. 2.9 shows as 2. The "charge" wording is used when the
                            // user lacks enough ruby.
                            message = String.format(context.getResources().getString(R.string.message_popup_msg_charge), (int)response.row.need_ruby);
                        } else
                            message = String.format(context.getResources().getString(R.string.message_popup_msg), (int)response.row.need_ruby);

                        String accept = context.getResources().getString(R.string.ok);
                        String cancel = context.getResources().getString(R.string.cancel);
                        // Only the accept button has a listener. Cancel passes null, so dismissing
                        // the dialog does nothing further.
                        DialogHelper.showTwoButtonDialog(context, title, message, accept, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Accepting either opens the ruby purchase screen, shown only when
                                // the Play Store is installed and otherwise replaced by an alert,
                                // or creates the channel when the balance suffices.
                                if (ruby_insufficient) {
                                    if (BridgeApplication.getInstance().isPlayStoreInstalled()) {
                                        Intent intent = RubyPurchaseActivity.createIntent(context, "message", Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (intent != null && context instanceof Activity) {
                                            ((Activity)context).startActivity(intent);
                                        }
                                    } else {
                                        String message = context.getResources().getString(R.string.fragment_setting_google_store_dialog);
                                        DialogHelper.showAlert(context, null, message);
                                    }
                                } else {
                                    createChannel(context, channelId);
                                }
                            }
                        }, cancel, null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Error code 4080 gets a version-specific toast. Every other code gets the generic
                // two-line error dialog.
                switch (errorCode) {
                    case 4080:
                        Toast.makeText(context, R.string.message_popup_msg_error_version, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        MessageDialog messageDialog = new MessageDialog(context, context.getResources().getString(R.string.popup_msg_error1));
                        messageDialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                        messageDialog.show();
                        break;
                }
            }
        });
    }



    /**
     * A progress dialog is shown before the request and dismissed first thing in both callbacks.
     */
    public static void createChannel(final Context context, final String destDevId) {
        final ProgressDialog progressDialog = DialogHelper.showProgress(context, context.getResources().getString(R.string.please_wait));

        ChatApi.getInstance().createMsgChannel(destDevId, null, new BaseApi2.ErrorListener<MsgChannelCreate>() {
            @Override
            public void onResponse(MsgChannelCreate response) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // A missing row returns after the dialog is dismissed, skipping the state update,
                // the navigation and the ruby refresh.
                if (response.row == null) return;

                try {
                    if (context instanceof Activity) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ChannelState channelState = new ChannelState();

                                if (!SpUtils.getBoolean2("is_message")) {
                                    Log.d(TAG, "message enabled: true");
                                    SpUtils.putBoolean2("is_message", true);

                                    channelState.muted = true;
                                }
                                channelState.pinned = true;
                                BusHelper.postOnMainThread(channelState);
                            }
                        });
                    } else {
                        ChannelState channelState = new ChannelState();
                        if (!SpUtils.getBoolean2("is_message")) {
                            Log.d(TAG, "message enabled: true");
                            SpUtils.putBoolean2("is_message", true);
                            channelState.muted = true;
                        }
                        channelState.pinned = true;
                        BusHelper.postOnMainThread(channelState);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                // The intent stays null when the response has no channel URL, so nothing is
                // launched in that case.
                Intent intent = null;

                if (!StringUtils.isEmptyOrNull(response.row.channel_url)) {
                    intent = new Intent(context, NewMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("fragment", "message");
                    intent.putExtra("start_activity", response.row.channel_url);
                }

                if (intent != null && context instanceof Activity) {
                    ((Activity)context).startActivity(intent);
                }

                // The remaining balance is stored, truncated to int, and a Ruby event is posted so
                // listeners can refresh. This runs even when no channel URL came back.
                SpUtils.putInt2("user_ruby", (int)response.row.remain_ruby);
                BusHelper.postOnMainThread(new Ruby());
            }

            @Override
            public void onError(int errorCode, String message) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // Unlike openChannel, every error code here gets the same generic dialog.
                MessageDialog messageDialog = new MessageDialog(context, context.getResources().getString(R.string.popup_msg_error1));
                messageDialog.setSubMessage(context.getResources().getString(R.string.popup_msg_error2));
                messageDialog.show();
            }
        });
    }

    /**
     * Everything is gated on "setting_push_recv", which defaults to true, so a missing preference
     * still notifies.
     */
    public static void showMessageNotification(Context context, String devName, String channelUrl, int badgeCount) {
        if (SpUtils.getBooleanOrDefault("setting_push_recv", true)) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // isBellMode is false only in silent ringer mode, so vibrate mode still allows
            // vibration. isRingMode is false when the ring stream volume is 0. Example: vibrate
            // mode with ring volume 0 gives vibration only.
            boolean isBellMode = true;
            boolean isRingMode = true;
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                isBellMode = false;
            }
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                isRingMode = false;
            }

            // This flag gates only sound and vibration. The notification itself is still posted
            // when it is off.
            if (SpUtils.getBooleanOrDefault("voice_notification", true)) {
                // Pattern: start at once, vibrate 200 ms, pause 100 ms, vibrate 200 ms. A repeat
                // index of -1 plays it once.
                long[] vibratePattern = {0L, 200L, 100L, 200L};
                Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

                // The default "sound_vibration" applies each effect when its mode allows. "sound"
                // and "vibration" apply only their own effect under the same check. "silent" and
                // any unknown value do nothing.
                String notiSettings = SpUtils.getStringOrDefault("voice_noti_settings", "sound_vibration");
                if (notiSettings.equals("sound_vibration")) {
                    if (isRingMode)
                        playNotificationSound(context);
                    if (isBellMode)
                        mVibrator.vibrate(vibratePattern, -1);
                } else if (notiSettings.equals("sound") && isRingMode) {
                    playNotificationSound(context);
                } else if (notiSettings.equals("vibration") && isBellMode) {
                    mVibrator.vibrate(vibratePattern, -1);
                } else if (notiSettings.equals("silent")) {

                }
            }

            // Falls back to a localized "no name" string when the sender name is null or empty.
            String text;
            if (StringUtils.isEmptyOrNull(devName)) {
                text = context.getResources().getString(R.string.no_name);
            } else
                text = devName;
            String message = context.getResources().getString(R.string.message_noti_text);
            String ticker = context.getResources().getString(R.string.message_noti_ticker);

            Intent launchIntent = new Intent(context, NewMainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            launchIntent.putExtra("fragment", "message");
            launchIntent.putExtra("start_activity", channelUrl);
            // FLAG_UPDATE_CURRENT rewrites the extras of an existing pending intent with request
            // code 30, so the latest channel URL wins. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 30, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            int largeIcon = R.drawable.ic_message_noti;
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            // The two notifications are built from identical arguments except the final boolean
            // passed to CallNotifications.buildNotificationSimple.
            Notification n1 = CallNotifications.buildNotificationSimple(context, text, message, ticker, R.drawable.ic_n_brdgcll_noti, b, true, null, null, 0L, badgeCount, launchPendingIntent, 30, true);
            final Notification n2 = CallNotifications.buildNotificationSimple(context, text, message, ticker, R.drawable.ic_n_brdgcll_noti, b, true, null, null, 0L, badgeCount, launchPendingIntent, 30, false);

            final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(30, n1);
            // replace the first notification with the second variant after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // All message notifications share id 30, so each new message replaces the
                    // previous one rather than stacking.
                    nm.cancel(30);
                    nm.notify(30, n2);
                }
            }, 2000);
        }
    }

    /**
     * Forces speakerphone on when it was off, plays the chosen sound once, and restores the
     * earlier speakerphone state 500 ms later on the main thread.
     */
    private static void playNotificationSound(final Context context) {
        final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        final boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        if (!isSpeakerPhoneOn) {
            audioManager.setSpeakerphoneOn(true);
        }


        MediaPlayer mediaPlayer = new MediaPlayer();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        // Four ringtone names map to raw resources, with "basic" as the default when nothing is
        // stored.
        String ringtone = SpUtils.getStringOrDefault("voice_noti_ringtone", "basic");

        if (ringtone.equals("basic")) {
            mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_basic));
        } else if (ringtone.equals("chimebell")) {
            mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_chimebells));
        } else if (ringtone.equals("marimba1")) {
            mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_marimbar_01));
        } else if (ringtone.equals("marimba2")) {
            mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_marimbar_02));
        }


        mediaPlayer.setLooping(false);
        // The player is a local variable, so releasing it on completion is where its resources are
        // freed once playback ends.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();




        // The restore uses the value captured before playback, so it switches speakerphone off
        // again only if this call turned it on.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSpeakerPhoneOn) {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }, 500);

    }
}
