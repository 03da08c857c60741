/*
 * A three-page channel screen (local, global, all) that keeps a tab strip and a ViewPager in step.
 * A tab click calls selectTab and moves the pager, and a page change calls selectTab back.
 * selectTab recolors the labels, shows one indicator, stores the type in a static field, and asks
 * the matching page to update its random item. Every page gets one shared callback that reports
 * tab requests, scrolling and pull-to-refresh back here. A refresh starts a channel-list check
 * that stops the page's spinner when it ends. Bus events whose locked flag is true switch the add
 * button's icon according to whether a channel is open.
 */
package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.LockState;
import co.zalravel.data.model.ChannelCheck;
import co.zalravel.pcall.PcallHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.TelephonyAudioHelper;

public class ChannelTabFragment extends Fragment {

    public interface ChannelTabListener {
        void onTabSelected(int tabIndex);
    }

    private RelativeLayout localTab;
    private RelativeLayout globalTab;
    private RelativeLayout allTab;
    private TextView localLabel;
    private TextView globalLabel;
    private TextView allLabel;
    private View localIndicator;
    private View globalIndicator;
    private View allIndicator;
    private ViewPager viewPager;
    private ChannelPagerAdapter pagerAdapter;
    private ImageView addChannelButton;
    private ChannelTabListener tabListener;

    /**
     * Static, so every instance shares it. It holds "local", "global" or "all" once selectTab has
     * run for that index.
     */
    public static String selectedChannelType;
    private PcallState pcallManager = PcallState.getInstance();
    /**
     * Set to true only by a successful channel-list response. Nothing in this class resets it, so
     * after one success later refreshes skip the check.
     */
    private boolean channelChecked = false;

    public void setTabListener(ChannelTabListener listener) {
        this.tabListener = listener;
    }

    /**
     * One callback object shared by all three pages, set both in getItem and in instantiateItem.
     */
    private ChannelFragment.Callback scrollListener = new ChannelFragment.Callback() {
        @Override
        public void onTabRequested(int index) {
            if (tabListener != null) {
                tabListener.onTabSelected(index);
            }
        }

        @Override
        public void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The button is hidden only when the list is scrolled past its first item and the last
            // item is visible. For example, first 5, visible 10 and total 15 hides it. A short
            // list showing everything from item 0 keeps it visible.
            if (firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                addChannelButton.setVisibility(View.GONE);
            } else {
                addChannelButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRefresh() {
            // A network check starts only until one has succeeded, after which refreshes here do
            // nothing.
            if (!channelChecked) {
                checkChannelAndRefresh();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bus registration lasts from onCreate to onDestroy, which is longer than the view's
        // lifetime between onCreateView and destruction.
        BusHelper.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_category, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
    }

    private void bindViews(View v) {
        localTab = v.findViewById(R.id.local);
        localTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click updates the strip at once and then moves the pager. Moving the
                // pager also fires onPageSelected, which runs selectTab again for the same index.
                selectTab(0);
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
            }
        });
        globalTab = v.findViewById(R.id.global);
        globalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
                if (viewPager != null) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
        allTab = v.findViewById(R.id.all);
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
                if (viewPager != null) {
                    viewPager.setCurrentItem(2);
                }
            }
        });

        localLabel = v.findViewById(R.id.local_txt);
        globalLabel = v.findViewById(R.id.global_txt);
        allLabel = v.findViewById(R.id.all_txt);

        localIndicator = v.findViewById(R.id.base_line1);
        globalIndicator = v.findViewById(R.id.base_line2);
        allIndicator = v.findViewById(R.id.base_line3);

        // The adapter does not exist yet at this point, so this first call only styles the strip
        // and sets selectedChannelType to "local", skipping the page update.
        selectTab(0);

        // The pages are managed by the activity's fragment manager, not by this fragment's child
        // manager.
        pagerAdapter = new ChannelPagerAdapter(getActivity().getSupportFragmentManager());
        viewPager = v.findViewById(R.id.channel_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //ignore
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);

                // The page cache is filled in instantiateItem and may still be null, so this call
                // is guarded. The page is passed a null event.
                ChannelFragment cf = pagerAdapter.getChannelFragment(position);
                if (cf != null) {
                    cf.onPcallRefreshEvent(null);
                }
            }
        });

        addChannelButton = v.findViewById(R.id.add_channel_btn);
        addChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog choice follows the same isChannelOpen test that picks the button icon in
                // updateAddButton.
                if(pcallManager.isChannelOpen()) {
                    // An open channel leads to the update dialog, and no open channel leads to the
                    // add dialog.
                    PcallHelper.showUpdateChannelDialog(getActivity());
                }else {
                    PcallHelper.showAddChannelDialog(getActivity());
                }
            }
        });
    }

    /**
     * Indexes outside 0 to 2 match no case and change nothing. Each case styles one label and
     * indicator as selected and greys the other two.
     */
    private void selectTab(int pageIndex) {
        switch (pageIndex) {
            case 0:
                localLabel.setTextColor(getResources().getColor(R.color.bridge_bar_free));
                globalLabel.setTextColor(getResources().getColor(R.color.disabled));
                allLabel.setTextColor(getResources().getColor(R.color.disabled));
                localIndicator.setVisibility(View.VISIBLE);
                globalIndicator.setVisibility(View.GONE);
                allIndicator.setVisibility(View.GONE);

                selectedChannelType = "local";
                // The page is called only if the adapter exists and has already cached a fragment
                // for this position.
                if(pagerAdapter != null && pagerAdapter.getChannelFragment(0) != null) {
                    pagerAdapter.getChannelFragment(0).updateRandomItemVisibility();
                }
                break;
            case 1:
                localLabel.setTextColor(getResources().getColor(R.color.disabled));
                globalLabel.setTextColor(getResources().getColor(R.color.bridge_bar_free));
                allLabel.setTextColor(getResources().getColor(R.color.disabled));
                localIndicator.setVisibility(View.GONE);
                globalIndicator.setVisibility(View.VISIBLE);
                allIndicator.setVisibility(View.GONE);

                selectedChannelType = "global";
                if(pagerAdapter != null && pagerAdapter.getChannelFragment(1) != null) {
                    pagerAdapter.getChannelFragment(1).updateRandomItemVisibility();
                }
                break;
            case 2:
                localLabel.setTextColor(getResources().getColor(R.color.disabled));
                globalLabel.setTextColor(getResources().getColor(R.color.disabled));
                allLabel.setTextColor(getResources().getColor(R.color.bridge_bar_free));
                localIndicator.setVisibility(View.GONE);
                globalIndicator.setVisibility(View.GONE);
                allIndicator.setVisibility(View.VISIBLE);

                selectedChannelType = "all";
                if(pagerAdapter != null && pagerAdapter.getChannelFragment(2) != null) {
                    pagerAdapter.getChannelFragment(2).updateRandomItemVisibility();
                }
                break;
        }
    }


    /**
     * Each getItem call creates a new page. instantiateItem wires the shared callback into every page,
     * new or restored, and overwrites the cached reference. getChannelFragment returns the latest page
     * for a position, or null before one exists.
     */
    private class ChannelPagerAdapter extends FragmentPagerAdapter {

        public ChannelPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        /**
         * The newest fragment for each position, replaced on every getItem or instantiateItem
         * call. Each stays null until its page is first created or restored.
         */
        private Fragment localFragment;
        private Fragment globalFragment;
        private Fragment allFragment;

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // newInstance is given the same type string that selectTab writes to
                    // selectedChannelType for this index.
                    localFragment = ChannelFragment.newInstance("local");
                    if(localFragment instanceof ChannelFragment) {
                        ((ChannelFragment)localFragment).setCallback(scrollListener);
                    }
                    fragment = localFragment;
                    break;
                case 1:
                    globalFragment = ChannelFragment.newInstance("global");
                    if(globalFragment instanceof ChannelFragment) {
                        ((ChannelFragment)globalFragment).setCallback(scrollListener);
                    }
                    fragment = globalFragment;
                    break;
                case 2:
                    allFragment = ChannelFragment.newInstance("all");
                    if(allFragment instanceof ChannelFragment) {
                        ((ChannelFragment)allFragment).setCallback(scrollListener);
                    }
                    fragment = allFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored by the fragment manager skip getItem, so the cache and callback are set here.
            Object item = super.instantiateItem(container, position);
            // Only ChannelFragment items are cached. Any other item type is returned without a
            // callback and leaves the cached reference unchanged.
            if (item instanceof ChannelFragment) {
                ((ChannelFragment) item).setCallback(scrollListener);
                switch (position) {
                    case 0:
                        localFragment = (Fragment) item;
                        break;
                    case 1:
                        globalFragment = (Fragment) item;
                        break;
                    case 2:
                        allFragment = (Fragment) item;
                        break;
                }
            }
            return item;
        }

        @Override
        public int getCount() {
            // Three pages match the three switch cases. Any other position makes getItem return
            // null.
            return 3;
        }

        /**
         * The cast assumes the cache holds only ChannelFragment instances, which holds because
         * both getItem and instantiateItem store only those.
         */
        public ChannelFragment getChannelFragment(int position) {
            ChannelFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = (ChannelFragment)localFragment;
                    break;
                case 1:
                    fragment = (ChannelFragment)globalFragment;
                    break;
                case 2:
                    fragment = (ChannelFragment)allFragment;
                    break;
            }
            return fragment;
        }
    }

    private void updateAddButton() {
        // The same isChannelOpen test decides the add button's click action, so the icon and the
        // dialog stay consistent.
        if(pcallManager.isChannelOpen()) {
            addChannelButton.setImageResource(R.drawable.ic_main_setting);
        }else {
            addChannelButton.setImageResource(R.drawable.ic_main_newch);
        }
    }

    private void checkChannelAndRefresh() {
        // The page is read once and captured, so both callbacks stop the spinner on the page that
        // started the refresh even if the user swipes away before the response arrives.
        final ChannelFragment current = pagerAdapter.getChannelFragment(viewPager.getCurrentItem());
        // When offline, the spinner stops and a dialog shows, and channelChecked stays false so
        // the next refresh tries again.
        if (!TelephonyAudioHelper.isNetworkConnected()) {
            if (current != null) {
                current.stopRefreshing();
            }
            PremiumCallManager.showNoInternetDialog(getActivity());
            return;
        }
        PcallHelper.refreshChannelList(new BaseApi2.ErrorListener<ChannelCheck>() {
            @Override
            public void onResponse(ChannelCheck channelCheck) {
                if (current != null) {
                    current.stopRefreshing();
                }
                // The flag is set only on success. onError below leaves it false, so a failed
                // check is retried on the next refresh.
                channelChecked = true;
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (current != null) {
                    current.stopRefreshing();
                }
            }
        });
    }

    @com.squareup.otto.Subscribe
    public void onPcallRefreshEvent(LockState event) {
        // Null events and events with locked set to false are ignored. Only a locked event
        // refreshes the add button's icon.
        if (event != null) {
            if (event.locked) {
                updateAddButton();
            }
        }
    }
}
