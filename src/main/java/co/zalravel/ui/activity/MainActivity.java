/*
 * Runs the app's main screen: a tab bar above a ViewPager whose pages are fragments taken from
 * each class's getInstance, for friends, recents, random call, keypad, settings and messages. Tab
 * taps go through selectTab, which moves the pager. The pager's page listener then calls
 * updateTabs and updateActionBar to restyle the bar, set or clear the secure window flag, and
 * enter or leave the random chat. Launch and new intents are routed by their "fragment" and
 * "move_to" extras, or sent to an active in-call screen when the application's call state is not
 * idle. Lifecycle methods save and restore the current page through the application object,
 * register the event bus and the headset and Bluetooth receivers, and reset application-wide call
 * state on destroy.
 */
package co.zalravel.ui.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.app.CallConstants;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.BackButtonPressedEvent;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.bus.event.EndRandomCallEvent;
import co.zalravel.bus.event.FriendAcceptStatus;
import co.zalravel.bus.event.IndexHolder;
import co.zalravel.bus.event.InternetNotConnectedEvent;
import co.zalravel.bus.event.LevelHolder;
import co.zalravel.bus.event.MainDestroyedEvent;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatPreferences;
import co.zalravel.chat.ChatSettingActivity;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.FriendRequestManager;
import co.zalravel.chat.LocationTracker;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.ContactCache;
import co.zalravel.dev.SecretActivity;
import co.zalravel.dev.deprecated.SettingsActivity;
import co.zalravel.message.MessageHelper;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.receiver.ChatReceiver;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DefaultSettingsInitializer;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.fragment.ChannelListFragment;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.fragment.SettingsFragment;
import co.zalravel.ui.widget.CustomViewPager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;

import io.draveza.service.Draveza;

import org.json.JSONObject;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class MainActivity extends BaseFragmentActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener {
    /**
     * Set to this instance in onCreate and used as the context for the database, settings
     * initialiser, location tracker and the logo-tap launch.
     */
    public static MainActivity current;
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Application instance read once when the class loads; it holds the call state, the saved page
     * index and the key/value flags shared with other screens.
     */
    final static BridgeApplication app = BridgeApplication.getInstance();
    static JSONObject jsonCache = new JSONObject();
    /**
     * Assigned in onCreate and null before that; the recents count updater writes the count of
     * recent groups into it.
     */
    public static TextView friendCountBadge = null;
    private final static String[] contactColumns = {"_id", "number", "name"};

    RelativeLayout friendLayout;
    RelativeLayout recentLayout;
    RelativeLayout messageLayout;
    RelativeLayout settingLayout;
    RelativeLayout randomCallLayout;
    RelativeLayout guideLayout;

    TextView friendLabel;
    TextView recentLabel;
    TextView messageLabel;
    TextView settingLabel;
    TextView randomCallLabel;

    CustomViewPager viewPager;
    MainPagerAdapter pagerAdapter;
    /**
     * Pager index of the page now shown, written only by updateTabs; onKeyDown, updateActionBar,
     * updateKeypadButton and onResume all branch on it.
     */
    public int currentTab;

    private LinearLayout tabBar;
    private RelativeLayout chatActionBar;
    private RelativeLayout keypadTitleLayout;

    private ImageButton addFriendButton;
    private ImageButton keypadButton;

    /**
     * Page shown before currentTab, saved by updateTabs in the six-page layout; restorePreviousTab
     * turns it back into a tab label.
     */
    private int previousTab;
    private RelativeLayout settingsLayout;
    /**
     * Set only when updateTabs shows the keypad guide, so onPause knows to hide it.
     */
    private boolean keypadGuideShown;
    /**
     * Chooses between the six-page layout, with the random-call page at index 2, and the five-page
     * layout; the adapter, the offscreen page limit and the keypad and settings indices all follow
     * it.
     */
    private boolean randomCallTabEnabled;
    /**
     * The toast and timestamp below drive the two-press exit from the random-call page in
     * onKeyDown; the first press shows the toast and records the time.
     */
    private Toast exitToast;
    private long lastBackPressTime;

    private HeadsetReceiver headsetReceiver;
    /**
     * Guards unregisterReceiver in onDestroy, since the headset receiver is registered in onResume
     * rather than in onCreate.
     */
    private boolean headsetReceiverRegistered = false;

    ImageView topLogo;
    ImageView friendIcon, recentIcon, messageIcon, settingIcon, randomCallIcon;
    ImageView settingMenuIcon;
    View friendBottomBar, recentBottomBar, messageBottomBar, settingBottomBar, randomCallBottomBar;

    /**
     * Logo taps in the current round; the round ends three seconds after its first tap, or earlier
     * when the target count is reached.
     */
    int secretTapCount = 0;
    boolean tabBarVisible = false;
    /**
     * Mirrors whether FLAG_SECURE is on the window, so setSecureFlag changes window flags only
     * when the wanted state differs.
     */
    boolean secureFlagSet = false;

    // Fragments shown in the tabs
    SearchFragment friendFragment = null;
    RecentFragment recentFragment = null;
    KeypadFragment keypadFragment = null;
    ChatFragment randomCallFragment = null;
    SettingsFragment settingFragment = null;
    ChannelListFragment messageFragment = null;

    /**
     * Page last styled as active; updateTabs greys it out after highlighting the new page and then
     * stores the new position here.
     */
    int selectedTab=0;
    /**
     * Pager indices: 0 friends, 1 recents, 2 random call (written as the literal 2 elsewhere), 3
     * keypad, 4 settings, 5 messages. keypadTab and settingTab are not final because onCreate
     * moves them to 2 and 3 when the random-call tab is off.
     */
    private final int friendTab=0;
    private final int recentTab=1;
    private int keypadTab = 3;
    private int settingTab = 4;
    private int messageTab = 5;

    private TextView missedCallCountText = null;
    private TextView messageCountText = null;
    private TextView voiceCountText = null;

    /**
     * Main-looper handler used for the logo tap reset, the recents badge polling and the Linphone
     * service restart.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the Facebook SDK ahead of the AppEventsLogger calls made in onResume and
        // onPause.
        FacebookSdk.sdkInitialize(getApplicationContext());
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        current = this;
        Log.d(TAG, "onCreate");
        // Registers this activity's @Subscribe handlers on the event bus; onDestroy unregisters
        // it, so the badge and random-call events arrive only while the activity exists.
        BusHelper.register(this);

        setContentView(R.layout.activity_main);

        // 강제 업데이트가 필요한지 체크
        String updateVer = SpUtils.getString2("update_ver");
        boolean updateForce = SpUtils.getBoolean2("update_force");
        // A result of zero or more means the installed version is at or past update_ver, so any
        // stored force-update flags are cleared.
        if (AppUtils.compareVersions(app.getAppVersion(), updateVer) >= 0) {
            SpUtils.putBoolean2("update_force", false);
            SpUtils.putBoolean2("force_update_dialog", false);
        }

        // Because && binds tighter than ||, the dialog is skipped when the update was confirmed
        // (default true) and no force is pending, or when the app is already current. Example:
        // update_force true with an installed version below update_ver makes both sides false, so
        // DialogActivity opens with forceUpdate true.
        if (SpUtils.getBooleanOrDefault("update_confirm", true) && !updateForce
                || AppUtils.compareVersions(app.getAppVersion(), updateVer) >= 0) {
            SpUtils.putBoolean2("update_force", false);
        } else {
            // Started from the application context, which is not an activity and so needs
            // FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(app, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("dialogType", "force_update");
            intent.putExtra("forceUpdate", updateForce);
            app.startActivity(intent);
            SpUtils.putBoolean2("update_confirm", true);
        }

        DefaultSettingsInitializer.initDefaultSettings(current);

        // Runs only when one of these two preference keys exists. The PendingIntent is built from
        // the same ChatReceiver intent with request code 0, which lets AlarmManager.cancel match
        // and remove an alarm set that way.
        if (SpUtils.contains2("chatting_noti_main")
                || SpUtils.contains2("chatting_noti_enabled")) {
            Intent alarmIntent = new Intent(this, ChatReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            AlarmManager manager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            manager.cancel(pendingIntent);
            Log.d(TAG, "push noti alarm canceled");
        }

        randomCallLayout = findViewById(R.id.layout_random_call);
        randomCallTabEnabled = true;

        // When the random-call tab is hidden, the keypad and settings pages move to indices 2 and
        // 3 so the pager has no gap.
        if (randomCallTabEnabled) {
            randomCallLayout.setVisibility(View.VISIBLE);
        } else {
            randomCallLayout.setVisibility(View.GONE);
            keypadTab = 2;
            settingTab = 3;
        }

        topLogo = findViewById(R.id.img_top_logo);
        tabBar = findViewById(R.id.tab_layout);

        friendLayout = findViewById(R.id.layout_friend);
        recentLayout = findViewById(R.id.layout_recent);
        messageLayout = findViewById(R.id.layout_message);
        settingLayout = findViewById(R.id.layout_setting);

        friendIcon = findViewById(R.id.img_main_friend);
        recentIcon = findViewById(R.id.img_main_recent);
        messageIcon = findViewById(R.id.img_main_message);
        settingIcon = findViewById(R.id.img_main_setting);
        randomCallIcon = findViewById(R.id.img_main_random_call);

        friendBottomBar = findViewById(R.id.btn_friend_bottom_bar);
        recentBottomBar = findViewById(R.id.btn_recent_bottom_bar);
        messageBottomBar = findViewById(R.id.btn_message_bottom_bar);
        settingBottomBar = findViewById(R.id.btn_setting_bottom_bar);
        randomCallBottomBar = findViewById(R.id.btn_random_call_bottom_bar);

        friendLabel = findViewById(R.id.txt_friend);
        recentLabel = findViewById(R.id.txt_recent);
        messageLabel = findViewById(R.id.txt_message);
        settingLabel = findViewById(R.id.txt_setting);
        randomCallLabel = findViewById(R.id.txt_random_call);

        // If random call A/B test return true, show the "Random Call"
        if (SpUtils.getBoolean2("ab_test")) {
            randomCallLabel.setText(getString(R.string.fragment_random_call_title_b));
        } else {
            randomCallLabel.setText(getString(R.string.fragment_random_call_title_c));
        }

        // Unread badges on the tab bar; the bus handlers and setMissedCallCount show or hide them
        // by count.
        friendCountBadge = findViewById(R.id.new_friend_count_txt);
        missedCallCountText = findViewById(R.id.missed_call_count_txt);
        messageCountText = findViewById(R.id.message_count_txt);
        voiceCountText = findViewById(R.id.new_voice_count_txt);

        keypadButton = findViewById(R.id.floating_keypad_btn);
        // The floating keypad button hides the chat guide and opens the keypad page without saving
        // it as the tab to restore.
        keypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideLayout.setVisibility(View.GONE);
                selectTab("keypad", false);
            }
        });

        settingsLayout = findViewById(R.id.settings_layout);
        settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        chatActionBar = findViewById(R.id.chat_action_bar);
        keypadTitleLayout = findViewById(R.id.keypad_title_layout);
        // Tapping the keypad title goes back to the page that was shown before the keypad.
        keypadTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restorePreviousTab();
            }
        });

        // The gender and location buttons each log a click, hide the call status, open their
        // choice dialog and tell the random chat manager that a dialog is blocking it.
        findViewById(R.id.gender_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track Change gender button click count
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Gender button click count", 1L);

                ChatCallScreen.getInstance().setStatusVisible(false);

                ChatUtils.showSexChoiceDialog(MainActivity.this, false);
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });

        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track Change location button click count
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Location button click count", 1L);

                ChatCallScreen.getInstance().setStatusVisible(false);

                ChatUtils.showLocationChoiceDialog(MainActivity.this, false);
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });

        // Starts disabled; onChatAddFriendEvent changes it. A tap sends a request only when both
        // values read from RandomChatManager are non-empty.
        addFriendButton = findViewById(R.id.add_friend_btn);
        addFriendButton.setEnabled(false);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Track Add friend button click count
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Add friend button click count", 1L);

                String requestId = RandomChatManager.getInstance().getClientId();
                String requestNickname = RandomChatManager.getInstance().getAppVersion();

                if (!StringUtils.isEmptyOrNull(requestId) && !StringUtils.isEmptyOrNull(requestNickname)) {
                    FriendRequestManager.getInstance().sendRequest(MainActivity.this, requestId, requestNickname);
                }
            }
        });

        settingMenuIcon = findViewById(R.id.setting_menu_btn);
        settingMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Age and distance setting button click count", 1L);

                startActivity(new Intent(MainActivity.this, ChatSettingActivity.class));
            }
        });

        guideLayout = findViewById(R.id.guide_layout);
        // The guide shows only while the chat_clicked key is absent; startRandomCall stores it,
        // which hides the guide on later launches.
        if (!SpUtils.contains2("chat_clicked") && !SpUtils.getBoolean2("chat_clicked")) {
            guideLayout.setVisibility(View.VISIBLE);
        }

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        topLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap of a round schedules a reset three seconds later, so every tap of
                // the round must fall inside that window.
                if (secretTapCount == 0) {
                    mainHandler.postDelayed(new ResetTapCountTask(), 3000L);
                }
                secretTapCount++;

                Log.d(TAG, "debuggable : " + BridgeApplication.getInstance().isDebugBuild());
                // Debug builds need one tap and open SecretActivity; release builds need five and
                // open CreditActivity. Example: five taps within three seconds in a release build
                // open CreditActivity, while four taps and a pause reset the count to zero.
                // Nothing opens while the random chat is entered, but the count still resets.
                int maxTapCount = BridgeApplication.getInstance().isDebugBuild() ? 1 : 5;
                if (secretTapCount == maxTapCount) {
                    boolean isDebugBuild = BridgeApplication.getInstance().isDebugBuild();
                    if (!RandomChatManager.getInstance().isEntered()) {
                        startActivity(new Intent(current, isDebugBuild ? SecretActivity.class : CreditActivity.class));
                    }
                    secretTapCount = 0;
                }
            }

            // Posted once per round from the first tap; it clears the count whether or not the
            // target was reached.
            class ResetTapCountTask implements Runnable {
                @Override
                public void run() {
                    secretTapCount = 0;
                }
            }
        });

        // Get references to Fragments in tabs
        friendFragment = SearchFragment.getInstance();
        recentFragment = RecentFragment.getInstance();
        keypadFragment = KeypadFragment.getInstance();
        settingFragment = SettingsFragment.getInstance();
        randomCallFragment = ChatFragment.getInstance();
        messageFragment = ChannelListFragment.getInstance();

        // The adapter hands out the fragment fields set just above, so they must be assigned
        // before setAdapter.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                updateTabs(position);
                if (position == keypadTab) keypadFragment.resetKeypad();

                // Leaving page 2 clears FLAG_SECURE and exits the random chat if it was entered;
                // arriving at page 2 sets FLAG_SECURE and asks the manager to start.
                if (position != 2) {
                    setSecureFlag(false);
                    if (RandomChatManager.getInstance().isEntered()) {
                        ChatUtils.logRCallMessage("setEnter(false) inside ViewPager onPageChangeListener");
                        RandomChatManager.getInstance().setEnter(false, "MainActivity onPageSelected");
                    }
                } else {
                    setSecureFlag(true);
                    RandomChatManager.getInstance().checkStart();
                }

               updateActionBar();
            }
        });

        // With six pages, a limit of five keeps every other page's fragment alive on either side
        // of the current one, so switching tabs does not rebuild them; the five-page layout uses
        // four for the same effect.
        if (randomCallTabEnabled) {
            viewPager.setOffscreenPageLimit(5);
        } else {
            viewPager.setOffscreenPageLimit(4);
        }

        // Opens on the friends page and saves it as the page to restore.
        selectTab("friend", true);
        BridgeDatabase.getInstance(current).incrementConfirmCount();

        // setting tab click listener
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Release builds count taps on each tab in preferences; debug builds skip the
                // count.
                if (!app.isDebugBuild()) {
                    SpUtils.putInt2("setting_fragment_click_count", SpUtils.getInt2("setting_fragment_click_count") + 1);
                }
                guideLayout.setVisibility(View.GONE);
                selectTab("setting", false);
            }
        });

        // friend tab text view click listener
        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.isDebugBuild()) {
                    SpUtils.putInt2("friend_fragment_click_count", SpUtils.getInt2("friend_fragment_click_count") + 1);
                }
                // The guide's visibility changes here only while the chat_clicked key is absent;
                // once it is stored, the guide keeps its current state.
                if (!SpUtils.contains2("chat_clicked")) {
                    if (!SpUtils.getBoolean2("chat_clicked")) {
                        guideLayout.setVisibility(View.VISIBLE);
                    } else {
                        guideLayout.setVisibility(View.GONE);
                    }
                }
                selectTab("friend", false);
            }
        });

        // recents tab text view click listener
        recentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.isDebugBuild()) {
                    SpUtils.putInt2("recent_fragment_click_count", SpUtils.getInt2("recent_fragment_click_count") + 1);
                }
                guideLayout.setVisibility(View.GONE);
                selectTab("recent", false);
            }
        });

        // message_list tab text view click listener
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!app.isDebugBuild()) {
                    SpUtils.putInt2("keypad_message_click_count", SpUtils.getInt2("keypad_message_click_count") + 1);
                }
                guideLayout.setVisibility(View.GONE);
                selectTab("message", false);
            }
        });

        randomCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the random-call tab does not switch pages itself; the mode dialog calls
                // startRandomCall once a mode is picked.
                showModeDialog(current);
            }
        });

        // randomCall tab text view touch listener
        randomCallLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps to the pressed icon and colours on touch down and back on touch up.
                // Returning false leaves the event unconsumed, so the click listener still gets
                // the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    randomCallIcon.setImageResource(R.drawable.ic_main_chat_s);
                    randomCallLayout.setBackgroundColor(getResources().getColor(R.color.main_tab_background));
                    randomCallLabel.setTextColor(getResources().getColor(R.color.action_bar));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    randomCallIcon.setImageResource(R.drawable.ic_main_chat_d);
                    randomCallLayout.setBackgroundColor(getResources().getColor(R.color.action_bar));
                    randomCallLabel.setTextColor(getResources().getColor(android.R.color.white));
                }
                return false;
            }
        });

        // Styles the friends tab as active at startup to match the first page.
        friendIcon.setImageResource(R.drawable.ic_main_contact_s);
        friendBottomBar.setVisibility(View.VISIBLE);
        friendLabel.setTextColor(getResources().getColor(R.color.action_bar));

        // Polls every two seconds while ContactCache is still loading. Once loading has finished,
        // it sets the badge once from the number of recent groups, with zero hiding it, and does
        // not run again.
        Runnable recentCountUpdater = new Runnable() {
            @Override
            public void run() {
                if (!ContactCache.getInstance().isLoading()) {
                    int recentCount = ContactCache.getInstance().getRecentGroups().size();
                    if (recentCount > 0) {
                        friendCountBadge.setText(recentCount + "");
                        friendCountBadge.setVisibility(View.VISIBLE);
                    } else {
                        friendCountBadge.setVisibility(View.GONE);
                    }
                } else {
                    mainHandler.postDelayed(this, 2000L);
                }
            }
        };

        mainHandler.post(recentCountUpdater);

        Log.d(TAG, "getIntent() : " + getIntent());

        // While a call is in progress, an in-call screen takes precedence. The active one is
        // brought to the front without a new instance. If neither is active, this activity
        // finishes with no transition animation.
        if (app.getBridgeState() != CallConstants.CallState.idle) {
            Log.d(TAG, "New Intent incoming while calling ( onNewIntent 아님) ");
            if (InZalraVelActivity.isActive()) {
                startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if (IncomingZalraVelActivity.isActive()) {
                startActivity(new Intent(this, IncomingZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else {
                Log.d("sws test", "의심구간1");
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            // The fragment extra picks the starting tab; a missing or unknown value leaves the
            // friends page set above.
            String fragment = getIntent().getStringExtra("fragment");

            if (fragment != null) {
                if ("friend".equals(fragment)) {
                    showTab("friend");
                } else if ("recent".equals(fragment)) {
                    // Recents -> Show only the missed calls
                    if (getIntent().hasExtra("call_time")) {
                        recentFragment.pendingCallTime = getIntent().getStringExtra("call_time");
                    }
                    showTab("recent");
                } else if ("setting".equals(fragment)) {
                    // In onCreate, "setting" opens SettingsActivity and "voice" shows the settings
                    // tab; onNewIntent does the opposite pairing, showing the settings tab for
                    // "setting" and opening VoiceActionbarActivity for "voice".
                    startActivity(new Intent(this, SettingsActivity.class));
                } else if ("voice".equals(fragment)) {
                    showTab("setting");
                } else if ("keypad".equals(fragment)) {
                    showTab("keypad");
                } else if ("message".equals(fragment)) {
                    // The channel from the start_activity extra is stored in the static field
                    // before the message tab opens.
                    MessageHelper.channelUrl = getIntent().getStringExtra("start_activity");
                    showTab("message");
                } else if ("randomcall".equals(fragment)) {
                    ChatUtils.logRCallMessage("setEnter(false) inside MainActivity randomcall getStringExtra");
                    RandomChatManager.getInstance().setEnter(false, "MainActivity onCreate");
                } else if ("setting_purchase_ruby".equals(fragment)) {
                    showTab("setting");
                    startActivity(RubyPurchaseActivity.createIntent(this, "noti"));
                } else if ("randomcall_start".equals(fragment)) {
                    Log.d(TAG, "randomcall_start");
                    // Refuses to start while any call is active or the random chat is already
                    // entered, and shows a toast instead.
                    if (app.getBridgeState() != CallConstants.CallState.idle || RandomChatManager.getInstance().isEntered()) {
                        Toast.makeText(this, getString(R.string.fragment_random_call_in_call), Toast.LENGTH_SHORT).show();
                    } else {
                        startRandomCall();
                    }
                }
            }
        }

        // When the Linphone service is not ready, leftover call state in the application object is
        // reset to idle defaults: not waiting, call mode -1, last timestamp 0 and duration 0.
        if (!LinphoneService.isReady()) {
            BridgeApplication appInstance = BridgeApplication.getInstance();
            appInstance.setBridgeState(CallConstants.CallState.idle);
            appInstance.setWaiting(false);
            appInstance.setCallMode(-1);
            appInstance.setLastTimestamp(0L);
            appInstance.putValue("duration", 0);
        }

        LinphoneServiceRestarter.restartService(this, mainHandler, null);

        Window w = getWindow();

        // Ask for the overflow menu button through the hidden FLAG_NEEDS_MENU_KEY, if the platform has it
        try {
            // getInt(null) reads the static field. A missing field (NoSuchFieldException) and any
            // other exception are caught without effect, so platforms without the flag carry on;
            // only an access failure is logged.
            w.addFlags(WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
        } catch (NoSuchFieldException x) {
        } catch (IllegalAccessException x) {
            Log.d(TAG, "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", x);
        } catch (Exception x) {
        }

        ((RelativeLayout) findViewById(R.id.search_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SearchActivity.class));
            }
        });

        // Runs whether or not a call redirected the activity above. It comes after the fragment
        // routing, so a move_to tab wins when both extras are present.
        handleIntent(getIntent());

        // Any entered random chat is left on create, so the activity starts outside it.
        if (RandomChatManager.getInstance().isEntered()) {
            ChatUtils.logRCallMessage("setEnter(false) inside MainActivity create");
            RandomChatManager.getInstance().setEnter(false, "MainActivity create");
        }

        // The headset receiver is only created here; onResume registers it. The Bluetooth receiver
        // is registered now for three ACL actions and unregistered in onDestroy.
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Restores the page saved on the application object by onStop or by selectTab with
        // updateRetry, and moves the pager only when that page differs from the current one.
        if (app.getRetryCount() != viewPager.getCurrentItem()) {
            viewPager.setCurrentItem(app.getRetryCount());
        }

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // In legacy mode the pager is handed to Draveza on each start.
        if(BridgeApplication.getInstance().isLegacyMode() && viewPager != null){
            Draveza.setViewPager(viewPager);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent : " + intent);
        if (getIntent() != null) {
            final Intent i = intent;
            String s = i.getStringExtra("fragment");
            Log.d(TAG, "fragment= " + s);
        }

        // During a call, an active in-call screen takes precedence. Otherwise only recent and
        // message intents are honoured, and any other intent finishes this activity without a
        // transition.
        if (app.getBridgeState() != CallConstants.CallState.idle) {
            Log.d(TAG, "New Intent incoming while calling");
            Log.d(TAG, "InZalraVelActivity : " + InZalraVelActivity.isActive());
            Log.d(TAG, "IncomingZalraVelActivity : " + IncomingZalraVelActivity.isActive());
            Log.d(TAG, "InPremiumCallActivity : " + (InPremiumCallActivity.hasInstance()));
            if (InZalraVelActivity.isActive()) {
                Log.d(TAG, "InZalraVelActivity로 간다");
                startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if (IncomingZalraVelActivity.isActive()) {
                Log.d(TAG, "IncomingZalraVelActivity 간다");
                startActivity(new Intent(this, IncomingZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if ("recent".equals(intent.getStringExtra("fragment"))) {
                // Recents -> Show only the missed calls
                if (intent.hasExtra("call_time")) {
                    recentFragment.pendingCallTime = intent.getStringExtra("call_time");
                }
                showTab("recent");
            } else if ("message".equals(intent.getStringExtra("fragment"))) {
                MessageHelper.channelUrl = intent.getStringExtra("start_activity");
                showTab("message");
            } else {
                Log.d(TAG, "finish 한다");
                Log.d("sws test", "의심구간2");
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            // When idle, routes the fragment extra here and then also applies move_to through
            // handleIntent.
            String fragment = intent.getStringExtra("fragment");

            if (fragment != null) {
                if ("friend".equals(fragment)) {
                    showTab("friend");
                } else if ("recent".equals(fragment)) {
                    // Recents -> Show only the missed calls
                    if (intent.hasExtra("call_time")) {
                        recentFragment.pendingCallTime = intent.getStringExtra("call_time");
                    }
                    showTab("recent");
                } else if ("setting".equals(fragment)) {
                    showTab("setting");
                } else if ("setting_purchase_ruby".equals(fragment)) {
                    showTab("setting");
                    startActivity(RubyPurchaseActivity.createIntent(this, "noti"));
                } else if ("randomcall_start".equals(fragment)) {
                    Log.d(TAG, "randomcall_start");
                    // Shows and saves the friends page first. startRandomCall later moves to page
                    // 2 without saving it, so the saved page stays friends.
                    showTab("friend");

                    if (app.getBridgeState() != CallConstants.CallState.idle || RandomChatManager.getInstance().isEntered()) {
                        Toast.makeText(this, getString(R.string.fragment_random_call_in_call), Toast.LENGTH_SHORT).show();
                    } else {
                        startRandomCall();
                    }
                } else if ("message".equals(fragment)) {
                    MessageHelper.channelUrl = intent.getStringExtra("start_activity");
                    showTab("message");
                } else if ("voice".equals(fragment)) {
                    startActivity(new Intent(this, VoiceActionbarActivity.class));
                }
            }

            handleIntent(intent);
        }
    }

    /**
     * Routes the move_to extra case-insensitively: friend_list, recent, key_pad or setting. For
     * setting, a detail of credit opens the credit activity instead of the tab. A null intent, or
     * a missing or empty move_to, does nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String moveTo = intent.getStringExtra("move_to");
            String detail = intent.getStringExtra("detail");

            if (StringUtils.isEmptyOrNull(moveTo)) return;

            if (moveTo.equalsIgnoreCase("friend_list")) {
                showTab("friend");
            } else if (moveTo.equalsIgnoreCase("recent")) {
                showTab("recent");
            } else if (moveTo.equalsIgnoreCase("key_pad")) {
                showTab("keypad");
            } else if (moveTo.equalsIgnoreCase("setting")) {
                if (detail != null) {
                    if (detail.equals("credit")) {
                        startActivity(new Intent(this, PremiumCallCreditActivity.class));
                    } else {
                        showTab("setting");
                    }
                } else {
                    showTab("setting");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        try {
            Log.d(TAG, "Facebook AppEventsLogger activateApp");
            // Failures of the analytics call are printed and ignored, so resume carries on.
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!CallUtils.isLinphoneReady()) {
            SettingsActivity.initLayout().scheduleStateUpdate();
        }

        if(SettingsActivity.initLayout() != null) {
            SettingsActivity.initLayout().updateConditionChecks();
        }
        Log.d(TAG, "current state: "+app.getBridgeState());

        // An active bridge call, or a live premium call, brings its call screen back over this
        // one. When do_not_start_premim_resume is true, the premium screen is not reopened on this
        // resume.
        if (app.getBridgeState() == CallConstants.CallState.bridge) { // 물려있다면
            Log.d(TAG, "InZalraVelActivity로 간다");
            startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else if (app.getBridgeState() == CallConstants.CallState.premium && app.getBooleanValue("premium_alive") && !app.getBooleanValue("do_not_start_premim_resume")) { // 물려있다면
            Log.d(TAG, "InPremiumCallActivity로 간다");
            // Reset flag
            app.putValue("do_not_start_premim_resume", false);
            startActivity(new Intent(this, InPremiumCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("setPreviousTimeBase", true));
        }

        // PSTN to free call auto connect: off once for pass call users, otherwise on when not set yet
        if (!SpUtils.getBoolean2("is_auto_connect_changed") && SpUtils.getBoolean2("is_passcall_user")) {
            SpUtils.putBoolean2("pstn_to_free_auto", false);
            SpUtils.putBoolean2("is_auto_connect_changed", true);
        } else {
            // The default is written only when the key is missing, so a value the user already
            // chose is kept.
            if (!SpUtils.contains2("pstn_to_free_auto")) {
                SpUtils.putBoolean2("pstn_to_free_auto", true);
            }
        }

        // Coming back to page 2 with the state machine at state 0 closes the recent chat view and
        // asks the random chat manager to start again.
        if (viewPager.getCurrentItem() == 2 && CallStateMachine.getInstance().getState() == 0) {
            ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: MainActivity onResume");
            BusHelper.postOnMainThread(new ChatRecentCloseEvent());
            RandomChatManager.getInstance().checkStart();
        }

        // Registered on each resume; the flag lets onDestroy unregister it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        headsetReceiverRegistered = true;

        LocationTracker.getInstance().startTracking(current);

        // The chat guide shows only on the friends page while chat_clicked is absent.
        if (currentTab == 0 && !SpUtils.contains2("chat_clicked")) {
            guideLayout.setVisibility(View.VISIBLE);
        } else {
            guideLayout.setVisibility(View.GONE);
        }

        // Brings the action bar and the keypad button in line with the page restored by onStart.
        updateActionBar();
        updateKeypadButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        try {
            Log.d(TAG, "Facebook AppEventsLogger deactivateApp");
            AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hides the keypad guide only if updateTabs showed it.
        if (keypadGuideShown) {
            DialogHelper.hideKeypadGuide();
        }

        // Update chat fragment
        if (viewPager.getCurrentItem() == 2) {
            // On page 2, the chat is left when the state machine is at state 0 and the chat
            // preferences do not ask to keep it. The profile dialog is dismissed either way.
            if (CallStateMachine.getInstance().getState() == 0 && !ChatPreferences.getInstance().shouldKeepChat()) {
                ChatUtils.logRCallMessage("Exit chat on MainActivity pause");
                RandomChatManager.getInstance().setEnter(false, "MainActivity onPause");
            }
            RandomChatManager.getInstance().dismissProfileDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop");

        // Saves the current page so onStart can restore it when the activity is shown again.
        app.setRetryCount(viewPager.getCurrentItem());

        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // Leave random call if app is in background
        if (CallStateMachine.getInstance().isIdle() && RandomChatManager.getInstance().isEntered() && !ChatUtils.isInZalraVel()) {
            RandomChatManager.getInstance().setEnter(false, "MainActivity onStop");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Resets the application-wide call state and call-related flags to their idle values, and
        // signs out of the premium call service.
        app.setBridgeState(CallConstants.CallState.idle);
        PremiumCallManager.logoutSinch();
        app.putValue("do_premium_call", false);
        app.putValue("pstn_to_bridge", false);
        IncomingCallReceiver.startTrace += "false on destroy main 563 - ";
        app.putValue("old_ver_receiver", false);

        app.setFailReason(null);
        app.setConnected(false);
        app.setPremiumActive(false);
        app.setBridgeActive(false);
        CallUtils.skipFreeCall = false;
        // Clears splash_done in preferences, so it is false again after the main screen goes away.
        SpUtils.putBoolean2("splash_done", false);
        BusHelper.unregister(this);

        // Unregisters only if onResume registered it. The Bluetooth receiver is always registered
        // in onCreate, so it is unregistered without a check.
        if (headsetReceiverRegistered) {
            unregisterReceiver(headsetReceiver);
            headsetReceiverRegistered = false;
        }
        unregisterReceiver(bluetoothReceiver);

        // Tells the chat fragment singleton to resume its pending work before the close events are
        // posted.
        ChatFragment.getInstance().resumePending();

        ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: MainActivity onDestroy");
        BusHelper.postOnMainThread(new ChatRecentCloseEvent());

        // Posted after this activity has left the bus at BusHelper.unregister above, so its own
        // handlers do not receive these events.
        BusHelper.postOnMainThread(new MainDestroyedEvent());
    }

    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState linphoneCore) {
        Log.d(TAG, "onRegistrationStateChanged : " + linphoneCore);
        SettingsActivity.initLayout().scheduleStateUpdate();
    }

    @Override
    public void onCallStateChanged(LinphoneCall linphoneCall, LinphoneCall.State state, String message) {
        Log.d(TAG, "onCallStateChanged : " + state);
    }

    /**
     * Restyles the tab bar for a new page. It highlights position, greys out selectedTab, then
     * stores position in selectedTab. In the six-page layout it also hides the bar on the
     * random-call and keypad pages and saves previousTab; those two pages have no tab styling.
     * Example: moving from recents (1) to settings (4) highlights settings, greys recents and sets
     * previousTab to 1.
     */
    private void updateTabs(int position) {
        if (randomCallTabEnabled) {
            if (currentTab == 2 && position != 2) {
                // Leaving the random call tab needs no extra work here
            }

            // The bar is hidden only when it is visible and shown again only when it is gone, so
            // an INVISIBLE bar is left as it is.
            if ((position == 2 || position == keypadTab) && tabBar.getVisibility() == View.VISIBLE) {
                tabBar.setVisibility(View.GONE);
                tabBarVisible = false;
            } else if (tabBar.getVisibility() == View.GONE) {
                showTabBar();
            }

            // previousTab has to be saved before currentTab is overwritten, or restorePreviousTab
            // would return to the current page.
            previousTab = currentTab;
            currentTab = position;
            switch (currentTab) {
                case friendTab:
                    friendLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    friendBottomBar.setVisibility(View.VISIBLE);
                    friendIcon.setImageResource(R.drawable.ic_main_contact_s);
                    if (friendFragment == null)
                        friendFragment = SearchFragment.getInstance();
                    break;
                case recentTab:
                    recentLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    recentBottomBar.setVisibility(View.VISIBLE);
                    recentIcon.setImageResource(R.drawable.ic_main_recent_s);
                    // 리센트에 왔다는 건 missed call을 다 읽었다는 의미
                    SpUtils.putInt2("missed_call_count", 0);
                    // Opening recents clears the stored missed-call count, then recalculates the
                    // app badge and hides the tab badge.
                    AppUtils.updateBadgeCount();
                    setMissedCallCount(0);
                    break;
                case 4:
                    settingLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    settingBottomBar.setVisibility(View.VISIBLE);
                    settingIcon.setImageResource(R.drawable.ic_main_setup_s);
                    break;
                case 5:
                    messageLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    messageBottomBar.setVisibility(View.VISIBLE);
                    messageIcon.setImageResource(R.drawable.ic_main_chatting_n);
                    break;
                default:
                    break;
            }

            switch (selectedTab) {
                case friendTab:
                    friendLabel.setTextColor(getResources().getColor(R.color.disabled));
                    friendBottomBar.setVisibility(View.INVISIBLE);
                    friendIcon.setImageResource(R.drawable.ic_main_contact_d);
                    break;
                case recentTab:
                    recentLabel.setTextColor(getResources().getColor(R.color.disabled));
                    recentBottomBar.setVisibility(View.INVISIBLE);
                    recentIcon.setImageResource(R.drawable.ic_main_recent_d);
                    break;
                case 4:
                    settingLabel.setTextColor(getResources().getColor(R.color.disabled));
                    settingBottomBar.setVisibility(View.INVISIBLE);
                    settingIcon.setImageResource(R.drawable.ic_main_setup_d);
                    break;
                case 5:
                    messageLabel.setTextColor(getResources().getColor(R.color.disabled));
                    messageBottomBar.setVisibility(View.INVISIBLE);
                    messageIcon.setImageResource(R.drawable.ic_main_chatting_d);
                    break;
                default:
                    break;
            }
        } else {
            // In this layout previousTab is not updated and the tab bar is never hidden.
            currentTab = position;
            switch (currentTab) {
                case friendTab:
                    friendLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    friendBottomBar.setVisibility(View.VISIBLE);
                    friendIcon.setImageResource(R.drawable.ic_main_contact_s);
                    if (friendFragment == null)
                        friendFragment = SearchFragment.getInstance();
                    break;
                case recentTab:
                    recentLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    recentBottomBar.setVisibility(View.VISIBLE);
                    recentIcon.setImageResource(R.drawable.ic_main_recent_s);
                    // 리센트에 왔다는 건 missed call을 다 읽었다는 의미
                    SpUtils.putInt2("missed_call_count", 0);
                    AppUtils.updateBadgeCount();
                    setMissedCallCount(0);
                    break;
                case 2:
                    messageLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    messageBottomBar.setVisibility(View.VISIBLE);
                    messageIcon.setImageResource(R.drawable.ic_main_chatting_n);
                    // The keypad guide is shown while the keypad_guide preference is true (default
                    // true), and the status bar colour is changed while it is up.
                    if (SpUtils.getBooleanOrDefault("keypad_guide", true)) {
                        DialogHelper.showKeypadGuide();
                        keypadGuideShown = true;
                        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bar70));
                    }
                    break;
                case 3:
                    settingLabel.setTextColor(getResources().getColor(R.color.action_bar));
                    settingBottomBar.setVisibility(View.VISIBLE);
                    settingIcon.setImageResource(R.drawable.ic_main_setup_s);
                    break;
                default:
                    break;
            }

            switch (selectedTab) {
                case friendTab:
                    friendLabel.setTextColor(getResources().getColor(R.color.disabled));
                    friendBottomBar.setVisibility(View.INVISIBLE);
                    friendIcon.setImageResource(R.drawable.ic_main_contact_d);
                    break;
                case recentTab:
                    recentLabel.setTextColor(getResources().getColor(R.color.disabled));
                    recentBottomBar.setVisibility(View.INVISIBLE);
                    recentIcon.setImageResource(R.drawable.ic_main_recent_d);
                    break;
                case 2:
                    messageLabel.setTextColor(getResources().getColor(R.color.disabled));
                    messageBottomBar.setVisibility(View.INVISIBLE);
                    messageIcon.setImageResource(R.drawable.ic_main_chatting_d);
                    break;
                case 3:
                    settingLabel.setTextColor(getResources().getColor(R.color.disabled));
                    settingBottomBar.setVisibility(View.INVISIBLE);
                    settingIcon.setImageResource(R.drawable.ic_main_setup_d);
                    break;
                default:
                    break;
            }
        }

        // Stored on every call, so the next page change greys out this page.
        selectedTab = position;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on page 2 needs two presses within 2000 ms to leave the random chat, or one in
            // debug builds. Example: presses at 0 ms and 1500 ms leave; presses at 0 ms and 2500
            // ms only show the toast again and restart the window.
            if (currentTab == 2) {
                if ((lastBackPressTime != 0 && System.currentTimeMillis() - lastBackPressTime
                        <= 2000) || (BridgeApplication.getInstance().isDebugBuild())) {
                    returnFromRandomCall();
                    if (exitToast != null) {
                        exitToast.cancel();
                    }
                } else {
                    // The toast text depends on whether the random chat is in random mode.
                    if (!RandomChatManager.getInstance().isRandomMode()) {
                        exitToast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast_eng), Toast.LENGTH_SHORT);
                    } else {
                        exitToast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast), Toast.LENGTH_SHORT);
                    }
                    // Centres the text when the toast's standard message view is found; the null
                    // check covers a toast view without it.
                    TextView v = exitToast.getView().findViewById(android.R.id.message);
                    if (v != null) {
                        v.setGravity(Gravity.CENTER);
                    }
                    exitToast.show();
                    lastBackPressTime = System.currentTimeMillis();
                }
            } else if (currentTab == keypadTab) {
                showTabBar();
                restorePreviousTab();
            } else {
                // On every other page, back sends the task to the background, so the activity is
                // kept rather than finished.
                moveTaskToBack(true);
            }
        } else {
            // Keys other than back keep their default handling.
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Leaves the random chat, shows the tab bar and goes back to the page before the random call.
     * It is used by the back key and by the end-call, back-button and no-internet bus events.
     */
    private void returnFromRandomCall() {
        RandomChatManager.getInstance().setEnter(false, "MainActivity onKeyDownRandomCall");
        showTabBar();
        restorePreviousTab();
    }

    /**
     * Maps previousTab back to a tab label. Any other value, such as 2 for the random-call page,
     * falls back to friends. The page to restore is not saved.
     */
    private void restorePreviousTab() {
        if (previousTab == friendTab) {
            selectTab("friend", false);
        } else if (previousTab == recentTab) {
            selectTab("recent", false);
        } else if (previousTab == keypadTab) {
            selectTab("keypad", false);
        } else if (previousTab == settingTab) {
            selectTab("setting", false);
        } else if (previousTab == messageTab) {
            selectTab("message", false);
        } else {
            selectTab("friend", false);
        }
    }

    private void showTabBar() {
        tabBar.setVisibility(View.VISIBLE);
        tabBarVisible = true;
    }

    /**
     * Selects a tab and also saves it as the page that onStart restores.
     */
    public void showTab(String label) {
        selectTab(label, true);
    }

    /**
     * Moves the pager to the page for label without animation and sets the keypad button and chat
     * action bar for it; the page listener then restyles the bar. Unknown labels do nothing, and
     * nothing happens before onCreate has set viewPager. With updateRetry true, the page index is
     * saved on the application object.
     */
    public void selectTab(String label, boolean updateRetry) {
        if (viewPager == null) {
            return;
        }

        if (label.equals("setting")) {
            keypadButton.setVisibility(View.GONE);
            chatActionBar.setVisibility(View.GONE);
            viewPager.setCurrentItem(settingTab, false);

            if (updateRetry) {
                app.setRetryCount(settingTab);
            }
        } else if (label.equals("friend")) {
            keypadButton.setVisibility(View.VISIBLE);
            chatActionBar.setVisibility(View.GONE);
            // Each selection of the friends tab increments the confirm count in the database.
            BridgeDatabase.getInstance(current).incrementConfirmCount();
            viewPager.setCurrentItem(friendTab, false);

            if (updateRetry) {
                app.setRetryCount(friendTab);
            }
        } else if (label.equals("recent")) {
            keypadButton.setVisibility(View.GONE);
            chatActionBar.setVisibility(View.GONE);
            viewPager.setCurrentItem(recentTab, false);

            if (updateRetry) {
                app.setRetryCount(recentTab);
            }
        } else if (label.equals("keypad")) {
            keypadButton.setVisibility(View.GONE);
            chatActionBar.setVisibility(View.GONE);
            viewPager.setCurrentItem(keypadTab, false);

            if (updateRetry) {
                app.setRetryCount(keypadTab);
            }
        } else if (label.equals("random_call")) {
            keypadButton.setVisibility(View.GONE);
            chatActionBar.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(2, false);

            if (updateRetry) {
               app.setRetryCount(2);
            }
        } else if (label.equals("message")) {
            keypadButton.setVisibility(View.GONE);
            chatActionBar.setVisibility(View.GONE);
            viewPager.setCurrentItem(messageTab, false);

            if (updateRetry) {
                app.setRetryCount(messageTab);
            }
        }
    }

    /**
     * Maps pager indices to the fragment fields of the activity. FragmentPagerAdapter calls
     * getItem only when it has no fragment for an index yet, and then keeps it, so the fields must
     * be set before the pager first asks.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int index) {
            if (randomCallTabEnabled) {
                switch (index) {
                    case 0:
                        return friendFragment;
                    case 1:
                        return recentFragment;
                    case 2:
                        return randomCallFragment;
                    case 3:
                        return keypadFragment;
                    case 4:
                        return settingFragment;
                    case 5:
                        return messageFragment;
                    default:
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        return friendFragment;
                    case 1:
                        return recentFragment;
                    case 2:
                        return keypadFragment;
                    case 3:
                        return settingFragment;
                    case 4:
                        return messageFragment;
                    default:
                        break;
                }
            }
            // Indices outside the mapping return null; getCount keeps the pager within the mapped
            // range.
            return null;
        }

        @Override
        public int getCount() {
            // Six pages with the random-call tab and five without it, matching the two mappings
            // above.
            return randomCallTabEnabled ? 6 : 5;
        }
    }

    @com.squareup.otto.Subscribe
    public void onVoiceRefreshEvent(LevelHolder holder) {
        if (holder != null) {
            int voiceCount = holder.level;
            if (voiceCount > 0) {
                voiceCountText.setVisibility(View.VISIBLE);
                voiceCountText.setText(voiceCount + "");
                SpUtils.putInt2("unread_voice_count", voiceCount);
            } else {
                voiceCountText.setVisibility(View.GONE);
                SpUtils.putInt2("unread_voice_count", 0);
            }
            AppUtils.updateBadgeCount();
        }
    }

    @com.squareup.otto.Subscribe
    public void onMessageRefreshEvent(IndexHolder holder) {
        if (holder != null) {
            int count = holder.index;
            if (count > 0) {
                messageCountText.setVisibility(View.VISIBLE);
                messageCountText.setText(count + "");
                SpUtils.putInt2("unread_message_count", count);
            } else {
                messageCountText.setVisibility(View.GONE);
                SpUtils.putInt2("unread_message_count", 0);
            }
            AppUtils.updateBadgeCount();
        }
    }

    @com.squareup.otto.Subscribe
    public void onEndRandomCallEvent(EndRandomCallEvent event) {
        returnFromRandomCall();
    }

    @com.squareup.otto.Subscribe
    public void onBackButtonPressedEvent(BackButtonPressedEvent event) {
        returnFromRandomCall();
    }

    @com.squareup.otto.Subscribe
    public void onInternetNotConnectedEvent(InternetNotConnectedEvent event) {
        ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: onInternetNotConnectedEvent");
        BusHelper.postOnMainThread(new ChatRecentCloseEvent());
        returnFromRandomCall();
    }

    @com.squareup.otto.Subscribe
    public void onChatAddFriendEvent(FriendAcceptStatus status) {
        if (addFriendButton != null) {
            if (status.accepted) {
                addFriendButton.setEnabled(status.declined);
            } else {
                addFriendButton.setEnabled(false);
            }
        }
    }

    /**
     * Zero hides the badge. Any other value, negative included, is shown as text. The app badge is
     * recalculated in both cases.
     */
    public void setMissedCallCount(int count) {
        if (count == 0) {
            missedCallCountText.setVisibility(View.GONE);
        } else {
            missedCallCountText.setVisibility(View.VISIBLE);
            missedCallCountText.setText("" + count);
        }
        AppUtils.updateBadgeCount();
    }

    /**
     * Without a network connection it only shows the no-internet dialog and stores nothing.
     * Otherwise it marks the chat guide as used and hides it, records release-only click counts
     * and an analytics event, then moves to page 2 without saving it. onStop later saves page 2 as
     * the current page.
     */
    private void startRandomCall() {

        // Random call needs a network connection
        if (TelephonyAudioHelper.isNetworkConnected()) {
            // Save that user has clicked the chat guide
            SpUtils.putBoolean2("chat_clicked", true);
            guideLayout.setVisibility(View.GONE);

            if (!app.isDebugBuild()) {
                SpUtils.putInt2("chatting_fragment_click_count", SpUtils.getInt2("chatting_fragment_click_count") + 1);
                SpUtils.putBoolean2("random_call_user", true);

                // If Korean user add one to Korean count
                if (SpUtils.getString2("user_country").equals("KR")) {
                    // The event label combines the country (KR or any other) with the ab_test
                    // flag, the same flag that picks the random-call tab title in onCreate.
                    if (SpUtils.getBoolean2("ab_test")) {
                        AnalyticsTracker.getInstance().trackEvent("A/B Test",
                                "ChatFragment Korean Title Click Count",
                                "Random Korean click count", 1L);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("A/B Test",
                                "ChatFragment Korean Title Click Count",
                                "Match Korean click count", 1L);
                    }
                } else { // If English user add one to English count
                    if (SpUtils.getBoolean2("ab_test")) {
                        AnalyticsTracker.getInstance().trackEvent("A/B Test",
                                "ChatFragment English Title Click Count",
                                "Random English click count", 1L);
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("A/B Test",
                                "ChatFragment English Title Click Count",
                                "Match English click count", 1L);
                    }
                }
            }

            selectTab("random_call", false);
        } else {
            PremiumCallManager.showNoInternetDialog(this);
        }
    }

    /**
     * Lists four modes with none selected at first. The first three set the chat mode and start a
     * random call; Tutor only closes the dialog.
     */
    private void showModeDialog(Context context) {
        final String[] items = {"RandomCall", "Intermidiate English", "Advanced English", "Tutor"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Dev: Enter mode");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int each) {
                if (each == 0) {
                    RandomChatManager.getInstance().setChatMode(RandomChatManager.chatModeRandom);
                    startRandomCall();
                } else if (each == 1) {
                    RandomChatManager.getInstance().setChatMode(RandomChatManager.chatModeEnIntermediate);
                    startRandomCall();
                } else if (each == 2) {
                    RandomChatManager.getInstance().setChatMode(RandomChatManager.chatModeEnAdvanced);
                    startRandomCall();
                }

                dialog.dismiss();
            }
        });

        builder.show();
    }

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // state is the standard ACTION_HEADSET_PLUG extra: 0 unplugged, 1 plugged, and -1
                // here when it is missing, which is ignored. Changes are acted on only while the
                // call state machine is not idle, and isSpeakerPlugged stops a repeated broadcast
                // from saving or restoring twice.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (!CallStateMachine.getInstance().isIdle() && RandomChatManager.getInstance().isSpeakerPlugged()) {
                            RandomChatManager.getInstance().setSpeakerPlugged(false);
                            RandomChatManager.getInstance().restorePreviousAudio();
                        }
                        break;
                    case 1:
                        // On plug-in, the current auto-speaker mode is saved before the speaker is
                        // turned off, so unplugging can restore the earlier audio route.
                        if (!CallStateMachine.getInstance().isIdle() && !RandomChatManager.getInstance().isSpeakerPlugged()) {
                            RandomChatManager.getInstance().saveAutoSpeakerMode();
                            RandomChatManager.getInstance().setSpeakerPlugged(true);
                            if (RandomChatManager.getInstance().isSpeakerOn()) {
                                RandomChatManager.getInstance().setSpeaker(false, "HeadsetIntentReceiver");
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only the three ACL actions added to the filter in onCreate are registered for this receiver.
     * A connected Bluetooth device blocks the speaker, and a disconnect unblocks it.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Ignored
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // A Bluetooth device connected: block the speaker
                RandomChatManager.getInstance().setSpeakerBlocked(true);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Ignored
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // Ignored
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Device disconnected
                RandomChatManager.getInstance().setSpeakerBlocked(false);
            }
        }
    };

    /**
     * The keypad page swaps the logo for the keypad title, whose tap goes back to the previous
     * page; INVISIBLE keeps the space in the layout so the bar does not shift.
     */
    private void updateActionBar() {
        if (currentTab == keypadTab) {
            topLogo.setVisibility(View.INVISIBLE);
            keypadTitleLayout.setVisibility(View.VISIBLE);
            keypadButton.setVisibility(View.GONE);
        } else {
            topLogo.setVisibility(View.VISIBLE);
            keypadTitleLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateKeypadButton() {
        // Show keypad button only when in friends tab
        if (currentTab == 0) {
            keypadButton.setVisibility(View.VISIBLE);
        } else {
            keypadButton.setVisibility(View.GONE);
        }
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays such as screen
     * recordings. Because of the tracked flag, repeated calls with the same value do nothing.
     */
    private void setSecureFlag(boolean secure) {
        if (secure && !secureFlagSet) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            secureFlagSet = true;
        } else if (!secure && secureFlagSet) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            secureFlagSet = false;
        }
    }

}
