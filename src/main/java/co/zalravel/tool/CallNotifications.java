/*
 * Builds and posts the app's status-bar notifications for calls, along with generic builders for
 * simple, expanded and button notifications. The two core builders, buildNotification and
 * buildStyledNotification, apply each optional argument only when it is non-null and always set
 * HIGH priority. Call notifications are posted under id 2. showOngoingCallNotification posts one
 * at once for a Linphone call, and showDelayedCallNotification posts one a second later for a
 * random-chat call. Both first create speaker, mute and end-call broadcasts with request codes 11,
 * 10 and 1, then pass them to buildCallNotificationWithActions. cancelCallNotification removes a
 * notification by id through the application context.
 */
package co.zalravel.tool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.data.ContactCache;
import co.zalravel.receiver.NotificationReceiver;
import co.zalravel.receiver.NotificationReceiver2;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.NewMainActivity;

import java.io.InputStream;
import java.net.URL;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;

public class CallNotifications {

    public static final String TAG = CallNotifications.class.getSimpleName();
    /**
     * Captured when the class loads, so the application instance must exist before this class is
     * first used; only cancelCallNotification reads it.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Scales to a fixed 48dp square whatever the input's shape, so a non-square bitmap is
     * stretched; filtering is on to smooth the result.
     */
    public static Bitmap scaleLargeIcon(Context context, Bitmap input) {
        int height = ScreenUtils.dpToPx(context, 48);
        int width = ScreenUtils.dpToPx(context, 48);

        return Bitmap.createScaledBitmap(input, width, height, true);
    }

    /**
     * Caps the square size at 64dp: sizeDp 96 gives a 64dp icon, while sizeDp 40 gives 40dp. The
     * aspect ratio is not kept.
     */
    public static Bitmap scaleIcon(Context context, Bitmap input, int sizeDp) {

        if (sizeDp > 64) {
            int height = ScreenUtils.dpToPx(context, 64);
            int width = ScreenUtils.dpToPx(context, 64);

            return Bitmap.createScaledBitmap(input, width, height, true);
        } else {
            int height = ScreenUtils.dpToPx(context, sizeDp);
            int width = ScreenUtils.dpToPx(context, sizeDp);

            return Bitmap.createScaledBitmap(input, width, height, true);
        }
    }

    /**
     * Delegates with iconFlags 0 and a null largeIconResId, so any large icon is scaled to the
     * default 48dp.
     */
    public static Notification buildNotificationSimple
            (Context context, String contentTitle, String contentText,
             String tickerText, int icon, Bitmap largeIcon, boolean autoCancel,
             long[] vibrate, Uri soundUri, Long when, Integer number, PendingIntent intent, int priority, boolean vibrateOnHeadphone) {


        return buildNotification(context, contentTitle, contentText, tickerText,
                icon, 0, largeIcon, null, autoCancel, vibrate, soundUri, when, number,
                intent, priority, vibrateOnHeadphone);
    }

    /**
     * Builds a single notification in which each nullable argument (ticker, vibrate, sound, when,
     * number, content intent) is skipped when null, so the builder's defaults stay in place.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static Notification buildNotification
            (Context context, String contentTitle, String contentText, String tickerText,
             int icon, int iconFlags, Bitmap largeIcon, Integer largeIconResId, boolean autoCancel, long[] vibrate,
             Uri soundUri, Long when, Integer number, PendingIntent intent, int priority, boolean vibrateOnHeadphone) {


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setSmallIcon(icon);
        if (largeIcon != null) {
            // A non-null largeIconResId is used as the icon size in dp and passed to scaleIcon,
            // not as a resource id; without it the 48dp default applies.
            if (largeIconResId != null)
                notificationBuilder.setLargeIcon(scaleIcon(context, largeIcon, largeIconResId));
            else
                notificationBuilder.setLargeIcon(scaleLargeIcon(context, largeIcon));
        }
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);

        if (tickerText != null)
            notificationBuilder.setTicker(tickerText);

        notificationBuilder.setAutoCancel(autoCancel);

        if (vibrate != null)
            notificationBuilder.setVibrate(vibrate);

        if (soundUri != null)
            notificationBuilder.setSound(soundUri);

        if (when != null)
            notificationBuilder.setWhen(when);

        if (number != null)
            notificationBuilder.setNumber(number);

        if (intent != null)
            notificationBuilder.setContentIntent(intent);

        // Priority is HIGH on both branches. The flag only decides whether the pattern set above
        // is replaced by an empty vibration array, which happens on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && vibrateOnHeadphone) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH).setVibrate(new long[0]);
        } else {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        Notification notification = notificationBuilder.build();

        return notification;


    }

    /**
     * Same as buildExpandedNotification but with no vibration, sound, timestamp or badge number.
     */
    public static Notification buildNotificationWithActions
            (Context context, String contentTitle, String contentText, String tickerText, int icon, Bitmap largeIcon,
             boolean autoCancel, Integer btn1Icon, Integer btn2Icon, Integer btn3Icon, String btn1Text,
             String btn2Text, String btn3Text, PendingIntent btn1Intent, PendingIntent btn2Intent, PendingIntent btn3Intent, PendingIntent intent) {

        return buildStyledNotification(context, contentTitle, contentText, tickerText, icon, 0, largeIcon,
                null, autoCancel, null, null, null, null, btn1Icon, btn2Icon,
                btn3Icon, btn1Text, btn2Text, btn3Text, btn1Intent, btn2Intent, btn3Intent, intent);


    }

    /**
     * Passes iconFlags 0 and a null largeIconResId, so the large icon gets the 48dp default.
     */
    public static Notification buildExpandedNotification
            (Context context, String contentTitle, String contentText, String tickerText, int icon, Bitmap largeIcon,
             boolean autoCancel, long[] vibrate, Uri soundUri, Long when, Integer number, Integer btn1Icon,
             Integer btn2Icon, Integer btn3Icon, String btn1Text, String btn2Text, String btn3Text,
             PendingIntent btn1Intent, PendingIntent btn2Intent, PendingIntent btn3Intent, PendingIntent intent) {


        return buildStyledNotification(context, contentTitle, contentText, tickerText, icon, 0, largeIcon,
                null, autoCancel, vibrate, soundUri, when, number, btn1Icon, btn2Icon,
                btn3Icon, btn1Text, btn2Text, btn3Text, btn1Intent, btn2Intent, btn3Intent, intent);


    }

    /**
     * Shared builder for the expanded variants: the same null-skipping setup as buildNotification,
     * plus BigTextStyle and up to three buttons, with HIGH priority fixed.
     */
    public static Notification buildStyledNotification
            (Context context, String contentTitle, String contentText, String tickerText, int icon, int iconFlags, Bitmap largeIcon, Integer largeIconResId, boolean autoCancel, long[] vibrate, Uri soundUri, Long when, Integer number, Integer btn1Icon, Integer btn2Icon, Integer btn3Icon, String btn1Text, String btn2Text, String btn3Text, PendingIntent btn1Intent, PendingIntent btn2Intent, PendingIntent btn3Intent, PendingIntent intent) {


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setSmallIcon(icon);
        if (largeIcon != null) {
            if (largeIconResId != null)
                notificationBuilder.setLargeIcon(scaleIcon(context, largeIcon, largeIconResId));
            else
                notificationBuilder.setLargeIcon(scaleLargeIcon(context, largeIcon));
        }
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);

        if (tickerText != null)
            notificationBuilder.setTicker(tickerText);

        notificationBuilder.setAutoCancel(autoCancel);

        if (vibrate != null)
            notificationBuilder.setVibrate(vibrate);

        if (soundUri != null)
            notificationBuilder.setSound(soundUri);

        if (when != null)
            notificationBuilder.setWhen(when);

        if (number != null)
            notificationBuilder.setNumber(number);

        // BigTextStyle repeats contentText so that text longer than one line can be read when the
        // notification is expanded.
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle().bigText(contentText);
        notificationBuilder.setStyle(style);

        // Each button is added only when its icon is non-null; its label and intent may still be
        // null.
        if (btn1Icon != null)
            notificationBuilder.addAction(btn1Icon, btn1Text, btn1Intent);

        // Buttons are added in the order 1, 3, 2, so when all three are present the third button
        // sits in the middle position.
        if (btn3Icon != null)
            notificationBuilder.addAction(btn3Icon, btn3Text, btn3Intent);

        if (btn2Icon != null)
            notificationBuilder.addAction(btn2Icon, btn2Text, btn2Intent);

        if (intent != null)
            notificationBuilder.setContentIntent(intent);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        Notification notification = notificationBuilder.build();

        return notification;


    }

    /**
     * The notification is not auto-cancelled, so it stays until it is cancelled or replaced; the
     * content intent is set even when it is null.
     */
    public static Notification buildIncomingCallNotification(Context context, String remoteParty, String btnCallBackDisplay, PendingIntent intent, PendingIntent isntent, PendingIntent inIntent) {
        // Looks the caller up by number and uses the contact's personName when one is found;
        // otherwise the raw number is shown.
        ChatMessage msg = ContactCache.getInstance().findContactByNumber(remoteParty);
        String contentText;
        if (msg != null) {
            contentText = context.getString(R.string.noti_calling_free, msg.personName);
        } else {
            contentText = context.getString(R.string.noti_calling_free, remoteParty);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_n_brdgcll_noti);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_n_brdgcll_noti);
        }

        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle(context.getString(R.string.app_name));
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(intent);
        if (isntent != null) {
            notificationBuilder.addAction(R.drawable.ic_incmcll_noti, context.getString(R.string.accept_call), isntent);
        }
        // The second button's label depends on whether an accept button exists. With both intents
        // the buttons read Accept and Reject; with only inIntent the single button reads Hang up.
        if (inIntent != null) {
            if (isntent == null) {
                notificationBuilder.addAction(R.drawable.ic_offcll_noti, context.getString(R.string.hangup_call), inIntent);
            } else {
                notificationBuilder.addAction(R.drawable.ic_offcll_noti, context.getString(R.string.reject_call), inIntent);
            }
        }
        return notificationBuilder.build();
    }

    /**
     * Posts the ongoing-call notification unless skipBluetooth is true; systemMode is forwarded as
     * showOngoingCallNotification's second argument.
     */
    public static void notifyCallUnlessSkipped(Context context, boolean systemMode, boolean skipBluetooth) {
        if (!skipBluetooth) {
            showOngoingCallNotification(context, systemMode);
        }
    }

    /**
     * Posts or replaces notification id 2 for a Linphone call, shown as type 1 (free call). Its
     * buttons broadcast to NotificationReceiver.
     */
    public static void showOngoingCallNotification(Context context, boolean skipBluetooth) {
        NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent i = new Intent(context, NotificationReceiver.class);
        // The id extra of 2 matches the notification id below, so the END_CALL handler can
        // identify which notification to clear.
        i.setAction("co.zalravel.END_CALL").putExtra("id", 2);
        // Request codes 1, 11 and 10 match those used in showDelayedCallNotification and
        // buildCallNotification. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent instead of creating a new one.
        PendingIntent endIntent = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent i2 = new Intent(context, NotificationReceiver.class);
        i2.setAction("co.zalravel.SPEAKER");
        PendingIntent speakerIntent = PendingIntent.getBroadcast(context, 11, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent i3 = new Intent(context, NotificationReceiver.class);
        i3.setAction("co.zalravel.MUTE");
        PendingIntent muteIntent = PendingIntent.getBroadcast(context, 10, i3, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent intent = new Intent(context, InZalraVelActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // currCallerName may hold a number. When ContactCache finds a contact for it, that
        // contact's personName replaces it in the text.
        String contactName = LinphoneService.currCallerName;
        Bitmap currCallerPic = LinphoneService.currCallerPic;
        ChatMessage msg = ContactCache.getInstance().findContactByNumber(contactName);
        if (msg != null) {
            contactName = msg.personName;
        }
        // Uses id 2 so that a later ongoing or delayed call notification replaces this one rather
        // than adding a second.
        manager.notify(2, buildCallNotificationWithActions(context, intent, contactName, currCallerPic, 1, muteIntent, speakerIntent, endIntent));

    }

    /**
     * Random-chat variant: the buttons go to NotificationReceiver2 and tapping opens
     * NewMainActivity with fragment "randomcall". Posting happens one second later on the main
     * looper.
     */
    public static void showDelayedCallNotification(final Context context) {
        final NotificationManager manager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Intent i = new Intent(context, NotificationReceiver2.class);
        i.setAction("co.zalravel.END_CALL").putExtra("id", 2);
        final PendingIntent endIntent = PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent i2 = new Intent(context, NotificationReceiver2.class);
        i2.setAction("co.zalravel.SPEAKER");
        final PendingIntent speakerIntent = PendingIntent.getBroadcast(context, 11, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent i3 = new Intent(context, NotificationReceiver2.class);
        i3.setAction("co.zalravel.MUTE");
        final PendingIntent muteIntent = PendingIntent.getBroadcast(context, 10, i3, PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent intent = new Intent(context, NewMainActivity.class).putExtra("fragment", "randomcall")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bitmap currCallerPic = LinphoneService.currCallerPic;
        // Tries to replace the caller picture with the first random-chat image, joining the image
        // base URL and the image path. The download and decode run on the calling thread and block
        // it.
        if (RandomChatManager.getInstance().getImages() != null && RandomChatManager.getInstance().getImages().size() > 0) {
            try {
                URL url = new URL(BaseApi2.getImageBaseUrl() + RandomChatManager.getInstance().getImages().get(0).getAsString());
                InputStream in = url.openStream();
                try {
                    currCallerPic = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {

            }
        }
        // A final copy is needed because the anonymous Runnable below can only capture final
        // locals.
        final Bitmap callerPic = currCallerPic;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The name is read when the delay ends, not when the method is called. If it is
                // empty or null by then, nothing is posted.
                String contactName = RandomChatManager.getInstance().getOtherName();
                if (!StringUtils.isEmptyOrNull(contactName)) {
                    Notification not = buildCallNotificationWithActions(context, intent, contactName, callerPic, 2, muteIntent, speakerIntent, endIntent);
                    manager.notify(2, not);
                }
            }
        }, 1000);
    }

    /**
     * Same as notifyCallUnlessSkipped with both flags false, so the ongoing notification is always
     * posted.
     */
    public static void showCallNotification(Context context) {
        notifyCallUnlessSkipped(context, false, false);
    }

    public static void notifyCall(Context context, boolean systemMode, boolean skipBluetoothBuzz) {
        notifyCallUnlessSkipped(context, systemMode, skipBluetoothBuzz);
    }

    /**
     * Builds the button PendingIntents from bare action strings with no target component and flags
     * 0. It reuses request codes 1, 11 and 10, then delegates.
     */
    @SuppressLint("NewApi")
    public static Notification buildCallNotification(Context context, Intent intent, String contactName, Bitmap currCallerPic, int currentCallInfo) {

        Intent endCallIntent = new Intent("co.zalravel.END_CALL");
        PendingIntent endIntent = PendingIntent.getBroadcast(context, 1, endCallIntent, 0);
        Intent speakerIntent = new Intent("co.zalravel.SPEAKER");
        PendingIntent speakerPending = PendingIntent.getBroadcast(context, 11, speakerIntent, 0);
        Intent muteIntent = new Intent("co.zalravel.MUTE");
        PendingIntent mutePending = PendingIntent.getBroadcast(context, 10, muteIntent, 0);
        return buildCallNotificationWithActions(context, intent, contactName, currCallerPic, currentCallInfo, mutePending, speakerPending, endIntent);
    }

    @SuppressLint("NewApi")
    public static Notification buildCallNotificationWithActions(Context context, Intent intent, String contactName, Bitmap currCallerPic, int currentCallInfo, PendingIntent mutePending, PendingIntent speakerPending, PendingIntent endPending) {
        String contentText = "";

        // Changes the caller's Intent in place; setFlags replaces any flags it already carried.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal Intent updates
        // this same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // speakerOn is true when the speakerphone is off, and mute is true when the microphone is
        // on. These flags pick the drawables below, so speakerOn true shows the speaker_on icon.
        boolean speakerOn = !CallAudioManager.isSpeakerphoneOn();
        boolean mute = CallAudioManager.isMicrophoneOn();
        switch (currentCallInfo) {
            case 0:
                contentText = context.getString(R.string.noti_calling_premium, contactName);
                break;
            case 1:
                contentText = context.getString(R.string.noti_calling_free, contactName);
                // For type 1 the state comes from the Linphone core instead: speakerOn is true
                // when its speaker is disabled, and mute is true when its mic is not muted.
                speakerOn = !LinphoneManager.getLc().isSpeakerEnabled();
                mute = !LinphoneManager.getLc().isMicMuted();
                break;
            case 2:
                if (!RandomChatManager.getInstance().isRandomMode()) {
                    contentText = context.getString(R.string.fragment_chats_loc_noti_eng, contactName);
                } else {
                    contentText = context.getString(R.string.fragment_chats_loc_noti, contactName);
                }
                // For type 2 speakerOn mirrors RandomChatManager directly, but it is never used
                // because type 2 adds no buttons.
                speakerOn = RandomChatManager.getInstance().isSpeakerOn();
                break;
            default:
                break;
        }
        String baseApp = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_n_brdgcll_noti);
        } else {
            builder.setSmallIcon(R.drawable.ic_n_brdgcll_noti);
        }
        if (currCallerPic != null) {
            builder.setLargeIcon(currCallerPic);
        }

        builder.setAutoCancel(false);
        builder.setContentTitle(baseApp);
        builder.setContentText(contentText);
        builder.setContentIntent(contentIntent);
        if (currentCallInfo != 2) {
            // Above API 19 the gray drawable set is used; older versions use the plain set. Button
            // labels are empty strings, so only the icons carry meaning.
            if (Build.VERSION.SDK_INT > 19) {
                builder.addAction(speakerOn ? R.drawable.gray_button_speaker_on : R.drawable.gray_button_speaker_off, "", speakerPending);
                builder.addAction(mute ? R.drawable.gray_button_mic_on : R.drawable.gray_button_mic_off, "", mutePending);
            } else {
                builder.addAction(speakerOn ? R.drawable.button_speaker_on : R.drawable.button_speaker_off, "", speakerPending);
                builder.addAction(mute ? R.drawable.button_mic_on : R.drawable.button_mic_off, "", mutePending);
            }

        }
        // Type 2 notifications get no hang-up button, so they have only a content intent.
        if (currentCallInfo != 2) {
            builder.addAction(R.drawable.button_hangup, "", endPending);
        }
        // Ongoing notifications cannot be swiped away, so they stay until cancelCallNotification
        // removes them.
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Pass 2 to clear the call notifications posted above.
     */
    public static void cancelCallNotification(int id) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
