/*
 * Builds the settings screen from an ordered list of row descriptors and routes taps on those rows
 * to other screens, dialogs or stored preferences. onCreateView fills the list, where each map
 * holds a layout id under "type" and may hold "title", "detail", "motion" and "subList". buildRows
 * then inflates one view per descriptor into the scroll view's linear layout and tags each
 * clickable row with its title string id. onClick reads that tag to pick an activity, dialog or
 * preference toggle. The same fragment can also show a calling status line, worked out in
 * updateRegState from the Linphone account's registration state with delayed retries on a shared
 * Handler. A star-rating dialog sends the user to the store page or to the feedback screen,
 * depending on the rating.
 */
package co.zalravel.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import co.zalravel.R;
import co.zalravel.api.BridgeApiConfig;
import co.zalravel.app.BridgeApplication;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.BlockedFriendListActivity;
import co.zalravel.ui.activity.FriendRubyInviteActivity;
import co.zalravel.ui.activity.PremiumCallCreditActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsAgreementActivity;
import co.zalravel.ui.activity.SettingsCallActivity;
import co.zalravel.ui.activity.SettingsCustomerCenterActivity;
import co.zalravel.ui.activity.SettingsDeactivateActivity;
import co.zalravel.ui.activity.SettingsDetailActivity;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsNotiActivity;
import co.zalravel.ui.activity.SettingsOtherActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.SettingsSoundActivity;
import co.zalravel.ui.activity.SettingsVersionActivity;
import co.zalravel.ui.activity.WebviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * 설정 화면의 메뉴 목록을 구성하는 프래그먼트
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the log tag for every Log.d call in this class.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Created lazily by getInstance and then reused, so later callers get the same fragment
     * object.
     */
    private static SettingsFragment instance;
    public final static BridgeApplication app = BridgeApplication.getInstance();

    // 등록 재시도 횟수
    public static int retryCount = 0;

    /**
     * Carries the delayed registration retries, the 500 ms progress rechecks and the callbacks
     * handed to LinphoneServiceRestarter; onDestroy clears everything still queued on it.
     */
    public Handler handler = new Handler();

    /**
     * These view fields are reassigned every time buildRows inflates a row of the matching kind,
     * so after building they point at the last such row, not at any particular menu entry.
     */
    public TextView secondTitle, secondDetail, firstTitle, secondText, statusLabel, syncDateText, syncTimeText;
    public FragmentActivity activity;
    /**
     * creditRow is the only one of these that hideCreditRow relies on; it stays null unless a
     * credit descriptor was built.
     */
    RelativeLayout checkboxRow, firstMenuRow, moveRow, syncRow, checkAreaRow, creditRow, stateRow;

    LinearLayout settingsLayout;
    ScrollView scrollView;
    /**
     * menuItems is the top-level descriptor list in display order. subMenuItems is the child list
     * attached to the last expandable entry under "subList".
     */
    ArrayList<HashMap<String, Object>> menuItems, subMenuItems;
    /**
     * Both maps are keyed by the title string id of rows whose "motion" is "open". openStates
     * starts at false for each such row, and openRows keeps the inflated row view.
     */
    HashMap<Integer, Boolean> openStates;
    HashMap<Integer, RelativeLayout> openRows;
    /**
     * Maps a parent row's title id to the child rows buildRows inserted, hidden, right after it.
     */
    HashMap<Integer, ArrayList<RelativeLayout>> subRowsByKey;
    /**
     * arrowByKey holds each first-level row's open arrow by title id. checkboxByKey holds each
     * checkbox sub-row's icon by title id, and onClick uses it to repaint the icon after a toggle.
     */
    HashMap<Integer, ImageView> arrowByKey, imageCache, checkboxByKey;
    ImageView checkboxImage, checkIcon, syncImage, openArrow;
    TextView stateText;
    public TextView headerText;
    /**
     * Holds whichever dialog showReviewDialog has open: first the rating dialog, then the
     * follow-up two-button dialog. The button handlers null it after dismissing.
     */
    private Dialog reviewDialog;
    ViewGroup container;
    /**
     * Each entry records a checkbox sub-row's preference key under "condition", its icon under
     * "checkbox" and an optional "reverse" marker; refreshCheckboxes walks this list.
     */
    ArrayList<HashMap<String, Object>> checkConditions;
    /**
     * Collects the checkbox sub-rows whose title is either the bridge-only activity option or the
     * free-to-PSTN option.
     */
    ArrayList<RelativeLayout> bridgeCheckRows;

    /**
     * Returns the shared instance and creates it on first use only.
     */
    public static SettingsFragment getInstance() {
        if (instance == null) {
            instance = new SettingsFragment();
        }
        return instance;
    }


    /**
     * Rebuilds all per-view state on every call, so a recreated view does not keep maps or rows
     * from an earlier one. The descriptor list order below is the on-screen order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        this.container = container;
        activity = getActivity();
        // Inflated with attachToRoot false, because the framework attaches the returned view
        // itself.
        scrollView = (ScrollView) inflater.inflate(R.layout.activity_setting, container, false);

        // All generated rows are appended to this inner LinearLayout, not to the ScrollView
        // directly, since a ScrollView holds a single child.
        settingsLayout = (LinearLayout) scrollView.findViewById(R.id.row_setting_linear);

        // These collections are filled as a side effect of buildRows and read later by onClick,
        // refreshCheckboxes and hideCreditRow.
        subMenuItems = new ArrayList<HashMap<String, Object>>();
        menuItems = new ArrayList<HashMap<String, Object>>();
        openStates = new HashMap<Integer, Boolean>();
        subRowsByKey = new HashMap<Integer, ArrayList<RelativeLayout>>();
        arrowByKey = new HashMap<Integer, ImageView>();
        imageCache = new HashMap<Integer, ImageView>();
        checkboxByKey = new HashMap<Integer, ImageView>();
        openRows = new HashMap<Integer, RelativeLayout>();
        checkConditions = new ArrayList<HashMap<String, Object>>();
        bridgeCheckRows = new ArrayList<>();

        HashMap<String, Object> menuDataMap = new HashMap<String, Object>();

        menuDataMap = new HashMap<String, Object>();
        // Each header descriptor needs only a type and a title; buildRows sets the title as the
        // header text.
        menuDataMap.put("type", R.layout.row_setting_header);
        menuDataMap.put("title", R.string.fragment_setting_title_personal);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_profile_edit);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_friends);
        // "motion" set to "open" only makes buildRows register the row in openStates and openRows.
        // Tapping it is still handled by its title in onClick, which opens SettingsDetailActivity
        // for this entry.
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.thin_line);
        menuItems.add(menuDataMap);



        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_header);
        menuDataMap.put("title", R.string.ruby);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        // Buying rubies needs a network connection and an installed Play Store; onClick checks
        // both before opening the purchase screen.
        menuDataMap.put("title", R.string.fragment_setting_buy_ruby);
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_invite);
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        // The coupon entry opens a web page whose URL onClick builds from the stored hashkey and
        // the device language.
        menuDataMap.put("title", R.string.fragment_setting_register_code);
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);


        //크레딧
        menuDataMap = new HashMap<String, Object>();
        // The credit row and its divider are added only when the stored credit text matches
        // neither the "none" string nor the "loading" string. When they are skipped, creditRow
        // stays null and hideCreditRow does nothing.
        String creditString = SpUtils.getString2("credit");
        if (!creditString.equals(getString(R.string.credit_none))
                && !creditString.equals(getString(R.string.settings_aboutus_loading))) {
            menuDataMap = new HashMap<>();
            menuDataMap.put("type", R.layout.thin_line);
            menuItems.add(menuDataMap);

            menuDataMap = new HashMap<>();
            menuDataMap.put("type", R.layout.row_setting_credit);
            menuItems.add(menuDataMap);
        }

        //세팅
        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.thin_line);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_header_div);
        menuDataMap.put("title", R.string.fragment_setting_settings);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_title_call);
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.setting_detail_title_noti);
        menuDataMap.put("motion", "open");
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();

        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        // buildRows recognises this title and adds the installed version text plus an asynchronous
        // Play Store version check for the new-version badge.
        menuDataMap.put("title", R.string.setting_version_title_);
        menuItems.add(menuDataMap);


//qna
        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.thin_line);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_header_div);
        menuDataMap.put("title", R.string.fragment_setting_title_qna);
        menuItems.add(menuDataMap);


        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_customer_center);
        menuItems.add(menuDataMap);

        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_share);
        menuItems.add(menuDataMap);

        //리뷰 쓰기
        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        // onClick maps this title to showReviewDialog, the star-rating flow, instead of opening
        // the store page directly.
        menuDataMap.put("title", R.string.shop_write_review);
        menuItems.add(menuDataMap);

        // This entry's "subList" makes buildRows insert its two move-type children hidden right
        // below it and store them in subRowsByKey under this title. A tap on the parent itself
        // opens SettingsOtherActivity.
        menuDataMap = new HashMap<String, Object>();
        menuDataMap.put("type", R.layout.row_setting_firstmenu);
        menuDataMap.put("title", R.string.fragment_setting_general);
        menuDataMap.put("motion", "open");
        subMenuItems = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> secondMenuDataMap = new HashMap<String, Object>();
        secondMenuDataMap.put("type", R.layout.row_setting_secondmenu_move);
        secondMenuDataMap.put("title", R.string.setting_detail_agreement);
        subMenuItems.add(secondMenuDataMap);
        secondMenuDataMap = new HashMap<String, Object>();
        secondMenuDataMap.put("type", R.layout.row_setting_secondmenu_move);
        secondMenuDataMap.put("title", R.string.setting_detail_deactivate);
        subMenuItems.add(secondMenuDataMap);
        menuDataMap.put("subList", subMenuItems);
        menuItems.add(menuDataMap);


        // container is passed only so the inflater can build proper layout params; each row is
        // added to settingsLayout by buildRows.
        buildRows(settingsLayout, menuItems, container);


        // Applies stored preference values to any checkbox sub-rows registered while building.
        // Only checkbox sub-rows that carry a "condition" are registered, and the descriptors
        // above contain none, so the list is empty at this point.
        refreshCheckboxes();

        return scrollView;
    }

    /**
     * creditRow is set only when the credit row was built above; without it there is nothing to
     * hide.
     */
    public void hideCreditRow() {
        if (creditRow != null) {
            creditRow.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates one view per descriptor, chosen by a switch on its "type" layout id, and appends it
     * to layout in list order. Types with no case are skipped. activity must already be set, as
     * onCreateView does, because the inflater is taken from it.
     */
    public View buildRows(LinearLayout layout, ArrayList<HashMap<String, Object>> menuListParam, ViewGroup container) {

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < menuListParam.size(); i++) {

            HashMap<String, Object> menuDataParam = menuListParam.get(i);
            // Every descriptor must carry "type": unboxing a missing value throws
            // NullPointerException.
            int rowType = (Integer) menuDataParam.get("type");
            switch (rowType) {
                case R.layout.thin_line: {
                    RelativeLayout lineRow = (RelativeLayout) inflater.inflate(R.layout.thin_line, container, false);
                    layout.addView(lineRow);
                    break;
                }
                case R.layout.row_setting_header: {
                    RelativeLayout rowHeader = (RelativeLayout) inflater.inflate(R.layout.row_setting_header, container, false);
                    // headerText is overwritten on every header, so after building it refers to
                    // the last header row.
                    headerText = (TextView) rowHeader.findViewById(R.id.txt_row_setting_header);
                    headerText.setText((Integer) menuDataParam.get("title"));
                    layout.addView(rowHeader);
                    break;
                }
                case R.layout.row_setting_header_div: {
                    RelativeLayout rowHeader = (RelativeLayout) inflater.inflate(R.layout.row_setting_header_div, container, false);
                    headerText = (TextView) rowHeader.findViewById(R.id.txt_row_setting_header);
                    headerText.setText((Integer) menuDataParam.get("title"));
                    layout.addView(rowHeader);
                    break;
                }
                case R.layout.row_setting_firstmenu: {

                    // First-level row: the fragment is the click listener, and onClick handles it
                    // in its row_setting_firstmenu_layout branch by the Integer title tag set
                    // below.
                    firstMenuRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_firstmenu, container, false);

                    firstTitle = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_firstmenu_first);
                    TextView versionCheckTxt = (TextView) firstMenuRow.findViewById(R.id.right_txt);
                    secondText = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_firstmenu_second);
                    // The second text line is always made visible and only gets text when the
                    // descriptor has a "detail" string id.
                    secondText.setVisibility(View.VISIBLE);

                    openArrow = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_open);
                    firstMenuRow.setOnClickListener(this);

                    if (menuDataParam.containsKey("title")) {

                        firstMenuRow.setTag((Integer) menuDataParam.get("title"));
                        firstTitle.setText((Integer) menuDataParam.get("title"));
                        //version check
                        if (R.string.setting_version_title_ == (Integer) menuDataParam.get("title")) {
                            // The badge view is captured as final for the asynchronous listener.
                            // The installed version text is set at once, while the badge appears
                            // only if the Play Store reply arrives and is newer.
                            final ImageView newVerImg = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_newversion);
                            AppUtils.checkPlayStoreVersion(app.getPackageName(), new Response.Listener<String>() {

                                @Override
                                public void onResponse(String marketVersion) {
                                    Log.d(TAG, "marketVersion : " + marketVersion);
                                    // The badge is shown only when compareVersions returns a
                                    // negative value for the installed version against the market
                                    // version; any other result leaves the badge as inflated.
                                    if (AppUtils.compareVersions(app.getAppVersion(), marketVersion) < 0) {
                                        newVerImg.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            versionCheckTxt.setVisibility(View.VISIBLE);
                            versionCheckTxt.setText(app.getAppVersion());
                        }


                        // Records this row's arrow image under its title id.
                        arrowByKey.put((Integer) menuDataParam.get("title"), openArrow);
                    }
                    if (menuDataParam.containsKey("detail")) {
                        secondText.setText((Integer) menuDataParam.get("detail"));
                    }

                    layout.addView(firstMenuRow);

                    // Only rows marked "open" are registered as expandable. Their open state
                    // starts at false, matching child rows that are added as GONE.
                    if (menuDataParam.containsKey("motion") && "open".equals(menuDataParam.get("motion"))) {
                        openStates.put((Integer) menuDataParam.get("title"), false);
                        openRows.put((Integer) menuDataParam.get("title"), firstMenuRow);
                    }

                    // Child rows are added to the same flat layout directly after their parent,
                    // each set to GONE, and are listed under the parent's title so they can be
                    // found as a group.
                    if (menuDataParam.containsKey("subList")) {
                        Log.d(TAG, "subList!!");
                        ArrayList<RelativeLayout> subRows = new ArrayList<RelativeLayout>();

                        ArrayList<HashMap<String, Object>> subListParam = (ArrayList) menuDataParam.get("subList");
                        for (int x = 0; x < subListParam.size(); x++) {
                            HashMap<String, Object> subDataParam = subListParam.get(x);

                            switch ((Integer) subDataParam.get("type")) {

                                case R.layout.row_setting_secondmenu_sync: {
                                    syncRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_secondmenu_sync, container, false);
                                    syncDateText = (TextView) syncRow.findViewById(R.id.txt_row_setting_secondmenu_sync_date);
                                    syncTimeText = (TextView) syncRow.findViewById(R.id.txt_row_setting_secondmenu_sync_time);

                                    // The sync row shows only the time when the stored sync date
                                    // equals today's date, and otherwise only the date. The time
                                    // text is written again below in both cases, so the hidden
                                    // time view still holds the stored value.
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

                                    syncImage = (ImageView) syncRow.findViewById(R.id.img_row_setting_sync);
                                    syncImage.setOnClickListener(this);

                                    subRows.add(syncRow);
                                    layout.addView(syncRow);
                                    syncRow.setVisibility(View.GONE);
                                    break;
                                }
                                case R.layout.row_setting_secondmenu_move: {
                                    // Move sub-row: its tag is the title id, and onClick's final
                                    // switch on the tag opens the matching activity, such as the
                                    // agreement or deactivate screen.
                                    moveRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_secondmenu_move, container, false);
                                    secondTitle = (TextView) moveRow.findViewById(R.id.txt_row_setting_secondmenu_title);
                                    secondDetail = (TextView) moveRow.findViewById(R.id.txt_row_setting_secondmenu_title_second);
                                    moveRow.setOnClickListener(this);

                                    if (subDataParam.containsKey("title")) {
                                        moveRow.setTag((Integer) subDataParam.get("title"));
                                        secondTitle.setText((Integer) subDataParam.get("title"));
                                    }

                                    if (subDataParam.containsKey("detail")) {
                                        secondDetail.setText((Integer) subDataParam.get("detail"));
                                    }
                                    subRows.add(moveRow);
                                    layout.addView(moveRow);
                                    moveRow.setVisibility(View.GONE);
                                    break;
                                }
                                case R.layout.row_setting_secondmenu_checkbox: {
                                    Log.d(TAG, "row_setting_Secondmenu_checkbox");
                                    // Checkbox sub-row: the click listener and the title tag sit
                                    // on the check area rather than the whole row, and onClick's
                                    // layout_row_setting_checkarea branch switches on that tag.
                                    checkboxRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_secondmenu_checkbox, container, false);
                                    secondTitle = (TextView) checkboxRow.findViewById(R.id.row_setting_second_title);
                                    secondDetail = (TextView) checkboxRow.findViewById(R.id.txt_row_setting_second_detail);
                                    checkAreaRow = (RelativeLayout) checkboxRow.findViewById(R.id.layout_row_setting_checkarea);
                                    checkIcon = (ImageView) checkboxRow.findViewById(R.id.image_row_setting_second_check);
                                    checkAreaRow.setOnClickListener(this);
                                    // The icon is stored by title id before the title is checked,
                                    // so onClick can find the icon again from the tag when
                                    // toggling.
                                    checkboxByKey.put((Integer) subDataParam.get("title"), checkIcon);
                                    HashMap<String, Object> checkConditionMap = new HashMap<>();

                                    if (subDataParam.containsKey("title")) {
                                        checkAreaRow.setTag((Integer) subDataParam.get("title"));
                                        secondTitle.setText((Integer) subDataParam.get("title"));

                                        //checkbox; category 구분
                                        if ((Integer) subDataParam.get("title") == R.string.setting_detail_only_bridge_call_show_activity ||
                                                (Integer) subDataParam.get("title") == R.string.setting_detail_free_to_pstn) {
                                            bridgeCheckRows.add(checkboxRow);
                                        }
                                    }

                                    if (subDataParam.containsKey("detail")) {
                                        secondDetail.setText((Integer) subDataParam.get("detail"));
                                    }

                                    // Rows with a "condition" preference key are registered for
                                    // refreshCheckboxes; a "reverse" key stores the marker that
                                    // makes refreshCheckboxes invert the stored boolean first.
                                    if (subDataParam.containsKey("condition")) {
                                        SpUtils.getBoolean2((String) subDataParam.get("condition"));
                                        if (subDataParam.containsKey("reverse")) {
                                            checkConditionMap.put("reverse", "1"); //isOn flip이 필요할경우
                                        }
                                        checkConditionMap.put("condition", (String) subDataParam.get("condition"));
                                        checkConditionMap.put("checkbox", checkIcon);
                                        checkConditions.add(checkConditionMap);
                                    }
                                    subRows.add(checkboxRow);
                                    layout.addView(checkboxRow);
                                    checkboxRow.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        }

                        // Stores the children, even an empty list, under the parent's title id.
                        subRowsByKey.put((Integer) menuDataParam.get("title"), subRows);
                    }
                    break;
                }
                case R.layout.row_setting_empty: {
                    RelativeLayout secondMenuRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_empty, container, false);

                    layout.addView(secondMenuRow);
                    break;
                }
                case R.layout.tick_line: {
                    RelativeLayout lineRow = (RelativeLayout) inflater.inflate(R.layout.tick_line, container, false);
                    layout.addView(lineRow);
                    break;
                }

                // Status row: after LinphoneServiceRestarter runs, its callback calls
                // refreshAccount, which leads to updateRegState filling stateText.
                case R.layout.row_setting_firstmenu_state: {
                    stateRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_firstmenu_state, container, false);
                    stateText = (TextView) stateRow.findViewById(R.id.txt_row_setting_state);
                    stateText.setOnClickListener(this);
                    layout.addView(stateRow);

                    LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
                        @Override
                        public void run() {
                            refreshAccount();
                        }
                    });
                    break;
                }

                // Top-level checkbox row: the tag is set on both the row and the image, and the
                // image is the click target.
                case R.layout.row_setting_secondmenu_checkbox: {
                    firstMenuRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_secondmenu_checkbox, container, false);
                    firstTitle = (TextView) firstMenuRow.findViewById(R.id.row_setting_second_title);
                    secondDetail = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_second_detail);
                    checkboxImage = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_second_check);
                    checkboxImage.setOnClickListener(this);

                    if (menuDataParam.containsKey("title")) {
                        firstMenuRow.setTag((Integer) menuDataParam.get("title"));
                        checkboxImage.setTag((Integer) menuDataParam.get("title"));
                        firstTitle.setText((Integer) menuDataParam.get("title"));
                    }

                    // 리소스 이름을 설정 키로 사용
                    if (menuDataParam.containsKey("check_condition")) {
                        if (!SpUtils.getBoolean2(app.getResources()
                                .getResourceEntryName((Integer) menuDataParam.get("check_condition")))) {
                            checkboxImage.setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            checkboxImage.setImageResource(R.drawable.fragment_setting_check);
                        }
                    }

                    if (menuDataParam.containsKey("detail")) {
                        secondDetail.setText((Integer) menuDataParam.get("detail"));
                    }
                    layout.addView(firstMenuRow);
                    break;
                }
                case R.layout.row_setting_credit: {
                    // The click area opens the premium credit screen directly; the row is kept in
                    // creditRow so hideCreditRow can hide it later.
                    creditRow = (RelativeLayout) inflater.inflate(R.layout.row_setting_credit, container, false);
                    creditRow.findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(activity, PremiumCallCreditActivity.class));
                        }
                    });
                    layout.addView(creditRow);
                    break;
                }
            }
        }


        return layout;
    }

    /**
     * Enables account index 0 exactly when CallUtils reports the bridge usable, then asks the core
     * to refresh its registers. The status check is scheduled even when no account exists, so
     * updateRegState can still show a reason.
     */
    public void refreshAccount() {
        if (LinphonePreferences.instance().getAccountCount() > 0) {
            //enable, disable
            if (!CallUtils.isBridgeUsable()) {
                LinphonePreferences.instance().setAccountEnabled(0, false);
            } else {
                LinphonePreferences.instance().setAccountEnabled(0, true);
            }

            LinphoneManager.getLc().refreshRegisters();
        }

        scheduleRegCheck();
    }

    /**
     * Runs updateRegState only after LinphoneServiceRestarter has handled the service, so the
     * check looks at a running core.
     */
    public void scheduleRegCheck() {
        LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
            @Override
            public void run() {
                updateRegState();
            }
        });
    }

    /**
     * Chooses the status text and colour from the registration state and from network and
     * preference flags. Nothing is written unless stateText exists and LinphoneService reports
     * ready.
     */
    public void updateRegState() {
        Log.d(TAG, "regStateUpdateCont");
        LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());

        // These three flags set the order of failure reasons used below: no network first, then
        // the bridge setting off, then mobile data disallowed while not on Wi-Fi, and otherwise
        // the generic normal-call text.
        boolean isNetwork = TelephonyAudioHelper.isNetworkConnected();
        boolean isBridgeSetting = SpUtils.getBoolean2("setting_bridge");
        boolean isMobildDataSetting = SpUtils.getBoolean2("setting_network");

        if (stateText != null && LinphoneService.isReady()) {
            // An enabled first account means the status comes from the proxy config whose identity
            // user name equals the stored registered phone number.
            if (LinphonePreferences.instance().getAccountCount() != 0 && LinphonePreferences.instance().isAccountEnabled(0)) {
                LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

                if (lc != null) {

                    for (LinphoneProxyConfig cfg : LinphoneManager.getLc().getProxyConfigList()) {
                        LinphoneAddress addr;
                        try {
                            addr = LinphoneCoreFactory.instance().
                                    createLinphoneAddress(cfg.getIdentity());
                        } catch (LinphoneCoreException e) {
                            // If an identity cannot be parsed, the method stops and leaves the
                            // current status text as it is.
                            return;
                        }
                        // Configs for other user names are skipped. If none matches, the loop ends
                        // without changing the text.
                        if (addr.getUserName().equals(SpUtils.getString2("registered_phone"))) {
                            //성공
                            if (cfg.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                                //free-t
                                setStatusText("free", activity.getString(R.string.dialog_settings_state_detail_free_call));
                                // A successful registration resets the shared retry counter, so a
                                // later failure starts its backoff again from 2 seconds.
                                retryCount = 0;
                                //실패
                            } else if (cfg.getState() == LinphoneCore.RegistrationState.RegistrationFailed) {
                                //normal
                                if (!isNetwork) {
                                    //normal : no network
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                                } else if (!isBridgeSetting) {
                                    //normal : no  setting
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                                } else if (!isMobildDataSetting && !TelephonyAudioHelper.isWifiConnected()) {
                                    //normal : wifi only setting
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                                } else {
                                    setStatusText("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                                }
                                // Backoff delay is 2000 * 2^retryCount ms, and the counter only
                                // goes up when the posted runnable runs: counter 0 waits 2000 ms,
                                // 1 waits 4000 ms, 2 waits 8000 ms, and at 3 nothing more is
                                // posted. That gives at most three retries until a success resets
                                // it.
                                if (retryCount <= 2) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryCount++;
                                            refreshAccount();
                                        }
                                    }, (int) (2000 * Math.pow(2, retryCount)));
                                }
                                Log.d(TAG, "registration retry " + retryCount);

                                //로딩
                            } else if (cfg.getState() == LinphoneCore.RegistrationState.RegistrationProgress) {
                                //loading
                                setStatusText("connecting", activity.getString(R.string.dialog_settings_state_detail_server_connect));
                                // While registration is in progress, the whole check repeats every
                                // 500 ms with no limit until the state changes or onDestroy clears
                                // the handler.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scheduleRegCheck();
                                    }
                                }, 500);
                                //겟스테이트가 이런게 아니면 실패로 간주 => none or cleared..
                            } else {
                                //normal
                                setStatusText("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                                // The generic text written just above is replaced straight away by
                                // the reason chain; the last branch writes the same generic text
                                // again.
                                if (!isNetwork) {
                                    //normal : no network
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                                } else if (!isBridgeSetting) {
                                    //normal : no  setting
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                                } else if (!isMobildDataSetting && !TelephonyAudioHelper.isWifiConnected()) {
                                    //normal : wifi only setting
                                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                                } else {
                                    setStatusText("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                                }


                                // The None or Cleared state gets the same capped backoff as an
                                // explicit failure.
                                if (retryCount <= 2) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryCount++;
                                            refreshAccount();
                                        }
                                    }, (int) (2000 * Math.pow(2, retryCount)));
                                }
                                Log.d(TAG, "registration retry " + retryCount);
                            }
                            // Only the first matching config decides the status; later configs are
                            // not looked at.
                            return;
                        }
                    }
                }

            } else if (LinphonePreferences.instance().getAccountCount() == 0) {
                //normal
                Log.d(TAG, "LinphonePreferences.instance().getAccountCount() == 0");
                // With no account configured, the status depends only on whether the bridge is
                // usable. If it is not, the reason chain explains why.
                if (!CallUtils.isBridgeUsable()) {
                    if (!isNetwork) {
                        //normal : no network
                        setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                    } else if (!isBridgeSetting) {
                        //normal : no  setting
                        setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                    } else if (!isMobildDataSetting && !TelephonyAudioHelper.isWifiConnected()) {
                        //normal : wifi only setting
                        setStatusText("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                    } else {
                        setStatusText("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                    }

                } else { // free-t
                    setStatusText("free", activity.getString(R.string.dialog_settings_state_detail_free_call));
                }

            } else {
                //normal
                if (!isNetwork) {
                    //normal : no network
                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                } else if (!isBridgeSetting) {
                    //normal : no  setting
                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                } else if (!isMobildDataSetting && !TelephonyAudioHelper.isWifiConnected()) {
                    //normal : wifi only setting
                    setStatusText("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                } else {
                    setStatusText("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                }
            }

        }

    }


    /**
     * Sends a plain-text share intent through a chooser, with an empty subject and the localized
     * invite text as the body.
     */
    public void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        String str_shareData = StringUtils.getLocalizedString(R.string.fragment_setting_invite_send_content);

        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, str_shareData);
        startActivity(Intent.createChooser(share, getString(R.string.fragment_setting_invite_title)));
    }

    /*
     * 기본 세팅값 반영
     * */
    public void refreshCheckboxes() {

        // The null guard matters only when this is called before onCreateView has created the
        // list.
        if (checkConditions != null) {
            for (int i = 0; i < checkConditions.size(); i++) {
                HashMap<String, Object> map = checkConditions.get(i);
                boolean isOn = SpUtils.getBoolean2((String) map.get("condition"));
                if (map.containsKey("reverse")) {
                    if (isOn == false) {
                        isOn = true;
                    } else {
                        isOn = false;
                    }
                }
                ImageView checkDetail = (ImageView) map.get("checkbox");
                //버튼 이미지
                if (isOn == false) {
                    checkDetail.setImageResource(R.drawable.fragment_setting_check);
                } else {
                    checkDetail.setImageResource(R.drawable.fragment_setting_uncheck);
                }
            }
        }
    }

    /**
     * The first switch on the view id picks the row kind. Checkbox areas toggle a preference and
     * first-level rows dispatch by title tag, and both finish inside that switch. Only
     * secondmenu_layout falls through to the final tag switch, and any other id returns. Every
     * handled view must carry an Integer tag.
     */
    @Override
    public void onClick(View view) {

        ArrayList<RelativeLayout> subRows = new ArrayList<>();

        switch (view.getId()) {
            case R.id.layout_row_setting_checkarea: {
                Log.d(TAG, "image_row_setting_second_check " + getResources().getString((Integer) view.getTag()));

                // Each case flips its stored boolean and paints the icon found in checkboxByKey
                // with the new value: true shows checked and false shows unchecked.
                switch ((Integer) view.getTag()) {
                    case R.string.setting_detail_only_bridge_call_show_activity: {
                        Log.d(TAG, "" + SpUtils.getBooleanOrDefault("case_only_bridge_call_show_activity", false));
                        // This option reads through getBooleanOrDefault with false, while the
                        // invite options below read through getBoolean2.
                        if (SpUtils.getBooleanOrDefault("case_only_bridge_call_show_activity", false)) {
                            SpUtils.putBoolean2("case_only_bridge_call_show_activity", false);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("case_only_bridge_call_show_activity", true);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }
                        Log.d(TAG, "" + SpUtils.getBoolean2("case_only_bridge_call_show_activity"));
                        break;
                    }
                    case R.string.setting_detail_invite_call_automatic: {
                        Log.d(TAG, "" + getResources().getString(R.string.setting_detail_invite_call_automatic));
                        Log.d(TAG, "" + SpUtils.getBooleanOrDefault("invite_call", false));
                        if (SpUtils.getBoolean2("invite_call")) {
                            SpUtils.putBoolean2("invite_call", false);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("invite_call", true);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }
                        Log.d(TAG, "" + SpUtils.getBoolean2("invite_call"));
                        break;
                    }
                    case R.string.setting_detail_invite_setting_detail: {
                        Log.d(TAG, "" + getResources().getString(R.string.setting_detail_invite_setting_detail));
                        Log.d(TAG, "" + SpUtils.getBooleanOrDefault("invite_sms", false));
                        if (SpUtils.getBoolean2("invite_sms")) {
                            SpUtils.putBoolean2("invite_sms", false);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("invite_sms", true);
                            checkboxByKey.get(view.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }
                        Log.d(TAG, "" + SpUtils.getBoolean2("invite_sms"));
                        break;
                    }

                }

                break;
            }
            case R.id.row_setting_firstmenu_layout: {
                // The version screen opens only with a network connection; otherwise the shared
                // no-internet dialog is shown.
                if (R.string.setting_version_title_ == (Integer) view.getTag()) {

                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        Intent intent = new Intent(activity, SettingsVersionActivity.class);
                        startActivity(intent);

                    } else {
                        PremiumCallManager.showNoInternetDialog(activity);
                    }
                } else if (R.string.fragment_setting_invite == (Integer) view.getTag()) {

                    // A stored country equal to KR, ignoring case, gets the invite dialog with the
                    // stored user name. Any other value, including the "" default, opens
                    // FriendRubyInviteActivity.
                    String userCountry = SpUtils.getStringOrDefault("user_country", "");
                    if (userCountry.equalsIgnoreCase(Locale.KOREA.getCountry())) { // 한국일때 분기
                        DialogHelper.showFriendInviteRubyDialog(activity, SpUtils.getString2("user_name"), "setting");
                    } else {
                        Intent intent = new Intent(app, FriendRubyInviteActivity.class);
                        startActivity(intent);
                    }

                } else if (R.string.fragment_setting_buy_ruby == (Integer) view.getTag()) {

                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        if (BridgeApplication.getInstance().isPlayStoreInstalled()) {

                            Intent intent = RubyPurchaseActivity.createIntent(getActivity(), "setting");
                            // The purchase route preference is written before the purchase screen
                            // starts.
                            SpUtils.putString2("ruby_purchase_route", "settings");
                            activity.startActivity(intent);

                        } else {
                            // Without the Play Store only an alert appears, and no purchase screen
                            // opens.
                            DialogHelper.showAlert(activity, null,
                                    getResources().getString(R.string.fragment_setting_google_store_dialog));
                        }


                    } else {
                        PremiumCallManager.showNoInternetDialog(activity);
                    }

                } else if (R.string.fragment_setting_profile_edit == (Integer) view.getTag()) {
                    activity.startActivity(SettingsProfileActivity.createIntent(activity));
                } else if (R.string.fragment_setting_title_call == (Integer) view.getTag()) {
                    Intent intent = new Intent(app, SettingsCallActivity.class);
                    startActivity(intent);
                } else if (R.string.setting_detail_title_noti == (Integer) view.getTag()) {
                    Intent intent = new Intent(app, SettingsNotiActivity.class);
                    startActivity(intent);
                } else if (R.string.fragment_setting_customer_center == (Integer) view.getTag()) {
                    Intent intent = new Intent(app, SettingsCustomerCenterActivity.class);
                    startActivity(intent);
                } else if (R.string.fragment_setting_share == (Integer) view.getTag()) {
                    shareApp();
                } else if (R.string.fragment_setting_review == (Integer) view.getTag()) {
                    // Opens the app's store listing with a market: URI, which needs an app that
                    // can handle that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.zalravel")));
                } else if (R.string.shop_write_review == (Integer) view.getTag()) {
                    showReviewDialog();
                    //이벤트
                } else if (R.string.fragment_setting_evnet == (Integer) view.getTag()) {
                    String title = getString(R.string.fragment_setting_evnet);
                    // The event page URL comes from BridgeApiConfig and opens in WebviewActivity;
                    // the tap is also recorded as an analytics event.
                    String url = BridgeApiConfig.getInstance().getEventUrl();
                    startActivity(WebviewActivity.createIntent(app, title, url));
                    AnalyticsTracker.getInstance().trackEvent("event", "setting", "webview");
                } else if (R.string.fragment_setting_friends == (Integer) view.getTag()) {
                    Intent intent = new Intent(activity, SettingsDetailActivity.class);
                    // Passes the title for the detail screen's bar and a "sync" flag set to true.
                    intent.putExtra("title_bar", getString(R.string.fragment_setting_friends));
                    intent.putExtra("sync", true);
                    startActivity(intent);

                    //친구코드 등록
                } else if (R.string.fragment_setting_register_code == (Integer) view.getTag()) {


                    if (TelephonyAudioHelper.isNetworkConnected()) {

                        String title = getString(R.string.fragment_setting_register_code);
                        // Built as host + /apis/settings/coupon?hashkey=…&lang=…, where lang is
                        // "ko" when the device language is Korean and "en" for any other language,
                        // for example French.
                        String url = AppUtils.getHostUrl() + "/apis/settings/coupon";

                        url += "?hashkey=" + SpUtils.getString2("hashkey");
                        url += "&lang=";
                        url += Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage()) ? Locale.KOREAN.getLanguage()
                                : Locale.ENGLISH.getLanguage();

                        startActivity(WebviewActivity.createTypedIntent(activity, title, url, "promotion"));


                    } else {
                        PremiumCallManager.showNoInternetDialog(activity);
                    }
                } else if (R.string.fragment_setting_general == (Integer) view.getTag()) {
                    startActivity(new Intent(activity, SettingsOtherActivity.class));
                }
                // Returning here keeps first-level taps out of the tag switch below, which is
                // meant for sub-menu rows.
                return;
            }
            case R.id.secondmenu_layout: {
                break;
            }
            default:
                return;

        }

        // Reached only from the secondmenu_layout case; tags with no case here do nothing.
        switch ((Integer) view.getTag()) {
            case R.string.setting_detail_agreement:
                startActivity(new Intent(activity, SettingsAgreementActivity.class));
                break;
            case R.string.setting_detail_deactivate:
                startActivity(new Intent(activity, SettingsDeactivateActivity.class));
                break;
            case R.string.setting_sound_title:
                startActivity(new Intent(activity, SettingsSoundActivity.class));
                break;
            case R.string.fragment_friend_block_list:
                startActivity(new Intent(app, BlockedFriendListActivity.class));
                break;

        }

    }

    /**
     * Shows a star-rating dialog in which each rating change is pushed into ratingCallback through
     * setAmount. On confirm, a value of 0 or less shows a toast and leaves the dialog open. A
     * positive value closes it and opens a two-button dialog: exactly 5.0 leads to the store
     * listing, and lower values such as 4.5 lead to the feedback screen.
     */
    private void showReviewDialog() {

        final DialogHelper.ValueClickListener ratingCallback = new DialogHelper.ValueClickListener() {
            @Override
            public void onValueClick(View view, float value) {
                if (value <= 0.0f) {
                    DialogHelper.showToastResource(view.getContext(), R.string.write_review_activity_toast, Toast.LENGTH_SHORT);
                } else {
                    // reviewDialog still holds the rating dialog here; the new two-button dialog
                    // replaces it below.
                    if (reviewDialog != null) {
                        reviewDialog.dismiss();
                    }
                    String title = getString(R.string.review_dialog_in_title);
                    String confirmText = getString(R.string.confirm);
                    String restText = getString(R.string.later);
                    // The "later" button only closes the dialog and clears the field.
                    View.OnClickListener secondButtonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (reviewDialog != null) {
                                reviewDialog.dismiss();
                            }
                            reviewDialog = null;
                        }
                    };

                    String confirmMessage;
                    View.OnClickListener firstButtonListener;
                    // Only a full 5.0 rating goes to the store page; every lower positive rating
                    // goes to SettingsFeedbackActivity.
                    if (value >= 5.0f) {
                        confirmMessage = getString(R.string.review_dialog_out_message);
                        firstButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.zalravel")));

                                if (reviewDialog != null) {
                                    reviewDialog.dismiss();
                                }
                                reviewDialog = null;
                            }
                        };

                    } else {
                        confirmMessage = getString(R.string.review_dialog_in_message);
                        firstButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                startActivity(new Intent(app, SettingsFeedbackActivity.class));
                                if (reviewDialog != null) {
                                    reviewDialog.dismiss();
                                }
                                reviewDialog = null;
                            }
                        };

                    }
                    reviewDialog = DialogHelper.showTwoButtonDialog(getActivity(), title, confirmMessage, confirmText, firstButtonListener, restText, secondButtonListener);
                }
            }
        };

        RatingBar.OnRatingBarChangeListener callback = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingCallback.setAmount(rating);
            }
        };

        String ratingTitle = getString(R.string.review_dialog_rating_title);
        String confirmText = getString(R.string.confirm);


        // The returned dialog is stored so that the confirm handler can dismiss it before showing
        // the follow-up dialog.
        reviewDialog = DialogHelper.showRatingDialog(getActivity(), ratingTitle,
                confirmText, ratingCallback, null,
                null, callback, 5, 0.5f);
    }


    @Override
    public void onDestroy() {
        // Drops every runnable still queued on this handler, including backoff retries and 500 ms
        // rechecks, so none of them touches the fragment after it is destroyed. The static
        // retryCount keeps its value.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Writes the text and picks the colour by state key: "free", "regular" or "connecting". Any
     * other key keeps the current colour, and nothing happens while stateText is null.
     */
    private void setStatusText(String state, String str) {
        if (stateText != null) {
            stateText.setText(str);

            if (state.equals("free")) {
                stateText.setTextColor(getResources().getColor(R.color.bridge_bar_free));
            } else if (state.equals("regular")) {
                stateText.setTextColor(getResources().getColor(R.color.regular_call));
            } else if (state.equals("connecting")) {
                stateText.setTextColor(getResources().getColor(R.color.connecting));
            }
        }
    }


}
