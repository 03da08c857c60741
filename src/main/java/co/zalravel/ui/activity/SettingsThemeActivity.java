/*
 * Lets the user choose one of four call-screen wallpapers, shown as a four-page ViewPager with a
 * matching row of thumbnails. Tapping a thumbnail moves the pager. Each page change saves that
 * page's theme id under "call_screen_theme_id", insets its thumbnail to mark it, and clears the
 * mark on the previous page's thumbnail. initLayout runs first because the adapter hands out only
 * the fragment fields it fills, and setupPager must precede restoreTheme, which moves to the
 * stored theme's page.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.SpUtils;

import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsThemeActivity extends BaseActionBarActivity {
	public static Activity currentActivity;
	
	final static BridgeApplication app = BridgeApplication.getInstance();
	
    ThemePagerAdapter pagerAdapter;
    ImageView defaultThemeView;
    ImageView dawnSeaThemeView;
    ImageView flowerThemeView;
    ImageView sunsetThemeView;
    ViewPager themePager;
    /**
     * This is the page whose thumbnail is marked. onPageSelected reads it to clear the old mark
     * before overwriting it with the new position.
     */
    int currentPage;
	
	/**
	 * Holds one of "default", "dawn_sea", "flower" or "moring_sunset", matching pages 0 to 3. It
	 * is read from preferences in onCreate and rewritten by selectTheme.
	 */
	private String themeId;
	
    /**
     * initLayout fills these fields and ThemePagerAdapter.getItem returns them; a field left null
     * makes getItem return null for that page.
     */
    CallBgFragment callBgFragment = null;
    DawnSeaFragment dawnSeaFragment = null;
    FlowerFragment flowerFragment = null;
    SunsetFragment sunsetFragment = null;
    
    int pendingPage = 0;
    boolean pendingScroll = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        setContentView(R.layout.activity_settings_theme);
		currentActivity = this;
		initLayout();
        
		defaultThemeView = (ImageView)findViewById(R.id.image1);
		dawnSeaThemeView = (ImageView)findViewById(R.id.image2);
		flowerThemeView = (ImageView)findViewById(R.id.image3);
		sunsetThemeView = (ImageView)findViewById(R.id.image4);
		setupPager();
		themeId = SpUtils.getStringOrDefault("call_screen_theme_id", "default");
		// A stored id matching none of the four names leaves the pager on page 0 with no thumbnail
		// marked.
		restoreTheme(themeId);
		
		// Each thumbnail only moves the pager to its page. Saving and marking happen in the
		// page-change listener, so a swipe and a tap take the same path.
		defaultThemeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(themePager == null) {
					 setupPager();
				}
				themePager.setCurrentItem(0);
			}
		});
		dawnSeaThemeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(themePager == null) {
					 setupPager();
				}
				themePager.setCurrentItem(1);
			}
		});
		flowerThemeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(themePager == null) {
					 setupPager();
				}
				themePager.setCurrentItem(2);
			}
		});
		sunsetThemeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(themePager == null) {
					 setupPager();
				}
				themePager.setCurrentItem(3);
			}
		});
        setActionBarTitle((CharSequence) getString(R.string.settings_theme_title));
	}
	
	private void setupPager() {
        pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager());
		themePager = (ViewPager) findViewById(R.id.pager);
        themePager.setAdapter(pagerAdapter);
        themePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // Order matters: selectTheme marks and saves the new page, and then the old
                // thumbnail is unmarked using currentPage before it is updated. For example,
                // moving from page 1 to 3 saves "moring_sunset", marks sunsetThemeView, unmarks
                // dawnSeaThemeView and sets currentPage to 3.
                selectTheme(pos, true);
                if (currentPage == 0) {
                  unhighlightView(defaultThemeView);
                } else if (currentPage == 1) {
                  unhighlightView(dawnSeaThemeView);
                } else if (currentPage == 2) {
                  unhighlightView(flowerThemeView);
                } else if (currentPage == 3) {
                  unhighlightView(sunsetThemeView);
                }
                currentPage = pos;
            }
        });

	}
	
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);        
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    public void onPause() {
      super.onPause();

      if (currentPage > 4) {
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            themePager.setCurrentItem(4);
          }
        }, 500); // 500ms
      }
    }

    /**
     * Each getInstance returns a static instance, so every adapter built here hands out the same
     * fragment objects.
     */
    public void initLayout() {
    	callBgFragment = CallBgFragment.getInstance();
    	dawnSeaFragment = DawnSeaFragment.getInstance();
    	flowerFragment = FlowerFragment.getInstance();
    	sunsetFragment = SunsetFragment.getInstance();
    }

    /**
     * Each page fragment is a singleton in a static field and inflates the shared wallpaper layout
     * with one drawable as the image background. This one uses call_bg for page 0.
     */
    public static class CallBgFragment extends Fragment {
    	 
        private static final CallBgFragment instance = new CallBgFragment();
 
        public static CallBgFragment getInstance() {
            return instance;
        }
 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.wallpaper, container, false);
            ImageView image =  (ImageView) v.findViewById(R.id.wallpaper);
            image.setBackgroundResource(R.drawable.call_bg);
 
            setupView(v);
            return v;
        }
 
        private void setupView(View view) {
        }
    }
    public static class DawnSeaFragment extends Fragment {
    	 
        private static final DawnSeaFragment instance = new DawnSeaFragment();
 
        public static DawnSeaFragment getInstance() {
            return instance;
        }
 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.wallpaper, container, false);
            ImageView image =  (ImageView) v.findViewById(R.id.wallpaper);
            image.setBackgroundResource(R.drawable.theme2);
 
            setupView(v);
            return v;
        }
 
        private void setupView(View view) {
        }
    }
    /**
     * The adapter is non-static so getItem can read the activity's fragment fields. Positions 0 to
     * 3 map to the default, dawn sea, flower and sunset fragments, and any other position yields
     * null.
     */
    public class ThemePagerAdapter extends FragmentPagerAdapter {
        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
        	Fragment fragment = null;
            switch(i)
            {
            case 0:
            	fragment = callBgFragment;
                break;
            case 1:
            	fragment = dawnSeaFragment;
            	break;
            case 2:
            	fragment = flowerFragment;
            	break;
            case 3:
            	fragment = sunsetFragment;
            	break;
            }
            return fragment;
        }
        @Override
        public int getCount() {
            // This count must match the four thumbnails and the four cases in getItem and
            // selectTheme.
            return 4;
        }

    }
    public static class FlowerFragment extends Fragment {
    	 
        private static final FlowerFragment instance = new FlowerFragment();
 
        public static FlowerFragment getInstance() {
            return instance;
        }
 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.wallpaper, container, false);
            ImageView image =  (ImageView) v.findViewById(R.id.wallpaper);
            image.setBackgroundResource(R.drawable.theme3);
 
            setupView(v);
            return v;
        }
 
        private void setupView(View view) {
        }
    }
    public static class SunsetFragment extends Fragment {
    	 
        private static final SunsetFragment instance = new SunsetFragment();
 
        public static SunsetFragment getInstance() {
            return instance;
        }
 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.wallpaper, container, false);
            ImageView image =  (ImageView) v.findViewById(R.id.wallpaper);
            image.setBackgroundResource(R.drawable.theme4);
 
            setupView(v);
            return v;
        }
 
        private void setupView(View view) {
        }
    }
	/**
	 * Replaces the thumbnail's layout params with match-parent params and a 3-pixel margin on each
	 * side, which insets the image to mark it. Any layout rules the thumbnail had before are
	 * dropped.
	 */
	private void highlightView(ImageView view) {
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.setMargins(3, 3, 3, 3);
		view.setLayoutParams(rp);
	}
	
	/**
	 * Clears the mark by giving the thumbnail the same match-parent params with no margins.
	 */
	private void unhighlightView(ImageView view) {
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(rp);
	}
	
	/**
	 * Marks the thumbnail for pos. When set is true it also stores the theme id in preferences and
	 * themeId; restoreTheme passes false so its own call stores nothing. Positions outside 0 to 3
	 * change nothing.
	 */
	private void selectTheme(int pos, boolean set) {
		if (pos==0) {
			highlightView(defaultThemeView);
			if (set) {
				SpUtils.putString2("call_screen_theme_id", "default");			
				themeId = "default";
			}
		} else if (pos==1) {
			highlightView(dawnSeaThemeView);
			if (set) {
				SpUtils.putString2("call_screen_theme_id", "dawn_sea");
				themeId = "dawn_sea";
			}
		} else if (pos==2) {
			highlightView(flowerThemeView);			
			if (set) {
				SpUtils.putString2("call_screen_theme_id", "flower");
				themeId = "flower";
			}
		} else if (pos==3) {
			highlightView(sunsetThemeView);
			if (set) {
				// The id is spelled "moring_sunset", and restoreTheme compares against that same
				// spelling, so changing one means changing the other.
				SpUtils.putString2("call_screen_theme_id", "moring_sunset");
				themeId = "moring_sunset";
			}			
		}
	}

	/**
	 * Maps a stored id back to its page and marks that thumbnail. themePager must already exist
	 * from setupPager.
	 */
	private void restoreTheme(String themeId) {
		if (themeId.equals("default")) {
			themePager.setCurrentItem(0);
			selectTheme(0, false);
		} else if (themeId.equals("dawn_sea")) {
			themePager.setCurrentItem(1);
			selectTheme(1, false);
		} else if (themeId.equals("flower")) {
			themePager.setCurrentItem(2);
			selectTheme(2, false);
		} else if (themeId.equals("moring_sunset")) {
			themePager.setCurrentItem(3);
			selectTheme(3, false);
		}
	}	
}
