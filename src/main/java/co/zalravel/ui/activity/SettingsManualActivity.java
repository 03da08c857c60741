/*
 * Shows a swipeable manual: eight static pages on devices whose language is Korean, and only the
 * first five on other devices. onCreate creates the eight page fragments, works out the language,
 * and then attaches a FragmentPagerAdapter that maps positions to those fragments and sizes itself
 * from the language flag; both steps must come before setAdapter. A page listener records the
 * current page, which onPause uses to move the pager back to page index 4 after a delay. A static
 * field points at the live activity and is cleared on destroy only if it still refers to this one.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

public class SettingsManualActivity extends BaseActionBarActivity {

    /**
     * Set in onCreate. onDestroy clears it only when it still points at this activity.
     */
    static public Activity instance;
    static final BridgeApplication app = BridgeApplication.getInstance();

    ManualPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Zero-based index of the shown page, updated only by the page listener; it starts at 0.
     */
    int currentPage;
    /**
     * Chooses between eight pages and five in getCount.
     */
    boolean isKorean;

    IntroSub1Fragment introPage1 = null;
    IntroSub2Fragment introPage2 = null;
    IntroSub3Fragment introPage3 = null;
    IntroSub4Fragment introPage4 = null;
    IntroSub5Fragment introPage5 = null;
    IntroSub6Fragment introPage6 = null;
    IntroSub7Fragment introPage7 = null;
    IntroSub8Fragment introPage8 = null;

    int scrollTarget = 0;
    boolean initialized = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_settings_manual);
        instance = this;
        setActionBarTitle(getString(R.string.setting_manual_title));

        // Both calls must run before setAdapter, because the adapter reads the page fields and
        // isKorean.
        initLayout();
        checkKorean();

        pagerAdapter = new ManualPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int arg0) {
                currentPage = arg0;
            }
        });
    }

    @Override public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override public void onPause() {
        super.onPause();
        // Only Korean devices can get past index 4, because other devices have five pages (indices
        // 0 to 4). Example: pausing on index 6 sends the pager to index 4 after 500 ms.
        if (currentPage > 4) {
            // The Handler is created on the main thread, so the delayed setCurrentItem runs there,
            // possibly after the activity has already left the foreground.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    viewPager.setCurrentItem(4);
                }
            }, 500);
        }
    }

    @Override protected void onDestroy() {
        // This check stops a newer instance's reference from being cleared when an older activity
        // is destroyed later.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    
    /**
     * Each getInstance returns a new fragment object on every call, so every activity instance
     * has its own eight fragments.
     */
    public void initLayout() {
        introPage1 = IntroSub1Fragment.getInstance();
        introPage2 = IntroSub2Fragment.getInstance();
        introPage3 = IntroSub3Fragment.getInstance();
        introPage4 = IntroSub4Fragment.getInstance();
        introPage5 = IntroSub5Fragment.getInstance();
        introPage6 = IntroSub6Fragment.getInstance();
        introPage7 = IntroSub7Fragment.getInstance();
        introPage8 = IntroSub8Fragment.getInstance();
    }

    private void checkKorean() {
        String lang = Locale.getDefault().getLanguage();
        // Compares the language code without regard to case, so "ko" and "KO" both count as
        // Korean.
        if (lang.equalsIgnoreCase("ko")) {
            isKorean = true;
        } else {
            isKorean = false;
        }
    }

    public static class IntroSub8Fragment extends Fragment {
        public static IntroSub8Fragment getInstance() {
            return new IntroSub8Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the ViewPager adds the returned view itself. This
            // page, like the other seven, only inflates its own layout, and its setupViews is
            // empty.
            View view = inflater.inflate(R.layout.register_intro_sub8, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub7Fragment extends Fragment {
        public static IntroSub7Fragment getInstance() {
            return new IntroSub7Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub7, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub6Fragment extends Fragment {
        public static IntroSub6Fragment getInstance() {
            return new IntroSub6Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub6, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub5Fragment extends Fragment {
        public static IntroSub5Fragment getInstance() {
            return new IntroSub5Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub5, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub4Fragment extends Fragment {
        public static IntroSub4Fragment getInstance() {
            return new IntroSub4Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub4, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub3Fragment extends Fragment {
        public static IntroSub3Fragment getInstance() {
            return new IntroSub3Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub3, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub2Fragment extends Fragment {
        public static IntroSub2Fragment getInstance() {
            return new IntroSub2Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub2, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    public static class IntroSub1Fragment extends Fragment {
        public static IntroSub1Fragment getInstance() {
            return new IntroSub1Fragment();
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.register_intro_sub1, container, false);
            setupViews(view);
            return view;
        }

        private void setupViews(View view) {
        }
    }

    /**
     * Declared as an inner class, not static, so it can read the activity's page fields and
     * isKorean.
     */
    public class ManualPagerAdapter extends FragmentPagerAdapter {

        public ManualPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Position n returns the fragment in introPage(n+1); getCount is never above 8, so only
         * positions 0 to 7 are asked for. After the activity is recreated, the FragmentManager can
         * restore earlier fragments by tag and skip this call for them.
         */
        @Override public android.support.v4.app.Fragment getItem(int arg0) {
            android.support.v4.app.Fragment selected = null;
            switch (arg0) {
                case 0:
                    selected = introPage1;
                    break;
                case 1:
                    selected = introPage2;
                    break;
                case 2:
                    selected = introPage3;
                    break;
                case 3:
                    selected = introPage4;
                    break;
                case 4:
                    selected = introPage5;
                    break;
                case 5:
                    selected = introPage6;
                    break;
                case 6:
                    selected = introPage7;
                    break;
                case 7:
                    selected = introPage8;
                    break;
            }
            return selected;
        }

        /**
         * Example: on a Korean device the pager holds indices 0 to 7; on any other device it holds
         * indices 0 to 4.
         */
        @Override public int getCount() {
            if (isKorean) {
                return 8;
            } else {
                return 5;
            }
        }
    }
}
