/*
 * Shows one of four fragments, picked by the page extra, each with its own action bar title, and
 * turns off the enter and exit transition animations. On a fresh start the fragment is added to
 * the content view; on recreation the restored fragment is kept instead.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import co.zalravel.R;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.fragment.SettingsFragment;

/**
 * NavigationActivity
 * 항행액티비티  */

public class NavigationActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animation resources disables the transition into this screen; finish does
        // the same on the way out.
        overridePendingTransition(0, 0);

        // A missing extra gives 0, the friend search page.
        int page = getIntent().getIntExtra("page", 0);
        Fragment fragment;
        String title;

        setContentView(R.layout.activity_navigation);

        // Determine fragment and title
        switch (page) {
            case 1:
                title = getString(R.string.main_recent);
                fragment = new RecentFragment();
                break;
            case 2:
                title = getString(R.string.premium_call);
                fragment = new KeypadFragment();
                break;
            case 3:
                title = getString(R.string.main_setting);
                fragment = new SettingsFragment();
                break;
            // default sits just before case 0, so any unknown page number falls through to the
            // search fragment and its title.
            default:
            case 0:
                title = getString(R.string.main_friend);
                fragment = new SearchFragment();
                break;
        }

        // Set action bar
        setActionBarTitle(title);

        // Attach fragment; a recreated activity already has its restored fragment
        if (savedInstanceState != null) {
            // The new fragment instance is discarded here, but the title has already been applied
            // above.
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_view, fragment);
        // commitAllowingStateLoss avoids the exception that a plain commit throws if the state has
        // already been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that leaving the screen is also not animated.
        overridePendingTransition(0, 0);
    }
}
