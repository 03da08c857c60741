/*
 * Lists contact groups from ContactCache, showing the full sectioned list when the keyword is
 * empty and filtered online groups while one is typed. Every keystroke and every contact, favorite
 * or block event reruns the search directly, and a profile event refreshes only the self row.
 * While the cache is loading or SyncManager is syncing, showResults shows progress and reposts a
 * ReloadTask every 2 seconds until the data can be shown. Pull-to-refresh starts a sync and checks
 * after 30 seconds whether to stop the indicator. The first time the adapter shows its empty row,
 * one sync is started automatically.
 */
package co.zalravel.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.zalravel.R;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.BlockListChangedEvent;
import co.zalravel.bus.event.FavoriteChangeEvent;
import co.zalravel.bus.event.MyProfileChangeEvent;
import co.zalravel.bus.event.ContactsChangedEvent;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {
    private EditText searchInput;
    private ListView resultList;
    private FriendListAdapter resultAdapter;
    private View emptyView;
    private View progressView;
    private SwipeRefreshLayout refreshLayout;
    private View firstInfoView;
    /**
     * Ensures showResults starts at most one automatic sync per fragment instance.
     */
    boolean initialFetchDone = false;
    public static final String TAG = SearchFragment.class.getSimpleName();

    private Handler handler;
    /**
     * A single reused retry task, so removeCallbacks followed by postDelayed keeps at most one
     * retry queued. onDestroy removes it.
     */
    private Runnable pendingReload = new ReloadTask();

    /**
     * getInstance creates this lazily and then returns the same fragment, while newInstance always
     * creates a new one.
     */
    private static SearchFragment instance;

    public SearchFragment() {
    }

    public SearchFragment(Bundle args) {
        super();
        setArguments(args);
    }

    public static SearchFragment getInstance() {
        if (instance == null) {
            instance = new SearchFragment();
        }
        return instance;
    }

    public static SearchFragment newInstance(Bundle args) {
        SearchFragment fragment = new SearchFragment(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BusHelper.register(this);
        View rootView = inflater.inflate(R.layout.fragment_search, null);
        setupViews(rootView);
        // While loading or syncing, the progress view shows straight away. Otherwise, a cache with
        // no named contacts starts a sync.
        if(ContactCache.getInstance().isLoading() || SyncManager.syncing) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            if (ContactCache.getInstance().getNamedCount() == 0) {
                SyncManager.sync();
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        if (handler != null) {
            // Drops any queued retry so that reload does not run after destroy.
            handler.removeCallbacks(pendingReload);
        }
        super.onDestroy();
    }

    private void performSearch(String keyword) {
        // With an empty keyword the online list is passed but search is false, so showResults
        // ignores it and rebuilds every section from the cache.
        if (StringUtils.isEmptyOrNull(keyword)) {
            List<ChatThread> onlines = ContactCache.getInstance().getOnlineGroups();
            showResults(onlines, false);
        } else {
            ContactCache contactCache = ContactCache.getInstance();
            List<ChatThread> onlines = contactCache.getOnlineGroups();
            // Only online groups are filtered, so a keyword never matches groups outside that
            // list.
            List<ChatThread> results = contactCache.filterGroups(onlines, keyword);
            showResults(results, true);
        }
    }

    private String getKeyword() {
        return searchInput != null ? searchInput.getText().toString() : null;
    }

    private void initViews(View rootView) {
        resultList = (ListView) rootView.findViewById(R.id.search_list);
        searchInput = (EditText) rootView.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reloads synchronously on each change, with no delay.
                reload();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        progressView = rootView.findViewById(R.id.search_progress);
        ContactCache contactCache = ContactCache.getInstance();
        resultAdapter = new FriendListAdapter(getActivity(), getActivity().getLayoutInflater(),
                contactCache.createSelfGroup(),
                contactCache.getBridgeGroups(),
                contactCache.getRecentGroups(),
                contactCache.getOnlineGroups(),
                0,
                new View(getActivity()));
        emptyView = rootView.findViewById(R.id.search_list_empty);
        firstInfoView = rootView.findViewById(R.id.search_frist_info);
        resultList.setFastScrollEnabled(true);
        // The adapter is attached here only if the cache is ready and has rows. Otherwise
        // showResults attaches it later, once resultList still has no adapter.
        if(!contactCache.isLoading() && !resultAdapter.isEmptyRowShown()) {
            resultList.setAdapter(resultAdapter);
        }

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.search_refresh);
        Resources res = getResources();
        refreshLayout.setColorSchemeColors(res.getColor(R.color.progress_color1),
                res.getColor(R.color.progress_color2),
                res.getColor(R.color.progress_color1),
                res.getColor(R.color.progress_color2));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SyncManager.sync();
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Stop the refresh indicator after a timeout unless a sync is still running
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!SyncManager.syncing)
                            hideRefreshing();
                    }
                }, 30000);
            }
        });
    }

    private void setupViews(View rootView) {
        initViews(rootView);
    }

    private void notifyAdapterChanged() {
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Update list result
     */
    private void showResults(List<ChatThread> result, boolean search) {
        // Results are not shown mid-load. Progress is shown and a retry in 2 seconds is queued
        // instead.
        if(ContactCache.getInstance().isLoading() || SyncManager.syncing) {
            showProgress();
            return;
        }
        if (resultList != null && resultList.getAdapter() == null) {
            resultList.setAdapter(resultAdapter);
        }
        if (resultAdapter != null) {
            ContactCache contactCache = ContactCache.getInstance();
            List<ChatThread> empty = new ArrayList<>();
            // In search mode the self group is null, the three section lists are empty, and the
            // matches go in the last slot.
            if (search) {
                resultAdapter.setContacts(null, empty, empty, empty, result);
            } else {
                resultAdapter.setContacts(contactCache.createSelfGroup(),
                        contactCache.getBridgeGroups(),
                        contactCache.getRecentGroups(),
                        contactCache.getOnlineGroups(),
                        empty);
            }
        }
        if(progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if(firstInfoView != null) {
            firstInfoView.setVisibility(View.GONE);
        }
        // The first time the empty row appears, a sync is started and the refresh indicator and
        // empty view are left as they are. Every later call updates them.
        if (resultAdapter.isEmptyRowShown() && !initialFetchDone) {
            initialFetchDone = true;
            SyncManager.sync();
        } else {
            hideRefreshing();
            updateEmptyView();
            notifyAdapterChanged();
        }
    }

    private void updateEmptyView() {
        // The empty view appears only when a keyword is typed and nothing matched.
        if (!StringUtils.isEmptyOrNull(getKeyword()) && resultAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshProfile() {
        if (resultList != null && resultAdapter != null) {
            // Replaces just the self group row, leaving the rest of the list as it is.
            resultAdapter.updateContact(ContactCache.getInstance().createSelfGroup());
            resultAdapter.notifyDataSetChanged();
        }
    }

    public void reload() {
        performSearch(getKeyword());
    }

    private class ReloadTask implements Runnable {
        @Override
        public void run() {
            reload();
        }
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        if(handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing any queued copy before posting keeps at most one retry pending, so repeated
        // calls push the retry back rather than stacking retries.
        if(pendingReload == null) {
            pendingReload = new ReloadTask();
        } else {
            handler.removeCallbacks(pendingReload);
        }
        // Retry once loading or syncing may have finished
        handler.postDelayed(pendingReload, 2000);
    }

    private void hideRefreshing() {
        if(refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @com.squareup.otto.Subscribe
    public void onSyncEvent(ContactsChangedEvent event) {
        // Bus events can arrive while the fragment is detached, so those events are ignored.
        if (getActivity() == null) return;
        reload();
    }

    @com.squareup.otto.Subscribe
    public void changeFavoriteEvent(FavoriteChangeEvent event) {
        if (getActivity() == null) return;
        reload();
    }

    @com.squareup.otto.Subscribe
    public void changeMyProfileEvent(MyProfileChangeEvent event) {
        if (getActivity() == null) return;
        refreshProfile();
    }

    @com.squareup.otto.Subscribe
    public void onBlockChangeEvent(BlockListChangedEvent event) {
        if (getActivity() == null) return;
        reload();
    }
}
