/*
 * Lets the user pick recent call records for deletion, listing the calls from RecentFragment in a
 * RecentCallAdapter with a select-all row and a delete action. Selection state lives in the
 * adapter. This activity mirrors it in the select-all checkbox and the count text through
 * updateSelection. The live instance and the adapter are public statics, and isActive reports
 * whether an instance is currently registered.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallRecord2;
import co.zalravel.ui.adapter.RecentCallAdapter;
import co.zalravel.ui.fragment.RecentFragment;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class RecentDeleteActivity extends BaseActionBarActivity {
    static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this object, so the
     * destruction of an older instance does not clear a newer one.
     */
    public static RecentDeleteActivity instance;
    public ArrayList<CallRecord2> recentList;
    private TextView selectedText;
    private boolean allChecked;
    ListView listView;
    public static RecentCallAdapter adapter;
    private ImageView checkAllImage;
    private RelativeLayout topLayout;

    public static RecentDeleteActivity getInstance() {
        return instance;
    }

    public static boolean isActive() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        instance = this;
        setContentView(R.layout.activity_recent_delete);
        setActionBarTitle(getString(R.string.activity_recent_delete_title));
        selectedText = (TextView) findViewById(R.id.item_selected_txt);
        checkAllImage = (ImageView) findViewById(R.id.checkbox_delete_all);

        recentList = RecentFragment.getRecentCalls();
        adapter = new RecentCallAdapter(this, R.layout.row_recent_item, recentList);

        topLayout = (RelativeLayout) findViewById(R.id.layout_top);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter toggles its own selection first, then allChecked flips the checkbox
                // and the count. For example, with 5 items the count becomes 5 when checking, and
                // 0, shown as the check-all label, when unchecking.
                adapter.toggleSelectAll();
                if (allChecked) {
                    checkAllImage.setImageResource(R.drawable.btn_chkbox_off);
                    allChecked = false;
                    updateSelection("" + 0);
                } else {
                    checkAllImage.setImageResource(R.drawable.btn_chkbox_on);
                    allChecked = true;
                    updateSelection("" + adapter.itemCount);
                }
            }
        });

        listView = (ListView) findViewById(R.id.listview_recent_delete_call);

        listView.setAdapter(adapter);
        setActionText(getString(R.string.settings_profile_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion acts on whatever the adapter currently has selected.
                adapter.deleteSelected();
            }
        });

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

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void updateSelection(String itemCount) {
        // itemCount must be a decimal integer string, or parseInt throws. Any count below
        // adapter.itemCount clears the select-all state; for example, 3 of 5 unchecks it, while an
        // equal count leaves it unchanged.
        if (Integer.parseInt(itemCount) < adapter.itemCount) {
            checkAllImage.setImageResource(R.drawable.btn_chkbox_off);
            allChecked = false;
        }
        // Zero shows the check-all label instead of a number.
        if (itemCount.equals("0")) {
            selectedText.setText(getString(R.string.first_invite_check_all));
        } else {
            selectedText.setText(itemCount);
        }
    }
}
