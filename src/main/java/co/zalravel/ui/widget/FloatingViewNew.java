/*
 * Overlay Service that draws a draggable caller-info card in a system window above other apps
 * during a phone call and keeps it in step with the call. onCreate builds the card and adds it to
 * the WindowManager unless the app's bridge state is bridge or premium; in that case the service
 * stops at once and no view exists. Callers reach the running service through the static
 * getInstance and drive it with updateCallInfo, bindCallInfo/updateCallStatus, updateReviewInfo
 * and onCallEnded, which set the name, number, photo, timer, star rating and fail notice.
 * Visibility is mirrored into static flags of IncomingCallReceiver, and tapping the card's
 * sections opens MapActivity, WriteReviewActivity or PopupActivity.
 */
package co.zalravel.ui.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.data.CallRecord;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.MapActivity;
import co.zalravel.ui.activity.PopupActivity;
import co.zalravel.ui.activity.WriteReviewActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;

public class FloatingViewNew extends Service implements View.OnClickListener {
    private static final String TAG = FloatingViewNew.class.getSimpleName();
    private static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Set only when onCreate builds the card and cleared in onDestroy, so isRunning stays false
     * for a service that stopped itself in the bridge or premium state.
     */
    private static FloatingViewNew instance;

    public View rootView;
    private TextView nameText;
    private TextView numberText;
    private RelativeLayout rootLayout;

    /**
     * Static, and rebound to the new card's chronometer in each onCreate.
     */
    public static Chronometer callTimer;

    private TextView countText;
    private RelativeLayout infoLayout;
    private RelativeLayout reviewLayout;
    /**
     * Shared by all instances and refilled by findViewById in each onCreate; updateReviewInfo
     * indexes it from 0 to 4.
     */
    private static ImageView[] starViews = new ImageView[5];
    private ImageView photoImage;

    private RelativeLayout spamReportLayout;

    private RelativeLayout closeLayout;
    private ImageView connectingIcon;
    private ImageView failReasonIcon;
    private TextView statusText;
    private TextView peopleText;
    private TextView scoreText;
    /**
     * True while the review section is shown: updateCallInfo clears it, updateReviewInfo sets it,
     * and while it is true updateCallStatus does not show the fail notice.
     */
    public static boolean reviewEnabled;
    private WindowManager windowManager;
    /**
     * Never attached to a window; it only holds the drag position, which is copied into
     * overlayLayoutParams, the parameters the card is actually added with.
     */
    private WindowManager.LayoutParams rootLayoutParams;
    private TextView failReasonText;
    /**
     * The raw pointer position and window offset are captured at ACTION_DOWN, and each move is
     * measured from them rather than from the previous move.
     */
    private float touchStartX;
    private float touchStartY;
    private int startWindowX;
    private int startWindowY;
    /**
     * Set once the chronometer starts and reset only in onCreate, so the three paths that start
     * the timer start it at most once per service instance.
     */
    private boolean timerStarted;
    /**
     * Copied from bindCallInfo's failureMode; when true, closing only hides the card and
     * showFailNotice shows nothing.
     */
    private boolean hideInsteadOfStop;

    private RelativeLayout shadowLayout;

    /**
     * Set by bindCallInfo to a value from 1 to 5 depending on the memo, bit 2 of stateFlags and
     * whether userId is set; within this class only the value 5 changes what is shown.
     */
    int callFlag = 0;

    private View divider;
    private WindowManager.LayoutParams overlayLayoutParams;

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Polls every 100 ms for onCreate to set instance, up to 20 completed sleeps (about 2 s), then
     * throws RuntimeException; an interrupted sleep is not counted. onCreate runs on the main
     * thread, so a caller on the main thread succeeds only if the service is already created.
     */
    public static FloatingViewNew getInstance() {
        // wait for instance to be ready
        int tries = 0;
        while (!isRunning() && tries < 20) {
            try {
                Thread.sleep(100);
                tries++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!isRunning()) {
            throw new RuntimeException("FloatingView not instantiated yet");
        }
        return instance;
    }

    private WindowManager overlayWindowManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        timerStarted = false;

        Log.d("IncomingCallState", "state : "+app.getBridgeState());

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // In bridge or premium state the service stops before setting instance or adding any view,
        // and onDestroy then skips removeView because overlayWindowManager is still null.
        if (app.getBridgeState() == CallConstants.CallState.bridge
                || app.getBridgeState() == CallConstants.CallState.premium){
            stopSelf();
        }else{
            instance = this;
            keepNoticeVisible = false;

            Tracker tracker = app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
            tracker.setScreenName("co.zalravel.ui.widget.FloatingView");
            tracker.send(new HitBuilders.AppViewBuilder().build());
            // The screen view and the visible-count event are each sent once per card created.
            sendVisibleEvent();

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // use the portrait dimensions even when the display is in landscape orientation
            if (width > height) {
                int portraitWidth = height;
                height = width;
                width = portraitWidth;
            }
            while (width > height) {
                try {
                    Log.d(TAG, "height = " + height + " : width = " + width);
                    Thread.sleep(100);
                    Display display = wm.getDefaultDisplay();
                    width = display.getWidth();
                    height = display.getHeight();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            rootView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.floating_view_new, null);
            rootLayout = (RelativeLayout) rootView.findViewById(R.id.FloatingViewLayout);

            rootLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // by default on top
            rootLayoutParams.gravity = Gravity.TOP;


            // Touches that the clickable child sections do not consume reach this listener.
            // Returning true for ACTION_DOWN is what makes the later MOVE events arrive here.
            rootLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Bounds are computed on the first touch rather than in onCreate
                            // because rootLayout has no measured size until it has been laid out;
                            // -1 marks them as not yet computed.
                            if (maxX == -1) {
                                computeDragBounds();
                            }

                            touchStartX = event.getRawX();
                            touchStartY = event.getRawY();

                            startWindowX = rootLayoutParams.x;
                            startWindowY = rootLayoutParams.y;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Calculate the X and Y coordinates of the view.
                            int newX = (int)(event.getRawX() - touchStartX);
                            int newY = (int)(event.getRawY() - touchStartY);


                            // Example: pressed at raw (100, 200) with the window at (0, 50), a
                            // move to (130, 260) gives (30, 110) before clamping.
                            rootLayoutParams.x = newX + startWindowX;
                            rootLayoutParams.y = newY + startWindowY;

                            clampPosition();

                            // Update the layout with new X & Y coordinate
                            overlayLayoutParams.x = rootLayoutParams.x;
                            overlayLayoutParams.y = rootLayoutParams.y;
                            if(windowManager != null)
                                windowManager.updateViewLayout(rootView, overlayLayoutParams);
                            break;
                    }

                    return true;
                }
            });
            // The card starts hidden, so adding it to the window shows nothing until showView or
            // the premium branch of updateCallInfo makes it visible.
            setViewVisible(false);

            callTimer = (Chronometer) rootView.findViewById(R.id.txt_floating_view_top);
            statusText = (TextView) rootView.findViewById(R.id.call_status_txt);
            closeLayout = (RelativeLayout) rootView.findViewById(R.id.close_floating_view_layout);
            closeLayout.setOnClickListener(FloatingViewNew.this);
            photoImage = (ImageView) rootView.findViewById(R.id.img_floating_view_photo);
            failReasonIcon = (ImageView) rootView.findViewById(R.id.fail_reason_icon);
            connectingIcon = (ImageView) rootView.findViewById(R.id.connecting_icon);
            nameText = (TextView) rootView.findViewById(R.id.name);
            numberText = (TextView) rootView.findViewById(R.id.call_number);
            spamReportLayout = (RelativeLayout) rootView.findViewById(R.id.txt_floating_view_spam_report);
            divider = rootView.findViewById(R.id.line);
            reviewLayout = (RelativeLayout) rootView.findViewById(R.id.review_layout);
            reviewLayout.setOnClickListener(FloatingViewNew.this);
            infoLayout = (RelativeLayout) rootView.findViewById(R.id.layout_floating_view_info) ;
            infoLayout.setOnClickListener(FloatingViewNew.this);
            countText = (TextView) rootView.findViewById(R.id.txt_floating_view_count);
            failNoticeLayout = (RelativeLayout) rootView.findViewById(R.id.fail_notice_layout);
            failNoticeLayout.setVisibility(View.INVISIBLE);
            failReasonText = (TextView) rootView.findViewById(R.id.fail_reason_txt);

            freeCallLayout = (RelativeLayout) rootView.findViewById(R.id.connect_free_call_layout);
            freeCallLayout.setVisibility(View.INVISIBLE);
            freeCallLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The app-level free_call_btn_pressed value makes only the first tap act;
                    // later taps do nothing while that value stays true.
                    if (!app.getBooleanValue("free_call_btn_pressed")) {
                        CallUtils.confirmPstnToFreeCall(FloatingViewNew.this, app.getCurrentAddress());
                        IncomingCallReceiver.bridgeDialogOpen = false;
                        app.putValue("free_call_btn_pressed", true);
                    }
                }
            });

            scoreText = (TextView) rootView.findViewById(R.id.score);
            starViews[0] = (ImageView) rootView.findViewById(R.id.star1);
            starViews[1] = (ImageView) rootView.findViewById(R.id.star2);
            starViews[2] = (ImageView) rootView.findViewById(R.id.star3);
            starViews[3] = (ImageView) rootView.findViewById(R.id.star4);
            starViews[4] = (ImageView) rootView.findViewById(R.id.star5);
            peopleText = (TextView) rootView.findViewById(R.id.txt_floating_view_people);
            shadowLayout = (RelativeLayout) rootView.findViewById(R.id.layout_floating_view_shadow);

            // These are the parameters the card is attached with: TYPE_PHONE draws it above other
            // apps, and FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
            overlayLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            // by default on top
            overlayLayoutParams.gravity = Gravity.TOP;
            // Uses the portrait display width.
            overlayLayoutParams.width = width;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) app.getApplicationContext().getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            // Fixed card height of 124 dp converted to pixels: at density 2.0 this is 248 px, and
            // at 2.625 it is 325.5, rounded to 326.
            int originalHeightInDp = 124;
            int heightInPx = Math.round(metrics.density * originalHeightInDp);
            overlayLayoutParams.height = heightInPx;


            overlayWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Adding the view happens only on this branch, and onDestroy undoes it.
            overlayWindowManager.addView(rootView, overlayLayoutParams);

            Log.d(TAG, "created floating view");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the card returns only when the service is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, so isRunning turns false before the view is removed.
        instance = null;
        Log.d(TAG, "destroy floating view");

        if (overlayWindowManager != null) {
            overlayWindowManager.removeView(rootView);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.close_floating_view_layout:
                // Closing always clears the visible flag and sets floatingViewClosed. With
                // hideInsteadOfStop only the card is hidden and the service keeps its state;
                // otherwise stopSelf leads to onDestroy, which removes the window.
                IncomingCallReceiver.floatingViewVisible = false;
                if (hideInsteadOfStop) {
                    rootView.setVisibility(View.INVISIBLE);
                } else {
                    stopSelf();
                }
                IncomingCallReceiver.floatingViewVisible = false;
                IncomingCallReceiver.floatingViewClosed = true;
                // PopupActivity opens only while no outside_popup_setting key is stored, whatever
                // its value.
                if (!SpUtils.contains2("outside_popup_setting"))
                    startActivity(PopupActivity.createIntent(this));
                break;
            // This section opens MapActivity with the place extras and the coordinates stored by
            // updateReviewInfo; FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
            // Service context.
            case R.id.review_layout:
                Log.d(TAG, "clicked info");
                Intent infoIntent = new Intent(FloatingViewNew.this, MapActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                infoIntent.putExtra("name", placeName);
                infoIntent.putExtra("address", placeAddress);
                // localNumber is the displayed number with dashes removed, which is empty unless
                // the last update showed a missed-call number.
                infoIntent.putExtra("localNumber", numberText.getText().toString().replaceAll("-", ""));
                infoIntent.putExtra("fromFloating", true);
                infoIntent.putExtra("lat", lat);
                infoIntent.putExtra("lng", lng);
                FloatingViewNew.this.startActivity(infoIntent);
                // The card hides after opening the activity while the service keeps running.
                setViewVisible(false);
                break;
            // This section opens WriteReviewActivity with the same place extras but no
            // coordinates.
            case R.id.layout_floating_view_info:
                Log.d(TAG, "clicked review");
                Intent reviewIntent = new Intent(FloatingViewNew.this, WriteReviewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reviewIntent.putExtra("name", placeName);
                reviewIntent.putExtra("address", placeAddress);
                reviewIntent.putExtra("localNumber", numberText.getText().toString().replaceAll("-", ""));
                reviewIntent.putExtra("fromFloating", true);
                FloatingViewNew.this.startActivity(reviewIntent);

                setViewVisible(false);
                break;
        }
    }

    /**
     * Place data passed to the activities; lat and lng are filled by updateReviewInfo, and all
     * four start as empty strings.
     */
    private String lng = "";
    private String lat = "";
    private String placeName = "";
    private String placeAddress = "";

    /**
     * Connecting selects the spinning icon; otherwise the fail icon is shown, and a premium call
     * also shows the free-call button and the card. Every call hides the review section, so
     * updateReviewInfo must run afterwards to show it again. showNotice is stored for the fail
     * notice's delayed hide.
     */
    public void updateCallInfo(final boolean connecting, final String currentAddress, final CallRecord bridgedAddress, boolean isPremium, boolean showNotice) {

        keepNoticeVisible = showNotice;

        if (connecting) {
            // floatingViewDismissed suppresses the connecting animation and the fail notice, but
            // the timer, name and number are still updated.
            if (!IncomingCallReceiver.floatingViewDismissed) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotation);
                connectingIcon.startAnimation(anim);
                connectingIcon.setVisibility(View.VISIBLE);
                failReasonIcon.setVisibility(View.INVISIBLE);
                freeCallLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            failReasonIcon.setVisibility(View.VISIBLE);
            connectingIcon.clearAnimation();
            connectingIcon.setVisibility(View.INVISIBLE);
            if (isPremium) {
                freeCallLayout.setVisibility(View.VISIBLE);
                setViewVisible(true);
            }

        }

        reviewLayout.setVisibility(View.GONE);
        FloatingViewNew.reviewEnabled = false;

        // The timer starts only on a connecting update, and only once per instance.
        if (connecting && !timerStarted) {
            timerStarted = true;
            // 타이머 작동
            callTimer.setBase(SystemClock.elapsedRealtime());
            callTimer.start();
        }

        if (bridgedAddress != null) {
            ApiClient.loadUserImageView(bridgedAddress.number, photoImage, 2);
            String name = "";
            // The name falls back from personName to imageUrl to displayName, and ends as an empty
            // string when all three are empty.
            if (!StringUtils.isEmptyOrNull(bridgedAddress.personName)) {
                name = bridgedAddress.personName;
            } else if (!StringUtils.isEmptyOrNull(bridgedAddress.imageUrl)) {
                name = bridgedAddress.imageUrl;
            } else if (!StringUtils.isEmptyOrNull(bridgedAddress.displayName)) {
                name = bridgedAddress.displayName;
            }

            nameText.setText(name);
            nameText.setVisibility(View.VISIBLE);
            // The number is shown only for missed calls; otherwise the number line is cleared.
            numberText.setText(bridgedAddress.isMissed() ? PhoneNumberTools.formatDisplayNumber(bridgedAddress.number) : "");
            numberText.setVisibility(View.VISIBLE);

        }

        if (!IncomingCallReceiver.floatingViewDismissed) {
            // A non-null currentAddress becomes the notice text in place of the app's fail reason.
            showFailNotice(currentAddress);
        }
    }


    /**
     * Fills the rating part of the card and, when the case_allow_floating_view_review preference
     * is on, shows the review section for the local and sponsor categories. pixia must stay below
     * 6 so that the star indices stay within the five starViews.
     */
    public void updateReviewInfo(String category, int reviewCount, double pixia, int people, String lng, String lat) {

        this.lng = lng;
        this.lat = lat;

        // Grouping pattern: 12345 reviews is shown as 12,345.
        DecimalFormat formatter = new DecimalFormat("###,###");

        countText.setText(formatter.format(reviewCount));
        scoreText.setText(pixia+"");

        // rest is the first decimal digit and star_num the whole part: for 3.7, star_num is 3 and
        // rest is about 7, so stars 0 to 2 become full and star 3 half. Stars past those keep
        // whatever image they already had.
        double rest = pixia * 10 % 10;
        int star_num = (int) (pixia / 1.0);
        Log.d(TAG, "star_num : "+star_num +" rest : "+rest);
        int i;
        for (i = 0; i < star_num; i++) {
            Log.d(TAG, "i :"+i);
            starViews[i].setImageResource(R.drawable.floating_view_ystar_new);
        }
        // With five full stars, i is 5 and no slot is left for a half star.
        if (i != 5) {
            if (rest >= 5.0D) {
                    Log.d(TAG, "half");
                    starViews[i].setImageResource(R.drawable.floating_view_hstar_new);
            }
        }
        peopleText.setText(people+"");

        // Both categories show the review section, set reviewEnabled and hide the fail notice;
        // they differ only in the shadow layout. Any other category leaves the card as it was.
        if (SpUtils.getBoolean2("case_allow_floating_view_review")) {
            if ("local".equals(category)) {
                reviewLayout.setVisibility(View.VISIBLE);
                FloatingViewNew.reviewEnabled = true;
                shadowLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                failNoticeLayout.setVisibility(View.INVISIBLE);
            } else if ("sponsor".equals(category)) {
                reviewLayout.setVisibility(View.VISIBLE);
                FloatingViewNew.reviewEnabled = true;
                shadowLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                failNoticeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Non-failure form of bindCallInfo, so closing the card afterwards stops the service.
     */
    public void showCallInfo(CallRecord currentAddress) {
        bindCallInfo(false, currentAddress);
    }

    /**
     * Classifies the call into callFlag, picks a display name and passes everything to
     * updateCallStatus, with failureMode used as its ringing argument. currentAddress must not be
     * null, because it is logged at once.
     */
    public void bindCallInfo(boolean failureMode, CallRecord currentAddress) {
        hideInsteadOfStop = failureMode;
        Log.d(TAG,currentAddress.toString());

        // Example: a memo of "note" with bit 2 clear and userId 0 gives callFlag 4, and an empty
        // memo with userId 0 gives 5. A memo of "check from server" counts as no memo.
        if(currentAddress.memo != null && currentAddress.memo.length() > 0 && !"check from server".equals(currentAddress.memo)){
            if((currentAddress.stateFlags & 2) != 0){
                callFlag = 2;
            }else{
                if(currentAddress.userId != 0) callFlag = 1;
                else callFlag = 4;
            }

        }else{
            if(currentAddress.userId != 0) callFlag = 3;
            else callFlag = 5;
        }
        Log.d(TAG,"flag = "+callFlag);

        String named = currentAddress.personName;
        if (!StringUtils.isEmptyOrNull(named)) {
            Log.d(TAG, "addr.name" + named);
            updateCallStatus(failureMode, currentAddress.personName, currentAddress.number, currentAddress.ringtone, currentAddress.isMissed());
        } else if (!StringUtils.isEmptyOrNull(currentAddress.imageUrl)) {
            Log.d(TAG, "addr.nickname" + currentAddress.imageUrl);
            updateCallStatus(failureMode, currentAddress.imageUrl, currentAddress.number, currentAddress.ringtone, currentAddress.isMissed());
        } else if (!StringUtils.isEmptyOrNull(currentAddress.displayName)) {
            Log.d(TAG, "addr.bridge_name" + currentAddress.displayName);
            updateCallStatus(failureMode, currentAddress.displayName, currentAddress.number, currentAddress.ringtone, currentAddress.isMissed());
        } else {
            Log.d(TAG, "addr.name" + currentAddress.personName);
            // Only when no name exists and callFlag is 5 does the number go through
            // PhoneNumberUtils.formatNumber. The other case passes the empty personName, which
            // updateCallStatus ignores.
            if(callFlag == 5) {
                updateCallStatus(failureMode, "", PhoneNumberUtils.formatNumber(currentAddress.number), currentAddress.ringtone, currentAddress.isMissed());
            }else{
                Log.d(TAG, "무슨 경우??");
                updateCallStatus(failureMode, currentAddress.personName, currentAddress.number, currentAddress.ringtone, currentAddress.isMissed());

            }
        }
    }

    /**
     * number must not be null. The update is skipped when number is empty while a number is
     * already displayed, so an empty update does not wipe it. ringing shows the ringing text and
     * hides the timer; otherwise the timer is started once and shown with the regular-call text.
     */
    public void updateCallStatus(boolean ringing, String named, String number, String ringtone, boolean missedCall) {
        if (number.length() >= 1 || numberText.getText().length() <= 0) {
            if (ringing) {
                statusText.setText(R.string.floating_view_ringing);
                callTimer.setVisibility(View.GONE);
            } else {
                if (!timerStarted) {
                    // start the timer once per call
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                    timerStarted = true;
                }
                callTimer.setVisibility(View.VISIBLE);
                statusText.setText(R.string.floating_view_regular_call);
            }

            // An empty name keeps the name already shown.
            if (!StringUtils.isEmptyOrNull(named)) {
                nameText.setText(named);
            }


            numberText.setText(missedCall ? PhoneNumberTools.formatDisplayNumber(number) : "");
            ApiClient.loadUserImageView(number, photoImage, 2);
            // Passing null makes showFailNotice use the app's fail reason as its text.
            if (!reviewEnabled)
                showFailNotice(null);
        }
    }

    /**
     * Stops and hides the timer and shows the call-ended text, but leaves the card on screen; only
     * the static visible flag is cleared.
     */
    public void onCallEnded() {
        Log.d(TAG, "call ended");
        callTimer.stop();
        statusText.setText(R.string.floating_view_call_end);
        callTimer.setVisibility(View.GONE);
        IncomingCallReceiver.floatingViewVisible = false;
    }

    /**
     * Posted to the main looper so it can be called from any thread; it shares the
     * once-per-instance timer rule with updateCallStatus.
     */
    public void showRegularCall() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callTimer.setVisibility(View.VISIBLE);
                if (!timerStarted) {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                    timerStarted = true;
                }

                statusText.setText(app.getResources().getString(R.string.floating_view_regular_call));
            }
        });

    }

    public void hideView() {
        Log.d(TAG,"hideView");
        setViewVisible(false);
    }

    public void showView() {
        setViewVisible(true);
        IncomingCallReceiver.floatingViewVisible = true;
    }

    /**
     * The notice appears only when there is text to show (a fail reason or an explicit address),
     * the stored country is KR, failure mode is off and CallUtils.isBridgeUsable returns true. An
     * explicit address takes precedence over the fail reason as its text.
     */
    private void showFailNotice(String regularCallAddress) {
        if ((app.getFailReason() != null || regularCallAddress != null)
        && SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")
        && !hideInsteadOfStop
        && CallUtils.isBridgeUsable()) {
            failNoticeLayout.setVisibility(View.VISIBLE);
            if (regularCallAddress == null)
                failReasonText.setText(app.getFailReason());
            else
                failReasonText.setText(regularCallAddress);

            // After 26 s the notice hides unless keepNoticeVisible is true at that moment. new
            // Handler() binds to the calling thread's looper, so callers must be on a looper
            // thread such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!keepNoticeVisible)
                        failNoticeLayout.setVisibility(View.INVISIBLE);
                }
            }, 26000);
        }
    }

    public void hideFailNotice() {
        failNoticeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The static floatingViewVisible flag follows the request even when the bridge or premium
     * state keeps the card invisible after a request to show it.
     */
    private void setViewVisible(boolean visible) {
        if (visible) {
            IncomingCallReceiver.floatingViewVisible = true;

            Log.d("IncomingCallState", "set FV visible on state: "+app.getBridgeState());
            if (app.getBridgeState() == CallConstants.CallState.bridge
                    || app.getBridgeState() == CallConstants.CallState.premium){
                rootView.setVisibility(View.INVISIBLE);
            } else{
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            IncomingCallReceiver.floatingViewVisible = false;
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    private void sendVisibleEvent() {
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("FloatingView")
                .setAction("Visible count")
                .setLabel("count")
                .build());
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read when the fail notice's delayed hide runs; set from updateCallInfo's showNotice and
     * reset in onCreate.
     */
    private boolean keepNoticeVisible;
    private RelativeLayout failNoticeLayout;
    private RelativeLayout freeCallLayout;

    /**
     * Largest window offsets that keep the card on screen; -1 until the first touch computes them.
     */
    private int maxX = -1;
    private int maxY = -1;

    /**
     * Screen size minus card size. If windowManager is null the metrics stay zero, the bounds go
     * negative and clampPosition pins the card at 0.
     */
    private void computeDragBounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }
        // compute bounds:
        maxX = metrics.widthPixels - rootLayout.getWidth();
        maxY = metrics.heightPixels - rootLayout.getHeight();
    }

    /**
     * Limits the drag to 0..max on each axis. The lower-bound checks run last, so when the card is
     * wider than the screen (say maxX is -10), x first drops to -10 and then ends at 0.
     */
    private void clampPosition() {
        if (rootLayoutParams.x > maxX) {
            rootLayoutParams.x = maxX;
        }
        if (rootLayoutParams.y > maxY) {
            rootLayoutParams.y = maxY;
        }
        if (rootLayoutParams.x < 0) {
            rootLayoutParams.x = 0;
        }
        if (rootLayoutParams.y < 0) {
            rootLayoutParams.y = 0;
        }
    }

}
