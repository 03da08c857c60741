/*
 * Searches as the user types, combining local contact groups filtered from ContactCache with paged
 * shop results from the search_engine endpoint. Each text change resets paging and clears the
 * list, then schedules a SearchTask 200 ms later on the main handler. Scrolling near the end of
 * the list schedules the next page the same way. The task picks a location, sends the request, and
 * merges the response into the adapter. The fields currentPage, searching, searchExhausted and
 * pendingSearch carry the paging state between the task, its callbacks and the scroll listener.
 * Location updates are requested when the view is created and removed in onDestroy.
 */
package co.zalravel.ui.fragment;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.data.ContactCache;
import co.zalravel.data.Shop;
import co.zalravel.data.model.SearchResult;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.LocationHelper2;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.adapter.FriendShopAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchEngineFragment extends Fragment implements LocationListener {
    /**
     * Bound to the main looper, so delayed searches and the view updates they make run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private FriendShopAdapter adapter;

    private EditText searchInput;
    private View deleteButton;
    private ListView searchList;
    private View locationLayout;
    private View emptyView;
    private View progressView;
    private View loadingFooter;
    /**
     * The most recently scheduled task. scheduleSearch cancels and replaces it, and a response or
     * error clears it.
     */
    private SearchTask pendingSearch;
    /**
     * Sent as the "page" parameter. It is 0 after resetSearch and rises by one after each
     * successful response, so the first response replaces the shop list and later ones append to
     * it.
     */
    private int currentPage;

    /**
     * Seeded by initLocation from the helper's last known fix, then replaced by onLocationChanged.
     * A new value only affects the next search.
     */
    private Location lastLocation;

    /**
     * searchExhausted is set when a page returns no rows and blocks further pages until
     * resetSearch. searching is set in scheduleSearch and cleared when a response or an error
     * arrives.
     */
    private boolean searchExhausted = false;
    private boolean searching = false;

    public static final String TAG = SearchEngineFragment.class.getSimpleName();
    public static final BridgeApplication application = BridgeApplication.getInstance();

    public static SearchEngineFragment newInstance() {
        return new SearchEngineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registers this fragment for location updates before the views exist, so lastLocation may
        // already be set when the first search runs.
        initLocation();
        View rootView = inflater.inflate(R.layout.fragment_search_engine, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with requestUpdates in initLocation.
        LocationHelper2.getInstance(getActivity()).removeUpdates(this);
    }

    private String getKeyword() {
        // Returns null until initSearchInput has bound the input field.
        return searchInput != null ? searchInput.getText().toString() : null;
    }

    /**
     * A one-shot search. The cancelled flag is checked in run, in search and in both network
     * callbacks, so a task that has been replaced cannot overwrite newer results when its response
     * arrives late.
     */
    private class SearchTask implements Runnable {
        private boolean cancelled = false;

        private SearchTask() {
        }

        public void run() {
            if(adapter == null) return;
            if(cancelled) return;
            String keyword = getKeyword();
            // An empty keyword sends no request. It clears the list, hides the footer and lets
            // updateEmptyState decide between the location banner and a blank screen.
            if (StringUtils.isEmptyOrNull(keyword)) {
                adapter.clearAll();
                notifyAdapterChanged();
                showLoading(false);
                updateEmptyState();
            } else {
                // Location choice. With no fix and the provider off, the task searches at (0,0),
                // which search treats as no coordinates. With no fix but the provider on, it asks
                // for a fix first. Otherwise it uses the last fix.
                if (lastLocation == null && !LocationHelper2.getInstance(getActivity()).isProviderEnabled()) {
                    search(new LatLng(0, 0));
                } else if (lastLocation == null) {
                    search(null);
                } else {
                    search(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                }
                // Local group matches are set only when the cache is not loading. The adapter's
                // current shops are passed back in, so shop results already shown are kept. The
                // response handler later passes adapter.getFriends(), so the two halves combine in
                // the adapter.
                if (!ContactCache.getInstance().isLoading()) {
                    List<ChatThread> groups = ContactCache.getInstance().getGroups();
                    List<ChatThread> results = ContactCache.getInstance().filterGroups(groups, keyword);
                    if (!cancelled) {
                        updateResults(results, adapter.getShops());
                    }
                }
            }
        }

        /**
         * Sends one page request for the current keyword. A null location defers the request until
         * a fix arrives, and the callback then re-enters this method with coordinates.
         */
        private void search(final LatLng loc) {
            // No location yet: request one and search once it arrives
            if(loc == null) {
                LocationHelper2.getInstance(getActivity()).requestLocation(new LocationHelper2.LocationCallback() {
                    @Override
                    public void onLocationReceived(android.location.Location location) {
                        if(location != null) {
                            search(new LatLng(location.getLatitude(), location.getLongitude()));
                        }
                    }
                });
                return;
            }
            // Skips the request when paging is exhausted, the task was replaced, or the fragment
            // is detached.
            if(searchExhausted) return;
            if(cancelled) return;
            if(getActivity() == null) return;
            Map<String, String> params = new HashMap<>();
            String keyword = getKeyword();
            params.put("keyword", keyword);

            Log.d(TAG, "Do search for: " + keyword);
            // Coordinates are sent only when both are non-zero. A LatLng(0,0) fallback, or a fix
            // exactly on the equator or the prime meridian, sends only the keyword and the page.
            if (loc.latitude != 0 && loc.longitude != 0) {
                // y carries the latitude and x carries the longitude.
                params.put("y", "" + loc.latitude);
                params.put("x", "" + loc.longitude);
            }
            params.put("page", "" + currentPage);
            Log.d(TAG, "currentPage: " + currentPage);
            String url = getString(R.string.search_engine);
            ApiClient.sendRequest(1, url, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Search result: " + response);
                    // The progress view is hidden before the cancelled check, so it is cleared
                    // even for a task that has been replaced.
                    progressView.setVisibility(View.GONE);
                    if(cancelled) return;
                    Gson gson = new Gson();
                    SearchResult result = gson.fromJson(response, SearchResult.class);
                    // A page with no rows, or no rows field at all, marks the search exhausted, so
                    // loadNextPage stops until the next resetSearch.
                    if(result.rows == null || result.rows.size() == 0) {
                        searchExhausted = true;
                        showLoading(false);
                    }
                    List<Shop> shopList = new ArrayList<>();
                    if(result.rows != null) {
                        for(SearchResult.Row row : result.rows) {
                            Shop shop = new Shop(row);
                            shopList.add(shop);
                        }
                    }
                    searching = false;
                    // Page 0 replaces the shops, and later pages append to the adapter's list. For
                    // example, page 0 returns 10 shops and currentPage becomes 1. A scroll then
                    // loads page 1 with 10 more, 20 are shown, and currentPage becomes 2.
                    if(currentPage <= 0) {
                        updateResults(adapter.getFriends(), shopList);
                    } else {
                        List<Shop> oldList = adapter.getShops();
                        oldList.addAll(shopList);
                        updateResults(adapter.getFriends(), oldList);
                    }
                    currentPage++;

                    // Cleared so the next scheduleSearch does not try to cancel a task that has
                    // already finished.
                    pendingSearch = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressView.setVisibility(View.GONE);
                    if(cancelled) return;
                    // Clearing searching lets the scroll listener try again. currentPage is
                    // unchanged, so the retry asks for the same page.
                    searching = false;
                    showLoading(false);
                    pendingSearch = null;
                }
            }, true);
        }

        public void cancel() {
            this.cancelled = true;
        }
    }

    private void initLocation() {
        LocationHelper2 locationHelper2 = LocationHelper2.getInstance(getActivity());
        locationHelper2.requestUpdates(this);
        if (locationHelper2.getLastLocation() != null) {
            lastLocation = locationHelper2.getLastLocation();
        }
    }

    private void initResultList(View rootView) {
        searchList = (ListView) rootView.findViewById(R.id.search_list);

        // Footer spinner shown by showLoading while a page is pending.
        loadingFooter = getActivity().getLayoutInflater().inflate(R.layout.loading_progress, null);
        loadingFooter.setVisibility(View.GONE);

        locationLayout = rootView.findViewById(R.id.search_list_location);
        emptyView = rootView.findViewById(R.id.search_list_empty);
        progressView = rootView.findViewById(R.id.search_progress);

        // The GPS banner is hidden when location is enabled or the user has ticked the dismiss
        // checkbox.
        boolean locationViewed = SpUtils.getBooleanOrDefault("gps_message_viewing", false);
        if (LocationHelper2.getInstance(getActivity()).isProviderEnabled() || locationViewed) {
            locationLayout.findViewById(R.id.search_list_location_layout).setVisibility(View.GONE);
        } else {
            locationLayout.findViewById(R.id.search_list_location_layout).setVisibility(View.VISIBLE);
        }

        locationLayout.findViewById(R.id.search_gps_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocationHelper2.openLocationSettings(getActivity());
                // Hides the banner immediately after opening the system location settings.
                locationLayout.findViewById(R.id.search_list_location_layout).setVisibility(View.GONE);
            }
        });

        ((CheckBox) locationLayout.findViewById(R.id.search_gps_close)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The stored flag is read both here at setup and in updateEmptyState.
                SpUtils.putBoolean2("gps_message_viewing", isChecked);
            }
        });

        // The footer is added before setAdapter, because older ListView versions accept footers
        // only before an adapter is set.
        searchList.addFooterView(loadingFooter);

        adapter = new FriendShopAdapter(getActivity(), getActivity().getLayoutInflater(), null, null);
        searchList.setAdapter(adapter);

        searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list is close to its end
                if (firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    private void initSearchInput(View rootView) {
        searchInput = (EditText) rootView.findViewById(R.id.search_input);
        deleteButton = rootView.findViewById(R.id.search_delete);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every edit restarts at page 0 and empties the list before the new search is
                // scheduled.
                resetSearch();
                if (charSequence != null && !StringUtils.isEmptyOrNull(charSequence.toString())) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rootView.findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput != null) {
                    // Setting empty text triggers onTextChanged, which resets the search and
                    // clears the results.
                    searchInput.setText("");
                }
            }
        });
    }

    private void initViews(View rootView) {
        initSearchInput(rootView);
        initResultList(rootView);
    }

    /**
     * The previous task is both removed from the queue and flagged as cancelled, because it may
     * already have run and still have a request in flight.
     */
    private void scheduleSearch() {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch.cancel();
        }
        showLoading(true);
        // Stays set until a response or error arrives, which blocks loadNextPage from stacking
        // further page requests.
        searching = true;
        pendingSearch = new SearchTask();
        // Short delay so that quick typing triggers only one search
        handler.postDelayed(pendingSearch, 200);
    }

    /**
     * Both guards stop repeated onScroll calls from requesting past the last page or while a page
     * is pending.
     */
    private void loadNextPage() {
        if(searchExhausted) return;
        if(searching) return;
        scheduleSearch();
    }

    private void resetSearch() {
        searchExhausted = false;
        // Page 0 makes the next response replace the shop list rather than append to it.
        currentPage = 0;
        if(adapter != null) {
            adapter.clearAll();
            notifyAdapterChanged();
        }
        scheduleSearch();
    }

    private void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showLoading(boolean show) {
        if (searchList != null) {
            if (show) {
                loadingFooter.setVisibility(View.VISIBLE);
            } else {
                loadingFooter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the adapter data first, so that updateEmptyState sees the new row count.
     */
    private void updateResults(List<ChatThread> list, List<Shop> shopList) {
        if (adapter != null) {
            adapter.setData(list, shopList);
        }
        updateEmptyState();
        notifyAdapterChanged();
    }

    /**
     * With an empty keyword, the location banner is shown only if location is off and the banner
     * has not been dismissed. Otherwise all three views are hidden. With a keyword and no rows,
     * the progress view shows while searching and the empty view shows after the search ends. With
     * rows, all three are hidden.
     */
    private void updateEmptyState() {
        boolean keywordEmpty = StringUtils.isEmptyOrNull(getKeyword());
        boolean locationViewed = SpUtils.getBooleanOrDefault("gps_message_viewing", false);
        if (keywordEmpty && !LocationHelper2.getInstance(getActivity()).isProviderEnabled() && !locationViewed) {
            locationLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        } else if (keywordEmpty) {
            locationLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        } else if (adapter.getCount() == 0) {
            if (searching) {
                locationLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                locationLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        } else {
            locationLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix, which the next SearchTask reads.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
