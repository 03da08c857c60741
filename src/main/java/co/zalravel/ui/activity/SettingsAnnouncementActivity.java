/*
 * Shows a list of announcements fetched from the server, where each one can be expanded. onCreate
 * records when the screen was opened, hides the settings status label, shows a progress dialog and
 * posts the device language to the announcement endpoint. The response handler parses the JSON
 * rows into Announcement objects held by an AnnouncementAdapter. Each row shows a title and a
 * date, and tapping either one shows or hides the message text. The progress dialog is shared by
 * the success and error callbacks, and whichever one runs dismisses it.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.Announcement;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.SettingsFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAnnouncementActivity extends BaseFragmentActivity {

    static final String TAG = SettingsAnnouncementActivity.class.getSimpleName();
    static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Assigned in onCreate to the instance being created, then used as the owner of the progress
     * dialog.
     */
    public static Activity currentActivity;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        currentActivity = this;
        setContentView(R.layout.activity_settings_announcement);


        // The open time is stored as a decimal string of epoch milliseconds because putString2
        // takes strings.
        SpUtils.putString2("announce_last_click_time", ""+System.currentTimeMillis());
        // The label is hidden only when the settings fragment has created it; a null label is
        // skipped.
        if(SettingsFragment.getInstance().statusLabel != null)
            SettingsFragment.getInstance().statusLabel.setVisibility(View.GONE);

        // The dialog is dismissed in the finally block of the response handler. It therefore
        // closes after parsing, whether or not parsing succeeds, and on a failed request.
        final ProgressDialog progDailog = DialogHelper.showProgress(currentActivity, getString(R.string.settings_announcement_loading));


        HashMap<String, String> params = new HashMap<String, String>();
        // Only the language code of the default locale is sent, such as "en", without the country.
        params.put("lang", Locale.getDefault().getLanguage());

        // The endpoint address comes from a string resource.
        String announcement = getString(R.string.announcement);

        ApiClient.postParamsWithError(announcement, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ListView list = (ListView)findViewById(R.id.listView_announcement);

                ArrayList<Announcement> itemList = new ArrayList<Announcement>();
                // The adapter is attached before parsing and holds this same list object, so the
                // items added in the loop below are the ones it reads.
                AnnouncementAdapter adapter = new AnnouncementAdapter(itemList);
                list.setAdapter(adapter);

                try {
                    JSONObject response = new JSONObject(s);

                    // A missing "rows" key, or an element that is not an object, throws
                    // JSONException and ends the loop; rows already added stay in the list.
                    JSONArray rows = response.getJSONArray("rows");
                    for( int i=0; i<rows.length(); i++){
                        JSONObject json =(JSONObject) rows.getJSONObject(i);
                        String contents= json.getString("message");
                        String number= json.getString("reg_date");
                        String title= json.getString("title");
                        Log.d("number",""+number);

                        // The first constructor argument is null; title, date and message are read
                        // back in getView through getTitle, getDate and getMessage.
                        Announcement item = new Announcement(null, title, number, contents);
                        itemList.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    progDailog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed request the list is never attached or filled, and only the dialog is
                // closed.
                progDailog.dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop, so analytics sees each visible period of the
        // screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }



    /**
     * Adapts the list it was given without copying it, so getCount follows that list's current
     * size.
     */
    class AnnouncementAdapter extends BaseAdapter
    {
        private ArrayList<Announcement> items;
        public AnnouncementAdapter(ArrayList<Announcement> items){
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {

            // getItem and getItemId return fixed values; getView reads the list directly by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            RowViewHolder holder;

            View row = convertView;
            // A new row is inflated only when no recycled view is passed in, and the holder kept
            // in its tag saves the three findViewById lookups on reuse.
            if (row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(SettingsAnnouncementActivity.this);
                row = inflater.inflate(R.layout.row_settings_announcement_detail, parent, false);

                holder = new RowViewHolder();
                holder.nameText = (TextView) row.findViewById(R.id.Name);
                holder.dateText = (TextView) row.findViewById(R.id.Date);
                holder.contentText = (TextView) row.findViewById(R.id.Text);

                row.setTag(holder);
            }
            else
            {
                holder = (RowViewHolder)row.getTag();
            }

            String nameText = items.get(position).getTitle();
            String dateText= items.get(position).getDate();
            String contentText = items.get(position).getMessage();
            holder.nameText.setText(nameText);
            holder.dateText.setText(dateText);
            holder.contentText.setText(contentText);
            // Every bind hides the message, so a recycled row that was expanded starts collapsed
            // for its new item.
            holder.contentText.setVisibility(View.GONE);

            final RowViewHolder rowHolder = holder;

            // A new listener replaces the old one on each bind. Its toggle value 1 means hidden
            // and 2 means shown: the first tap shows the message, and the second hides it.
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                int toggle = 1;

                public void onClick(View v) {
                    if (toggle == 1) {
                        rowHolder.contentText.setVisibility(View.VISIBLE);
                        toggle = 2;
                    } else {
                        rowHolder.contentText.setVisibility(View.GONE);
                        toggle = 1;
                    }
                }
            });


            // The same toggle on the date, with its own counter kept apart from the title's.
            holder.dateText.setOnClickListener(new View.OnClickListener() {
                int toggle = 1;

                public void onClick(View v) {
                    if (toggle == 1) {
                        rowHolder.contentText.setVisibility(View.VISIBLE);
                        toggle = 2;
                    } else {
                        rowHolder.contentText.setVisibility(View.GONE);
                        toggle = 1;
                    }
                }
            });

            return row;
        }
    }


    /**
     * Static, so it holds no reference to the activity; its fields are filled once for each
     * inflated row.
     */
    static class RowViewHolder 
    {
        TextView nameText;
        TextView dateText;
        TextView contentText;
    }




}
