/*
 * Runs the outgoing-call screen. onCreateView reads whether rubies are available, which decides
 * whether ads are hidden. It then binds the views, loads both profile images and starts two
 * background threads. The threads loop and post pulsing-ring and fading-icon animations to the UI
 * thread. Each loop keeps going only while running is true, its thread field still points at it,
 * and the fragment has an activity; stopAnimations breaks all three. A bus subscription on
 * FlagHolder loads the banner ad. getInstance hands out one shared fragment object.
 */
package co.zalravel.pcall;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.chat.DeviceIdHelper;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.squareup.otto.Subscribe;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class OutgoingPcallFragment extends Fragment {

    /**
     * Created on the first getInstance call and reused afterwards, so its fields outlive any
     * single view of the fragment.
     */
    private static OutgoingPcallFragment instance;

    /**
     * Loop flag shared by both animation threads; set true only in bindViews and false only in
     * stopAnimations.
     */
    private boolean running;
    /**
     * When true, the ad layout is hidden and onBrigeMobileIPEvent never requests an ad.
     */
    private boolean hideAds;
    private ImageView ring1;
    private ImageView ring2;
    private ImageView introLocation;
    /**
     * Each loop also checks that its field still refers to itself, so clearing the field in
     * stopAnimations ends that thread even if startAnimations later starts a new one.
     */
    private Thread ringThread;
    private Thread alphaThread;
    private View circle1;
    private View circle2;

    private TextView channelTitle;
    private TextView callerText;
    private RelativeLayout callerLayout;
    private RelativeLayout receiverLayout;
    private RelativeLayout adLayout;
    private AdView adView;
    private BridgeNetworkImageView profileIcon;
    private BridgeNetworkImageView loadingProfileIcon;

    public static OutgoingPcallFragment getInstance() {
        if (instance == null) {
            instance = new OutgoingPcallFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_in_out_pcall, container, false);

        // Must be read before bindViews, which uses it to show or hide the ad layout and to pad
        // the caller text.
        hideAds = PcallState.getInstance().isRubiesAvailable();
        bindViews(v);
        // Registration lets onBrigeMobileIPEvent receive FlagHolder events; it is undone in
        // onDestroy.
        BusHelper.register(this);

        AppUtils.checkPublicIp();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroyView();
        // Stopping the threads here keeps them from posting animations to views of a destroyed
        // fragment.
        stopAnimations();

        adView.destroy();
        BusHelper.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();

        PcallState.getInstance().setPreviousSpeakerMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    private void bindViews(View v) {
        profileIcon = (BridgeNetworkImageView) v.findViewById(R.id.profile_icon);
        profileIcon.bringToFront();

        loadingProfileIcon = (BridgeNetworkImageView) v.findViewById(R.id.loading_profile_icon);
        // The own profile image comes from the image base URL plus a stored path, and the remote
        // one from the call source; both fall back to the circle drawable.
        ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"),
                profileIcon, 4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        ApiClient.loadUrlImage(PcallState.getInstance().getCallSource(), loadingProfileIcon,
                4, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);

        //  disable buttons
        v.findViewById(R.id.add_friend_btn).setEnabled(false);
        v.findViewById(R.id.gift_btn).setEnabled(false);

        callerLayout = (RelativeLayout) v.findViewById(R.id.channel_caller_layout);
        callerLayout.setVisibility(View.VISIBLE);
        receiverLayout = (RelativeLayout) v.findViewById(R.id.channel_call_receiver_layout);
        receiverLayout.setVisibility(View.GONE);

        channelTitle = (TextView) v.findViewById(R.id.channel_title);
        channelTitle.setText(PcallState.getInstance().getCallId());

        callerText = (TextView) v.findViewById(R.id.caller_text);

        int currentRuby = SpUtils.getInt2("user_ruby");
        TextView rubyCount = (TextView) v.findViewById(R.id.ruby_count);
        // Concatenating with an empty string turns the int into text, so 12 rubies shows "12".
        rubyCount.setText("" + currentRuby);

        TextView creditCount = (TextView) v.findViewById(R.id.credit_count);
        // Formats with two decimals in the default locale, so a scale of 1.5 shows "1.50".
        creditCount.setText(String.format("%.2f", PcallState.getInstance().getScale()));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;

        circle1 = v.findViewById(R.id.circle1);
        circle2 = v.findViewById(R.id.circle2);
        ring1 = (ImageView) v.findViewById(R.id.ring1);
        ring2 = (ImageView) v.findViewById(R.id.ring2);

        // All four ring views share one square sized to the screen width, centred horizontally
        // with a 60dp top margin. For example, 1080px wide at density 3.0 gives 1080x1080 with a
        // 180px margin.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, w);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        lp.setMargins(0, (int) (60 * dm.density), 0, 0);
        circle1.setLayoutParams(lp);
        ring1.setLayoutParams(lp);
        circle2.setLayoutParams(lp);
        ring2.setLayoutParams(lp);

        introLocation = (ImageView) v.findViewById(R.id.intro_loc);

        // Must be true before startAnimations, or both loops would fail their first check and exit
        // at once.
        running = true;
        adLayout = (RelativeLayout) v.findViewById(R.id.ad_layout);
        adView = (AdView) v.findViewById(R.id.ad_view);
        startAnimations();

        if (hideAds) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);
            // With ads visible, the caller text moves down 35dp, which is 105px at density 3.0.
            int topPadding = (int) (35 * getResources().getDisplayMetrics().density);
            callerText.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Each thread is created only if its field is null, so a repeated call while the threads run
     * starts nothing new. The Animation objects loaded here are only used by threads created in
     * the same call.
     */
    private void startAnimations() {
        final Animation expandCircle1 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_expand_circle);
        final Animation expandCircle2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_expand_circle);
        expandCircle1.setFillAfter(true);
        expandCircle2.setFillAfter(true);

        if (ringThread == null) {
            ringThread = new Thread() {
                @Override
                public void run() {
                    Activity current;
                    // One cycle starts the first circle at 0 ms and the second at 500 ms, and
                    // restarts 3000 ms after the first. getActivity is checked again after each
                    // sleep because the fragment may have been detached meanwhile.
                    while (running && ringThread == this && (current = getActivity()) != null) {
                        current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                circle1.setVisibility(View.VISIBLE);
                                ring1.setVisibility(View.VISIBLE);
                                circle1.startAnimation(expandCircle1);
                                ring1.startAnimation(expandCircle1);
                            }
                        });
                        // SystemClock.sleep does not return early on interrupt, so a stopped
                        // thread finishes its current sleep and exits at the next loop check.
                        SystemClock.sleep(500);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    circle2.setVisibility(View.VISIBLE);
                                    ring2.setVisibility(View.VISIBLE);
                                    circle2.startAnimation(expandCircle2);
                                    ring2.startAnimation(expandCircle2);
                                }
                            });
                        }
                        SystemClock.sleep(2500);
                    }
                }
            };
            ringThread.start();
        }

        final Animation alphaOn = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha_on);
        final Animation alphaOff = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_alpha_off);
        alphaOn.setFillAfter(true);
        alphaOff.setFillAfter(true);

        if (alphaThread == null) {
            alphaThread = new Thread() {
                @Override
                public void run() {
                    Activity current;
                    // Fades the location icon in, waits 1600 ms, fades it out, and waits another
                    // 1600 ms, for a 3200 ms cycle.
                    while (running && alphaThread == this && (current = getActivity()) != null) {
                        current.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                introLocation.setVisibility(View.VISIBLE);
                                introLocation.startAnimation(alphaOn);
                            }
                        });
                        SystemClock.sleep(1600);
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    introLocation.setVisibility(View.VISIBLE);
                                    introLocation.startAnimation(alphaOff);
                                }
                            });
                        }
                        SystemClock.sleep(1600);
                    }
                }
            };
            alphaThread.start();
        }
    }

    /**
     * Only bindViews sets running back to true, so the animations can restart only after a new
     * view is created.
     */
    public void stopAnimations() {
        running = false;
        if (ringThread != null) {
            ringThread.interrupt();
            ringThread = null;
        }
        if (alphaThread != null) {
            alphaThread.interrupt();
            alphaThread = null;
        }
    }

    @Subscribe
    public void onBrigeMobileIPEvent(FlagHolder event) {
        if (!hideAds) {
            AdRequest adRequest;
            // A real ad is requested only when the flag is false and the build is not a debug
            // build. A true flag on a release build still gets a test request, keyed to this
            // device's id.
            if (!event.flag && !BridgeApplication.getInstance().isDebugBuild()) {
                Log.d("AdUtils", "Real ad");
                adRequest = new AdRequest.Builder().build();
            } else {
                Log.d("AdUtils", "Test ad");
                adRequest = new AdRequest.Builder()
                        .addTestDevice(DeviceIdHelper.getDeviceId())
                        .build();
            }
            adView.loadAd(adRequest);
        }
    }
}
