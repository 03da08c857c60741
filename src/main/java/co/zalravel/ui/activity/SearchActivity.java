/*
 * Hosts a single-page ViewPager whose only page is a SearchFragment. Location updates start in
 * onCreate and stop in onDestroy, so they run for the activity's whole life.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import co.zalravel.R;
import co.zalravel.tool.LocationHelper2;
import co.zalravel.ui.fragment.SearchFragment;

public class SearchActivity extends BaseFragmentActivity {

	public static final String TAG = SearchActivity.class.getSimpleName();

	private ViewPager pager;
	private SearchPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pager_defaul);
		
		initPager();

		// Paired with the stopUpdates call in onDestroy.
		LocationHelper2.getInstance(this).startUpdates();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();		
		
		LocationHelper2.getInstance(this).stopUpdates();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
	}


	private void initPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
	}

	
	private class SearchPagerAdapter extends FragmentStatePagerAdapter {
		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each call creates a fresh SearchFragment with a null argument. Because getCount is
			// 1, only position 0 is ever asked for.
			return SearchFragment.newInstance(null);
		}

		@Override
		public int getCount() {
			return 1;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	   
	    // Only acts when the window gains focus while a SearchFragment instance exists.
	    if(hasFocus && SearchFragment.getInstance() != null)
	    {
	    	Handler handler = new Handler();        	
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 100);        			    	
	    }
	}

}
