package co.zalravel.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import co.zalravel.chat.ChatRecentList;
import co.zalravel.ui.fragment.ChatHistoryFragment;

public class ChatPagerAdapter extends FragmentPagerAdapter {
    private boolean showAll;

    public ChatPagerAdapter(FragmentManager fragmentManager, boolean showAll) {
        super(fragmentManager);
        this.showAll = showAll;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page is built from the recent-list item at the same index, so pages follow
        // ChatRecentList order and its count.
        return new ChatHistoryFragment(ChatRecentList.getInstance().getItem(position), showAll, position);
    }

    @Override
    public int getCount() {
        return ChatRecentList.getInstance().getCount();
    }

    /**
     * A page is known by its item, so a reloaded list, whose items are new, gets new pages, and
     * pages of appended items keep theirs.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(ChatRecentList.getInstance().getItem(position));
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
