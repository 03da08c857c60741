/*
 * Shows a `ViewPager` whose `FragmentStatePagerAdapter` supplies a single page, a `SearchFragment`
 * created with a null argument. `onCreate` sets the layout, then `setupPager` attaches the adapter
 * using the support fragment manager.
 */
package co.zalravel.dev;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import co.zalravel.R;
import co.zalravel.ui.fragment.SearchFragment;

public class NewFriendActivity extends FragmentActivity {
    public static final String TAG = NewFriendActivity.class.getSimpleName();

    private ViewPager pager;
    private FriendPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager_defaul);

        setupPager();

    }

    private void setupPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter takes the support `FragmentManager` because this activity and its fragments
        // come from the support library.
        pagerAdapter = new FriendPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
    }

    private class FriendPagerAdapter extends FragmentStatePagerAdapter {

        public FriendPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            // The index is ignored, and each call builds a new fragment. The state adapter calls
            // this only when a page needs a fragment it does not already hold.
            return SearchFragment.newInstance(null);
        }

        @Override
        public int getCount() {
            // With a count of 1, the pager only ever asks for index 0.
            return 1;
        }
    }
}
