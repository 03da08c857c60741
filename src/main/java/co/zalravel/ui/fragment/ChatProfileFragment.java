/*
 * Shows the matched partner during a random call: their photo (blurred behind a notice in some
 * cases), name, country or distance, job and school, about-me text and flag, plus rating stars, a
 * call timer, the user's own icon and ruby count. Values come from the RandomChatManager singleton
 * and from SharedPreferences through SpUtils. onMatched hides the loading view and calls
 * refreshProfile, which posts the updates to the UI thread. The constructor stores the newest
 * fragment in a static field for getInstance. The fragment is registered on the bus for Ruby
 * events between onCreateView and onDestroy.
 */
package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.LocationTracker;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.component.BlurNetworkImageView;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.android.volley.toolbox.ImageLoader;

import java.util.Locale;

public class ChatProfileFragment extends Fragment {

    private static final String TAG = ChatProfileFragment.class.getSimpleName();

    /**
     * Replaced on every construction. getInstance returns null until the first fragment is
     * created.
     */
    private static ChatProfileFragment instance;

    private TextView rubyCount;
    private BridgeNetworkImageView profileIcon;
    private BlurNetworkImageView blurImage;
    private ImageView otherImage;
    private ImageView flagImage;
    private TextView profileName;
    private TextView country;
    private TextView city;
    private TextView jobAndSchool;
    private TextView aboutMe;
    private ImageView[] mannerStars;
    /**
     * Indexes 0 to 4 hold stars 1 to 5 in order, and StarRatingImages fills them by index.
     */
    private ImageView[] stars;

    private RelativeLayout contactLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout mannerReviewLayout;
    private RelativeLayout noImageLayout;
    private RelativeLayout notAllowedImageLayout;

    private LinearLayout countryLayout;
    private TextView mannerTitle;

    private Chronometer chronometer;

    private boolean loading;

    public ChatProfileFragment() {
        instance = this;
    }

    public static ChatProfileFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        BusHelper.register(this);

        View view = inflater.inflate(R.layout.fragment_chat_page, container, false);
        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
    }

    private void initViews(View view) {

        Log.d(TAG, "initView: ");

        profileIcon = (BridgeNetworkImageView) view.findViewById(R.id.profile_icon);
        blurImage = (BlurNetworkImageView) view.findViewById(R.id.other_blur_img);
        otherImage = (ImageView) view.findViewById(R.id.other_img);
        flagImage = (ImageView) view.findViewById(R.id.national_flags);

        chronometer = (Chronometer) view.findViewById(R.id.chronometer);
        rubyCount = (TextView) view.findViewById(R.id.ruby_count);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        country = (TextView) view.findViewById(R.id.country);
        city = (TextView) view.findViewById(R.id.city);
        jobAndSchool = (TextView) view.findViewById(R.id.job_and_school);
        aboutMe = (TextView) view.findViewById(R.id.about_me);

        mannerTitle = (TextView) view.findViewById(R.id.manner_title);

        contactLayout = (RelativeLayout) view.findViewById(R.id.main_contact_layout);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.main_loading_layout);

        mannerReviewLayout = (RelativeLayout) view.findViewById(R.id.manner_review_layout);
        noImageLayout = (RelativeLayout) view.findViewById(R.id.no_image_layout);
        notAllowedImageLayout = (RelativeLayout) view.findViewById(R.id.not_allowed_image_layout);

        countryLayout = (LinearLayout) view.findViewById(R.id.country_layout);
        // Must stay after the lookups of mannerTitle and countryLayout, which it writes. It also
        // needs ChatCallScreen's activity to be available.
        updateMannerTitle();

        // The photo, blur and overlay layers all get a height equal to the screen width, so they
        // stack as one square of the same size.
        int w = AppUtils.getScreenWidth();
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w);
        otherImage.setLayoutParams(layoutParams);
        blurImage.setLayoutParams(layoutParams);
        mannerReviewLayout.setLayoutParams(layoutParams);
        noImageLayout.setLayoutParams(layoutParams);
        notAllowedImageLayout.setLayoutParams(layoutParams);

        mannerStars = new ImageView[5];
        mannerStars[0] = (ImageView) view.findViewById(R.id.manner_star1);
        mannerStars[1] = (ImageView) view.findViewById(R.id.manner_star2);
        mannerStars[2] = (ImageView) view.findViewById(R.id.manner_star3);
        mannerStars[3] = (ImageView) view.findViewById(R.id.manner_star4);
        mannerStars[4] = (ImageView) view.findViewById(R.id.manner_star5);

        stars = new ImageView[5];
        stars[0] = (ImageView) view.findViewById(R.id.star1);
        stars[1] = (ImageView) view.findViewById(R.id.star2);
        stars[2] = (ImageView) view.findViewById(R.id.star3);
        stars[3] = (ImageView) view.findViewById(R.id.star4);
        stars[4] = (ImageView) view.findViewById(R.id.star5);

    }

    /**
     * The flag is stored even when detached, but the view swap needs an activity. Loading shows
     * the spinner layout and hides the contact layout, and false reverses that.
     */
    public void setLoading(final boolean loading) {

        this.loading = loading;
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (loading) {
                    contactLayout.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                } else {
                    contactLayout.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onMatched() {

        Log.d(TAG, "onMatched: ");

        // The loading view is hidden before the profile is filled in, and both steps post to the
        // UI thread in that order.
        setLoading(false);
        refreshProfile();

    }

    private void refreshProfile() {

        // Needs an attached activity; calls made while detached are dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadProfileImage();
                // Comes from SharedPreferences and shows 0 when nothing is stored.
                rubyCount.setText("" + SpUtils.getIntOrDefault("user_ruby", 0));

                refreshImages();

                profileName.setText(RandomChatManager.getInstance().getOtherName());
                // A null or empty code leaves the country text empty, and any other code is shown
                // as the country's name.
                String code = RandomChatManager.getInstance().getOtherCountry();
                if (!StringUtils.isEmptyOrNull(code)) {
                    Locale loc = new Locale("", code);
                    if (loc != null) {
                        code = loc.getDisplayCountry();
                    }
                }
                country.setText(StringUtils.nullToEmpty(code));

                // The version is compared part by part as numbers against "1.8.4", and this device's
                // location must be non-zero.
                if (AppUtils.compareVersions(RandomChatManager.getInstance().getAppVersion(), "1.8.4") >= 0
                        && LocationTracker.getInstance().getLongitude() != 0
                        && LocationTracker.getInstance().getLatitude() != 0) {

                    float x = RandomChatManager.getInstance().getCityX();
                    float y = RandomChatManager.getInstance().getCityY();

                    // Multiplying by 100 and truncating tests for digits past the second decimal.
                    // For x = 37.5665, 3756 differs from 3756.65, so it passes. For x = 37.5, 3750
                    // equals 3750.0, so the distance is skipped.
                    int xInt = (int) (x * 100);
                    int yInt = (int) (y * 100);

                    // The distance is shown only when both coordinates have more than two decimals
                    if (xInt != x * 100 && yInt != y * 100) {

                        float dist = RandomChatManager.getInstance().getDistance();
                        // Rounded to one decimal and clamped to at least 1 km. For example, 3.46
                        // becomes 34.6, then 35, then 3.5, giving "3.5km, ", and 0.4 becomes 1.0.
                        dist = Math.round(dist * 10) / 10f;

                        if (dist < 1f) {
                            dist = 1f;
                        }
                        city.setText(String.valueOf(dist) + "km, ");
                    }
                }

                String job = RandomChatManager.getInstance().getJob();
                String school = RandomChatManager.getInstance().getSchool();
                // Job and school are joined with ", " only when both are present. For example,
                // "Engineer" and "Design" give "Engineer, Design", and if both are empty the view
                // is removed.
                String jobAndSchoolString = StringUtils.nullToEmpty(job);
                if (!StringUtils.isEmptyOrNull(job) && !StringUtils.isEmptyOrNull(school)) {

                    jobAndSchoolString += ", ";
                }
                jobAndSchoolString += StringUtils.nullToEmpty(school);
                jobAndSchool.setText(jobAndSchoolString);
                if (StringUtils.isEmptyOrNull(jobAndSchoolString)) {

                    jobAndSchool.setVisibility(View.GONE);
                } else {
                    jobAndSchool.setVisibility(View.VISIBLE);

                }

                aboutMe.setText(RandomChatManager.getInstance().getAboutMe());

                // The flag comes from the chat API's base URL. ic_recent_gps is passed for both
                // drawable arguments.
                ApiClient.loadImageView(
                        ChatApi.getInstance().getBaseUrl() + "/static/flag/" +
                                RandomChatManager.getInstance().getOtherCountry() + ".png",
                        flagImage, 3, R.drawable.ic_recent_gps, R.drawable.ic_recent_gps);

                if (mannerReviewLayout != null) {

                    mannerReviewLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void startTimer() {

        if (chronometer != null) {
            // Resetting the base to now makes the display count from zero on every start.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }
    }

    public void stopTimer() {

        if (chronometer != null) {
            chronometer.stop();
        }
    }

    /**
     * Unlike setLoading, there is no activity check here, so the fragment must be attached when
     * this is called.
     */
    public void setMannerRating(final String mannerRating) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mannerStars != null) {

                    StarRatingImages.setRatingImagesFromString(
                            mannerRating,
                            mannerStars,
                            R.drawable.ic_randomcall_star_03,
                            R.drawable.ic_randomcall_star_01);
                }
            }
        });
    }

    public void setStarRating(final float starRating) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (stars != null) {

                    StarRatingImages.setRatingImages(
                            starRating,
                            stars,
                            R.drawable.ic_rvwstar_gry_n,
                            R.drawable.ic_rvwstar_hlf_n,
                            R.drawable.ic_rvwstar_yllw_n);
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not through runOnUiThread, so it must be called on the UI
     * thread. The string "0" sets every manner star to its empty image.
     */
    public void clearMannerRating() {
        if (mannerStars != null) {

            StarRatingImages.setRatingImagesFromString(
                    "0",
                    mannerStars,
                    R.drawable.ic_randomcall_star_03,
                    R.drawable.ic_randomcall_star_01);
        }
    }

    /**
     * Loads the user's own icon from the stored image0_url, with ic_profile_list_n passed for both
     * drawable arguments. It needs an attached activity.
     */
    public void loadProfileImage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (profileIcon != null) {

                    ApiClient.loadUrlImage(
                            BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"),
                            profileIcon,
                            4,
                            R.drawable.ic_profile_list_n,
                            R.drawable.ic_profile_list_n);
                }
            }
        });
    }

    public void refreshImages() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (RandomChatManager.getInstance().getImages() != null &&
                        RandomChatManager.getInstance().getImages().size() > 0) {

                    // otherImage is made INVISIBLE in both branches. With a photo, its URL is
                    // handed to ApiClient.loadProfileImage; without one, the no-image layout is
                    // shown.
                    noImageLayout.setVisibility(View.INVISIBLE);
                    otherImage.setVisibility(View.INVISIBLE);
                    ApiClient.loadProfileImage(BaseApi2.getImageBaseUrl() + RandomChatManager.getInstance().getImages().get(0).getAsString(), otherImage, 3);
                } else {
                    otherImage.setVisibility(View.INVISIBLE);
                    noImageLayout.setVisibility(View.VISIBLE);
                }

                // A user with no own image0 and more than two calls (3 or more) sees the partner's
                // photo blurred, through the secondary image loader, under the not-allowed notice.
                // Otherwise both layers are removed.
                if (!SpUtils.getBooleanOrDefault("has_image0", false) &&
                        SpUtils.getIntOrDefault("chat_call_count", 0) > 2) {

                    ImageLoader imageLoader = BridgeApplication.getInstance().getSecondaryImageLoader();

                    if (RandomChatManager.getInstance().getImages() != null &&
                            RandomChatManager.getInstance().getImages().size() > 0) {
                        String url = BaseApi2.getImageBaseUrl() +
                                RandomChatManager.getInstance().getImages().get(0).getAsString();
                        blurImage.setImageUrl(url, imageLoader);
                    }
                    blurImage.setVisibility(View.VISIBLE);
                    notAllowedImageLayout.setVisibility(View.VISIBLE);
                } else {
                    blurImage.setVisibility(View.GONE);
                    notAllowedImageLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The text is shown exactly as given and is skipped when the fragment is detached.
     */
    public void setRubyCount(final String count) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (rubyCount != null) {
                    rubyCount.setText(count);
                }
            }
        });
    }

    /**
     * Bus subscriber: after a Ruby event, it rereads user_ruby from preferences rather than using
     * the event's contents.
     */
    @com.squareup.otto.Subscribe
    public void onRubyPurchase(Ruby ruby) {
        if (rubyCount != null) {

            rubyCount.setText(String.valueOf(SpUtils.getInt2("user_ruby")));
        }
    }

    /**
     * Random mode shows the manner title and the country row. Otherwise the title is the grade
     * title, unless tutoring is enabled, and the country row is made INVISIBLE.
     */
    public void updateMannerTitle() {

        if (RandomChatManager.getInstance().isRandomMode()) {
            mannerTitle.setText(ChatCallScreen.getInstance().getActivity().getString(R.string.settings_profile_manner));

            countryLayout.setVisibility(View.VISIBLE);
        } else {
            if (!ChatUtils.isTutorEnabled()) {
                mannerTitle.setText(ChatCallScreen.getInstance().getActivity().getString(R.string.fragment_chats_grade));
            } else {
                mannerTitle.setText(ChatCallScreen.getInstance().getActivity().getString(R.string.settings_profile_manner));
            }
            countryLayout.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Pairs with the register call in onCreateView, so the fragment stops getting Ruby events.
        BusHelper.unregister(this);

        super.onDestroy();
    }
}
