/*
 * Builds a settings screen from an in-code list of row descriptors, each a map whose "type" is a
 * layout resource and whose "title" is a string resource. buildRows inflates them into one flat
 * vertical layout, and every row click goes through a single onClick that branches first on the
 * view id and then on the title id stored as the view's tag. A connection-state row shows the
 * Linphone account's registration through the chain refreshAccount, scheduleStateUpdate and
 * updateRegState, which re-posts itself on the shared handler with growing delays. A credit row
 * shows a cached preference value first, then the result of an API call or bus event, while
 * checkbox states are read from and written to SpUtils preferences.
 */
package co.zalravel.dev.deprecated;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.data.model.Credit;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.BaseActionBarActivity;
import co.zalravel.ui.activity.BlockedFriendListActivity;
import co.zalravel.ui.activity.PremiumCallCreditActivity;
import co.zalravel.ui.activity.SettingsAgreementActivity;
import co.zalravel.ui.activity.SettingsCallActivity;
import co.zalravel.ui.activity.SettingsDeactivateActivity;
import co.zalravel.ui.activity.SettingsDetailActivity;
import co.zalravel.ui.activity.SettingsFaqActivity;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsManualActivity;
import co.zalravel.ui.activity.SettingsNotiActivity;
import co.zalravel.ui.activity.SettingsOtherActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.SettingsSoundActivity;
import co.zalravel.ui.activity.SettingsThemeActivity;
import co.zalravel.ui.activity.SettingsVersionActivity;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Acts as its own click listener, so every row, check image and check area given
 * setOnClickListener(this) in buildRows ends up in onClick below.
 */
public class SettingsActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String logTag = SettingsActivity.class.getSimpleName();
    /**
     * Application object fetched once when the class is loaded; it is used for resources, the
     * package name, the app version and some intents.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();

    /*
     * UI
     */
    ImageView syncImage; // sync button
    ImageView openIcon;
    TextView stateText;
    ImageView checkImage;
    /**
     * These view fields are reassigned for every row of a matching type in buildRows, so after
     * building they refer to the views of the last such row, not to any particular one.
     */
    public TextView headerText;
    public TextView titleText;
    public TextView detailText;
    public TextView subtitleText;
    public TextView subDetailText;
    public TextView syncDateText;
    public TextView syncTimeText;

    /**
     * Passed as the parent argument of every inflate call with attachToRoot false; the inflated
     * rows are attached afterwards with addView on the list layout.
     */
    ViewGroup container;

    /*
     * List Row layout
     */
    ArrayList<HashMap<String, Object>> rowItems;
    /**
     * Scratch list used in onCreate while describing an accordion parent's children; a new list is
     * created before each parent, so the two parents never share one list.
     */
    ArrayList<HashMap<String, Object>> subRows;

    /*
     * Accordion
     */
    HashMap<Integer, Boolean> openStates;
    /**
     * Keyed by a parent row's title string id; holds that parent's inflated child rows, which
     * buildRows adds to the list with visibility GONE.
     */
    HashMap<Integer, ArrayList<RelativeLayout>> subLayouts;
    /**
     * Only parents whose descriptor has motion "open" are recorded here, and openStates gets an
     * entry of false for each of them at the same time.
     */
    HashMap<Integer, RelativeLayout> firstMenuLayouts;
    /**
     * Every first-level row that has a title stores its open icon view here under that title id.
     */
    HashMap<Integer, ImageView> arrowIcons;
    HashMap<Integer, ImageView> titleIcons;
    /**
     * Keyed by a checkbox sub-row's title id; onClick looks up the clicked check area's tag here
     * to find which image to swap.
     */
    HashMap<Integer, ImageView> checkImages; // active:non-active check img

    /*
     * SharedPreference Relative
     */
    ArrayList<HashMap<String, Object>> conditionChecks;
    /**
     * Collects checkbox sub-rows whose title is one of two specific string ids, gathered while
     * buildRows runs.
     */
    ArrayList<RelativeLayout> hiddenRows;
    /**
     * Static, so it is shared by every instance and survives the activity being recreated;
     * updateRegState resets it to 0 only when registration succeeds and uses it both as the retry
     * limit and as the backoff exponent.
     */
    public static int retryCount = 0;

    /*
     * Row
     */
    RelativeLayout stateRow;
    RelativeLayout syncRow;
    RelativeLayout checkArea;
    RelativeLayout checkRow;
    RelativeLayout firstMenuRow;
    RelativeLayout moveRow;
    /**
     * Stays null until buildRows inflates the credit row; onCreditDataChanged checks it for null
     * before writing the new text into it.
     */
    RelativeLayout creditRow;
    LinearLayout listLayout;

    ScrollView scrollView;
    ImageView secondCheck;
    // Handler for updating textview
    public Handler handler = new Handler();

    /**
     * Cache behind initLayout.
     */
    private static SettingsActivity instance;

    /**
     * Returns the cached instance, constructing one directly on the first call; that object is not
     * the one on which the framework runs onCreate, so the fields onCreate sets up are not filled
     * on it by this call.
     */
    public static SettingsActivity initLayout() {
        if (instance == null) {
            return instance = new SettingsActivity();
        }
        return instance;
    }

    /**
     * Set to this in onCreate before buildRows runs; buildRows takes its layout inflater from it
     * and several click handlers start activities from it, so it must be assigned first.
     */
    public FragmentActivity activity;

    /**
     * Registers on the bus, sets the layout, describes every row as a descriptor map in display
     * order, builds the rows, and then syncs checkbox images with preferences. Descriptor keys:
     * type (layout id, required), title and detail (string ids), motion ("open" marks an accordion
     * parent), subList (child descriptors), condition (preference key of a checkbox) and reverse
     * (its presence flips how the condition is shown).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreateView");
        // Paired with BusHelper.unregister in onDestroy; while registered, Credit events posted on
        // the bus reach onCreditDataChanged.
        BusHelper.register(this);

        container = container;
        activity = this;

        setContentView(R.layout.activity_setting);
        setActionBarTitle(getString(R.string.main_setting));

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        listLayout = (LinearLayout) findViewById(R.id.row_setting_linear);

        subRows = new ArrayList<HashMap<String, Object>>();
        rowItems = new ArrayList<HashMap<String, Object>>();
        openStates = new HashMap<Integer, Boolean>();
        subLayouts = new HashMap<Integer, ArrayList<RelativeLayout>>();
        arrowIcons = new HashMap<Integer, ImageView>();
        titleIcons = new HashMap<Integer, ImageView>();
        checkImages = new HashMap<Integer, ImageView>();
        firstMenuLayouts = new HashMap<Integer, RelativeLayout>();

        conditionChecks = new ArrayList<HashMap<String, Object>>();
        hiddenRows = new ArrayList<RelativeLayout>();
        // The list stores references, so `row` is pointed at a fresh map before each new row;
        // writing into a map already added would change an earlier row.
        HashMap<String, Object> row = new HashMap<String, Object>();
        /*
         * Header - 개인설정
         */
        row.put("type", R.layout.row_setting_header);
        row.put("title", R.string.fragment_setting_title_personal);
        rowItems.add(row);
        /**
         * 내 정보 수정
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_profile_edit);
        rowItems.add(row);
        /**
         * 친구 초대
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_invite);
        row.put("motion", "open");
        rowItems.add(row);
        /**
         * 친구 설정
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_friends);
        row.put("motion", "open");
        // The parent map is kept in friendsRow while `row` is reused for its children; it is
        // appended to rowItems only after its subList is attached, which keeps it in its place
        // after the invite row.
        HashMap<String, Object> friendsRow = row;
        /**
         * 친구 설정 서브 항목
         */
        subRows = new ArrayList<HashMap<String, Object>>();
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_secondmenu_checkbox);
        row.put("title", R.string.setting_detail_invite_setting_detail);
        row.put("detail", R.string.setting_detail_invite_setting_detail_content);
        // condition is the preference key that updateConditionChecks reads; the reverse marker
        // makes a stored true show as checked there, matching the toggle in onClick.
        row.put("condition", "invite_sms");
        row.put("reverse", "1");
        subRows.add(row);
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_secondmenu_checkbox);
        row.put("title", R.string.setting_detail_invite_call_automatic);
        row.put("detail", R.string.setting_detail_invite_call_automatic_content);
        row.put("condition", "invite_call");
        row.put("reverse", "1");
        subRows.add(row);
        friendsRow.put("subList", subRows);
        rowItems.add(friendsRow);
        // add line
        row = new HashMap<String, Object>();
        // Divider rows carry only a type; buildRows inflates the divider layout and adds nothing
        // else.
        row.put("type", R.layout.thin_line);
        rowItems.add(row);
        /**
         * 비지니스,정보 영역
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_header_div);
        row.put("title", R.string.fragment_setting_info);
        rowItems.add(row);
        /**
         * 연결상태
         */
        row = new HashMap<String, Object>();
        // The state row has no title, so it gets no tag; buildRows starts the Linphone service
        // restart and the registration-state updates when it inflates this row.
        row.put("type", R.layout.row_setting_firstmenu_state);
        rowItems.add(row);
        /**
         * App Version
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.setting_version_title_);
        rowItems.add(row);
        row = new HashMap<String, Object>();
        row.put("type", R.layout.thin_line);
        rowItems.add(row);
        /**
         * Credit
         */
        row = new HashMap<String, Object>();
        // When inflated, this row shows the cached "credit" preference text at once and then calls
        // loadCredit to fetch a fresh value.
        row.put("type", R.layout.row_setting_credit);
        rowItems.add(row);
        row = new HashMap<String, Object>();
        row.put("type", R.layout.thin_line);
        rowItems.add(row);
        /**
         * 설정
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_header_div);
        row.put("title", R.string.fragment_setting_settings);
        rowItems.add(row);
        /**
         * 통화 설정
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_title_call);
        row.put("motion", "open");
        rowItems.add(row);
        /**
         * 알림 설정
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.setting_detail_title_noti);
        row.put("motion", "open");
        rowItems.add(row);
        /**
         * 알림 음
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.setting_sound_title);
        rowItems.add(row);
        /**
         * 테마 변경
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.settings_theme_title);
        rowItems.add(row);
        row = new HashMap<String, Object>();
        row.put("type", R.layout.thin_line);
        rowItems.add(row);
        /*
         * Q&A, 앱평가 및 피드백, 설정 확인하기
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_header_div);
        row.put("title", R.string.fragment_setting_title_qna);
        rowItems.add(row);
        /**
         * 사용설명서
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_manual);
        rowItems.add(row);
        /**
         * 자주하는질문
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.setting_help_qna);
        rowItems.add(row);
        /**
         * 수신함(문의)
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.setting_help_suggestion);
        rowItems.add(row);
        /**
         * 앱평가
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_review);
        rowItems.add(row);
        /**
         * For kr
         */
        if (SpUtils.getStringOrDefault("user_country", "").equalsIgnoreCase("KR")) {
            row = new HashMap<String, Object>();
            row.put("type", R.layout.row_setting_firstmenu);
            row.put("title", R.string.fragment_setting_kakao_support);
            rowItems.add(row);
        }
        /**
         * 기타
         */
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_firstmenu);
        row.put("title", R.string.fragment_setting_general);
        row.put("motion", "open");
        // Same pattern as friendsRow: the parent is held aside, its move-type children are built
        // into a new subRows list, and only then is it appended.
        HashMap<String, Object> generalRow = row;
        /**
         * sub List
         */
        subRows = new ArrayList<HashMap<String, Object>>();
        row = new HashMap<String, Object>();
        // Move rows have no condition; a click on them is resolved by the tag switch at the end of
        // onClick.
        row.put("type", R.layout.row_setting_secondmenu_move);
        row.put("title", R.string.setting_detail_agreement);
        subRows.add(row);
        row = new HashMap<String, Object>();
        row.put("type", R.layout.row_setting_secondmenu_move);
        row.put("title", R.string.setting_detail_deactivate);
        subRows.add(row);
        generalRow.put("subList", subRows);
        rowItems.add(generalRow);
        // Fills conditionChecks, checkImages, subLayouts, the accordion maps and the row fields as
        // a side effect of building the views.
        buildRows(listLayout, rowItems, container);

        // Must run after buildRows, because conditionChecks stays empty until the checkbox
        // sub-rows have been inflated.
        updateConditionChecks();
    }

    /**
     * Method that build rows with list of rowItems
     *
     * @param baseLayout (LinearLayout)
     * @param list       (ArrayList)
     * @return layout (LinearLayout)
     */
    public View buildRows(LinearLayout baseLayout, ArrayList<HashMap<String, Object>> list, ViewGroup container) {
        // The inflater is taken from activity, so this method only works after onCreate has
        // assigned that field.
        LayoutInflater layoutInflater =
                (LayoutInflater) activity
                        .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        // Each descriptor needs an Integer "type"; a missing type unboxes null and throws
        // NullPointerException, and a layout id that matches no case is skipped without adding a
        // view.
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, Object> iRow = list.get(i);
            switch ((int) iRow.get("type")) {
                case R.layout.row_setting_header:
                    RelativeLayout headerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_header, container, false);

                    // Header and header-divider rows both write their title into headerText, so
                    // the field ends up holding the last header inflated.
                    this.headerText = (TextView) headerLayout.findViewById(R.id.txt_row_setting_header);
                    headerText.setText((int) iRow.get("title"));

                    baseLayout.addView(headerLayout);

                    break;

                case R.layout.row_setting_credit:
                    creditRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_credit, container, false);
                    // Only the inner click area opens the credit screen; the row itself has no
                    // listener.
                    creditRow.findViewById(R.id.click_area).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(activity, PremiumCallCreditActivity.class));
                        }
                    });
                    TextView creditView = (TextView) creditRow.findViewById(R.id.contents);
                    creditView.setText(SpUtils.getString2("credit"));

                    baseLayout.addView(creditRow);

                    // The request is sent while the views are still being built; its result comes
                    // back later through onCreditDataChanged, which overwrites the cached text.
                    loadCredit();

                    break;
                case R.layout.row_setting_header_div:
                    RelativeLayout headerDivLayout = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_header_div, container, false);

                    this.headerText = (TextView) headerDivLayout.findViewById(R.id.txt_row_setting_header);
                    headerText.setText((int) iRow.get("title"));

                    baseLayout.addView(headerDivLayout);

                    break;
                case R.layout.row_setting_secondmenu_checkbox:

                    // A top-level checkbox row: its check image gets the listener and the title id
                    // as tag, and the title text is set only when a title is present.
                    firstMenuRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_secondmenu_checkbox, container, false);

                    this.titleText = (TextView) firstMenuRow.findViewById(R.id.row_setting_second_title);
                    this.subDetailText = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_second_detail);
                    this.secondCheck = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_second_check);
                    secondCheck.setOnClickListener(this);

                    if (iRow.containsKey("title")) {
                        firstMenuRow.setTag((int) iRow.get("title"));
                        secondCheck.setTag((int) iRow.get("title"));
                        titleText.setText((int) iRow.get("title"));
                    }

                    if (iRow.containsKey("check_condition")) {
                        // check_condition holds a resource id whose entry name is used as the
                        // preference key; stored false shows the unchecked image and true the
                        // checked one.
                        if (!SpUtils.getBoolean2(app.getResources().getResourceEntryName((int) iRow.get("check_condition")))) {
                            secondCheck.setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            secondCheck.setImageResource(R.drawable.fragment_setting_check);
                        }
                    }

                    if (iRow.containsKey("detail")) {
                        subDetailText.setText((int) iRow.get("detail"));
                    }
                    baseLayout.addView(firstMenuRow);

                    break;
                case R.layout.row_setting_firstmenu:
                    firstMenuRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_firstmenu, container, false);

                    this.titleText = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_firstmenu_first);
                    TextView rightText = (TextView) firstMenuRow.findViewById(R.id.right_txt);
                    this.detailText = (TextView) firstMenuRow.findViewById(R.id.txt_row_setting_firstmenu_second);
                    this.detailText.setVisibility(View.VISIBLE);

                    this.openIcon = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_open);
                    // The whole row is the click target; onClick recognizes it by the row layout's
                    // id and tells rows apart by the title id stored as the tag.
                    firstMenuRow.setOnClickListener(this);

                    if (iRow.containsKey("title")) {
                        firstMenuRow.setTag((int) iRow.get("title"));
                        titleText.setText((int) iRow.get("title"));

                        // Only the version row gets the store-version lookup and the right-hand
                        // version text.
                        if (R.string.setting_version_title_ == (int) iRow.get("title")) {
                            final ImageView newVersionIcon = (ImageView) firstMenuRow.findViewById(R.id.image_row_setting_newversion);
                            // The lookup is asynchronous, and the badge becomes visible only when
                            // compareVersions(installed, market) returns a negative value;
                            // newVersionIcon is final so the callback can reach it.
                            AppUtils.checkPlayStoreVersion(app.getPackageName(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String marketVersion) {
                                    Log.d(logTag, "marketVersion : " + marketVersion);
                                    if (0 > AppUtils.compareVersions(app.getAppVersion(), marketVersion)) {
                                        newVersionIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                            rightText.setVisibility(View.VISIBLE);
                            rightText.setText(app.getAppVersion());

                        }
                        // Requires a title; together with the motion and subList steps below, a
                        // descriptor using those keys without a title would fail when its null
                        // title is unboxed.
                        arrowIcons.put((int) iRow.get("title"), openIcon);
                    }
                    if (iRow.containsKey("detail")) {
                        detailText.setText((int) iRow.get("detail"));
                    }

                    baseLayout.addView(firstMenuRow);
                    if (iRow.containsKey("motion")) {
                        if ("open".equals(iRow.get("motion"))) {
                            openStates.put((int) iRow.get("title"), false);
                            firstMenuLayouts.put((int) iRow.get("title"), firstMenuRow);
                        }
                    }
                    // Children are added to baseLayout right after their parent, so they sit
                    // beneath it in the same flat list rather than in a nested container, and each
                    // one starts out GONE.
                    if (iRow.containsKey("subList")) {
                        Log.d(logTag, "subList!!");
                        ArrayList<RelativeLayout> subLayout = new ArrayList<RelativeLayout>();
                        ArrayList<HashMap<String, Object>> subList = (ArrayList<HashMap<String, Object>>) iRow.get("subList");
                        for (int j = 0; j < subList.size(); j++) {
                            HashMap<String, Object> jRow = subList.get(j);
                            switch ((int) jRow.get("type")) {
                                case R.layout.row_setting_secondmenu_sync:
                                    syncRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_secondmenu_sync, container, false);

                                    this.syncDateText = (TextView) syncRow.findViewById(R.id.txt_row_setting_secondmenu_sync_date);
                                    this.syncTimeText = (TextView) syncRow.findViewById(R.id.txt_row_setting_secondmenu_sync_time);

                                    // If the stored sync_date equals today's date, only the stored
                                    // time is shown; otherwise only the stored date is shown. For
                                    // example, a sync stored under an earlier date shows that date
                                    // and hides the time.
                                    if (AppUtils.getCurrentDate().equals(SpUtils.getString2("sync_date"))) {
                                        syncDateText.setVisibility(View.GONE);
                                        syncTimeText.setVisibility(View.VISIBLE);
                                        syncTimeText.setText(SpUtils.getString2("sync_time"));
                                    } else {
                                        syncTimeText.setVisibility(View.GONE);
                                        syncDateText.setVisibility(View.VISIBLE);
                                        syncDateText.setText(SpUtils.getString2("sync_date"));
                                    }

                                    // The time text is written in both cases, even when its view
                                    // is hidden.
                                    syncTimeText.setText(SpUtils.getString2("sync_time"));
                                    this.syncImage = (ImageView) syncRow.findViewById(R.id.img_row_setting_sync);
                                    syncImage.setOnClickListener(this);

                                    subLayout.add(syncRow);

                                    baseLayout.addView(syncRow);
                                    syncRow.setVisibility(View.GONE);
                                    break;
                                case R.layout.row_setting_secondmenu_checkbox:
                                    Log.d(logTag, "row_setting_Secondmenu_checkbox");
                                    checkRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_secondmenu_checkbox, container, false);
                                    this.subtitleText = (TextView) checkRow.findViewById(R.id.row_setting_second_title);
                                    this.subDetailText = (TextView) checkRow.findViewById(R.id.txt_row_setting_second_detail);

                                    this.checkArea = (RelativeLayout) checkRow.findViewById(R.id.layout_row_setting_checkarea);
                                    this.checkImage = (ImageView) checkRow.findViewById(R.id.image_row_setting_second_check);

                                    checkArea.setOnClickListener(this);
                                    // This entry is made before the title check below, so a
                                    // checkbox sub-row must carry a title or the unboxing throws.
                                    checkImages.put((int) jRow.get("title"), checkImage);

                                    // The record updateConditionChecks consumes: the preference
                                    // key, the check image and an optional reverse marker. It is
                                    // added only when the descriptor has a condition.
                                    HashMap<String, Object> subRow = new HashMap<String, Object>();
                                    if (jRow.containsKey("title")) {
                                        checkArea.setTag((int) jRow.get("title"));
                                        subtitleText.setText((int) jRow.get("title"));

                                        // Rows for these two titles are collected in hiddenRows;
                                        // the descriptors built in onCreate use neither title.
                                        if (R.string.setting_detail_only_bridge_call_show_activity == (int) jRow.get("title") || R.string.setting_detail_free_to_pstn == (int) jRow.get("title")) {
                                            hiddenRows.add(checkRow);
                                        }
                                    }
                                    if (jRow.containsKey("detail")) {
                                        subDetailText.setText((int) jRow.get("detail"));
                                    }
                                    if (jRow.containsKey("condition")) {
                                        // Reads the preference once while building; the value that
                                        // drives the image is read again in updateConditionChecks.
                                        SpUtils.getBoolean2((String) jRow.get("condition"));
                                        if (jRow.containsKey("reverse")) {
                                            subRow.put("reverse", "1");
                                        }

                                        subRow.put("condition", (String) jRow.get("condition"));
                                        subRow.put("checkbox", checkImage);
                                        conditionChecks.add(subRow);
                                    }
                                    subLayout.add(checkRow);
                                    baseLayout.addView(checkRow);
                                    checkRow.setVisibility(View.GONE);
                                    break;
                                case R.layout.row_setting_secondmenu_move:
                                    moveRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_secondmenu_move, container, false);
                                    this.subtitleText = (TextView) moveRow.findViewById(R.id.txt_row_setting_secondmenu_title);
                                    this.subDetailText = (TextView) moveRow.findViewById(R.id.txt_row_setting_secondmenu_title_second);
                                    // The whole move row is the click target, and its title id
                                    // becomes the tag that onClick's final switch matches.
                                    moveRow.setOnClickListener(this);

                                    if (jRow.containsKey("title")) {
                                        moveRow.setTag((int) jRow.get("title"));
                                        subtitleText.setText((int) jRow.get("title"));
                                    }
                                    if (jRow.containsKey("detail")) {
                                        subDetailText.setText((int) jRow.get("detail"));
                                    }

                                    subLayout.add(moveRow);
                                    baseLayout.addView(moveRow);
                                    moveRow.setVisibility(View.GONE);
                                    break;
                            }

                        }
                        // Registered under the parent's title id after all of that parent's
                        // children have been inflated.
                        subLayouts.put((int) iRow.get("title"), subLayout);
                    }

                    break;
                case R.layout.row_setting_firstmenu_state:
                    stateRow = (RelativeLayout) layoutInflater.inflate(R.layout.row_setting_firstmenu_state, container, false);

                    this.stateText = (TextView) stateRow.findViewById(R.id.txt_row_setting_state);
                    stateText.setOnClickListener(this);
                    baseLayout.addView(stateRow);

                    // Hands refreshAccount to LinphoneServiceRestarter together with this
                    // activity's handler; from there refreshAccount and scheduleStateUpdate keep
                    // the state text current.
                    LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
                        public void run() {
                            refreshAccount();
                        }
                    });
                    break;
                // Empty and thick separator layouts are supported here, though the rows listed in
                // onCreate only use thin lines.
                case R.layout.row_setting_empty:
                    baseLayout.addView((RelativeLayout) layoutInflater.inflate(R.layout.row_setting_empty, container, false));
                    break;
                case R.layout.thin_line:
                    baseLayout.addView((RelativeLayout) layoutInflater.inflate(R.layout.thin_line, container, false));
                    break;
                case R.layout.tick_line:
                    baseLayout.addView((RelativeLayout) layoutInflater.inflate(R.layout.tick_line, container, false));
                    break;
            }
        }
        // Returns the same layout it was given, now filled with the added rows.
        return baseLayout;
    }

    public void loadCredit() {
        // Only a success listener is passed; the body is parsed into Credit with Gson and handed
        // to onCreditDataChanged, the same method the bus delivers Credit events to.
        ApiClient2.getInstance().get("/credit/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Credit credit = new Gson().fromJson(response, Credit.class);
                onCreditDataChanged(credit);
            }
        });
    }

    /**
     * With at least one account, enables account 0 only when CallUtils.isBridgeUsable() is true
     * and then re-sends registrations. In every case it ends by scheduling a state update, so the
     * label reflects the new registration attempt.
     */
    public void refreshAccount() {
        if (LinphonePreferences.instance().getAccountCount() > 0) {
            if (!CallUtils.isBridgeUsable()) {
                LinphonePreferences.instance().setAccountEnabled(0, false);
            } else {
                LinphonePreferences.instance().setAccountEnabled(0, true);
            }
            LinphoneManager.getLc().refreshRegisters();
        }
        scheduleStateUpdate();
    }

    /**
     * Goes through LinphoneServiceRestarter again with the shared handler, so the state is read
     * only through the runnable that calls updateRegState.
     */
    public void scheduleStateUpdate() {
        LinphoneServiceRestarter.restartService(app, handler, new Runnable() {
            public void run() {
                updateRegState();
            }
        });
    }

    /**
     * Maps the account and registration state to one of three label styles through setState: free,
     * regular with a reason, or connecting. It also schedules retries or polling as needed.
     */
    public void updateRegState() {
        Log.d(logTag, "regStateUpdateCont");
        // Runs before the guard below, so LinphoneService.instance() and the core must already
        // exist when this is called.
        LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());

        boolean isNetworkConnected = TelephonyAudioHelper.isNetworkConnected();
        boolean isBridgeReady = SpUtils.getBoolean2("setting_bridge");
        boolean is3GUsage = SpUtils.getBoolean2("setting_network");

        // Stops without changing the label if the state row was never built or the service is not
        // ready yet.
        if (stateText == null || !LinphoneService.isReady())
            return;

        // When there is no account, or account 0 is disabled, the label is decided from the flags
        // alone and registration is not inspected.
        if (LinphonePreferences.instance().getAccountCount() == 0 || !LinphonePreferences.instance().isAccountEnabled(0)) {

            if (LinphonePreferences.instance().getAccountCount() == 0) {
                Log.d(logTag, "LinphonePreferences.instance().getAccountCount() == 0");
                // With no accounts at all, a usable bridge still yields the free label; otherwise
                // the reason chain below applies.
                if (!CallUtils.isBridgeUsable()) {

                    // The first failing check wins. For example, with a network connected,
                    // setting_bridge true, setting_network false and no Wi-Fi, the only-Wi-Fi
                    // reason is shown; with every check passing, the plain normal-call text is
                    // used.
                    if (!isNetworkConnected) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                    } else if (!isBridgeReady) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                    } else if (!is3GUsage && !TelephonyAudioHelper.isWifiConnected()) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                    } else {
                        setState("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                    }
                } else {
                    setState("free", activity.getString(R.string.dialog_settings_state_detail_free_call));
                }
            } else {
                if (!isNetworkConnected) {
                    setState("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                } else if (!isBridgeReady) {
                    setState("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                } else if (!is3GUsage && !TelephonyAudioHelper.isWifiConnected()) {
                    setState("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                } else {
                    setState("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                }
            }
            return;
        }

        // Leaves the label as it is if the Linphone manager has been destroyed.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) {
            return;
        }
        // Only the proxy whose identity user name equals the stored registered_phone decides the
        // label, and the first match returns. If no proxy matches, the label keeps its previous
        // text.
        for (LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList()) {
            LinphoneAddress lAddress;
            try {
                lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(lpc.getIdentity());
            } catch (LinphoneCoreException linAddressE) {
                // A proxy identity that cannot be parsed ends the whole update silently.
                return;
            }

            if (lAddress.getUserName().equals(SpUtils.getString2("registered_phone"))) {
                // A successful registration shows the free label and clears the shared retry
                // counter, which allows later failures to retry again.
                if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                    setState("free", activity.getString(R.string.dialog_settings_state_detail_free_call));
                    retryCount = 0;
                } else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationFailed) {
                    if (!isNetworkConnected) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                    } else if (!isBridgeReady) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                    } else if (!is3GUsage && !TelephonyAudioHelper.isWifiConnected()) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                    } else {
                        setState("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                    }

                    // Backoff delay is 2000 * 2^retryCount ms: 0 gives 2000, 1 gives 4000 and 2
                    // gives 8000. The runnable increments the counter before refreshAccount, so
                    // after three failed rounds it reaches 3 and no further retry is posted until
                    // a RegistrationOk resets it.
                    if (retryCount <= 2) {
                        this.handler.postDelayed(new Runnable() {

                            public void run() {
                                retryCount++;
                                refreshAccount();
                            }
                        }, (int) (1000 * 2 * Math.pow(2, retryCount)));
                    }

                    Log.d(logTag, "registration retry " + retryCount);
                } else if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationProgress) {
                    // While registration is in progress, the label shows connecting and the state
                    // is polled again after 500 ms without touching retryCount. Polling lasts as
                    // long as the state stays in progress and the handler keeps its callbacks.
                    setState("connecting", activity.getString(R.string.dialog_settings_state_detail_server_connect));
                    this.handler.postDelayed(new Runnable() {

                        public void run() {
                            scheduleStateUpdate();
                        }
                    }, 500);
                } else {
                    // Any other registration state is handled like a failure: a reason label is
                    // chosen from the same chain and the same bounded backoff retry is scheduled.
                    setState("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                    if (!isNetworkConnected) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nonetwork));
                    } else if (!isBridgeReady) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_nobridge));
                    } else if (!is3GUsage && !TelephonyAudioHelper.isWifiConnected()) {
                        setState("regular", activity.getString(R.string.fragment_setting_reason_onlywifi));
                    } else {
                        setState("regular", activity.getString(R.string.dialog_settings_state_detail_normal_call));
                    }

                    if (retryCount <= 2) {
                        this.handler.postDelayed(new Runnable() {

                            public void run() {
                                retryCount++;
                                refreshAccount();
                            }
                        }, (int) (1000 * 2 * Math.pow(2, retryCount)));
                    }
                    Log.d(logTag, "registration retry " + retryCount);
                }
                return;
            }
        }
    }

    /**
     * conditionChecks holds one map per checkbox sub-row that has a condition. For each, the
     * preference is read, flipped when reverse is present, and then false shows the checked image
     * and true the unchecked one. Example: invite_sms carries reverse, so a stored true becomes
     * false and the box shows checked.
     */
    public void updateConditionChecks() {
        if (conditionChecks != null) {
            for (int i = 0; i < conditionChecks.size(); i++) {
                HashMap<String, Object> conditionCheck = conditionChecks.get(i);
                boolean condition = SpUtils.getBoolean2((String) conditionCheck.get("condition"));
                if (conditionCheck.containsKey("reverse")) {
                    if (false == condition) {
                        condition = true;
                    } else {
                        condition = false;
                    }
                }
                ImageView image = (ImageView) conditionCheck.get("checkbox");
                if (false == condition) {
                    image.setImageResource(R.drawable.fragment_setting_check);
                } else {
                    image.setImageResource(R.drawable.fragment_setting_uncheck);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches first on the view id. First-level rows are handled by their tag and return;
        // the check area toggles a preference, and both the check area and secondmenu_layout then
        // fall through to the tag switch at the end; any other id returns at once.
        ArrayList<RelativeLayout> subLayouts = new ArrayList<RelativeLayout>();

        switch (v.getId()) {

            case R.id.row_setting_firstmenu_layout:
                // The tag is unboxed as an int, so every view with this id must have been given a
                // title tag in buildRows.
                if (R.string.setting_version_title_ == (int) v.getTag()) {
                    // The version, FAQ and support screens need a connection, so without one a
                    // no-internet dialog is shown instead of starting them.
                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        startActivity(new Intent(activity, SettingsVersionActivity.class));
                    } else {
                        PremiumCallManager.showNoInternetDialog(activity);
                    }
                } else if (R.string.fragment_setting_invite == (int) v.getTag()) {
                    DialogHelper.showFriendInviteRubyDialog(this, SpUtils.getString2("user_name"), "setting");
                } else if (R.string.fragment_setting_profile_edit == (int) v.getTag()) {
                    activity.startActivity(SettingsProfileActivity.createIntent(activity));
                } else if (R.string.fragment_setting_title_call == (int) v.getTag()) {
                    startActivity(new Intent(app, SettingsCallActivity.class));
                } else if (R.string.setting_detail_title_noti == (int) v.getTag()) {
                    startActivity(new Intent(app, SettingsNotiActivity.class));
                } else if (R.string.setting_help_qna == (int) v.getTag()) {
                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        startActivity(new Intent(activity, SettingsFaqActivity.class));
                    } else {
                        PremiumCallManager.showNoInternetDialog(activity);
                    }
                } else if (R.string.setting_help_suggestion == (int) v.getTag()) {
                    startActivity(new Intent(activity, SettingsFeedbackActivity.class));
                } else if (R.string.fragment_setting_review == (int) v.getTag()) {
                    // Opens the app's store page with a plain ACTION_VIEW intent.
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.dialer"));
                    startActivity(goMarket);
                } else if (R.string.fragment_setting_kakao_support == (int) v.getTag()) {
                    if (TelephonyAudioHelper.isNetworkConnected()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://plus.kakao.com/home/example"));
                        startActivity(intent);
                    } else {
                        PremiumCallManager.showNoInternetDialog(this);
                    }
                } else if (R.string.fragment_setting_friends == (int) v.getTag()) {
                    // The extras describe the same two toggles as the friends sub-rows, with their
                    // preference keys invite_sms and invite_call and an invert flag that matches
                    // the reverse marker used by updateConditionChecks.
                    Intent detailIntent = new Intent(activity, SettingsDetailActivity.class);
                    detailIntent.putExtra("title_bar", getString(R.string.fragment_setting_friends));
                    detailIntent.putExtra("type", "invite_sms");
                    detailIntent.putExtra("invert", true);
                    detailIntent.putExtra("title", getString(R.string.setting_detail_invite_setting_detail));
                    detailIntent.putExtra("subtitle", getString(R.string.setting_detail_invite_setting_detail_content));
                    detailIntent.putExtra("type2", "invite_call");
                    detailIntent.putExtra("title2", getString(R.string.setting_detail_invite_call_automatic));
                    detailIntent.putExtra("subtitle2", getString(R.string.setting_detail_invite_call_automatic_content));
                    detailIntent.putExtra("sync", true);
                    startActivity(detailIntent);
                } else if (R.string.setting_sound_title == (int) v.getTag()) {
                    startActivity(new Intent(activity, SettingsSoundActivity.class));
                } else if (R.string.settings_theme_title == (int) v.getTag()) {
                    startActivity(new Intent(activity, SettingsThemeActivity.class));
                } else if (R.string.fragment_setting_manual == (int) v.getTag()) {
                    startActivity(new Intent(activity, SettingsManualActivity.class));
                } else if (R.string.fragment_setting_general == (int) v.getTag()) {
                    startActivity(new Intent(activity, SettingsOtherActivity.class));
                }
                return;

            // No action of its own; it continues to the tag switch below.
            case R.id.secondmenu_layout:
                break;

            // Each case flips the stored boolean and sets the image from the new value: true shows
            // checked, false unchecked. For example, invite_sms going from false to true shows the
            // check, which is what updateConditionChecks shows for a stored true on a reverse row.
            case R.id.layout_row_setting_checkarea:
                Log.d(logTag, "image_row_setting_second_check " + getResources().getString((int) v.getTag()));
                switch ((int) v.getTag()) {
                    case R.string.setting_detail_invite_setting_detail:
                        Log.d(logTag, "" + getResources().getString(R.string.setting_detail_invite_setting_detail));
                        Log.d(logTag, "" + SpUtils.getBooleanOrDefault("invite_sms", false));

                        if (SpUtils.getBoolean2("invite_sms")) {
                            SpUtils.putBoolean2("invite_sms", false);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("invite_sms", true);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }

                        Log.d(logTag, "" + SpUtils.getBoolean2("invite_sms"));
                        break;
                    case R.string.setting_detail_invite_call_automatic:
                        Log.d(logTag, "" + getResources().getString(R.string.setting_detail_invite_call_automatic));
                        Log.d(logTag, "" + SpUtils.getBooleanOrDefault("invite_call", false));
                        if (SpUtils.getBoolean2("invite_call")) {
                            SpUtils.putBoolean2("invite_call", false);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("invite_call", true);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }

                        Log.d(logTag, "" + SpUtils.getBoolean2("invite_call"));
                        break;
                    // This key is read with getBooleanOrDefault and a false default, while the two
                    // cases above read with getBoolean2.
                    case R.string.setting_detail_only_bridge_call_show_activity:
                        Log.d(logTag, "" + SpUtils.getBooleanOrDefault("case_only_bridge_call_show_activity", false));
                        if (SpUtils.getBooleanOrDefault("case_only_bridge_call_show_activity", false)) {
                            SpUtils.putBoolean2("case_only_bridge_call_show_activity", false);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_uncheck);
                        } else {
                            SpUtils.putBoolean2("case_only_bridge_call_show_activity", true);
                            checkImages.get(v.getTag()).setImageResource(R.drawable.fragment_setting_check);
                        }
                        Log.d(logTag, "" + SpUtils.getBoolean2("case_only_bridge_call_show_activity"));
                        break;
                }
                break;

            default:
                return;
        }
        // Reached only from secondmenu_layout or the check area. The check-area tags match none of
        // these cases, so for them this switch does nothing.
        switch ((int) v.getTag()) {
            case R.string.fragment_friend_block_list:
                startActivity(new Intent(app, BlockedFriendListActivity.class));
                break;
            case R.string.setting_detail_agreement:
                startActivity(new Intent(activity, SettingsAgreementActivity.class));
                break;
            case R.string.setting_detail_deactivate:
                startActivity(new Intent(activity, SettingsDeactivateActivity.class));
                break;
            case R.string.setting_sound_title:
                startActivity(new Intent(activity, SettingsSoundActivity.class));
                break;
            default:
        }
    }

    /**
     * Removing every pending callback stops the backoff retries and the 500 ms polling, so none of
     * them runs after the activity is gone; the bus unregistration matches the registration in
     * onCreate.
     */
    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Receives Credit both from bus events and from loadCredit, and ignores a null response or one
     * without a row.
     */
    @Subscribe
    public void onCreditDataChanged(Credit creditResponse) {
        if (creditResponse != null && creditResponse.row != null) {
            String credit;
            // A positive amount is formatted with its currency unit; zero or a negative amount
            // shows the no-credit string instead.
            if (creditResponse.row.credit > 0) {
                credit = FormatUtils.formatCurrency(creditResponse.row.credit, creditResponse.row.credit_unit);
            } else {
                credit = getString(R.string.credit_none);
            }

            // The formatted text is cached, so the next build of the credit row shows it at once,
            // before the new request returns.
            SpUtils.putString2("credit", credit);
            if (creditRow != null) {
                ((TextView) creditRow.findViewById(R.id.contents)).setText(credit);
            }

        }
    }

    /**
     * Sets the label text and picks the color from type ("free", "regular" or "connecting"); any
     * other type changes only the text. stateText must be non-null, which updateRegState checks
     * before it calls this.
     */
    private void setState(String type, String title) {
        stateText.setText(title);
        if (type.equals("free")) {
            stateText.setTextColor(getResources().getColor(R.color.bridge_bar_free));
        } else if (type.equals("regular")) {
            stateText.setTextColor(getResources().getColor(R.color.regular_call));
        } else if (type.equals("connecting")) {
            stateText.setTextColor(getResources().getColor(R.color.connecting));
        }
    }
}
