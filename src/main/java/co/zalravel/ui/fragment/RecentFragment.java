/*
 * Shows the call history list from CallHistoryManager. For users whose stored country is "KR", it
 * adds a hot call header built from the CallRecord the application returns. Views are built in
 * onCreateView and setupViews, and the list is refreshed in onStart. onResume rebuilds the header
 * each time, sends a call-duration log to the campaign API after a hot call, and starts a task
 * that clears the RecentListAdapter click block. The static fields activity and instance point to
 * the live fragment; they are set in onCreateView and cleared in onDestroyView, while getInstance
 * keeps a separate, lazily created object.
 */
package co.zalravel.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallHistoryManager;
import co.zalravel.data.CallRecord;
import co.zalravel.data.CallRecord2;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.adapter.RecentListAdapter;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentFragment extends Fragment  {

    public static final String TAG = RecentFragment.class.getSimpleName();
    
    static final BridgeApplication app = BridgeApplication.getInstance();
    
    /**
     * Static and shared by all callers. For a date in March on the 7th this gives "03/07", and the
     * time pattern gives an AM/PM marker followed by the hour and minute, such as "PM 02:05".
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("a hh:mm");
    
    /**
     * Set only by getInstance; it is unrelated to the instance field, which onCreateView assigns.
     */
    private static RecentFragment sInstance = null;
    public static FragmentActivity activity = null;
    public static RecentFragment instance = null;
    
    ListView listView;
    public ArrayList<CallRecord2> recentCalls;
    private CallHistoryManager callLogRepo = null;
    private RecentListAdapter adapter;
    private View emptyView;
    
    /**
     * Becomes true 3000 ms after the hot call row is tapped. Together with pendingCallTime, it
     * triggers the duration log on a later onResume.
     */
    private boolean clickedHotCall;
    private String campaignId, avgRate, reviewCount, bizAddress, bizLatitude, bizLongitude;
    private String callCount, bizTime;
    private TextView hotCallName, hotCallTitle, hotCallPhone, hotCallRate, hotCallCount;
    private BridgeNetworkImageView hotCallImage;
    /**
     * Records whether headerLayout is currently attached to listView, so that onResume either adds
     * the header for the first time or replaces it.
     */
    private boolean headerAdded;
    private View hotCallView, hotCallHeader;
    private LinearLayout headerLayout;
    private boolean supportsHeaderView;
    public static String[] campaignImages;
    /**
     * Read as milliseconds by onResume; each tap on the hot call row resets it to null.
     */
    public String pendingCallTime;
    private CallRecord userInfo;

    public static RecentFragment getInstance() {
        if (sInstance == null) {
            sInstance = new RecentFragment();
        }
        return sInstance;
    }
    
    public static boolean isInstanceCreated() {
        return sInstance != null;
    }
    
    @Override    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // updateDataList and notifyAdapterChanged rely on this static field rather than on
        // getActivity.
        activity = getActivity();
        instance = this;

        // The hot call header is only built when the device is on API 14 or later.
        if (Build.VERSION.SDK_INT >= 14) {
            supportsHeaderView = true;
        } else {
            supportsHeaderView = false;
        }
        setHasOptionsMenu(true);
        
        callLogRepo = CallHistoryManager.getInstance(getActivity());

        // The adapter receives this same reference, so the fragment and the adapter work on one
        // list.
        recentCalls = callLogRepo.getRecords(); 
        adapter = new RecentListAdapter(getActivity(), R.layout.row_recent_item, recentCalls);
        
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);

        userInfo = app.getHotCallAddress();
        // Reset because listView is created fresh with each new view, so no header is attached to
        // it yet.
        headerAdded = false;
        setupViews(rootView);
        
        return rootView;      
    }
    
    @Override
    public void onStart() {
        // Refreshes the list before super.onStart. Any exception is ignored, so a failed refresh
        // leaves the old list on screen.
        try {
            updateDataList(activity);
        }
        catch(Exception e) {
            
        }
        super.onStart();
    }

    @SuppressLint("InflateParams")
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "resume");

        Log.d("preventClick", "onResume 검사 true면 async로 가야함: " + RecentListAdapter.callBlocked);
        // Starts the background task that lifts the block after 800 ms, so list clicks are enabled
        // again once the screen returns.
        if (RecentListAdapter.callBlocked == true) {
            new PreventClickResetTask().execute();
        }

        userInfo = app.getHotCallAddress();
        Log.d(TAG, "HC_addr: " + userInfo);
        // The header needs all three: country "KR", a hot call record, and API 14 or later. Both
        // views are inflated anew on every resume.
        if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") && userInfo != null && supportsHeaderView) {
            String supplyId = userInfo.sipExtra;
            loadCampaignInfo(supplyId);
            hotCallHeader = getActivity().getLayoutInflater().inflate(R.layout.fragment_recent_hot_call_header, null);
            hotCallView = getActivity().getLayoutInflater().inflate(R.layout.fragment_recent_hot_call, null);

            hotCallView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            if (headerAdded == false) {
                headerLayout.addView(hotCallHeader);
                headerLayout.addView(hotCallView);
                // Before API 19, ListView accepts addHeaderView only while no adapter is set, so
                // the adapter is removed, the header added, and the adapter set again.
                if (Build.VERSION.SDK_INT < 19) {
                    listView.setAdapter(null);
                    listView.addHeaderView(headerLayout);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    listView.addHeaderView(headerLayout);
                }
                headerAdded = true;

            } else {
                // On later resumes, the old header is detached and its children replaced with the
                // freshly inflated views before it is re-added.
                listView.removeHeaderView(headerLayout);
                headerLayout.removeAllViews();
                headerLayout.addView(hotCallHeader);
                headerLayout.addView(hotCallView);
                if (Build.VERSION.SDK_INT < 19) {
                    listView.setAdapter(null);
                    listView.addHeaderView(headerLayout);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    listView.addHeaderView(headerLayout);
                }
            }
            hotCallImage = (BridgeNetworkImageView) hotCallView.findViewById(R.id.hot_call_img);
            hotCallName = (TextView) hotCallView.findViewById(R.id.hot_call_name);
            hotCallTitle = (TextView) hotCallView.findViewById(R.id.hot_call_title);
            hotCallPhone = (TextView) hotCallView.findViewById(R.id.hot_call_phone_number);
            hotCallRate = (TextView) hotCallView.findViewById(R.id.hot_call_avg_rate);
            hotCallCount = (TextView) hotCallView.findViewById(R.id.hot_call_number_calls);

            hotCallView.findViewById(R.id.hot_cal_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingCallTime = null;
                    // Dials the number in sipDomain; clickedHotCall is only set after the 3000 ms
                    // delay.
                    CallUtils.placeCall(getActivity(), userInfo.sipDomain);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickedHotCall = true;
                        }
                    }, 3000);
               }
            });

            // Loads a round image from sipRealm when present; otherwise a bundled drawable is
            // shown.
            if (userInfo.sipRealm != null) {
                ApiClient.loadCircleImage(userInfo.sipRealm, hotCallImage, 4);
            } else {
                hotCallImage.setBackgroundResource(R.drawable.hot_call_profile);
            }
            // Fills the views from the record: name from sipUserName, title from sipPassword,
            // formatted phone from sipDomain, rate from sipTransport, count from sipProxy.
            hotCallName.setText(userInfo.sipUserName);
            hotCallTitle.setText(userInfo.sipPassword);
            hotCallPhone.setText(PhoneNumberTools.formatDisplayNumber(userInfo.sipDomain));
            hotCallRate.setText(userInfo.sipTransport);
            hotCallCount.setText(userInfo.sipProxy);
            adapter.notifyDataSetChanged();

            campaignId = userInfo.sipExtra;
            // For example, a pendingCallTime of "7500" gives 7500 / 1000 = 7, which is more than
            // 6, so 7 seconds are logged against the number of the first recent call. "6999" gives
            // 6 and nothing is sent. A non-numeric value throws NumberFormatException.
            if (clickedHotCall == true && pendingCallTime != null) {
                clickedHotCall = false;
                int inSeconds = Integer.valueOf(Integer.valueOf(pendingCallTime) / 1000);
                if (inSeconds > 6) {
                    sendHotCallLog(recentCalls.get(0).number, String.valueOf(inSeconds), true);
                }
            }
        }
        // Removes a header added on an earlier resume once there is no hot call record.
        if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR") && userInfo == null && headerAdded == true) {
            headerAdded = false;
            listView.removeHeaderView(headerLayout);
            headerLayout.removeAllViews();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
       super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once activity is null, updateDataList returns early until the next onCreateView.
        // notifyAdapterChanged guards against the null adapter.
        activity = null;
        instance = null;
        adapter = null;
    }

    public static ArrayList<CallRecord2> getRecentCalls() {
        // Returns null while no fragment view exists.
        return instance != null ? instance.recentCalls : null;
    }
    
    private void setupViews(View rootView) {
        headerLayout = new LinearLayout(getActivity());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        listView = (ListView)rootView.findViewById(R.id.listview_recent_call);
        listView.setAdapter(adapter);
        // Returning false leaves long presses unconsumed.
        listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        emptyView = rootView.findViewById(R.id.recent_list_empty);
    }
    
    public void updateDataList(final Context context) {
        Log.d(TAG, "updateDataList");
        // Returns without doing anything when either the static activity or the passed context is
        // null.
        if (activity == null || context == null) {
            return;
        }


        if (callLogRepo != null) {
            // recentCalls is not reassigned here; the adapter is only told to redraw.
            callLogRepo.loadRecords();
        }

        if (activity != null) {
            notifyAdapterChanged();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (emptyView != null) {
                    // The empty view is shown only for a list that exists and is empty; a null
                    // list hides it.
                    if (recentCalls != null && recentCalls.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
    
    public void notifyAdapterChanged() {
        // Needs the static activity to be non-null; updateDataList checks this before calling.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void loadCampaignInfo(String supplyID) {
            final Map<String, String> params = new HashMap<String, String>();
            // Sends the campaign id under "_id" through the retrying POST helper.
            params.put("_id", supplyID);
            String api = app.getApplicationContext().getString(R.string.campaign_info);
            ApiClient.postParamsRetry(api, params, new Response.Listener<String>() {
                @Override
                    public void onResponse(String res) {
                    try {
                        Log.d(TAG, "res campaign info: " +res);
                        JSONObject json = new JSONObject(res);
                        int resultCode = json.getInt("result");
                        // Both campaign requests in this class treat a result of 1000 as success.
                        if(resultCode == 1000) {
                            if(!json.isNull("row")){
                                JSONObject jsonRow = json.getJSONObject("row");
                                JSONArray images = jsonRow.getJSONArray("images");
                                int arraySize = images.length();
                                // An empty image array stores null rather than a zero-length
                                // array.
                                if (arraySize == 0) {
                                    campaignImages = null;
                                } else {
                                    campaignImages = new String[arraySize];
                                    for (int pos = 0; pos < arraySize; pos++) {
                                        String image = images.get(pos).toString();
                                        campaignImages[pos] = image;
                                    }
                                }
                                // getString throws JSONException when the key is absent. That ends
                                // the parse, so fields set before it keep their new values and
                                // later ones keep their old values.
                                bizTime = jsonRow.getString("biz_time");

                                bizAddress = jsonRow.getString("biz_address");
                                // Index 0 of "biz_locs" is used as latitude and index 1 as
                                // longitude. When the key is missing, both are set to null.
                                if (jsonRow.has("biz_locs")) {
                                    JSONArray locations = jsonRow.getJSONArray("biz_locs");
                                    bizLatitude = locations.get(0).toString();
                                    bizLongitude = locations.get(1).toString();
                                } else {
                                    bizLongitude = null;
                                    bizLatitude = null;
                                }
                                if (jsonRow.has("call_count")) {
                                    callCount =  jsonRow.getString("call_count");
                                }
                                // "avg_rate" is read only when "rvw_cnt" is present.
                                if (jsonRow.has("rvw_cnt")) {
                                    reviewCount =  jsonRow.getString("rvw_cnt");
                                    avgRate =  jsonRow.getString("avg_rate");
                                }
                                } else {
                                Log.d(TAG, "no row");
                            }
                        }
                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    /**
     * forCallCount chooses the call_log endpoint and adds the duration in "second"; otherwise the
     * detail_log endpoint is used without it. The response is only logged.
     */
    private void sendHotCallLog(String clickLog, final String time, final boolean forCallCount) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("_id", campaignId);
        params.put("phone", userInfo.sipDomain);
        // Sends null for "user_phone" when no registered phone is stored.
        params.put("user_phone", SpUtils.getStringOrDefault("registered_phone", null));
        params.put("last_call", clickLog);
        String api;
        if (forCallCount) {
            params.put("second", time);
            api = "apis/campaign/call_log";
        } else {
            api = "apis/campaign/detail_log";
        }
        params.put("os_type", "ANDROID");
        ApiClient.postParamsRetry(api, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                try {
                    JSONObject json = new JSONObject(res);
                    int resultCode = json.getInt("result");
                    if(resultCode == 1000) {
                        if (forCallCount) {
                            Log.d(TAG, "Send (Hot Call) call count. Result: " + res);
                            Log.d(TAG, "call time sent is: " + time);
                        } else {
                            Log.d(TAG, "Send (Hot Call) click count. Result: " + res);
                        }
                    } else {
                        Log.d(TAG, "no row");
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException: " + e);
                }
            }
        });
        }

    // clears the adapter's call block after a short delay
    public class PreventClickResetTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Sleeps on the background thread so the UI thread is not held, then clears the
                // shared static flag from that thread.
                Thread.sleep(800);
                RecentListAdapter.callBlocked = false;
            } catch (InterruptedException e) {
               e.printStackTrace();
                }
            return null;
        }
    }
    }
