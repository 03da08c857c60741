/*
 * Hosts a single-page ViewPager whose only page is a VoiceSearchFragment, under the voice
 * action-bar colors, and keeps a static reference to the live instance for initLayout.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import co.zalravel.R;
import co.zalravel.ui.fragment.VoiceSearchFragment;

public class VoiceSearchActivity extends BaseActionBarActivity {

	public static final String TAG = VoiceSearchActivity.class.getSimpleName();

	private ViewPager pager;
	private SearchPagerAdapter pagerAdapter;
	private static VoiceSearchActivity instance;

	/**
	 * Returns the most recently created instance, or null once it has been destroyed.
	 */
	public static VoiceSearchActivity initLayout() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
	}

	private void setupView() {

		// ContentView
		setContentView(R.layout.activity_pager_defaul);

		// ActionBar setting
		setActionBarBackground(R.color.bridge_bar_voice);
		setActionBarTitle(getString(R.string.bridge_voice_send));

		setupPager();

		// Set only after the layout and pager exist, so initLayout never returns an instance whose
		// views are not yet built.
		instance = this;
	}

	@Override
	protected void onDestroy() {
		// Only clears the reference if it still points to this activity, so destroying an older
		// instance does not erase a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void setupPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * Delegates to the inherited setInputField with the caller's field.
	 */
	public void searchWith(EditText inputField) {
		setInputField(inputField);
	}

	/**
	 * Always reports one page and builds a new VoiceSearchFragment with a null argument whenever
	 * the pager asks for it.
	 */
	private class SearchPagerAdapter extends FragmentStatePagerAdapter {

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return VoiceSearchFragment.newInstance(null);
		}

		@Override
		public int getCount() {
			return 1;
		}

	}
}
