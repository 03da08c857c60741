/*
 * Shows the call history rows of the recent-detail screen in a list built with the delete adapter.
 * onCreate takes the list from RecentDetailActivity through initLayout and getRecentItems, so both
 * screens hold the same list object. The static instance and adapter fields expose this screen and
 * its adapter to other code.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallHistoryEntry;
import co.zalravel.ui.adapter.RecentDetailDeleteAdapter;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class RecentDetailDeleteActivity extends BaseActivity {

	public static RecentDetailDeleteActivity instance = null;
	public static RecentDetailDeleteAdapter adapter;
    static final BridgeApplication app = BridgeApplication.getInstance();
	ListView listView;
	public ArrayList<CallHistoryEntry> items;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app.getTracker(
				BridgeApplication.TrackerId.APP_TRACKER);

		instance = this;
		setContentView(R.layout.activity_recent_delete);

		// If no detail screen is registered, initLayout builds a new object and the list here is
		// empty.
		RecentDetailActivity initInstance = RecentDetailActivity.initLayout();
		items = initInstance.getRecentItems();

		adapter = new RecentDetailDeleteAdapter(this, R.layout.row_recent_detail_item, items);

		listView = (ListView)findViewById(R.id.listview_recent_delete_call);
		listView.setAdapter(adapter);

		TextView listTitle      = (TextView) findViewById(R.id.txt_listview_title);
		listTitle.setText(getString(R.string.activity_recent_detail_delete_title));
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
