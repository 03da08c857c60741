/*
 * Drives the random-call screen. It holds references to the call views, switches them between the
 * searching, in-call and after-call states, and connects the Linphone video surfaces and camera
 * for an active call. The host must call setActivity and bindViews first, because nearly every
 * other method dereferences those fields, and many methods post their work through
 * activity.runOnUiThread. Timed behaviour runs as Runnables on one main-looper handler. Each
 * Runnable is kept in a field so that a matching cancel method can remove it and clear the
 * reference. The search pulses and the swipe hint loop on background threads that poll the
 * searching and swipeRunning flags, while counters stored in SpUtils decide which hints, guide
 * steps and alert styles appear across calls.
 */
package co.zalravel.chat;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatInCallEvent;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.component.BlurNetworkImageView;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.fragment.ChatProfileFragment;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import java.text.NumberFormat;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * Lazily created singleton whose state lives in instance fields, so a later bindViews call
 * replaces the view references left over from the previous screen.
 */
public class ChatCallScreen {
    private static final String logTag = ChatCallScreen.class.getSimpleName();

    private static ChatCallScreen instance = null;

    /**
     * Synchronized so that threads racing on the first call still share one instance; the private
     * constructor prepares the main-looper handler that every delayed task uses.
     */
    public static synchronized ChatCallScreen getInstance() {
        if (instance == null) {
            instance = new ChatCallScreen();
        }
        return instance;
    }

    /**
     * Must be set before any method that posts through activity.runOnUiThread or reads strings
     * from activity, which covers most of the class; the reference is kept until it is replaced.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies each view into a field by position. Several fields are named differently from their
     * parameters: guideLayout0 takes guideLayout1, guideLayout1 takes discoverLayout1,
     * addFriendLayout takes swipeLayout, swipeLayout takes swipeDraggableLayout,
     * previousCallLayout takes ratingLinearLayout and reviewClickLayout takes previousCallLayout.
     * Check the assignment before changing a call site. swipeDraggableLayout is dereferenced at
     * once, so it must not be null.
     */
    public void bindViews(final RelativeLayout loadingLayout, RelativeLayout chatLayout, TextView ruby,
                          TextView username, BridgeNetworkImageView profileImage, BridgeNetworkImageView myAvatar,
                          ImageView policeIcon, Chronometer timer, TextView country, RelativeLayout mannerLayout,
                          RelativeLayout ratingInfoLayout, RelativeLayout swipeDraggableLayout, ImageView imageView1,
                          View touchView1, ImageView imageView2, View touchView2, ImageView alphaIcon,
                          TextView status, BridgeNetworkImageView statusProfileImage, RelativeLayout layoutQ, RelativeLayout layoutR, TextView timerHint,
                          ImageView star1Image, ImageView star2Image, ImageView star3Image,
                          ImageView star4Image, ImageView star5Image, ImageView playStoreButtonImage, ImageView flagImage,
                          ImageView reviewStar1Image, ImageView reviewStar2Image, ImageView reviewStar3Image,
                          ImageView reviewStar4Image, ImageView reviewStar5Image, TextView tvPrevCallTitle,
                          RelativeLayout loadingStatusLayout, RelativeLayout chatStatusLayout, ImageView alertImageView,
                          RelativeLayout swipeLayout, TextView tvDistance, TextView tvLocation, BlurNetworkImageView blurImageView,
                          TextView tvRubyAmount, TextView tvRating, RelativeLayout rewardLayout,
                          TextView loadingSubTextView, TextView loadingSubSubTextView,
                          RelativeLayout alertButtonLayout, RelativeLayout guideHintLayout,
                          TextView inviteTextView, RelativeLayout inviteLayout, TextView tvHostChatError,
                          TextView tvMyLocation, TextView tvOtherLocation, RelativeLayout discoverLayout1,
                          RelativeLayout guideLayout02, RelativeLayout guideLayout3, RelativeLayout guideLayout4,
                          RelativeLayout guideLayout5, RelativeLayout guideLayout6, RelativeLayout guideLayout7,
                          RelativeLayout guideLayout8, LinearLayout adminLayout, TextView myAge, LinearLayout infoLayout,
                          RelativeLayout guideLayout1, RelativeLayout guideLayout9, RelativeLayout guideLayout10,
                          LinearLayout ratingLinearLayout, LinearLayout infoLinearLayout, TextView item1TextView,
                          RelativeLayout tutorLayout, TextView t2TextView, TextView t3TextView, RelativeLayout boligoLayout,
                          TextView pronounceText, ImageView prevCallImageView,
                          TextView tipView01TextView, TextView tipView02TextView, TextView tipView1TextView,
                          TextView tipView2TextView, RelativeLayout previousCallLayout,
                          RelativeLayout guideLayout11, RelativeLayout guideLayout12, RelativeLayout guideLayout13,
                          RelativeLayout guideLayout14, RelativeLayout starLayout, TextView scoreTextView,
                          SurfaceView videoSurface, SurfaceView previewSurface) {

        this.loadingLayout = loadingLayout;
        this.callingLayout = chatLayout;
        this.rubyCountView = ruby;
        this.partnerNameView = username;
        this.avatarImage = profileImage;
        this.partnerAvatarImage = myAvatar;
        this.alertImage = policeIcon;
        this.callTimer = timer;
        this.countryView = country;
        this.mannerReviewLayout = mannerLayout;
        this.ratingLayout = ratingInfoLayout;
        this.swipeLayout = swipeDraggableLayout;
        // The child that startSwipeAnimation slides is looked up once here, so replacing the
        // draggable layout later requires calling bindViews again.
        swipeView = swipeDraggableLayout.findViewById(R.id.swipe);
        this.expandCircleImage1 = imageView1;
        this.expandCircleView1 = touchView1;
        this.expandCircleImage2 = imageView2;
        this.expandCircleView2 = touchView2;
        this.alphaImage = alphaIcon;
        this.statusView = status;
        this.profileImage = statusProfileImage;
        this.layoutQ = layoutQ;
        this.layoutR = layoutR;
        this.timerHintView = timerHint;

        this.starImage1 = star1Image;
        this.starImage2 = star2Image;
        this.starImage3 = star3Image;
        this.starImage4 = star4Image;
        this.starImage5 = star5Image;
        this.ratingButton = playStoreButtonImage;

        this.flagImage = flagImage;
        this.reviewStar1 = reviewStar1Image;
        this.reviewStar2 = reviewStar2Image;
        this.reviewStar3 = reviewStar3Image;
        this.reviewStar4 = reviewStar4Image;
        this.reviewStar5 = reviewStar5Image;
        this.previousCallView = tvPrevCallTitle;
        this.loadingStatusLayout = loadingStatusLayout;
        this.chatInfoLayout = chatStatusLayout;
        this.alertButton = alertImageView;
        this.addFriendLayout = swipeLayout;
        this.distanceView = tvDistance;
        this.locationView = tvLocation;
        this.blurImage = blurImageView;
        this.rubyAmountView = tvRubyAmount;
        this.ratingTextView = tvRating;
        this.matchLayout = rewardLayout;
        this.loadingSubView = loadingSubTextView;
        this.statusMessageView = loadingSubSubTextView;
        this.alertButtonLayout = alertButtonLayout;
        this.guideHintLayout = guideHintLayout;
        this.matchTextView = inviteTextView;
        this.inviteLayout = inviteLayout;
        this.debugInfoView = tvHostChatError;
        this.myLocationView = tvMyLocation;
        this.otherLocationView = tvOtherLocation;
        this.guideLayout1 = discoverLayout1;
        this.guideLayout2 = guideLayout02;
        this.guideLayout3 = guideLayout3;
        this.guideLayout4 = guideLayout4;
        this.guideLayout5 = guideLayout5;
        this.guideLayout6 = guideLayout6;
        this.guideLayout7 = guideLayout7;
        this.guideLayout8 = guideLayout8;
        this.adminInfoLayout = adminLayout;
        this.levelView = myAge;
        this.mannerInfoLayout = infoLayout;
        this.guideLayout0 = guideLayout1;
        this.guideLayout9 = guideLayout9;
        this.guideLayout10 = guideLayout10;
        this.previousCallLayout = ratingLinearLayout;
        this.tutorProgressLayout = infoLinearLayout;
        this.mannerLabelView = item1TextView;
        this.tutorLayout = tutorLayout;
        this.count1View = t2TextView;
        this.count2View = t3TextView;
        this.extraLayout = boligoLayout;
        this.connectionStatusView = pronounceText;
        this.connectionIndicator = prevCallImageView;
        this.errorView1 = tipView01TextView;
        this.errorView2 = tipView02TextView;
        this.tipView1 = tipView1TextView;
        this.tipView2 = tipView2TextView;
        this.reviewClickLayout = previousCallLayout;
        this.guideLayout11 = guideLayout11;
        this.guideLayout12 = guideLayout12;
        this.guideLayout13 = guideLayout13;
        this.guideLayout14 = guideLayout14;
        this.reviewLayout = starLayout;
        this.scoreView = scoreTextView;
        this.videoSurface = videoSurface;
        this.previewSurface = previewSurface;
    }

    /**
     * Runs on the UI thread. Passing true hides loadingLayout and shows callingLayout for the
     * search. Passing false does the reverse and tears down the pulse threads, the search hint
     * chain and the blur overlay, and shows the video surfaces again.
     */
    public void setLoadingVisible(final boolean b) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is written first, so the loops in startAnimations see the new value on
                // their next check; false makes them leave their while loops.
                searching = b;
                // A null loadingStatusLayout means bindViews has not run yet, so the label refresh
                // is retried once after 500 ms on the main looper. If the layout is still null
                // then, updateSearchLabels simply does nothing.
                if (loadingStatusLayout == null) {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshSearchStatus();
                                }
                            }, 500);

                } else {
                    refreshSearchStatus();
                }

                // Everything below needs bound views. Without loadingLayout, only the flag and the
                // label refresh above take effect.
                if (loadingLayout != null) {
                    if (b) {
                        // The analytics screen name depends on the current mode. If none of the
                        // three mode checks holds, no screen is tracked, but the view switch still
                        // happens.
                        RandomChatManager manager = RandomChatManager.getInstance();
                        if (manager.isRandomMode()) {
                            AnalyticsTracker.trackScreen("co.zalravel.ui.activity.ChatIntroLoading");
                        } else if (manager.isEnIntermediateMode()) {
                            AnalyticsTracker.trackScreen("co.zalravel.ui.activity.ChatIntroLoading_Eng_Int");
                        } else if (manager.isEnAdvancedMode()) {
                            AnalyticsTracker.trackScreen("co.zalravel.ui.activity.ChatIntroLoading_Eng_Adv");
                        }
                        // Paging in ChatFragment stays off for the whole search and is turned back
                        // on only by the false branch below.
                        ChatFragment.getInstance().setPagingEnabled(false);
                        loadingLayout.setVisibility(View.GONE);
                        callingLayout.setVisibility(View.VISIBLE);
                        // The user's own stored image goes into the status avatar, with the circle
                        // drawable used both as the loading placeholder and as the error image.
                        ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"),
                                profileImage, 4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
                        loadAvatar();
                    } else {
                        ChatUtils.logRCallMessage("\nChatRecentCloseEvent: setLoadingVisibility !visible");
                        // The close event is posted on the main thread through BusHelper, so
                        // subscribers run after this runnable returns rather than inside it.
                        BusHelper.postOnMainThread(new ChatRecentCloseEvent());
                        ChatFragment.getInstance().setPagingEnabled(true);
                        loadingLayout.setVisibility(View.VISIBLE);
                        callingLayout.setVisibility(View.GONE);
                        // The threads are told to stop here, but their loops actually end through
                        // the searching flag that was set to false above.
                        stopExpandAnimations();
                        // All three hint tasks are cancelled because any one of them can be the
                        // pending link of the repeating chain started by startSearchHints.
                        cancelSearchHint1();
                        cancelSearchHint2();
                        cancelSearchHint3();
                        Log.d(logTag, "run: df");
                        alertImage.setVisibility(View.GONE);
                        blurImage.setVisibility(View.GONE);
                        // Undoes hideVideo, so the surfaces are visible again for the next call.
                        videoSurface.setVisibility(View.VISIBLE);
                        previewSurface.setVisibility(View.VISIBLE);
                    }

                    RandomChatManager.getInstance().updateGenderTitle();
                    RandomChatManager.getInstance().updateLocationTitle();

                    // In random mode the alert button is always shown. In other modes the tutor
                    // layout appears, and the alert is hidden only when tutor mode is off;
                    // otherwise it keeps whatever visibility it had.
                    if (RandomChatManager.getInstance().isRandomMode()) {
                        setMatchLayoutVisible(false);
                        setTutorLayoutVisible(false);
                        setAlertVisible(true);
                    } else {
                        setMatchLayoutVisible(false);
                        setTutorLayoutVisible(true);
                        if (!ChatUtils.isTutorEnabled()) {
                            setAlertVisible(false);
                        }
                    }
                }
            }
        });
    }

    private ChatCallScreen() {
        // Bound to the main looper, so every postDelayed task in this class runs on the UI thread,
        // whichever thread scheduled it.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Touches views directly, so it must be called on the UI thread. The preview takes a third of
     * the screen width and a quarter of its height, anchored bottom-right. For example, a
     * 1080x1920 screen gives a 360x480 preview.
     */
    public void setupVideoViews() {
        alertImage.setVisibility(View.GONE);
        blurImage.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);
        previewSurface.setVisibility(View.VISIBLE);
        int dx = AppUtils.getScreenWidth();
        int dy = AppUtils.getScreenHeight();

        previewSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Z-order is set before the preview receives its new layout params, so the small preview
        // renders above the full-size remote video.
        arrangeSurfaces(videoSurface, previewSurface);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dx/3, dy/4);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        previewSurface.setLayoutParams(params);

        // The video window is built only once per singleton. Later calls reuse the first window
        // and its listener and only redo the visibility, z-order and layout work above.
        if (videoWindow == null) {
            videoWindow = new AndroidVideoWindowImpl(videoSurface, previewSurface, new AndroidVideoWindowImpl.VideoWindowListener() {
                @Override
                public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindow, SurfaceView surface) {
                    // Once the render surface exists, the Linphone core receives the window
                    // object, and the field is replaced by the surface that the window reports.
                    LinphoneManager.getLc().setVideoWindow(androidVideoWindow);
                    videoSurface = surface;
                    Log.d(logTag, "onVideoRenderingSurfaceReady");
                }

                @Override
                public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                    Log.d(logTag, "onVideoRenderingSurfaceDestroyed");
                }

                @Override
                public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                    // The preview field is swapped for the reported surface before it is handed to
                    // the core, so later visibility changes act on the same view the core draws
                    // into.
                    previewSurface = surface;
                    LinphoneManager.getLc().setPreviewWindow(previewSurface);
                    Log.d(logTag, "onVideoPreviewSurfaceReady");
                }

                @Override
                public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
                    Log.d(logTag, "onVideoPreviewSurfaceDestroyed");
                }
            });
        }
    }

    /**
     * Scans every camera the configuration reports, and the last front-facing one wins. If none is
     * front-facing, id 0 is used. For example, with a back camera 0 and a front camera 1, the
     * device is set to 1.
     */
    public void setFrontCamAsDefault() {
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        int defaultCameraId = 0;
        for (AndroidCameraConfiguration.AndroidCamera camera : cameras) {
            if (camera.frontFacing) {
                org.linphone.mediastream.Log.d("TAG", "setFrontCamAsDefault : " + camera.id);
                defaultCameraId = camera.id;
            }
        }
        org.linphone.mediastream.Log.d("TAG", "setFrontCamAsDefault 2: " + defaultCameraId);
        LinphoneManager.getLc().setVideoDevice(defaultCameraId);
    }

    private void arrangeSurfaces(SurfaceView vidSurface, SurfaceView preSurface) {
        /* The preview surface is drawn above the video surface as a media overlay. */
        vidSurface.setZOrderOnTop(false);
        preSurface.setZOrderOnTop(true);
        preSurface.setZOrderMediaOverlay(true);
    }

    /**
     * Does nothing without an activity. Both surfaces are checked inside the posted runnable
     * because the video window listener can reassign those fields.
     */
    public void hideVideo() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewSurface != null && videoSurface != null) {
                        Log.d(logTag, "onRcallEnd: ");
                        previewSurface.setVisibility(View.GONE);
                        videoSurface.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void enableVideoOnConnect() {
        // The current call is read only after 500 ms. If it is null by then, the method logs an
        // error and returns without retrying.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "onRcallConnect: ");
                LinphoneCall call = LinphoneManager.getLc().getCurrentCall();

                if (call == null) {
                    Log.e(logTag, "current call is null");
                    return;
                }

                // The camera is enabled and the front device is chosen before the parameter update
                // is sent, so the updated call uses that device.
                call.enableCamera(true);
                setFrontCamAsDefault();

                // Works on a copy of the current parameters, turning video on and setting audio
                // bandwidth to 0, and then updateCall applies the copy to the live call.
                LinphoneCallParams params = call.getCurrentParamsCopy();
                params.setVideoEnabled(true);
                params.setAudioBandwidth(0);
                LinphoneManager.getLc().updateCall(call, params);
            }
        }, 500);
    }

    /**
     * Leaves search state if it is active, then refreshes the partner info, reattaches video,
     * clears init_chat and re-enables the review click. It shows the connecting text with the
     * timer and tutor layout hidden and the loading status visible. setupVideoViews and the
     * visibility setters touch views directly, so this must run on the UI thread.
     */
    public void resetChatScreen() {
        if (isSearching()) {
            setLoadingVisible(false);
        }
        refreshUserInfo();
        setupVideoViews();
        SpUtils.putBoolean2("init_chat", false);
        enableReviewClick();
        setConnectingStatus(false);
        setTutorLayoutVisible(false);
        setTimerVisible(false);
        setLoadingLayoutVisible(true);
    }

    /**
     * INVISIBLE rather than GONE keeps the layout's space, so surrounding views do not shift when
     * the call starts.
     */
    public void setLoadingLayoutVisible(boolean b) {
        if (b) {
            loadingStatusLayout.setVisibility(View.VISIBLE);
        } else {
            loadingStatusLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds every partner-facing field from RandomChatManager and SpUtils on the UI thread. It
     * is meant to be called whenever a new partner is set, before the in-call view is shown.
     */
    public void refreshUserInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAvatar();
                // The ruby count defaults to 0 when nothing is stored.
                rubyCountView.setText(SpUtils.getIntOrDefault("user_ruby", 0) + "");

                // Formatted with the default locale to two decimals, so a credit of 4.5 shows as
                // "4.50", or "4,50" in locales that use a decimal comma.
                setScoreText(String.format("%.2f", SpUtils.getFloat2("tutor_credit")));

                loadPartnerAvatar();

                partnerName = RandomChatManager.getInstance().getOtherName();
                level = RandomChatManager.getInstance().getAge();
                // levelView sits after the name and shows the value with a leading comma, so 25
                // shows as ", 25".
                levelView.setText(", " + level);
                partnerNameView.setText(partnerName);

                // The country code becomes a name in the device locale; for example, "KR" shows as
                // "South Korea" on an English device. An empty or null code skips the lookup and
                // ends up as empty text.
                String countryCode = RandomChatManager.getInstance().getOtherCountry();
                String countryName = countryCode;
                if (!StringUtils.isEmptyOrNull(countryCode)) {
                    Locale loc = new Locale("", countryCode);
                    if (loc != null) {
                        countryName = loc.getDisplayCountry();
                    }
                }

                countryView.setText(StringUtils.nullToEmpty(countryName));

                String job = RandomChatManager.getInstance().getJob();
                String school = RandomChatManager.getInstance().getSchool();

                // Joins job and school with a comma only when both are present. "Teacher" plus ""
                // gives "Teacher", both present give "Teacher, Central High", and two empty values
                // give "", which hides the view.
                String location = StringUtils.nullToEmpty(job);
                if (!StringUtils.isEmptyOrNull(job) && !StringUtils.isEmptyOrNull(school)) {
                    location = location + ", ";
                }

                location = location + StringUtils.nullToEmpty(school);
                locationView.setText(location);
                if (!StringUtils.isEmptyOrNull(location)) {
                    locationView.setVisibility(View.VISIBLE);
                } else {
                    locationView.setVisibility(View.GONE);
                }

                String statusMessageText = RandomChatManager.getInstance().getAboutMe();
                statusMessageView.setText(statusMessageText);

                // Distance is updated only when the partner's reported version is at least 1.8.4
                // and this device has a non-zero location. Otherwise the view keeps its
                // previous state.
                if (AppUtils.compareVersions(RandomChatManager.getInstance().getAppVersion(), "1.8.4") >= 0
                        && LocationTracker.getInstance().getLongitude() != 0 && LocationTracker.getInstance().getLatitude() != 0) {
                    float x = RandomChatManager.getInstance().getCityX();
                    float y = RandomChatManager.getInstance().getCityY();

                    Log.d("LocManager", "other X: " + x + ", Y: " + y);
                    // A partner coordinate of 0 on either axis counts as unknown and hides the
                    // distance view.
                    if (x != 0F && y != 0F) {
                        // Rounds to one decimal, clamps to at least 1, and then drops the fraction
                        // for display. For 3.46 km, round(34.6) = 35, which gives 3.5 and shows
                        // "3km, ". For 0.3 km the value is clamped to 1 and shows "1km, ".
                        float dist = (float) Math.round(RandomChatManager.getInstance().getDistance() * 10) / 10;
                        if (dist < 1) {
                            dist = 1;
                        }
                        distanceView.setVisibility(View.VISIBLE);
                        distanceView.setText((int) dist + "km, ");
                    } else {
                        distanceView.setVisibility(View.GONE);
                    }
                }

                // Raw coordinates for both sides appear when the stored debug-window switch is on
                // or the app reports a debug build.
                boolean debugEnabled = SpUtils.getBoolean2("enable_debug_window");
                if (debugEnabled || app.isDebugBuild()) {
                    myLocationView.setVisibility(View.VISIBLE);
                    myLocationView.setText("My X: " + LocationTracker.getInstance().getLongitude() + ", Y: " + LocationTracker.getInstance().getLatitude());
                    otherLocationView.setVisibility(View.VISIBLE);
                    otherLocationView.setText("Other X: " + RandomChatManager.getInstance().getCityX() + ", Y: " + RandomChatManager.getInstance().getCityY());
                } else {
                    myLocationView.setVisibility(View.GONE);
                    otherLocationView.setVisibility(View.GONE);
                }

                // The flag URL is the chat API base plus /static/flag/<code>.png, with the GPS
                // icon used as both placeholder and error image, so an unknown code still shows an
                // icon.
                ApiClient.loadImageView(ChatApi.getInstance().getBaseUrl()
                        + "/static/flag/" + RandomChatManager.getInstance().getOtherCountry() + ".png", flagImage,
                        3, R.drawable.ic_recent_gps, R.drawable.ic_recent_gps);

                // In random mode the previous-call layout is always hidden. Otherwise it is shown
                // only with tutor mode on; without tutor mode it is hidden and relabelled as a
                // review.
                if (RandomChatManager.getInstance().isRandomMode()) {
                    previousCallView.setText(app.getString(R.string.fragment_chats_previous_call));
                    previousCallLayout.setVisibility(View.GONE);
                } else {
                    if (ChatUtils.isTutorEnabled()) {
                        previousCallView.setText(app.getString(R.string.fragment_chats_previous_call));
                        previousCallLayout.setVisibility(View.VISIBLE);
                    } else {
                        previousCallView.setText(app.getString(R.string.fragment_chats_en_review));
                        previousCallLayout.setVisibility(View.GONE);
                    }
                }

                // The same rating feeds the profile fragment and the five small stars, which
                // StarRatingImages fills with grey, half and yellow drawables.
                float rating = RandomChatManager.getInstance().getRating();
                ChatProfileFragment.getInstance().setStarRating(rating);
                StarRatingImages.setRatingImages(rating, new ImageView[] {reviewStar1, reviewStar2, reviewStar3,
                                reviewStar4, reviewStar5}, R.drawable.ic_rvwstar_gry_n,
                        R.drawable.ic_rvwstar_hlf_n, R.drawable.ic_rvwstar_yllw_n);

                // Shows the partner's domain only in debug mode; nothing in this class hides the
                // view again once it is shown.
                if (ChatUtils.isDebugEnabled()) {
                    debugInfoView.setVisibility(View.VISIBLE);
                    debugInfoView.setText(RandomChatManager.getInstance().getOtherDomain());
                }

                // The ADMIN group shows the invite layout with admin text and hides both info
                // rows. Other groups restore the rows but leave the invite layout as it was;
                // showMannerReview hides it.
                String group = RandomChatManager.getInstance().getGroup();
                if ("ADMIN".equals(group)) {
                    setInviteLayoutVisible(true);
                    setInviteText(app.getString(R.string.fragment_random_call_admin));
                    adminInfoLayout.setVisibility(View.GONE);
                    mannerInfoLayout.setVisibility(View.GONE);
                } else {
                    adminInfoLayout.setVisibility(View.VISIBLE);
                    mannerInfoLayout.setVisibility(View.VISIBLE);
                }

                // Passes whether random mode is active, which selects the manner or grade label
                // and the visibility of the info layout.
                ChatCallScreen.getInstance().setMannerLabel(RandomChatManager.getInstance().isRandomMode());

                // Cancels any pending reviewHideTask and hides reviewLayout; if no task is
                // pending, the review layout keeps its current visibility.
                hideReviewLayout();
            }
        });
    }

    /**
     * Sets only the flag, without the view switching, analytics and teardown done by
     * setLoadingVisible.
     */
    public void setSearching(boolean b) {
        searching = b;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Called when a call connects. It hides the loading status, starts the chronometer, and, if a
     * match was requested through setMatchRuby, schedules that request after a stored delay. It
     * also posts a recent-close event and resets the search labels.
     */
    public void startCallTimer() {
        setLoadingLayoutVisible(false);
        setTimerVisible(true);
        // Chronometer measures against elapsedRealtime, so the base is taken from the same clock.
        // Capturing it before posting means getCallStartTime matches what the timer shows.
        callStartTime = SystemClock.elapsedRealtime();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callTimer.setBase(callStartTime);
                callTimer.start();
            }
        });

        if (matchRubyPending) {
            // The delay is stored in seconds and defaults to 3, so the request fires 3000 ms after
            // the call starts.
            long matchDelay = SpUtils.getLongOrDefault("chat_match_ruby_delay", 3L);
            // The task is built once and reused until cancelMatchRuby clears it.
            if (matchRubyTask == null) {
                matchRubyTask = new Runnable() {
                    @Override
                    public void run() {
                        // The conditions are checked again when the task runs: the request is
                        // still pending, the call is not idle, and the partner's gender matches.
                        // If any check fails, the ruby text is only refreshed from the stored
                        // count.
                        if (matchRubyPending && !CallStateMachine.getInstance().isIdle() && RandomChatManager.getInstance().isOtherGenderMatch()) {
                            RandomChatManager manager = RandomChatManager.getInstance();
                            ChatUtils.requestMatch(manager.getOtherId(), manager.getSearchGender(), manager.getSearchLocation());
                            matchRubyPending = false;
                        } else {
                            ChatCallScreen.getInstance().setRubyText(SpUtils.getIntOrDefault("user_ruby", 0) + "");
                        }
                    }
                };
            }
            handler.postDelayed(matchRubyTask, matchDelay * 1000);
            ChatUtils.logRCallMessage("matchRubyDelay: " + matchDelay);
        }

        BusHelper.postOnMainThread(new ChatRecentCloseEvent());
        // With true, the loading labels return to the search text for the current mode, without
        // changing the tutor progress layout.
        setConnectingStatus(true);
    }

    public void setTimerVisible(final boolean isVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    callTimer.setVisibility(View.VISIBLE);
                } else {
                    callTimer.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Drops the pending match request and removes its task. When no task exists, only the flag is
     * cleared.
     */
    public void cancelMatchRuby() {
        matchRubyPending = false;
        if (matchRubyTask != null) {
            handler.removeCallbacks(matchRubyTask);
            matchRubyTask = null;
        }
    }

    /**
     * The swipe animation task is cancelled only while the stored swipe count is below 3, whereas
     * the add-friend hint task is always cancelled. Both hint views are then hidden, and the
     * chronometer is stopped directly, so call this on the UI thread.
     */
    public void stopChatTimers() {
        if (SpUtils.getIntOrDefault("chat_swipe_anim_count", 0) < 3) {
            handler.removeCallbacks(swipeAnimTask);
            swipeAnimTask = null;
        }
        handler.removeCallbacks(swipeHintTask);
        swipeHintTask = null;
        setAddFriendVisibility(View.GONE);
        hideGuideHint();

        callTimer.stop();
    }


    /**
     * Toggles the after-call review panel on the UI thread. Each direction acts only on a real
     * state change: showing needs the panel INVISIBLE and hiding needs it VISIBLE, so repeated
     * calls with the same flag only log. from is used only in the log.
     */
    public void showMannerReview(final boolean isVisible, final String from) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatUtils.logRCallMessage("\nshowMannerReview: " + from);
                ChatUtils.logRCallMessage("isVisible: " + isVisible + " - " + mannerReviewLayout.getVisibility());

                if (isVisible && mannerReviewLayout.getVisibility() == View.INVISIBLE) {
                    AnalyticsTracker.trackScreen("co.zalravel.ui.activity.ChatAfterCall");
                    ChatUtils.logRCallMessage("\nChatRecentCloseEvent: showMannerReview true");
                    BusHelper.postOnMainThread(new ChatRecentCloseEvent());

                    // The alarm wake lock taken for the call is released as soon as the review
                    // panel appears.
                    RandomChatManager.getInstance().disableAlarmWakeLock();

                    // Any running swipe hint is torn down so it does not play over the review
                    // panel.
                    if (swipeLayout.getVisibility() == View.VISIBLE) {
                        swipeLayout.setVisibility(View.GONE);
                        swipeView.setVisibility(View.INVISIBLE);
                        stopSwipeAnimation();
                    }

                    if (addFriendLayout.getVisibility() == View.VISIBLE) {
                        addFriendLayout.setVisibility(View.GONE);
                        handler.removeCallbacks(swipeHintTask);
                        swipeHintTask = null;
                    }

                    mannerReviewLayout.setVisibility(View.VISIBLE);

                    // The rating panel appears only if the call lasted at least
                    // rating_after_second seconds. With a setting of 30 and a 45 s call, 45000 >=
                    // 30000, so rating is shown; a 20 s call shows the next guide step instead.
                    if (System.currentTimeMillis() - RandomChatManager.getInstance().getChatStartMs() >= SpUtils.getInt2("rating_after_second") * 1000) {
                        ratingLayout.setVisibility(View.VISIBLE);
                        previousCallView.setVisibility(View.VISIBLE);
                    } else {
                        ratingLayout.setVisibility(View.INVISIBLE);
                        previousCallView.setVisibility(View.INVISIBLE);
                        advanceGuideStep();
                    }

                    hideTip1();
                    hideTip2();

                    disableReviewClick();

                    // The start time is zeroed after the check above, so the next duration
                    // comparison needs a fresh start time from the next call.
                    RandomChatManager.getInstance().setChatStartMs(0L);

                    timerHintView.setVisibility(View.INVISIBLE);
                    chatInfoLayout.setVisibility(View.GONE);
                    setLoadingLayoutVisible(true);
                    setInviteLayoutVisible(false);

                    ChatCallScreen.getInstance().setAlertPressed(false);

                    // The highlighted alert style is used only for the user's first three calls,
                    // while chat_count is 0, 1 or 2.
                    if (SpUtils.getIntOrDefault("chat_count", 0) < 3) {
                        showAlertButton();
                        // The task only removes itself and clears the field, so the field stays
                        // non-null for those 5 seconds and blocks a second post during that
                        // window.
                        if (RandomChatManager.getInstance().isRandomMode() && alertHideTask == null) {
                            alertHideTask = new Runnable() {
                                @Override
                                public void run() {
                                    handler.removeCallbacks(alertHideTask);
                                    alertHideTask = null;
                                }
                            };
                            handler.postDelayed(alertHideTask, 5000);
                        }
                    }

                    reviewShown = true;

                    CallNotifications.cancelCallNotification(2);

                    // After 15 s the current guide steps and the rating views are hidden and the
                    // review stars layout is shown. hideReviewLayout cancels this.
                    if (reviewHideTask == null) {
                        reviewHideTask = new Runnable() {
                            @Override
                            public void run() {
                                resetGuideSteps();
                                ratingLayout.setVisibility(View.INVISIBLE);
                                previousCallView.setVisibility(View.INVISIBLE);
                                reviewLayout.setVisibility(View.VISIBLE);
                            }
                        };
                    }
                    handler.postDelayed(reviewHideTask, 15000);
                } else if (!isVisible && mannerReviewLayout.getVisibility() == View.VISIBLE) {
                    AnalyticsTracker.trackScreen("co.zalravel.ui.activity.ChatInCall");
                    cancelHideTask();

                    // The swipe hint is scheduled for the first three in-call transitions: the
                    // stored count goes 0 to 1, 1 to 2 and 2 to 3. From the fourth transition on,
                    // the status message is shown instead.
                    int count = SpUtils.getIntOrDefault("chat_swipe_anim_count", 0);
                    if (count < 3) {
                        count = count + 1;
                        SpUtils.putInt2("chat_swipe_anim_count", count);
                        if (swipeAnimTask == null) {
                            swipeAnimTask = new Runnable() {
                                @Override
                                public void run() {
                                    // The swipe hint plays only if the call is still active when
                                    // the 10 s delay ends.
                                    if (!CallStateMachine.getInstance().isIdle()) {
                                        swipeLayout.setVisibility(View.VISIBLE);
                                        startSwipeAnimation();
                                    }
                                }
                            };
                            handler.postDelayed(swipeAnimTask, 10000);
                        }
                    } else {
                        statusMessageView.setVisibility(View.VISIBLE);
                    }

                    mannerReviewLayout.setVisibility(View.INVISIBLE);
                    timerHintView.setVisibility(View.VISIBLE);
                    chatInfoLayout.setVisibility(View.VISIBLE);

                    // Hides whichever guide step is stored, then returns the alert button to its
                    // normal image and makes it clickable again.
                    resetGuideSteps();
                    hideAlertButton();
                    enableAlertButton();

                    // The stored preference decides the distance view's visibility here,
                    // overriding the choice made in refreshUserInfo.
                    if (SpUtils.getBoolean2("chat_distance_visibility")) {
                        distanceView.setVisibility(View.VISIBLE);
                    } else {
                        distanceView.setVisibility(View.GONE);
                    }

                    // chat_count grows by one per call but stops at 4, so a value of 3 becomes 4
                    // and a value of 4 stays 4.
                    int prevCount = SpUtils.getIntOrDefault("chat_count", 0);
                    if (prevCount < 4) {
                        prevCount++;
                        SpUtils.putInt2("chat_count", prevCount);
                    }

                    // When the count reaches 4 and the user has no pictures, it is bumped to 5 and
                    // the guide hint is shown. At 5 neither check matches again, so the hint shows
                    // once. If pictures exist at 4, the count waits there.
                    if (SpUtils.getInt2("num_pics") == 0 && SpUtils.getInt2("chat_count") == 4) {
                        SpUtils.putInt2("chat_count", ++prevCount);
                        showGuideHint();
                    }

                    // Clears both the review stars here and the manner rating in the profile
                    // fragment, ready for the next review.
                    resetStars();
                    ChatProfileFragment.getInstance().clearMannerRating();

                    reviewShown = false;

                    ChatUtils.logRCallMessage("enable debug window: " + SpUtils.getBoolean2("enable_debug_window"));

                    BusHelper.postOnMainThread(new ChatInCallEvent());

                    ChatUtils.logRCallMessage("\nChatRecentCloseEvent: showMannerReview false");
                    BusHelper.postOnMainThread(new ChatRecentCloseEvent());

                    // Audio output returns to the speaker state kept by RandomChatManager.
                    RandomChatManager.getInstance().restorePreviousSpeaker();
                }
            }
        });
    }


    /**
     * Starts two background loops that run while searching is true. Expanding circles fire ring
     * one, wait 500 ms, fire ring two, then wait 2500 ms, giving a 3 s period. An alpha blink
     * alternates 1.6 s on and 1.6 s off. A thread is created only while its field is null. If
     * searching is false, each thread exits at once.
     */
    public void startAnimations(boolean b) {
        final Animation animation1 = AnimationUtils.loadAnimation(activity, R.anim.anim_expand_circle);
        final Animation animation2 = AnimationUtils.loadAnimation(activity, R.anim.anim_expand_circle);

        // fillAfter keeps the last frame of each animation, so the views stay in their end state
        // between pulses.
        animation1.setFillAfter(true);
        animation2.setFillAfter(true);

        // Each loop restarts the same Animation object, and all view updates go through
        // runOnUiThread because the loop itself runs off the UI thread.
        if (expandCircleThread == null) {
            expandCircleThread = new Thread() {
                @Override
                public void run() {
                    while (searching) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                expandCircleView1.setVisibility(View.VISIBLE);
                                expandCircleImage1.setVisibility(View.VISIBLE);
                                expandCircleView1.startAnimation(animation1);
                                expandCircleImage1.startAnimation(animation1);
                            }
                        });

                        SystemClock.sleep(500);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                expandCircleView2.setVisibility(View.VISIBLE);
                                expandCircleImage2.setVisibility(View.VISIBLE);
                                expandCircleView2.startAnimation(animation2);
                                expandCircleImage2.startAnimation(animation2);
                            }
                        });

                        SystemClock.sleep(2500);
                    }
                }
            };
            expandCircleThread.start();
        }

        final Animation onAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_alpha_on);
        final Animation offAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_alpha_off);

        onAnim.setFillAfter(true);
        offAnim.setFillAfter(true);

        if (alphaThread == null) {
            alphaThread = new Thread() {
                @Override
                public void run() {
                    while (searching) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alphaImage.setVisibility(View.VISIBLE);
                                alphaImage.startAnimation(onAnim);
                            }
                        });

                        SystemClock.sleep(1600);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alphaImage.setVisibility(View.VISIBLE);
                                alphaImage.startAnimation(offAnim);
                            }
                        });

                        SystemClock.sleep(1600);
                    }
                }
            };
            alphaThread.start();
        }

        // true additionally hides the status text while the pulses run.
        if (b) {
            setStatusVisible(false);
        }

    }

    /**
     * Plays the swipe hint three times. Each cycle slides swipeView left by four of its own widths
     * over 1.3 s and then hides it for 0.7 s. After the third cycle the loop stops itself, about 6
     * s in total.
     */
    private void startSwipeAnimation() {
        if (swipeThread == null) {
            swipeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    swipeRunning = true;
                    while (swipeRunning) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (swipeView != null) {
                                    // The arguments run from x offset 0 to -4 self widths, with y
                                    // unchanged, so the view moves only horizontally.
                                    TranslateAnimation swipeAnim = new TranslateAnimation(
                                            Animation.RELATIVE_TO_SELF,
                                            0,
                                            Animation.RELATIVE_TO_SELF,
                                            -4, Animation.RELATIVE_TO_SELF, 0,
                                            Animation.RELATIVE_TO_SELF, 0);
                                    swipeAnim.setDuration(1300);
                                    swipeView.startAnimation(swipeAnim);
                                    swipeView.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // An interrupt from stopSwipeAnimation only cuts the sleep short. The loop
                        // then runs to its next check of swipeRunning.
                        try {
                            Thread.sleep(1300);
                        } catch (InterruptedException e) {

                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (swipeView != null) {
                                    swipeView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                        try {
                            Thread.sleep(700);
                        } catch (InterruptedException e) {

                        }

                        count++;
                        // The thread stops itself on the third cycle through the same method other
                        // callers use, which also clears swipeThread.
                        if (count == 3) {
                            stopSwipeAnimation();
                        }

                    }
                }
            });
            swipeThread.start();
        }
    }

    /**
     * Clearing swipeRunning ends the loop after its current step, and the interrupt shortens any
     * sleep in progress. Nulling the field lets the next startSwipeAnimation create a fresh
     * thread.
     */
    private void stopSwipeAnimation() {
        if (swipeThread != null) {
            swipeRunning = false;
            swipeThread.interrupt();
            swipeThread = null;
        }
    }

    /**
     * Drops the thread references and interrupts them. The loops actually stop through the
     * searching flag, because SystemClock.sleep keeps sleeping through interrupts. Nulling the
     * fields allows startAnimations to start new threads.
     */
    public void stopExpandAnimations() {
        if (expandCircleThread != null) {
            expandCircleThread.interrupt();
            expandCircleThread = null;
        }

        if (alphaThread != null) {
            alphaThread.interrupt();
            alphaThread = null;
        }

        stopPulseAnimation();
    }

    /**
     * Interrupts and clears pulseThread when it is set; both stopExpandAnimations and
     * startSearchHints go through here.
     */
    private void stopPulseAnimation() {
        if (pulseThread != null) {
            pulseThread.interrupt();
            pulseThread = null;
        }
    }

    public void cancelHideTask() {
        if (hideTask != null) {
            handler.removeCallbacks(hideTask);
            hideTask = null;
        }
    }

    public void cancelMatchTask() {
        if (matchTask != null) {
            handler.removeCallbacks(matchTask);
            matchTask = null;
        }
    }

    public String getPartnerName() {
        return this.partnerName;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public long getCallStartTime() {
        return callStartTime;
    }

    /**
     * Returns all five review stars to the empty drawable and makes them clickable again for the
     * next rating.
     */
    public void resetStars() {
        starImage1.setImageResource(R.drawable.ic_randomcall_star_03);
        starImage2.setImageResource(R.drawable.ic_randomcall_star_03);
        starImage3.setImageResource(R.drawable.ic_randomcall_star_03);
        starImage4.setImageResource(R.drawable.ic_randomcall_star_03);
        starImage5.setImageResource(R.drawable.ic_randomcall_star_03);

        setStarsClickable();
    }

    /**
     * The null check covers a call that arrives before bindViews.
     */
    public void setRatingButtonEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ratingButton != null) {
                    ratingButton.setEnabled(enabled);
                }
            }
        });
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Loads the user's own stored image into avatarImage, which is a different view from the
     * status avatar set in setLoadingVisible.
     */
    public void loadAvatar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"), avatarImage, 4,
                        R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
            }
        });
    }

    /**
     * The view is updated on the UI thread, while the profile fragment is updated from the calling
     * thread.
     */
    public void setRubyText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rubyCountView.setText(text);
            }
        });
        ChatProfileFragment.getInstance().setRubyCount(text);
    }

    public void setAlertPressed(boolean pressed) {
        if (alertButton != null) {
            alertButton.setPressed(pressed);
        }
    }

    private void setStarsClickable() {
        starImage1.setClickable(true);
        starImage2.setClickable(true);
        starImage3.setClickable(true);
        starImage4.setClickable(true);
        starImage5.setClickable(true);
    }

    /**
     * The flag is consumed by startCallTimer, which schedules the match request only when it is
     * true.
     */
    public void setMatchRuby(boolean matchRuby) {
        ChatUtils.logRCallMessage("setMatchRuby to: " + matchRuby);
        this.matchRubyPending = matchRuby;
    }

    public void setAddFriendVisibility(final int visibility) {
        if (addFriendLayout != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addFriendLayout.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Shown only while the stored dialog count is 3 or less, and hidden again after 15 s. Each
     * call creates a new task and replaces the swipeHintTask reference.
     */
    public void showAddFriendHint() {
        if (SpUtils.getInt2("chat_add_friend_dialog_count") <= 3) {
            setAddFriendVisibility(View.VISIBLE);
            swipeHintTask = new Runnable() {
                @Override
                public void run() {
                    setAddFriendVisibility(View.GONE);
                }
            };
            handler.postDelayed(swipeHintTask, 15000L);
        }
    }

    /**
     * Only random mode starts the chain, which repeats every 10 s. At t=0 the search text shows,
     * at 10 s the delay text, at 20 s the friend invite text and at 30 s the come-back text, and
     * the cycle restarts at 40 s. Each task checks the mode again when it runs.
     */
    public void startSearchHints() {
        stopPulseAnimation();
        if (RandomChatManager.getInstance().isRandomMode()) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(app.getString(R.string.fragment_chats_search_recent));
            scheduleSearchHint(10000L);
        }
    }

    public void setStatusVisible(boolean visible) {
        if (statusView != null) {
            if (visible) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The task is built once and reused while its reference is held; cancelSearchHint1 removes it
     * and clears the field so that a later call builds a new one.
     */
    private void scheduleSearchHint(long delay) {
        if (searchDelayTask == null) {
            searchDelayTask = new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.VISIBLE);
                    if (RandomChatManager.getInstance().isRandomMode()) {
                        int noticeTime = SpUtils.getIntOrDefault("key_rcall_noti_time", 8);
                        if (noticeTime > 12) {
                            int overHours = noticeTime - 12;
                        }
                        statusView.setText(app.getString(R.string.fragment_chats_search_recent_delay));
                    } else if (ChatUtils.isTutorEnabled()) {
                        statusView.setText(app.getString(R.string.chat_english_search_tutor_msg1));
                    } else {
                        statusView.setText(app.getString(R.string.chat_english_search_student_msg1));
                    }
                    // Each link schedules the next one, so stopping the chain requires cancelling
                    // all three tasks.
                    scheduleFriendHint();
                }
            };
        }
        handler.postDelayed(searchDelayTask, delay);
    }

    public void cancelSearchHint1() {
        if (searchDelayTask != null) {
            handler.removeCallbacks(searchDelayTask);
            searchDelayTask = null;
        }
    }

    private void scheduleFriendHint() {
        if (searchFriendTask == null) {
            searchFriendTask = new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.VISIBLE);
                    if (RandomChatManager.getInstance().isRandomMode()) {
                        // The invite text receives the stored num_ruby_invite count through
                        // String.format, for example a count of 5 placed into the message.
                        statusView.setText(String.format(app.getString(R.string.fragment_chats_search_add_friend),
                                Integer.valueOf(SpUtils.getInt2("num_ruby_invite"))));
                    } else if (ChatUtils.isTutorEnabled()) {
                        statusView.setText(app.getString(R.string.chat_english_search_tutor_msg2));
                    } else {
                        statusView.setText(app.getString(R.string.chat_english_search_student_msg2));
                    }
                    scheduleComeBackHint();
                }
            };
        }
        handler.postDelayed(searchFriendTask, 10000L);
    }

    public void cancelSearchHint2() {
        if (searchFriendTask != null) {
            handler.removeCallbacks(searchFriendTask);
            searchFriendTask = null;
        }
    }

    private void scheduleComeBackHint() {
        if (searchComeBackTask == null) {
            searchComeBackTask = new Runnable() {
                @Override
                public void run() {
                    statusView.setVisibility(View.VISIBLE);
                    if (RandomChatManager.getInstance().isRandomMode()) {
                        statusView.setText(R.string.fragment_chats_search_come_back);
                    } else if (ChatUtils.isTutorEnabled()) {
                        statusView.setText(app.getString(R.string.chat_english_search_tutor_msg3));
                    } else {
                        statusView.setText(app.getString(R.string.chat_english_search_student_msg3));
                    }
                    scheduleSearchHint(10000L);
                }
            };
        }
        handler.postDelayed(searchComeBackTask, 10000L);
    }

    public void cancelSearchHint3() {
        if (searchComeBackTask != null) {
            handler.removeCallbacks(searchComeBackTask);
            searchComeBackTask = null;
        }
    }

    /**
     * Reads only index 0 of getImagesIcon(), so the partner must have at least one image entry
     * before this runs.
     */
    public void loadPartnerAvatar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                partnerAvatarImage.setVisibility(View.VISIBLE);
                ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + RandomChatManager.getInstance().getImagesIcon().get(0).getAsString(),
                        partnerAvatarImage, 4,
                        R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
            }
        });
    }

    /**
     * Sets the text directly, unlike the posted setters, so it must run on the UI thread.
     */
    public void setRubyAmount(String amount) {
        rubyAmountView.setText(amount);
    }

    public void setMatchLayoutVisible(boolean visible) {
        if (visible) {
            matchLayout.setVisibility(View.VISIBLE);
        } else {
            matchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts the reward up from 0 to amount over 1.5 s, formatting each frame with the default
     * locale's grouping; for example, 12500 ends as "12,500" in English. Before Honeycomb the
     * final value is set at once, without grouping.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateRubyAmount(int amount) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator animator = new ValueAnimator();
            animator.setObjectValues(0, amount);
            animator.setDuration(1500);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rubyAmountView.setText(NumberFormat.getInstance().format(
                            Integer.parseInt(animation.getAnimatedValue().toString())));
                }
            });

            animator.start();
        } else {
            setRubyAmount(amount + "");
        }
    }

    public void setRatingText(String text) {
        ratingTextView.setText(text);
    }

    /**
     * The highlighted alert style that showMannerReview uses for early calls; hideAlertButton
     * restores the normal selector and background.
     */
    public void showAlertButton() {
        alertButton.setImageResource(R.drawable.ic_chat_alert_white);
        alertButtonLayout.setBackgroundResource(R.drawable.bg_circle_button_alert);
    }

    public void hideAlertButton() {
        alertButton.setImageResource(R.drawable.btn_chat_alert_selector);
        alertButtonLayout.setBackgroundResource(R.drawable.bg_circle_button);
    }

    public void setGuideHintVisibility(final int visibility) {
        if (guideHintLayout != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    guideHintLayout.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Shows the guide hint and hides it after 5 s; each call replaces the guideHideTask reference.
     */
    public void showGuideHint() {
        setGuideHintVisibility(View.VISIBLE);
        guideHideTask = new Runnable() {
            @Override
            public void run() {
                setGuideHintVisibility(View.GONE);
            }
        };
        handler.postDelayed(guideHideTask, 5000);
    }

    /**
     * Acts only while a hide task is pending; otherwise the hint keeps its current visibility.
     */
    public void hideGuideHint() {
        if (guideHideTask != null) {
            setGuideHintVisibility(View.GONE);
            handler.removeCallbacks(guideHideTask);
            guideHideTask = null;
        }
    }

    public void enableAlertButton() {
        alertButtonLayout.setClickable(true);
    }

    public void disableAlertButton() {
        if (alertButtonLayout != null) {
            alertButtonLayout.setClickable(false);
        }
    }

    public void setAlertVisible(boolean visible) {
        if (visible) {
            alertButtonLayout.setVisibility(View.VISIBLE);
        } else {
            alertButtonLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setInviteText(String text) {
        matchTextView.setText(text);
    }

    public void setInviteLayoutVisible(boolean visible) {
        if (visible) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a step number to its layout, with 15 meaning the review stars layout; any other number
     * is ignored. guideLayout0 and guideLayout1 come from the differently named bindViews
     * parameters.
     */
    public void setGuideStep(int guideStep, boolean visible) {
        switch (guideStep) {
            case 0:
                if (visible) {
                    guideLayout0.setVisibility(View.VISIBLE);
                } else {
                    guideLayout0.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (visible) {
                    guideLayout1.setVisibility(View.VISIBLE);
                } else {
                    guideLayout1.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
                if (visible) {
                    guideLayout2.setVisibility(View.VISIBLE);
                } else {
                    guideLayout2.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                if (visible) {
                    guideLayout3.setVisibility(View.VISIBLE);
                } else {
                    guideLayout3.setVisibility(View.INVISIBLE);
                }
                break;
            case 4:
                if (visible) {
                    guideLayout4.setVisibility(View.VISIBLE);
                } else {
                    guideLayout4.setVisibility(View.INVISIBLE);
                }
                break;
            case 5:
                if (visible) {
                    guideLayout5.setVisibility(View.VISIBLE);
                } else {
                    guideLayout5.setVisibility(View.INVISIBLE);
                }
                break;
            case 6:
                if (visible) {
                    guideLayout6.setVisibility(View.VISIBLE);
                } else {
                    guideLayout6.setVisibility(View.INVISIBLE);
                }
                break;
            case 7:
                if (visible) {
                    guideLayout7.setVisibility(View.VISIBLE);
                } else {
                    guideLayout7.setVisibility(View.INVISIBLE);
                }
                break;
            case 8:
                if (visible) {
                    guideLayout8.setVisibility(View.VISIBLE);
                } else {
                    guideLayout8.setVisibility(View.INVISIBLE);
                }
                break;
            case 9:
                if (visible) {
                    guideLayout9.setVisibility(View.VISIBLE);
                } else {
                    guideLayout9.setVisibility(View.INVISIBLE);
                }
                break;
            case 10:
                if (visible) {
                    guideLayout10.setVisibility(View.VISIBLE);
                } else {
                    guideLayout10.setVisibility(View.INVISIBLE);
                }
                break;
            case 11:
                if (visible) {
                    guideLayout11.setVisibility(View.VISIBLE);
                } else {
                    guideLayout11.setVisibility(View.INVISIBLE);
                }
                break;
            case 12:
                if (visible) {
                    guideLayout12.setVisibility(View.VISIBLE);
                } else {
                    guideLayout12.setVisibility(View.INVISIBLE);
                }
                break;
            case 13:
                if (visible) {
                    guideLayout13.setVisibility(View.VISIBLE);
                } else {
                    guideLayout13.setVisibility(View.INVISIBLE);
                }
                break;
            case 14:
                if (visible) {
                    guideLayout14.setVisibility(View.VISIBLE);
                } else {
                    guideLayout14.setVisibility(View.INVISIBLE);
                }
                break;
            case 15:
                if (visible) {
                    reviewLayout.setVisibility(View.VISIBLE);
                } else {
                    reviewLayout.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    public void setTutorLayoutVisible(boolean show) {
        if (show) {
            if (tutorLayout != null) {
                tutorLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (tutorLayout != null) {
                tutorLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setCount1(int time) {
        count1View.setText("" + time);
    }

    public void setCount2(int time) {
        count2View.setText("" + time);
    }

    /**
     * Shows the next guide step after a short call and stores it. In random mode the steps go -1,
     * 0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 6, 7, 8, 9 and then 15. Other modes use chat_eng_guide:
     * 14, 11, 13, 6, 8 and then 15. Once a sequence reaches 15, step 15 is shown every time.
     */
    private void advanceGuideStep() {
        if (RandomChatManager.getInstance().isRandomMode()) {
            // An unset key reads as -1 here, so the first short call in random mode shows step 0.
            if (SpUtils.getIntOrDefault("chat_guide", -1) == -1) {
                setGuideStep(0, true);
                SpUtils.putInt2("chat_guide", 0);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 0) {
                setGuideStep(1, true);
                SpUtils.putInt2("chat_guide", 1);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 1) {
                setGuideStep(2, true);
                SpUtils.putInt2("chat_guide", 2);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 2) {
                setGuideStep(3, true);
                SpUtils.putInt2("chat_guide", 3);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 3) {
                setGuideStep(4, true);
                SpUtils.putInt2("chat_guide", 4);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 4) {
                setGuideStep(5, true);
                SpUtils.putInt2("chat_guide", 5);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 5) {
                setGuideStep(10, true);
                SpUtils.putInt2("chat_guide", 10);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 10) {
                setGuideStep(11, true);
                SpUtils.putInt2("chat_guide", 11);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 11) {
                setGuideStep(12, true);
                SpUtils.putInt2("chat_guide", 12);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 12) {
                setGuideStep(13, true);
                SpUtils.putInt2("chat_guide", 13);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 13) {
                setGuideStep(6, true);
                SpUtils.putInt2("chat_guide", 6);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 6) {
                setGuideStep(7, true);
                SpUtils.putInt2("chat_guide", 7);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 7) {
                setGuideStep(8, true);
                SpUtils.putInt2("chat_guide", 8);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 8) {
                setGuideStep(9, true);
                SpUtils.putInt2("chat_guide", 9);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 9) {
                setGuideStep(15, true);
                SpUtils.putInt2("chat_guide", 15);
            } else if (SpUtils.getIntOrDefault("chat_guide", -1) == 15) {
                setGuideStep(15, true);
                SpUtils.putInt2("chat_guide", 15);
            }
        } else {
            // An unset key reads as 14, so the first short call in the other modes shows step 11.
            if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 14) {
                setGuideStep(11, true);
                SpUtils.putInt2("chat_eng_guide", 11);
            } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 11) {
                setGuideStep(13, true);
                SpUtils.putInt2("chat_eng_guide", 13);
            } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 13) {
                setGuideStep(6, true);
                SpUtils.putInt2("chat_eng_guide", 6);
            } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 6) {
                setGuideStep(8, true);
                SpUtils.putInt2("chat_eng_guide", 8);
            } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 8) {
                setGuideStep(15, true);
                SpUtils.putInt2("chat_eng_guide", 15);
            } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 15) {
                setGuideStep(15, true);
                SpUtils.putInt2("chat_eng_guide", 15);
            }
        }
    }

    /**
     * Hides the stored step from both sequences, regardless of the current mode. An unset
     * chat_guide reads as 0 here, unlike -1 in advanceGuideStep, so step 0 is hidden. An unset
     * chat_eng_guide hides guideLayout14.
     */
    private void resetGuideSteps() {
        if (SpUtils.getIntOrDefault("chat_guide", 0) == 0) {
            setGuideStep(0, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 1) {
            setGuideStep(1, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 2) {
            setGuideStep(2, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 3) {
            setGuideStep(3, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 4) {
            setGuideStep(4, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 5) {
            setGuideStep(5, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 6) {
            setGuideStep(6, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 7) {
            setGuideStep(7, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 8) {
            setGuideStep(8, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 9) {
            setGuideStep(9, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 10) {
            setGuideStep(10, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 11) {
            setGuideStep(11, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 12) {
            setGuideStep(12, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 13) {
            setGuideStep(13, false);
        } else if (SpUtils.getIntOrDefault("chat_guide", 0) == 15) {
            setGuideStep(15, false);
        }

        if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 14) {
            setGuideStep(14, false);
        } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 11) {
            setGuideStep(11, false);
        } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 13) {
            setGuideStep(13, false);
        } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 6) {
            setGuideStep(6, false);
        } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 8) {
            setGuideStep(8, false);
        } else if (SpUtils.getIntOrDefault("chat_eng_guide", 14) == 15) {
            setGuideStep(15, false);
        }
    }

    /**
     * Sets the text directly, so it must run on the UI thread.
     */
    public void setMyLocation(double lng, double lat) {
        myLocationView.setText("My X: " + lng + ", Y: " + lat);
    }

    public void refreshSearchStatus() {
        updateSearchLabels(true);
    }

    /**
     * Gives the main label and the sub label the same string for the current mode. With tutor mode
     * on the student-search string is used, and otherwise the tutor-search string. resetProgress
     * only decides whether the tutor progress layout changes.
     */
    public void updateSearchLabels(boolean resetProgress) {
        if (loadingStatusLayout != null && loadingSubView != null) {
            TextView loadingTextView = (TextView) loadingStatusLayout.findViewById(R.id.loading_txt);
            if (!RandomChatManager.getInstance().isRandomMode()) {
                if (ChatUtils.isTutorEnabled()) {
                    loadingTextView.setText(activity.getString(R.string.chat_english_search_student));
                    loadingSubView.setText(activity.getString(R.string.chat_english_search_student));
                    if (resetProgress && tutorProgressLayout != null) {
                        tutorProgressLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    loadingTextView.setText(activity.getString(R.string.chat_english_search_tutor));
                    loadingSubView.setText(activity.getString(R.string.chat_english_search_tutor));
                    if (resetProgress && tutorProgressLayout != null) {
                        tutorProgressLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                loadingTextView.setText(activity.getString(R.string.fragment_random_call_looking_user));
                loadingSubView.setText(activity.getString(R.string.fragment_random_call_looking_user));
                if (resetProgress && tutorProgressLayout != null) {
                    tutorProgressLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The parameter hides the field of the same name, so the searching flag is not changed here.
     * true restores the search labels, and false shows the connecting text in both labels.
     */
    public void setConnectingStatus(final boolean searching) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searching) {
                    updateSearchLabels(false);
                } else {
                    if (loadingStatusLayout != null && loadingSubView != null) {
                        ((TextView) loadingStatusLayout.findViewById(R.id.loading_txt)).setText(activity.getString(R.string.in_bridge_call_connecting));
                        loadingSubView.setText(activity.getString(R.string.in_bridge_call_connecting));
                    }
                }
            }
        });
    }


    /**
     * true selects the manner label and shows the info layout. false picks the grade label, or the
     * manner label when tutor mode is on, and hides the layout while keeping its space.
     */
    public void setMannerLabel(boolean gender) {
        if (gender) {
            mannerLabelView.setText(activity.getString(R.string.settings_profile_manner));
            mannerInfoLayout.setVisibility(View.VISIBLE);
        } else {
            if (!ChatUtils.isTutorEnabled()) {
                mannerLabelView.setText(activity.getString(R.string.fragment_chats_grade));
            } else {
                mannerLabelView.setText(activity.getString(R.string.settings_profile_manner));
            }
            mannerInfoLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setExtraLayoutVisible(boolean show) {
        if (show) {
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread and sets text, text colour and indicator background together, so the
     * three always match one result.
     */
    public void setConnectionResult(final boolean success) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    connectionStatusView.setText(activity.getString(R.string.fragment_chats_conn_success));
                    connectionStatusView.setTextColor(Color.parseColor("#29cc76"));
                    connectionIndicator.setBackgroundResource(R.drawable.bg_chat_connected);
                } else {
                    connectionStatusView.setText(activity.getString(R.string.fragment_chats_conn_fail));
                    connectionStatusView.setTextColor(Color.parseColor("#fd5454"));
                    connectionIndicator.setBackgroundResource(R.drawable.bg_chat_connection_fail);
                }
            }
        });
    }

    /**
     * Only a GONE view is made visible. An INVISIBLE view stays hidden while its text still
     * updates.
     */
    public void setErrorText1(String errorText) {
        if (errorView1.getVisibility() == View.GONE) {
            errorView1.setVisibility(View.VISIBLE);
        }
        errorView1.setText(errorText);
    }

    public void setErrorText2(String errorText) {
        if (errorView2.getVisibility() == View.GONE) {
            errorView2.setVisibility(View.VISIBLE);
        }
        errorView2.setText(errorText);
    }

    public void setProgressVisible(boolean show) {
        if (show) {
            tutorProgressLayout.setVisibility(View.VISIBLE);
        } else {
            tutorProgressLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A pending tip is cleared first, so only one hide task is outstanding. The new tip hides
     * itself after 60 s.
     */
    public void showTip1(String text) {
        if (tip1HideTask != null) {
            hideTip1();
        }
        tipView1.setVisibility(View.VISIBLE);
        tipView1.setText(text);
        tip1HideTask = new Runnable() {
            @Override
            public void run() {
                tipView1.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(tip1HideTask, 60 * 1000);
    }

    public void hideTip1() {
        tipView1.setVisibility(View.GONE);
        if (tip1HideTask != null) {
            handler.removeCallbacks(tip1HideTask);
            tip1HideTask = null;
        }
    }

    public void showTip2(String text) {
        if (tip2HideTask != null) {
            hideTip2();
        }
        // The add-friend hint is hidden while its task reference is set, so the two hints do not
        // show together.
        if (swipeHintTask != null) {
            setAddFriendVisibility(View.GONE);
        }
        tipView2.setVisibility(View.VISIBLE);
        tipView2.setText(text);
        tip2HideTask = new Runnable() {
            @Override
            public void run() {
                tipView2.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(tip2HideTask, 60 * 1000);
    }

    public void hideTip2() {
        tipView2.setVisibility(View.GONE);
        if (tip2HideTask != null) {
            handler.removeCallbacks(tip2HideTask);
            tip2HideTask = null;
        }
    }

    public void enableReviewClick() {
        reviewClickLayout.setClickable(true);
    }

    public void disableReviewClick() {
        reviewClickLayout.setClickable(false);
    }

    public void hideReviewLayout() {
        if (reviewHideTask != null) {
            reviewLayout.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(reviewHideTask);
            reviewHideTask = null;
        }
    }

    public void setScoreText(String score) {
        scoreView.setText(score);
    }

    /**
     * Field initializers run before the constructor body, so app is ready for the string lookups
     * in every method.
     */
    private final BridgeApplication app = BridgeApplication.getInstance();
    private Activity activity;
    private Handler handler;
    /**
     * Holds the value displayed in levelView.
     */
    private int level;
    /**
     * Read by the pulse thread loops and written by setLoadingVisible and setSearching; false ends
     * the loops.
     */
    private boolean searching;
    /**
     * Holds the elapsedRealtime base given to the chronometer; it is not a wall-clock time.
     */
    private long callStartTime;
    /**
     * Loop condition of the swipe thread, set to true by the thread itself and cleared by
     * stopSwipeAnimation.
     */
    private boolean swipeRunning;
    private boolean reviewShown;
    /**
     * Set by setMatchRuby and cleared once the match request is sent or cancelled.
     */
    private boolean matchRubyPending;
    private String partnerId;
    private String partnerName;
    private RelativeLayout loadingLayout;
    private RelativeLayout callingLayout;
    private TextView rubyCountView;
    private TextView partnerNameView;
    private BridgeNetworkImageView avatarImage;
    private BridgeNetworkImageView partnerAvatarImage;
    private ImageView alertImage;
    private Chronometer callTimer;
    private TextView countryView;
    private RelativeLayout mannerReviewLayout;
    private RelativeLayout ratingLayout;
    private RelativeLayout swipeLayout;
    private View swipeView;
    private ImageView expandCircleImage1;
    private View expandCircleView1;
    private ImageView expandCircleImage2;
    private View expandCircleView2;
    private ImageView alphaImage;
    private TextView statusView;
    private BridgeNetworkImageView profileImage;
    private RelativeLayout layoutQ;
    private RelativeLayout layoutR;
    private TextView timerHintView;
    private ImageView starImage1;
    private ImageView starImage2;
    private ImageView starImage3;
    private ImageView starImage4;
    private ImageView starImage5;
    private ImageView ratingButton;
    private ImageView flagImage;
    private ImageView reviewStar1;
    private ImageView reviewStar2;
    private ImageView reviewStar3;
    private ImageView reviewStar4;
    private ImageView reviewStar5;
    private TextView previousCallView;
    private RelativeLayout loadingStatusLayout;
    private RelativeLayout chatInfoLayout;
    private ImageView alertButton;
    private RelativeLayout addFriendLayout;
    private TextView distanceView;
    private TextView locationView;
    private BlurNetworkImageView blurImage;
    private TextView rubyAmountView;
    private TextView ratingTextView;
    private RelativeLayout matchLayout;
    private TextView loadingSubView;
    private TextView statusMessageView;
    private RelativeLayout alertButtonLayout;
    private RelativeLayout guideHintLayout;
    private TextView matchTextView;
    private RelativeLayout inviteLayout;
    private TextView debugInfoView;
    private TextView myLocationView;
    private TextView otherLocationView;
    private RelativeLayout guideLayout1;
    private RelativeLayout guideLayout2;
    private RelativeLayout guideLayout3;
    private RelativeLayout guideLayout4;
    private RelativeLayout guideLayout5;
    private RelativeLayout guideLayout6;
    private RelativeLayout guideLayout7;
    private RelativeLayout guideLayout8;
    private LinearLayout adminInfoLayout;
    private TextView levelView;
    private LinearLayout mannerInfoLayout;
    private RelativeLayout guideLayout0;
    private RelativeLayout guideLayout9;
    private RelativeLayout guideLayout10;
    private LinearLayout previousCallLayout;
    private LinearLayout tutorProgressLayout;
    private TextView mannerLabelView;
    private RelativeLayout tutorLayout;
    private TextView count1View;
    private TextView count2View;
    private RelativeLayout extraLayout;
    private TextView connectionStatusView;
    private ImageView connectionIndicator;
    private TextView errorView1;
    private TextView errorView2;
    private TextView tipView1;
    private TextView tipView2;
    private RelativeLayout reviewClickLayout;
    private RelativeLayout guideLayout11;
    private RelativeLayout guideLayout12;
    private RelativeLayout guideLayout13;
    private RelativeLayout guideLayout14;
    private RelativeLayout reviewLayout;
    private TextView scoreView;


    /*
     * UI interaction runnables
     */

    private Runnable swipeHintTask;
    /**
     * Created in showMannerReview's hiding branch; cleared by stopChatTimers only while the stored
     * swipe count is below 3.
     */
    private Runnable swipeAnimTask;
    private Runnable matchTask;
    /**
     * The three links of the search hint chain, each created once and reused until its cancel
     * method clears it.
     */
    private Runnable searchDelayTask;
    private Runnable searchFriendTask;
    private Runnable searchComeBackTask;
    /**
     * Non-null for the 5 s after the highlighted alert appears in random mode.
     */
    private Runnable alertHideTask;
    private Runnable guideHideTask;
    /**
     * Built once by startCallTimer; cancelMatchRuby removes it and clears the field.
     */
    private Runnable matchRubyTask;
    private Runnable tip1HideTask;
    private Runnable tip2HideTask;
    /**
     * Posted 15 s after the review panel appears; hideReviewLayout cancels it.
     */
    private Runnable reviewHideTask;

    /*
     * UI interaction threads
     */

    private Thread expandCircleThread;
    /**
     * This thread and expandCircleThread exist only while their loops are running or not yet
     * cleared; startAnimations creates them only while the fields are null.
     */
    private Thread alphaThread;
    private Thread pulseThread;
    private Thread swipeThread;

    private Runnable hideTask;

    /**
     * Both surfaces can be replaced by the video window listener callbacks, so read the fields
     * fresh rather than caching them.
     */
    private SurfaceView videoSurface;
    private SurfaceView previewSurface;
    /**
     * Built once by setupVideoViews and kept for the life of the singleton.
     */
    private AndroidVideoWindowImpl videoWindow;


}
