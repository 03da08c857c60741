/*
 * Hosts a single-page ViewPager that shows one SearchEngineFragment and tints the status bar.
 * Location updates run from onCreate until onDestroy.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import co.zalravel.R;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.LocationHelper2;
import co.zalravel.ui.fragment.SearchEngineFragment;

public class SearchEngineActivity extends FragmentActivity {

	public static final String TAG = SearchActivity.class.getSimpleName();

	private ViewPager pager;
	private SearchEnginePagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_new_friends);
		
		initPager();
		
        // Colors the status bar with the app's status_bar color resource.
        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar));
        
        // Paired with stopUpdates in onDestroy, so location tracking ends when this screen is
        // destroyed.
        LocationHelper2.getInstance(this).startUpdates();
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		
		LocationHelper2.getInstance(this).stopUpdates();
	}


	private void initPager() {

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new SearchEnginePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

	}

	private class SearchEnginePagerAdapter extends FragmentStatePagerAdapter {
		public SearchEnginePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is built on each call. Since getCount is 1, only one page exists.
			return SearchEngineFragment.newInstance();			
		}

		@Override
		public int getCount() {
			return 1;
		}
	}
	
}
