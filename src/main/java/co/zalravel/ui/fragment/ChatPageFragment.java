/*
 * Builds and wires the random-call screen: onCreateView registers the fragment on the Otto bus,
 * inflates the layout and runs initView. initView looks up every view, sizes the square image area
 * and the circles from the display width, attaches click handlers, and hands all views to
 * ChatCallScreen.bindViews, so most call-state drawing is driven from there. Bus subscribers then
 * update the ruby count, the friend-request banner, city visibility, chat login and the banner ad
 * as events arrive. A static instance lets other code reach the fragment; it is set on
 * construction, view creation and resume, and cleared on stop. Star taps go through submitReview,
 * which sends the rating and locks the stars.
 */
package co.zalravel.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.bus.event.FriendAcceptStatus;
import co.zalravel.bus.event.MarkerRho;
import co.zalravel.bus.event.OpenFlag;
import co.zalravel.bus.event.UserInfo2;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatManager;
import co.zalravel.chat.ChatMessageActivity;
import co.zalravel.chat.ChatProfileDetailActivity;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.DeviceIdHelper;
import co.zalravel.chat.FriendRequestManager;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.Ruby;
import co.zalravel.api.BaseApi2;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.BlurNetworkImageView;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ChatPageFragment extends Fragment {

    /**
     * Static handle read through getInstance; it is null after onStop until onResume or
     * onCreateView sets it again, so callers must allow for null between those points.
     */
    private static ChatPageFragment instance;
    private BridgeNetworkImageView profileIcon;
    private BridgeNetworkImageView loadingProfileIcon;
    private BridgeNetworkImageView otherProfileIcon;
    private TextView rubyCount;
    private TextView profileName;
    private TextView country;
    private TextView loadingSearch;
    private TextView loadingSearchNew;
    private TextView needPictures;
    private TextView city;
    private TextView jobAndSchool;
    private TextView aboutMe;
    private TextView groupTitle;
    private TextView myPosition;
    private TextView otherPosition;
    private TextView sipServer;
    private TextView profileAge;
    private TextView tutorCurrentNum;
    private TextView studentCurrentNum;
    private TextView connectionTxt;
    private TextView upstream;
    private TextView downstream;
    private TextView myMsg;
    private TextView otherMsg;
    private ImageView otherImg;
    private ImageView ring1;
    private ImageView ring2;
    private ImageView introLoc;
    private ImageView nationalFlags;
    private ImageView connectionImg;
    private Chronometer chronometer;
    private BlurNetworkImageView otherBlurImg;
    private View circle1;
    private View circle2;
    private RelativeLayout mainContactLayout;
    private RelativeLayout mainLoadingLayout;
    private RelativeLayout noImageLayout;
    private RelativeLayout notAllowedImageLayout;
    private RelativeLayout mannerReviewLayout;
    private RelativeLayout mannerStarLayout;
    private RelativeLayout swipeLayout;
    private RelativeLayout searchingLayout;
    private RelativeLayout profileInformationLayout;
    private RelativeLayout randomCallGuideLayout;
    private RelativeLayout accumulatedRecordLayout;
    private RelativeLayout addFriendLayout;
    private RelativeLayout alertLayout;
    private TextView mannerTitle;
    private TextView mannerQuestion;
    private TextView addFriendText;
    private TextView accumulatedNumber;
    private TextView accumulatedRecord;
    private TextView creditCount;
    private RelativeLayout addPicLayout;
    private RelativeLayout groupLayout;
    private RelativeLayout chatGuide0;
    private RelativeLayout chatGuide1;
    private RelativeLayout chatGuide2;
    private RelativeLayout chatGuide3;
    private RelativeLayout chatGuide4;
    private RelativeLayout chatGuide5;
    private RelativeLayout chatGuide6;
    private RelativeLayout chatGuide7;
    private RelativeLayout chatGuide8;
    private RelativeLayout chatGuide9;
    private RelativeLayout chatGuide10;
    private RelativeLayout chatGuide11;
    private RelativeLayout chatGuide12;
    private RelativeLayout chatGuide13;
    private RelativeLayout chatGuide14;
    private RelativeLayout tutorStudentNumLayout;
    private RelativeLayout connectionLayout;
    private RelativeLayout chatAdLayout;
    private RelativeLayout speakerLayout;
    private RelativeLayout messageLayout;
    private ImageView mannerStar1;
    private ImageView mannerStar2;
    private ImageView mannerStar3;
    private ImageView mannerStar4;
    private ImageView mannerStar5;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private ImageView speakerImg;
    private ImageView alertImg;
    private LinearLayout starLayout;
    private LinearLayout countryLayout;
    private LinearLayout lessonBtn;
    private LinearLayout manualBtn;
    private AdView adView;

    private SurfaceView videoSurface;
    private SurfaceView videoCaptureSurface;

    /**
     * Setting instance here makes the fragment reachable even before its view exists, so a caller
     * may get an instance whose view fields are still null.
     */
    public ChatPageFragment() {
        instance = this;
    }

    public static ChatPageFragment getInstance() {
        return instance;
    }

    /**
     * Registers on the bus before inflating, so an event posted before initView finishes sees
     * unset view fields; the ruby and friend handlers check their views for null for this reason.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        BusHelper.register(this);

        View rootView = inflater.inflate(R.layout.fragment_chat_page,
                container, false);
        instance = this;
        initView(rootView);
        return rootView;
    }

    /**
     * The bus is left first so no handler runs while the ad view is being torn down; adView comes
     * from initView, so this assumes onCreateView ran.
     */
    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
        adView.destroy();
    }

    /**
     * Clearing instance here means other code holding getInstance results should re-read it after
     * the screen returns; the stored "enable_debug_window" flag is also reset to false each time
     * the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        instance = null;
        SpUtils.putBoolean2("enable_debug_window", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    /**
     * Re-publishes instance, undoing the clear made in onStop when the fragment comes back to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        instance = this;
    }

    /**
     * Must run after the layout is inflated and before any bus event needs its fields; the last
     * steps pass the found views to ChatCallScreen, so every lookup and size change has to happen
     * before that call.
     */
    private void initView(View root) {

        profileIcon = (BridgeNetworkImageView) root.findViewById(R.id.profile_icon);
        otherProfileIcon = (BridgeNetworkImageView) root.findViewById(R.id.other_profile_icon);
        profileIcon.bringToFront();

        // Tapping the own profile icon records the tap, hides any guide hint, opens the profile
        // dialog and then marks dialogs as blocking, in that order.
        profileIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "User profile button click count", 1L);
                ChatCallScreen.getInstance().hideGuideHint();
                RandomChatManager.getInstance().showProfileDialog();
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });


        loadingProfileIcon = (BridgeNetworkImageView) root.findViewById(R.id.loading_profile_icon);
        // The full image URL is the image base URL plus the stored "image0_url" path; the same URL
        // goes to both the loading icon and the profile icon, with ic_profile_circle as both
        // fallback drawables.
        String image0Url = BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url");
        ApiClient.loadUrlImage(image0Url, loadingProfileIcon, 4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        Log.d("ChatFragmentPage1", "initView: 1" + image0Url);
        ApiClient.loadUrlImage(image0Url, profileIcon, 4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        Log.d("ChatFragmentPage1", "initView: 2" + image0Url);
        Log.d("ChatFragmentPage1", "initView: 3" + profileIcon);

        rubyCount = (TextView) root.findViewById(R.id.ruby_count);
        // Prefixing "" turns the stored int into text; with no stored "user_ruby" the count shows
        // 0.
        rubyCount.setText("" + SpUtils.getIntOrDefault("user_ruby", 0));
        creditCount = (TextView) root.findViewById(R.id.credit_count);
        // Two decimals in the default locale, so a stored 3.5 shows as "3.50" (or "3,50" where the
        // locale uses a comma).
        creditCount.setText(String.format("%.2f", SpUtils.getFloat2("tutor_credit")));
        profileName = (TextView) root.findViewById(R.id.profile_name);
        country = (TextView) root.findViewById(R.id.country);
        loadingSearch = (TextView) root.findViewById(R.id.loading_search);
        loadingSearchNew = (TextView) root.findViewById(R.id.loading_search_new);
        needPictures = (TextView) root.findViewById(R.id.need_pictures);
        city = (TextView) root.findViewById(R.id.city);
        jobAndSchool = (TextView) root.findViewById(R.id.job_and_school);
        aboutMe = (TextView) root.findViewById(R.id.about_me);
        groupTitle = (TextView) root.findViewById(R.id.group_title);
        myPosition = (TextView) root.findViewById(R.id.my_position);
        otherPosition = (TextView) root.findViewById(R.id.other_position);
        sipServer = (TextView) root.findViewById(R.id.sip_server);
        profileAge = (TextView) root.findViewById(R.id.profile_age);
        mannerTitle = (TextView) root.findViewById(R.id.manner_title);
        tutorCurrentNum = (TextView) root.findViewById(R.id.tutor_current_num);
        studentCurrentNum = (TextView) root.findViewById(R.id.student_current_num);
        connectionTxt = (TextView) root.findViewById(R.id.connection_txt);
        upstream = (TextView) root.findViewById(R.id.upstream);
        downstream = (TextView) root.findViewById(R.id.downstream);
        myMsg = (TextView) root.findViewById(R.id.my_msg);
        otherMsg = (TextView) root.findViewById(R.id.other_msg);

        chronometer = (Chronometer) root.findViewById(R.id.chronometer);
        accumulatedNumber = (TextView) root.findViewById(R.id.accumulated_number);
        accumulatedRecord = (TextView) root.findViewById(R.id.accumulated_record);
        accumulatedRecordLayout = (RelativeLayout) root.findViewById(R.id.accumulated_record_layout);
        addFriendText = (TextView) root.findViewById(R.id.add_friend_text);
        addFriendLayout = (RelativeLayout) root.findViewById(R.id.add_friend);
        otherImg = (ImageView) root.findViewById(R.id.other_img);
        ring1 = (ImageView) root.findViewById(R.id.ring1);
        ring2 = (ImageView) root.findViewById(R.id.ring2);
        introLoc = (ImageView) root.findViewById(R.id.intro_loc);
        nationalFlags = (ImageView) root.findViewById(R.id.national_flags);
        connectionImg = (ImageView) root.findViewById(R.id.connection_img);
        otherBlurImg = (BlurNetworkImageView) root.findViewById(R.id.other_blur_img);
        noImageLayout = (RelativeLayout) root.findViewById(R.id.no_image_layout);
        notAllowedImageLayout = (RelativeLayout) root.findViewById(R.id.not_allowed_image_layout);
        mannerReviewLayout = (RelativeLayout) root.findViewById(R.id.manner_review_layout);
        mannerStarLayout = (RelativeLayout) root.findViewById(R.id.manner_star);
        swipeLayout = (RelativeLayout) root.findViewById(R.id.swipe_layout);
        searchingLayout = (RelativeLayout) root.findViewById(R.id.searching_layout);
        profileInformationLayout = (RelativeLayout) root.findViewById(R.id.profile_information_layout);
        randomCallGuideLayout = (RelativeLayout) root.findViewById(R.id.random_call_guide_layout);
        addPicLayout = (RelativeLayout) root.findViewById(R.id.add_pic_layout);
        groupLayout = (RelativeLayout) root.findViewById(R.id.group_layout);
        chatGuide0 = (RelativeLayout) root.findViewById(R.id.chat_guide_0);
        chatGuide0.bringToFront();
        chatGuide1 = (RelativeLayout) root.findViewById(R.id.chat_guide_1);
        chatGuide2 = (RelativeLayout) root.findViewById(R.id.chat_guide_2);
        chatGuide3 = (RelativeLayout) root.findViewById(R.id.chat_guide_3);
        chatGuide4 = (RelativeLayout) root.findViewById(R.id.chat_guide_4);
        chatGuide5 = (RelativeLayout) root.findViewById(R.id.chat_guide_5);
        chatGuide6 = (RelativeLayout) root.findViewById(R.id.chat_guide_6);
        chatGuide7 = (RelativeLayout) root.findViewById(R.id.chat_guide_7);
        chatGuide8 = (RelativeLayout) root.findViewById(R.id.chat_guide_8);
        chatGuide9 = (RelativeLayout) root.findViewById(R.id.chat_guide_9);
        chatGuide10 = (RelativeLayout) root.findViewById(R.id.chat_guide_10);
        chatGuide11 = (RelativeLayout) root.findViewById(R.id.chat_guide_11);
        chatGuide12 = (RelativeLayout) root.findViewById(R.id.chat_guide_12);
        chatGuide13 = (RelativeLayout) root.findViewById(R.id.chat_guide_13);
        chatGuide14 = (RelativeLayout) root.findViewById(R.id.chat_guide_14);
        tutorStudentNumLayout = (RelativeLayout) root.findViewById(R.id.tutor_student_num_layout);
        connectionLayout = (RelativeLayout) root.findViewById(R.id.connection_layout);
        chatAdLayout = (RelativeLayout) root.findViewById(R.id.chat_ad);
        adView = (AdView) root.findViewById(R.id.ad_view);
        // The public-IP check is started here, but the banner ad is not loaded in initView; it
        // loads only when a FlagHolder event reaches onBrigeMobileIPEvent.
        AppUtils.checkPublicIp();
        lessonBtn = (LinearLayout) root.findViewById(R.id.lesson_btn);
        manualBtn = (LinearLayout) root.findViewById(R.id.manual_btn);
        starLayout = (LinearLayout) root.findViewById(R.id.star_layout);
        countryLayout = (LinearLayout) root.findViewById(R.id.country_layout);
        videoSurface = (SurfaceView) root.findViewById(R.id.videoSurface);
        videoCaptureSurface = (SurfaceView) root.findViewById(R.id.videoCaptureSurface);
        otherImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Other detail image click count", 1L);
                // Idle (state 0) opens nothing; during a call the partner's profile detail screen opens.
                if (CallStateMachine.getInstance().getState() != 0) {
                    getActivity().startActivity(ChatProfileDetailActivity.createIntent(getActivity()));
                    // The id passed comes from RandomChatManager.getOtherId, read at tap time, so
                    // it refers to whatever user the manager holds when the image is tapped.
                    ChatApi.getInstance().notifyProfile(RandomChatManager.getInstance().getOtherId(), null);
                }
            }
        });
        RelativeLayout rubyLayout = (RelativeLayout) root.findViewById(R.id.ruby_layout);
        rubyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Ruby with number button click count", 1L);
                // The route is saved as "image" before the purchase screen opens, so that screen
                // can read which button led to it.
                SpUtils.putString2("ruby_purchase_route", "image");
                RandomChatManager.openRubyPurchase(v.getContext());
            }
        });
        // Sizes come from the default display in pixels. W is the screen width, and the image area
        // is a W by W square. On a 1080 by 1920 screen, W is 1080 and bottomLayoutHeight is 1920
        // minus 1080, which is 840.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int W = metrics.widthPixels;
        int bottomLayoutHeight = metrics.heightPixels - W;
        // One LayoutParams object is shared by the image views, the review and no-image layouts
        // and all fifteen guide layouts, so changing its fields later resizes every view that
        // holds it.
        RelativeLayout.LayoutParams returnIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, W);
        otherImg.setLayoutParams(returnIconLayoutParams);
        otherBlurImg.setLayoutParams(returnIconLayoutParams);
        mannerReviewLayout.setLayoutParams(returnIconLayoutParams);
        noImageLayout.setLayoutParams(returnIconLayoutParams);
        notAllowedImageLayout.setLayoutParams(returnIconLayoutParams);
        // Searching layout fills half of the space below the square image area
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomLayoutHeight / 2);
        // Rule 12 is RelativeLayout.ALIGN_PARENT_BOTTOM, which pins the searching layout to the
        // bottom edge.
        bottomParams.addRule(12);

        chatGuide0.setLayoutParams(returnIconLayoutParams);
        chatGuide1.setLayoutParams(returnIconLayoutParams);
        chatGuide2.setLayoutParams(returnIconLayoutParams);
        chatGuide3.setLayoutParams(returnIconLayoutParams);
        chatGuide4.setLayoutParams(returnIconLayoutParams);
        chatGuide5.setLayoutParams(returnIconLayoutParams);
        chatGuide6.setLayoutParams(returnIconLayoutParams);
        chatGuide7.setLayoutParams(returnIconLayoutParams);
        chatGuide8.setLayoutParams(returnIconLayoutParams);
        chatGuide9.setLayoutParams(returnIconLayoutParams);
        chatGuide10.setLayoutParams(returnIconLayoutParams);
        chatGuide11.setLayoutParams(returnIconLayoutParams);
        chatGuide12.setLayoutParams(returnIconLayoutParams);
        chatGuide13.setLayoutParams(returnIconLayoutParams);
        chatGuide14.setLayoutParams(returnIconLayoutParams);
        searchingLayout.setLayoutParams(bottomParams);
        circle1 = root.findViewById(R.id.circle1);
        circle2 = root.findViewById(R.id.circle2);
        // Circles and rings share one W by W params object; -1 is RelativeLayout.TRUE, so the rule
        // centers them horizontally.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                W, W);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        // The top margin converts 60 dp to pixels; at density 3.0 that is 180 px.
        layoutParams.setMargins(0, (int) (60 * metrics.density), 0, 0);

        circle1.setLayoutParams(layoutParams);
        ring1.setLayoutParams(layoutParams);
        circle2.setLayoutParams(layoutParams);
        ring2.setLayoutParams(layoutParams);

        mainContactLayout = (RelativeLayout) root.findViewById(R.id.main_contact_layout);
        mainLoadingLayout = (RelativeLayout) root.findViewById(R.id.main_loading_layout);

        mannerQuestion = (TextView) root.findViewById(R.id.manner_question);
        star1 = (ImageView) root.findViewById(R.id.star1);
        star2 = (ImageView) root.findViewById(R.id.star2);
        star3 = (ImageView) root.findViewById(R.id.star3);
        star4 = (ImageView) root.findViewById(R.id.star4);
        star5 = (ImageView) root.findViewById(R.id.star5);

        mannerStar1 = (ImageView) root.findViewById(R.id.manner_star1);
        mannerStar2 = (ImageView) root.findViewById(R.id.manner_star2);
        mannerStar3 = (ImageView) root.findViewById(R.id.manner_star3);
        mannerStar4 = (ImageView) root.findViewById(R.id.manner_star4);
        mannerStar5 = (ImageView) root.findViewById(R.id.manner_star5);
        // Each star handler lights stars 1 through N with star_01, dims the rest with star_03, and
        // submits "N". Star 3, for example, fills stars 1 to 3 and dims 4 and 5.
        mannerStar1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Star rating click count", 1L);
                mannerStar1.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar2.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar3.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar4.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar5.setImageResource(R.drawable.ic_randomcall_star_03);
                submitReview("1");
            }
        });
        mannerStar2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Star rating click count", 1L);
                mannerStar1.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar2.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar3.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar4.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar5.setImageResource(R.drawable.ic_randomcall_star_03);
                submitReview("2");
            }
        });
        mannerStar3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Star rating click count", 1L);
                mannerStar1.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar2.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar3.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar4.setImageResource(R.drawable.ic_randomcall_star_03);
                mannerStar5.setImageResource(R.drawable.ic_randomcall_star_03);
                submitReview("3");
            }
        });
        mannerStar4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Star rating click count", 1L);
                mannerStar1.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar2.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar3.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar4.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar5.setImageResource(R.drawable.ic_randomcall_star_03);
                submitReview("4");
            }
        });
        mannerStar5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Star rating click count", 1L);
                mannerStar1.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar2.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar3.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar4.setImageResource(R.drawable.ic_randomcall_star_01);
                mannerStar5.setImageResource(R.drawable.ic_randomcall_star_01);
                submitReview("5");
            }
        });
        alertImg = (ImageView) root.findViewById(R.id.alert_img);
        alertLayout = (RelativeLayout) root.findViewById(R.id.alert_layout);
        // The report dialog opens with the hosting activity as its context.
        alertLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Report button click count", 1L);
                ChatUtils.showReportDialogDefault(getActivity());
            }
        });
        messageLayout = (RelativeLayout) root.findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ChatMessageActivity.class));
            }
        });
        speakerImg = (ImageView) root.findViewById(R.id.speaker_img);
        speakerLayout = (RelativeLayout) root.findViewById(R.id.speaker_layout);
        speakerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Speaker phone button click count", 1L);
                // The speaker is toggled through RandomChatManager; this fragment keeps no speaker
                // state, and speakerImg is handed to ChatCallScreen below.
                RandomChatManager.getInstance().toggleSpeaker(false, true);
            }
        });
        lessonBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lesson and manual both open the tutor dialog; lesson passes a null title, and
                // manual passes "Tutor Manual" with the "manual" mode.
                ChatUtils.showTutorDialog(getActivity(),null,"lesson");
            }
        });
        manualBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatUtils.showTutorDialog(getActivity(),"Tutor Manual","manual");
            }
        });

        // The argument order must match ChatCallScreen.bindViews exactly, since many arguments
        // share a type and a swap would still compile. The chat guides are not passed in numeric
        // order; 0 and 9 to 14 come after 1 to 8.
        ChatCallScreen.getInstance().bindViews(mainContactLayout, mainLoadingLayout, rubyCount, profileName, profileIcon, otherProfileIcon, otherImg, chronometer, country, mannerReviewLayout, mannerStarLayout, swipeLayout, ring1, circle1, ring2, circle2, introLoc, loadingSearch, loadingProfileIcon, noImageLayout, notAllowedImageLayout, needPictures, mannerStar1, mannerStar2, mannerStar3, mannerStar4, mannerStar5, speakerImg, nationalFlags, star1, star2, star3, star4, star5, mannerQuestion, searchingLayout, profileInformationLayout, alertImg, randomCallGuideLayout, city, jobAndSchool, otherBlurImg, accumulatedNumber, accumulatedRecord, accumulatedRecordLayout, loadingSearchNew, aboutMe, alertLayout, addPicLayout, groupTitle, groupLayout, sipServer, myPosition, otherPosition, chatGuide1, chatGuide2, chatGuide3, chatGuide4, chatGuide5, chatGuide6, chatGuide7, chatGuide8, starLayout, profileAge, countryLayout, chatGuide0, chatGuide9, chatGuide10, lessonBtn, manualBtn, mannerTitle, tutorStudentNumLayout, tutorCurrentNum, studentCurrentNum, connectionLayout, connectionTxt, connectionImg, upstream, downstream, myMsg, otherMsg, messageLayout, chatGuide11, chatGuide12, chatGuide13, chatGuide14, chatAdLayout, creditCount, videoSurface, videoCaptureSurface);

        // The test button stays in its layout default state outside debug builds; only debug
        // builds make it visible and attach the popup trigger.
        if (BridgeApplication.getInstance().isDebugBuild()) {
            ImageButton testButton = (ImageButton) root.findViewById(R.id.teston);
            testButton.setVisibility(View.VISIBLE);
            testButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RandomChatManager.getInstance().showPopup(true);
                }
            });
        }
    }

    /**
     * Only the rating stars are locked; nothing in this class makes them clickable again.
     */
    private void disableStarClicks() {
        mannerStar1.setClickable(false);
        mannerStar2.setClickable(false);
        mannerStar3.setClickable(false);
        mannerStar4.setClickable(false);
        mannerStar5.setClickable(false);
    }

    /**
     * The question text is changed first so the user sees the confirmation, then the rating is
     * sent. The stars are locked so a second tap cannot send another rating, the next step after
     * review is scheduled, and the rating is copied to ChatProfileFragment, which relies on that
     * fragment's getInstance returning an instance.
     */
    private void submitReview(String rating) {
        mannerQuestion.setText(getActivity().getString(R.string.fragment_chats_review_done));
        RandomChatManager.getInstance().sendRating(rating);
        disableStarClicks();
        RandomChatManager.getInstance().scheduleNextAfterReview();
        ChatProfileFragment.getInstance().setMannerRating(rating);
    }

    /** ruby purchase event **/
    @com.squareup.otto.Subscribe
    public void onRubyPurchase(Ruby ruby) {
        // The count is re-read from preferences rather than from the event, so the Ruby argument
        // only triggers the refresh; the null check covers events arriving before initView.
        if (rubyCount != null) {
            rubyCount.setText(String.valueOf(SpUtils.getInt2("user_ruby")));
        }
    }

    /** add friend event **/
    @com.squareup.otto.Subscribe
    public void onChatAddFriendEvent(FriendAcceptStatus statusHolder) {
        if (addFriendLayout != null) {
            // A positive index is used as a string resource id for the banner text; zero or below
            // hides the banner at once.
            if (statusHolder.index > 0) {
                addFriendLayout.setVisibility(View.VISIBLE);
                addFriendText.setText(getString(statusHolder.index));
                // The hide is posted on the main looper after 5000 ms, and the runnable checks the
                // field again before use. A second event within 5 s posts another hide without
                // cancelling the first.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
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
        // The popup and friend-add steps run whether or not the banner exists, and both can run
        // for the same event.
        if (statusHolder.pending) {
            FriendRequestManager.getInstance().receivePopup2(getActivity(), statusHolder.errorMessage);
        }
        if (statusHolder.friend != null) {
            FriendRequestManager.getInstance().addFriend2(getActivity(), statusHolder.friend);
        }
    }

    /** distance visibility event **/
    @com.squareup.otto.Subscribe
    public void onDistanceVisibilityEvent(MarkerRho r) {
        // Toggles only between VISIBLE and GONE; a city view that is INVISIBLE is left as it is.
        if (city.getVisibility() == View.VISIBLE) {
            city.setVisibility(View.GONE);
        } else if (city.getVisibility() == View.GONE) {
            city.setVisibility(View.VISIBLE);
        }
    }

    /** GPS status event **/
    @com.squareup.otto.Subscribe
    public void onGPSStatusEvent(OpenFlag flag) {
        // An open flag only records the preference; it does not show the city again. Only the
        // closed case changes the view.
        if (flag.open) {
            SpUtils.putBoolean2("chat_distance_visibility", true);
        } else {
            SpUtils.putBoolean2("chat_distance_visibility", false);
            city.setVisibility(View.GONE);
        }
    }

    @com.squareup.otto.Subscribe
    public void onChatMessageEvent(UserInfo2 userEvent) {
        // Unchecked events are ignored. The nickname is set as client id before login so the login
        // call runs with it already in place.
        if (userEvent.checked) {
            ChatManager.getInstance().setClientId(userEvent.nickname);
            ChatManager.getInstance().login(userEvent.avatarUrl, "random", false, null);
        }
    }

    /**
     * Bridge mobile IP event; loads the banner ad.
     */
    @com.squareup.otto.Subscribe
    public void onBrigeMobileIPEvent(FlagHolder hp) {
        AdRequest adRequest;

        // A test request, tied to this device's id, is built when the event flag is set or the
        // build is a debug build. Otherwise a plain request is sent.
        if (hp.flag || BridgeApplication.getInstance().isDebugBuild()) {
            Log.d("AdUtils", "Test ad");
            adRequest = new AdRequest.Builder()
                    .addTestDevice(DeviceIdHelper.getDeviceId())
                    .build();
        } else {
            Log.d("AdUtils", "Real ad");
            adRequest = new AdRequest.Builder()
                    .build();
        }
        adView.loadAd(adRequest);
    }
}
