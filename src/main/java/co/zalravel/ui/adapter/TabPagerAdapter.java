/*
 * Serves a fixed pair of pages, a chat page at position 0 and a profile page at any other
 * position. The showAll argument is not stored.
 */
package co.zalravel.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.zalravel.ui.fragment.ChatPageFragment;
import co.zalravel.ui.fragment.ChatProfileFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private ChatPageFragment firstFragment;
    private ChatProfileFragment secondFragment;

    public TabPagerAdapter(FragmentManager fragmentManager, boolean showAll) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Both fragments are created on the first getItem call and then returned again for every
        // later call.
        if (firstFragment == null) {
            firstFragment = new ChatPageFragment();
        }
        if (secondFragment == null) {
            secondFragment = new ChatProfileFragment();
        }
        return (position == 0) ? firstFragment : secondFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
