/*
 * Runs the on-screen side of a Linphone call: at view creation it copies caller details, counters
 * and rating from the shared PcallState into the layout. It wires each button to helpers such as
 * the profile and report dialogs, ruby purchase, friend requests, tips, chat, speaker and like. It
 * also builds an AndroidVideoWindowImpl whose callbacks attach the remote and preview surfaces to
 * the Linphone core and switch the current call to video. onResume and onPause attach and detach
 * the video window, and onDestroy undoes the bus registration, timer, messages, chat channel and
 * video window. Otto events update the friend, chat and ruby widgets, and the two message overlays
 * hide themselves after a minute through a main-thread handler.
 */
package co.zalravel.pcall;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.UserInfo2;
import co.zalravel.bus.event.FriendAcceptState;
import co.zalravel.bus.event.PcallOtherChangeEvent;
import co.zalravel.bus.event.ResetMessagesEvent;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatManager;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.chat.RubyTipManager;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.component.BlurNetworkImageView;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * Served as one shared instance through getInstance; setters such as setRubyCount dereference
 * their views without a null check, so callers must wait until onCreateView has run.
 */
public class InPcallFragment extends Fragment {
    private static final String TAG = InPcallFragment.class.getSimpleName();
    private final InPcallFragment self = this;
    private static InPcallFragment instance;
    private static String defaultString = "default";
    private SurfaceView videoSurface;
    private SurfaceView videoCaptureSurface;
    private AndroidVideoWindowImpl videoWindow;
    private BridgeNetworkImageView profileIcon;
    private BlurNetworkImageView otherBlurImg;
    private ImageView otherImg;
    private RelativeLayout notAllowedImageLayout;
    /**
     * Bound to the main looper so the message hide tasks touch views on the UI thread, whichever
     * thread calls showMyMessage or showOtherMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Chronometer chronometer;
    private TextView rubyCount;
    private ImageView creditImg;
    private TextView creditCount;
    private TextView profileName;
    private TextView jobAndSchool;
    private TextView aboutMe;
    private TextView country;
    private long callStartTime;
    private ImageView star1, star2, star3, star4, star5;
    private ImageView nationalFlags;
    private RelativeLayout alertLayout;
    private TextView myMsg, otherMsg;
    private RelativeLayout addFriendLayout;
    private TextView addFriendText;
    private ImageButton addFriendBtn;
    /**
     * Pending auto-hide for myMsg, null when none is queued; keeping it lets a new message or an
     * explicit hide cancel the older timer.
     */
    private Runnable myMsgHideTask;
    private Runnable otherMsgHideTask;
    private ImageView alertImg;
    private ImageButton giftBtn;
    private RelativeLayout speakerLayout;
    private RelativeLayout messageLayout;
    private ImageView speakerImg;
    private RelativeLayout likeLayout;
    private ImageView likeImg;

    /**
     * Creates the fragment on first use and then returns that same object; onDestroy never clears
     * the field, so later calls get the same fragment again.
     */
    public static InPcallFragment getInstance() {
        if (instance == null) {
            instance = new InPcallFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here but unregistered in onDestroy rather than onDestroyView, so the
        // @Subscribe handlers stay live for the fragment's whole life.
        BusHelper.register(this);
        View view = inflater.inflate(R.layout.fragment_in_pcall, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Reads PcallState once, so most labels are a snapshot taken at view creation; only the ruby
     * label is handed back to PcallState for later use.
     */
    public void bindViews(View view) {
        profileIcon = (BridgeNetworkImageView) view.findViewById(R.id.profile_icon);
        profileIcon.bringToFront();
        loadProfileImage();
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcallHelper.showProfileDialog(getActivity());
            }
        });

        TextView tvRubyCount = (TextView) view.findViewById(R.id.ruby_count);
        tvRubyCount.setText("" + SpUtils.getInt2("user_ruby"));
        // tvRubyCount and rubyCount below are the same R.id.ruby_count view, so this stored
        // user_ruby text is overwritten at once by PcallState's count.
        PcallState.getInstance().setLabel(tvRubyCount);

        otherImg = (ImageView) view.findViewById(R.id.other_img);
        otherBlurImg = (BlurNetworkImageView) view.findViewById(R.id.other_blur_img);

        notAllowedImageLayout = (RelativeLayout) view.findViewById(R.id.not_allowed_image_layout);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;

        // Makes the not-allowed box square: its height is the screen width in pixels, e.g. a
        // 1080-pixel-wide screen gives a full-width, 1080-pixel-tall box.
        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, screenWidth);
        notAllowedImageLayout.setLayoutParams(ll);

        // chronometer
        chronometer = (Chronometer) view.findViewById(R.id.chronometer);

        rubyCount = (TextView) view.findViewById(R.id.ruby_count);
        creditCount = (TextView) view.findViewById(R.id.credit_count);
        creditImg = (ImageView) view.findViewById(R.id.credit_img);

        creditCount.setVisibility(View.VISIBLE);
        creditImg.setVisibility(View.VISIBLE);
        rubyCount.setText("" + PcallState.getInstance().getCount());
        // Shows the scale with two decimals, e.g. 1.5 becomes "1.50"; String.format without a
        // Locale uses the default one, so some locales print a comma.
        creditCount.setText(String.format("%.2f", PcallState.getInstance().getScale()));

        // profile
        profileName = (TextView) view.findViewById(R.id.profile_name);
        profileName.setText(PcallState.getInstance().getCallTitle());

        jobAndSchool = (TextView) view.findViewById(R.id.job_and_school);
        String type = PcallState.getInstance().getCallType();
        String owner = PcallState.getInstance().getCallOwner();
        // Joins type and owner: both give "type, owner", one gives just that one, and neither
        // gives "" and hides the view below.
        String typeAndOwner = "";
        if (!StringUtils.isEmptyOrNull(type)) {
            typeAndOwner = typeAndOwner + type;
            if (!StringUtils.isEmptyOrNull(owner)) {
                typeAndOwner = typeAndOwner + ", " + owner;
            }
        } else if (!StringUtils.isEmptyOrNull(owner)) {
            typeAndOwner = typeAndOwner + owner;
        }
        jobAndSchool.setText(typeAndOwner);
        if (!StringUtils.isEmptyOrNull(typeAndOwner)) {
            jobAndSchool.setVisibility(View.VISIBLE);
        } else {
            jobAndSchool.setVisibility(View.GONE);
        }

        aboutMe = (TextView) view.findViewById(R.id.about_me);
        aboutMe.setText(PcallState.getInstance().getCallRegion());

        if (!StringUtils.isEmptyOrNull(PcallState.getInstance().getCallRegion())) {
            aboutMe.setVisibility(View.VISIBLE);
        } else {
            aboutMe.setVisibility(View.GONE);
        }

        country = (TextView) view.findViewById(R.id.country);
        // The country code comes from the call status and falls back to the user's stored country;
        // the flag loader shows ic_recent_gps while loading and on failure.
        String countryCode = PcallState.getInstance().getCallStatus();
        if (StringUtils.isEmptyOrNull(countryCode)) {
            countryCode = SpUtils.getString2("user_country");
        }
        nationalFlags = (ImageView) view.findViewById(R.id.national_flags);
        String url = ChatApi.getInstance().getBaseUrl() + "/static/flag/" + countryCode + ".png";
        ApiClient.loadImageView(url,
                nationalFlags, 3, R.drawable.ic_recent_gps, R.drawable.ic_recent_gps);

        String countryName = "";
        if (!StringUtils.isEmptyOrNull(countryCode)) {
            // A Locale with an empty language and only a country code yields a display country
            // name in the device language, e.g. "JP" gives "Japan" on an English device.
            Locale locale = new Locale("", countryCode);
            if (locale != null)
                countryName = locale.getDisplayCountry();
        }
        country.setText(StringUtils.nullToEmpty(countryName));

        RelativeLayout rubyLayout = (RelativeLayout) view.findViewById(R.id.ruby_layout);
        rubyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(RubyPurchaseActivity.createIntent(
                        getActivity(), "chatting", Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        star1 = (ImageView) view.findViewById(R.id.star1);
        star2 = (ImageView) view.findViewById(R.id.star2);
        star3 = (ImageView) view.findViewById(R.id.star3);
        star4 = (ImageView) view.findViewById(R.id.star4);
        star5 = (ImageView) view.findViewById(R.id.star5);

        float rating = PcallState.getInstance().getVolume();
        // Five star views get grey, half or yellow images according to the float rating taken from
        // getVolume.
        StarRatingImages.setRatingImages(rating, new ImageView[]{star1, star2, star3, star4, star5},
                R.drawable.ic_rvwstar_gry_n, R.drawable.ic_rvwstar_hlf_n, R.drawable.ic_rvwstar_yllw_n);

        myMsg = (TextView) view.findViewById(R.id.my_msg);
        otherMsg = (TextView) view.findViewById(R.id.other_msg);

        addFriendLayout = (RelativeLayout) view.findViewById(R.id.add_friend);
        addFriendText = (TextView) view.findViewById(R.id.add_friend_text);

        addFriendBtn = (ImageButton) view.findViewById(R.id.add_friend_btn);
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the call code and the caller id must be non-empty, or the tap does nothing.
                String id = PcallState.getInstance().getCallCode();
                String nickName = PcallState.getInstance().getCallerId();
                if (!StringUtils.isEmptyOrNull(id) && !StringUtils.isEmptyOrNull(nickName)) {
                    FriendRequestManager.getInstance().request2(
                            getActivity(), id, nickName);
                }
            }
        });
        // Paired with dismiss4 in onDestroy.
        FriendRequestManager.getInstance().show4();

        // gift btn
        giftBtn = (ImageButton) view.findViewById(R.id.gift_btn);
        giftBtn.setVisibility(View.VISIBLE);
        giftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = PcallState.getInstance().getCallCode();
                RubyTipManager.getInstance().sendTip(getActivity(), code, "pcall");
            }
        });

        // alert btn
        alertImg = (ImageView) view.findViewById(R.id.alert_img);
        alertLayout = (RelativeLayout) view.findViewById(R.id.alert_layout);
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PcallHelper.showReportDialog(getActivity(), PcallState.getInstance().getCallCode());
            }
        });

        // Cleared when the view is built, so onDestroy leaves the chat channel only if something
        // sets this flag to true during the call.
        SpUtils.putBoolean2("init_chat", false);

        // message btn
        messageLayout = (RelativeLayout) view.findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ChatMessageActivity.createIntent(getActivity(), "pcall"));
            }
        });

        // speaker btn
        speakerImg = (ImageView) view.findViewById(R.id.speaker_img);
        speakerLayout = (RelativeLayout) view.findViewById(R.id.speaker_layout);
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcallState.getInstance().toggleSpeakerMode(false, true);
            }
        });

        // like
        likeImg = (ImageView) view.findViewById(R.id.like_img);
        likeLayout = (RelativeLayout) view.findViewById(R.id.like_layout);
        // Checked once at bind time, so plugging or unplugging a headset later does not change
        // whether like can be tapped.
        if(PcallState.getInstance().isHeadsetPlugged()) {
            likeLayout.setEnabled(false);
        }
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatApi.getInstance().like(PcallState.getInstance().getCallCode(), new BaseApi2.ResponseListener<CommonBase>() {
                    @Override
                    public void onResponse(CommonBase response) {
                        // The like response can arrive after the fragment has detached, when
                        // getString would throw, so it is dropped in that case.
                        if (getActivity() == null) {
                            return;
                        }
                        String msg = String.format(getString(R.string.pcall_like_success),
                                PcallState.getInstance().getCallTitle());
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                        // Disabled after a successful like, so each view of the call sends at most
                        // one like.
                        likeLayout.setEnabled(false);
                    }
                });
            }
        });

        PcallState.getInstance().setAutoSpeaker(true);
        PcallState.getInstance().rememberSpeakerPlug();
        PcallState.getInstance().setPreviousSpeakerMode();

        // The self-view is a third of the screen width and a quarter of its height, pinned
        // bottom-right, e.g. 1080x1920 gives 360x480.
        int width = AppUtils.getScreenWidth();
        int height = AppUtils.getScreenHeight();

        videoSurface = (SurfaceView) view.findViewById(R.id.videoSurface);
        videoCaptureSurface = (SurfaceView) view.findViewById(R.id.videoCaptureSurface);
        // Push-buffers is the legacy surface type that older Android versions need for a camera
        // preview surface.
        videoCaptureSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Must run before the video window is created, so the preview is layered above the remote
        // video.
        setSurfaceOrder(videoSurface, videoCaptureSurface);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width / 3, height / 4);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoCaptureSurface.setLayoutParams(lp2);

        // The rendering callback hands the window to the core and keeps the surface it reports;
        // the preview callback sets the preview window and then upgrades the live call to video.
        videoWindow = new AndroidVideoWindowImpl(videoSurface, videoCaptureSurface,
                new AndroidVideoWindowImpl.VideoWindowListener() {
                    @Override
                    public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl androidVideoWindowImpl, SurfaceView surfaceView) {
                        LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
                        // Keeps the surface the library reports, which onResume later casts to
                        // GLSurfaceView.
                        videoSurface = surfaceView;
                        Log.d(TAG, "onVideoRenderingSurfaceReady");
                    }

                    @Override
                    public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindowImpl) {
                        Log.d(TAG, "onVideoRenderingSurfaceDestroyed");
                    }

                    @Override
                    public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl androidVideoWindowImpl, SurfaceView surfaceView) {
                        videoCaptureSurface = surfaceView;
                        LinphoneManager.getLc().setPreviewWindow(videoCaptureSurface);
                        Log.d(TAG, "onVideoPreviewSurfaceReady");
                        Toast.makeText(getActivity(), String.format(getString(R.string.pcall_init_video_call)), Toast.LENGTH_LONG).show();

                        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                        // Without a current call the toast has already shown but the camera stays
                        // off and no update is sent.
                        if (call == null) {
                            Log.e(TAG, "current call is null");
                            return;
                        }
                        call.enableCamera(true);
                        setFrontCamAsDefault();
                        // Changes a copy of the current parameters (video on, audio bandwidth 0)
                        // and applies it through updateCall, so the running call is renegotiated.
                        LinphoneCallParams currentParamsCopy = call.getCurrentParamsCopy();
                        currentParamsCopy.setVideoEnabled(true);

                        currentParamsCopy.setAudioBandwidth(0);

                        LinphoneManager.getLc().updateCall(call, currentParamsCopy);
                    }

                    @Override
                    public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl androidVideoWindowImpl) {
                        Log.d(TAG, "onVideoPreviewSurfaceDestroyed");
                    }
                });
    }

    /**
     * The last front-facing camera is chosen; with none, or an empty list, the id stays 0.
     */
    public void setFrontCamAsDefault() {
        int i = 0;
        AndroidCameraConfiguration.AndroidCamera[] androidCameras = AndroidCameraConfiguration.retrieveCameras();
        for (AndroidCameraConfiguration.AndroidCamera androidCamera : androidCameras) {
            if (androidCamera.frontFacing) {
                org.linphone.mediastream.Log.d("TAG", "setFrontCamAsDefault : " + androidCamera.id);
                i = androidCamera.id;
            }
        }
        org.linphone.mediastream.Log.d("TAG", "setFrontCamAsDefault 2: " + i);

        // The chosen id goes to the core as the video device index, so it must be a camera id from
        // retrieveCameras.
        LinphoneManager.getLc().setVideoDevice(i);
    }

    /**
     * The remote surface stays in normal order while the preview is put on top and marked as a
     * media overlay, so the small self-view shows over the remote picture.
     */
    private void setSurfaceOrder(SurfaceView videoRenderingSurface, SurfaceView videoPreviewSurface) {
        videoRenderingSurface.setZOrderOnTop(false);
        videoPreviewSurface.setZOrderOnTop(true);
        videoPreviewSurface.setZOrderMediaOverlay(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // R.id.videoSurface must be a GLSurfaceView or this cast throws; resuming it restarts its
        // GL render thread.
        if (videoSurface != null)
            ((GLSurfaceView) videoSurface).onResume();

        if (videoWindow != null) {
            // onPause locks the same object, so attaching and detaching the window never
            // interleave with other code holding that lock.
            synchronized (videoWindow) {
                LinphoneManager.getLc().setVideoWindow(videoWindow);
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (videoWindow != null) {
            synchronized (videoWindow) {
                // Detached while paused so the core stops drawing into a surface that may be gone;
                // onResume attaches it again.
                LinphoneManager.getLc().setVideoWindow(null);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unregistered first so no bus event reaches the handlers while views and video are torn
        // down.
        BusHelper.unregister(this);
        super.onDestroy();
        chronometer.stop();
        // Besides hiding both overlays, this posts ResetMessagesEvent for other listeners.
        resetMessages();
        boolean initChat = SpUtils.getBoolean2("init_chat");
        if (initChat) {
            SpUtils.putBoolean2("init_chat", false);
            ChatManager.getInstance().leaveChannel();
        }
        // The surfaces are dropped and the window released and nulled, so any later onResume or
        // onPause skips the video steps.
        videoCaptureSurface = null;
        videoSurface = null;
        if (videoWindow != null) {
            videoWindow.release();
            videoWindow = null;
        }
        FriendRequestManager.getInstance().dismiss4();
    }

    /**
     * The chronometer base is the current elapsedRealtime, so it counts from 00:00; calling this
     * again restarts the count.
     */
    public void startCallTimer() {
        callStartTime = SystemClock.elapsedRealtime();
        chronometer.setBase(callStartTime);
        chronometer.start();
    }

    public void setRubyCount(String count) {
        rubyCount.setText(count);
    }

    public void setCreditCount(String text) {
        creditCount.setText(text);
    }

    /**
     * The profile URL is the image base URL followed by the stored image0_url path;
     * ic_profile_list_n shows while loading and on failure.
     */
    public void loadProfileImage() {
        ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"),
                profileIcon, 4, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
    }

    @Subscribe
    public void onPcallOtherChangeEvent(PcallOtherChangeEvent e) {
    }

    /**
     * Cancels any pending hide first so an older timer cannot blank the new message early, then
     * queues a hide 60 * 1000 = 60000 ms (one minute) later.
     */
    public void showMyMessage(final String message) {
        if (myMsgHideTask != null) {
            hideMyMessage();
        }
        myMsg.setVisibility(View.VISIBLE);
        myMsg.setText(message);
        myMsgHideTask = new Runnable() {
            @Override
            public void run() {
                myMsg.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(myMsgHideTask, 60 * 1000);
    }

    /**
     * Safe to call with nothing queued: it only hides the view and cancels a task that exists.
     */
    public void hideMyMessage() {
        myMsg.setVisibility(View.GONE);
        if (myMsgHideTask != null) {
            handler.removeCallbacks(myMsgHideTask);
            myMsgHideTask = null;
        }
    }

    /**
     * Same scheme as showMyMessage for the other party's text: cancel the old hide, show, and hide
     * again after one minute.
     */
    public void showOtherMessage(String message) {
        if (otherMsgHideTask != null) {
            hideOtherMessage();
        }
        otherMsg.setVisibility(View.VISIBLE);
        otherMsg.setText(message);
        otherMsgHideTask = new Runnable() {
            @Override
            public void run() {
                otherMsg.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(otherMsgHideTask, 60 * 1000);
    }

    public void hideOtherMessage() {
        otherMsg.setVisibility(View.GONE);
        if (otherMsgHideTask != null) {
            handler.removeCallbacks(otherMsgHideTask);
            otherMsgHideTask = null;
        }
    }

    public void resetMessages() {
        hideMyMessage();
        hideOtherMessage();
        BusHelper.postOnMainThread(new ResetMessagesEvent());
    }

    public void setAlertPressed(boolean pressed) {
        alertImg.setPressed(pressed);
    }

    /**
     * Only clears clickability; the report listener stays attached, so the layout is still wired
     * if it is made clickable again.
     */
    public void disableAlertClick() {
        alertLayout.setClickable(false);
    }

    /**
     * Null-checked so PcallState can call this before the view exists.
     */
    public void setSpeakerEnabled(boolean enabled) {
        if (speakerImg != null) {
            speakerImg.setEnabled(enabled);
        }
    }

    /**
     * Acts only on checked user info: the nickname becomes the chat client id, then login runs
     * with the avatar URL and the "pcall" source.
     */
    @Subscribe
    public void onChatMessageEvent(UserInfo2 e) {
        if (e.checked) {
            ChatManager.getInstance().setClientId(e.nickname);
            ChatManager.getInstance().login(e.avatarUrl, "pcall", false, null);
        }
    }

    @Subscribe
    public void onPcallAddFriendEvent(final FriendAcceptState event) {
        if (addFriendBtn != null) {
            // An accepted event shows the button and enables it according to the declined flag;
            // any other event hides it.
            if (event.accepted == true) {
                addFriendBtn.setVisibility(View.VISIBLE);
                addFriendBtn.setEnabled(event.declined);
            } else {
                addFriendBtn.setVisibility(View.GONE);
            }
        }

        if (addFriendLayout != null) {
            if (event.accepted == true) {
                // A positive position is used as a string resource id for the banner text; zero or
                // less hides the banner, and a non-accepted event leaves it as it was.
                if (event.position > 0) {
                    addFriendLayout.setVisibility(View.VISIBLE);
                    addFriendText.setText(getString(event.position));

                    // Each event queues its own 5000 ms hide without cancelling earlier ones, so
                    // two banners within five seconds are both hidden by the first timer.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (addFriendLayout != null) {
                                addFriendLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 5000);
                } else {
                    addFriendLayout.setVisibility(View.GONE);
                }
            }
        }

        // A pending request opens the incoming-request popup with the event's message,
        // independently of the accepted branch above.
        if (event.pending == true) {
            FriendRequestManager.getInstance().receivePopup3(getActivity(), event.message);
        }

        if (event.user != null) {
            FriendRequestManager.getInstance().addFriend3(getActivity(), event.user);
        }
    }

    /**
     * Rereads the stored user_ruby count instead of using the event's data; the null check covers
     * events that arrive before the view is built.
     */
    @Subscribe
    public void onRubyPurchase(Ruby ruby) {
        if (rubyCount != null) {
            rubyCount.setText(String.valueOf(SpUtils.getInt2("user_ruby")));
        }
    }
}
