/*
 * Shows up to two on/off settings rows, and optionally a contact-sync row and a blocked-contacts
 * link. Extras on the launching Intent configure all of them. initViews reads those extras once in
 * onCreate, shows only the rows that were requested, and sets each toggle's check mark from its
 * stored preference. onClick then flips the stored value and repaints the row. The activity is on
 * the event bus from onCreate to onDestroy so that a ContactsChangedEvent can close the sync
 * progress dialog. A sync starts only when a mobile or Wi-Fi network is connected.
 */
package co.zalravel.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ContactsChangedEvent;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.component.ChildMenuRow;
import co.zalravel.ui.component.ChildSettingsDetail;
import co.zalravel.ui.fragment.SettingsFragment;

import com.squareup.otto.Subscribe;
import com.google.android.gms.analytics.GoogleAnalytics;

public class SettingsDetailActivity extends BaseActionBarActivity implements
        View.OnClickListener {

    /**
     * Application singleton, used for the analytics tracker, the cancel-search broadcast and as
     * the Context of the blocked-list Intent.
     */
    private final BridgeApplication app = BridgeApplication.getInstance();

    private ChildSettingsDetail primaryRow;
    private ChildSettingsDetail secondaryRow;
    private ProgressDialog progressDialog;

    /**
     * Preference key of the first row, taken from the "type" extra; the same key is read to paint
     * the row and written on each click.
     */
    private String primaryType;
    private String secondaryType;
    /**
     * Value assumed when the preference key has nothing stored yet, from the "default" and
     * "default2" extras; both default to false.
     */
    private boolean defaultPrimary;
    private boolean defaultSecondary;
    /**
     * When true, a click on the matching row calls SettingsFragment's refreshAccount after the new
     * value has been stored.
     */
    private boolean refreshRegister;
    private boolean refreshRegister2;
    /**
     * Makes the first row show the opposite of its stored value: a stored true is drawn unchecked
     * and a stored false checked.
     */
    private boolean invertPrimary;
    private TextView syncDateText;
    private TextView syncTimeText;
    private RelativeLayout syncLayout;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned tracker is not kept here.
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        // Registers for bus events so onContactsSyncEvent can close the progress dialog. onDestroy
        // undoes this registration.
        BusHelper.register(this);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_settings_auto_transfer);
        Intent intent = getIntent();
        setActionBarTitle(intent.getStringExtra("title_bar"));

        syncLayout = (RelativeLayout) findViewById(R.id.sync_layout);
        // The "sync" extra defaults to false. Without it, both the sync row and the
        // blocked-contacts row stay hidden and the two sync text fields stay null, so initLayout
        // is reached only through a click on the sync row.
        if (intent.getBooleanExtra("sync", false)) {
            syncLayout.setVisibility(View.VISIBLE);
            syncLayout.setOnClickListener(this);
            syncDateText = (TextView) findViewById(R.id.txt_row_setting_secondmenu_sync_date);
            syncTimeText = (TextView) findViewById(R.id.txt_row_setting_secondmenu_sync_time);
            // When the last sync happened today, only its time is shown; otherwise only its date.
            // Example: if the stored "sync_date" equals the string AppUtils.getCurrentDate returns
            // now, the date label is hidden and the time label shows "sync_time".
            if (AppUtils.getCurrentDate().equals(SpUtils.getString2("sync_date"))) {
                syncDateText.setVisibility(View.GONE);
                syncTimeText.setVisibility(View.VISIBLE);
                syncTimeText.setText(SpUtils.getString2("sync_time"));
            } else {
                syncTimeText.setVisibility(View.GONE);
                syncDateText.setVisibility(View.VISIBLE);
                syncDateText.setText(SpUtils.getString2("sync_date"));
            }
            syncTimeText.setText(SpUtils.getString2("sync_time"));
            
            ChildMenuRow blockedContact = (ChildMenuRow)findViewById(R.id.blocked_contact);
            blockedContact.setVisibility(View.VISIBLE);
            blockedContact.setOnClickListener(this);
            blockedContact.setTitle(getString(R.string.fragment_friend_block_list));
            blockedContact.setDivVisibility(false);
        }
        

        // The first row appears only when a "title" extra is given. Otherwise primaryRow and
        // primaryType stay null and R.id.row never gets this listener.
        String title1 = intent.getStringExtra("title");
        if (title1 != null) {
            primaryRow = (ChildSettingsDetail) findViewById(R.id.row);
            primaryRow.setOnClickListener(this);
            primaryRow.setVisibility(View.VISIBLE);
            primaryRow.setTitle(title1);
            primaryRow.setSubTitle(intent.getStringExtra("subtitle"));
            primaryType = intent.getStringExtra("type");

            invertPrimary = intent.getBooleanExtra("invert", false);
            refreshRegister = intent.getBooleanExtra("refresh_register", false);
            defaultPrimary = intent.getBooleanExtra("default", false);
            // The check mark is the stored value XOR invertPrimary. Example: no value stored,
            // default true, invert true, so the row appears unchecked.
            if (SpUtils.getBooleanOrDefault(primaryType, defaultPrimary)) {
                if (invertPrimary) {
                    primaryRow.setChecked(false);
                } else {
                    primaryRow.setChecked(true);
                }
            } else {
                if (invertPrimary) {
                    primaryRow.setChecked(true);
                } else {
                    primaryRow.setChecked(false);
                }
            }
        }

        // The second row follows the same setup as the first but has no invert option, so its
        // check mark always matches the stored value.
        String title2 = intent.getStringExtra("title2");
        if (title2 != null) {
            secondaryRow = (ChildSettingsDetail) findViewById(R.id.row_2);
            secondaryRow.setOnClickListener(this);
            secondaryRow.setVisibility(View.VISIBLE);
            secondaryRow.setTitle(title2);
            secondaryRow.setSubTitle(intent.getStringExtra("subtitle2"));
            secondaryType = intent.getStringExtra("type2");
            refreshRegister2 = intent.getBooleanExtra("refresh_register2", false);
            defaultSecondary = intent.getBooleanExtra("default2", false);
            if (SpUtils.getBooleanOrDefault(secondaryType, defaultSecondary)) {
                secondaryRow.setChecked(true);
            } else {
                secondaryRow.setChecked(false);
            }
        }
    }

    @Override public void onStart() {
        super.onStart();

        // Analytics start and stop reports are paired in onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Unregistering here means that bus events which arrive after destruction no longer reach
        // this activity.
        BusHelper.unregister(this);
        // The dialog is closed before the activity window goes away; nulling the field keeps a
        // late sync callback from dismissing it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.row:
                // A click reads the current stored value, including the default, and writes its
                // opposite; the row then repaints using the invert rule. Example: nothing stored,
                // default false, invert false, so true is written and the row becomes checked.
                if (SpUtils.getBooleanOrDefault(primaryType, defaultPrimary)) {
                    SpUtils.putBoolean2(primaryType, false);
                    if (invertPrimary) {
                        primaryRow.setChecked(true);
                    } else {
                        primaryRow.setChecked(false);
                    }
                } else {
                    // Switching "pstn_to_free_auto" on also records "is_auto_connect_changed" as
                    // true. Switching it off leaves that flag unchanged.
                    if (primaryType.equals("pstn_to_free_auto")) {
                        SpUtils.putBoolean2("is_auto_connect_changed", true);
                    }
                    SpUtils.putBoolean2(primaryType, true);
                    if (invertPrimary) {
                        primaryRow.setChecked(false);
                    } else {
                        primaryRow.setChecked(true);
                    }
                }
                // Runs after the preference write, whichever direction the toggle went.
                if (refreshRegister) {
                    SettingsFragment.getInstance().refreshAccount();
                }

                break;
            case R.id.row_2:
                if (SpUtils.getBooleanOrDefault(secondaryType, defaultSecondary)) {
                    secondaryRow.setChecked(false);
                    SpUtils.putBoolean2(secondaryType, false);
                } else {
                    secondaryRow.setChecked(true);
                    SpUtils.putBoolean2(secondaryType, true);
                }
                if (refreshRegister2) {
                    SettingsFragment.getInstance().refreshAccount();
                }

                break;
            case R.id.sync_layout:
                initLayout();
                break;
            case R.id.blocked_contact:
                // The Intent is built with the application context but started from this activity.
                Intent intent = new Intent(app, BlockedFriendListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Broadcasts "CancelSearch" first, then checks connectivity. With a connection it shows a
     * progress dialog, stamps the labels with the current date and time, and starts the sync. The
     * dialog can be closed by the sync callback or by a ContactsChangedEvent. Without a connection
     * it only shows a toast.
     */
    public void initLayout() {
        /* Stop any running search before syncing */
        Intent cancelSearch = new Intent("CancelSearch");
        BridgeApplication.getInstance().sendBroadcast(cancelSearch);

        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either NetworkInfo may be null, so each is checked before isConnected; one connected
        // network is enough.
        NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobileNetwork != null && mobileNetwork.isConnected())
                || (wifiNetwork != null && wifiNetwork.isConnected())) {

            progressDialog = DialogHelper.showProgress(this,
                    getString(R.string.settings_sync_friend_wait_sync));
            // Both labels are set from the clock before the sync runs, and both are made to hold
            // text even though only one of them is visible.
            syncDateText.setText(AppUtils.getCurrentDate());
            syncTimeText.setText(AppUtils.getCurrentTime());

            SyncManager.syncWithCallback(new Runnable() {
                @Override public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.settings_sync_friend_check_internet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Otto subscriber. Any ContactsChangedEvent posted while this activity is registered closes
     * the dialog, if one has been created.
     */
    @Subscribe public void onContactsSyncEvent(ContactsChangedEvent event) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
