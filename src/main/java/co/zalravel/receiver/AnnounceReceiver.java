/*
 * Runs on every broadcast. It asks the server for the announcement list and decides whether the
 * settings screen shows its new-notice label. The request goes out asynchronously through
 * ApiClient. The callback takes the first row's "reg_date", stores it under "announce_check_time",
 * and reads "announce_last_click_time", which defaults to "0". It parses the date with the pattern
 * "yyyy.MM.dd" into epoch milliseconds and compares it with the click time. The label is changed
 * only when the SettingsFragment singleton has a statusLabel.
 */
package co.zalravel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import co.zalravel.R;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.SettingsFragment;

import com.android.volley.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceReceiver extends BroadcastReceiver {

    public static final String TAG = AnnounceReceiver.class.getSimpleName();
    /**
     * Set from each successful response in the callback; it holds the reg_date string of the first
     * row.
     */
    String lastRegDate;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        petchingInformation(context);
    }

    /**
     * 최근 공지 등록 날짜 저장
     *
     * The new-notice label in the settings screen is shown when the latest notice is newer than the last click.
     */
    private void petchingInformation(Context context) {
        ApiClient.postEmpty(context.getString(R.string.announcement), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("rows");
                    // Only element 0 of "rows" is read. An empty array throws a JSONException,
                    // which the outer catch logs, so no preference or label changes.
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    lastRegDate = jsonObject1.getString("reg_date");
                    // The raw date string is stored before any parsing, so it stays saved even
                    // when the parse below fails and returns early.
                    SpUtils.putString2("announce_check_time", lastRegDate);
                    String lastClickTime = SpUtils.getStringOrDefault("announce_last_click_time", "0");

                    if (lastClickTime != null) {
                        // A date with no time part parses to midnight in the device's default time
                        // zone. That midnight value is what gets compared with the stored click
                        // time.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
                        Date dateLatest = null;
                        try {
                            dateLatest = dateFormat.parse(lastRegDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // If the date can't be parsed, the method leaves the label as it was.
                            return;
                        }
                        long dateLatestInMilliSec = dateLatest.getTime();
                        // With the default "0", the click time is 0 ms, so any notice dated after
                        // the epoch shows the label.
                        long dateClickinMilliSec = Long.parseLong(lastClickTime);

                        if (SettingsFragment.getInstance().statusLabel != null) {
                            // The label shows only when the newest notice is strictly later than
                            // the last click. An equal or earlier click time hides it with GONE,
                            // so it takes no layout space.
                            if (dateLatestInMilliSec > dateClickinMilliSec) {
                                Log.d(TAG, "클릭한 날 서버 > 업데이트한 날");
                                SettingsFragment.getInstance().statusLabel.setVisibility(View.VISIBLE);
                            } else if (dateLatestInMilliSec == dateClickinMilliSec) {
                                Log.d(TAG, "클릭한 날 서버 = 업데이트한 날");
                                SettingsFragment.getInstance().statusLabel.setVisibility(View.GONE);
                            } else {
                                Log.d(TAG, "클릭한 날 서버 < 업데이트한 날");
                                SettingsFragment.getInstance().statusLabel.setVisibility(View.GONE);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
