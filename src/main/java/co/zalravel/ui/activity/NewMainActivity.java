/*
 * Runs the app's main screen: a drawer layout with a navigation drawer, a message drawer and a
 * content area of tab fragments that are hidden and shown, plus a chat layout that takes the
 * drawer's place while a random chat runs. onCreate prepares settings and receivers, the fragments
 * and the chat buttons, and only then routes the launch intent, because that routing needs all of
 * them in place. The lifecycle methods and the Otto subscribers move the shared RandomChatManager
 * in and out of a chat. They also set a "chat_start_resume" flag in SpUtils so that onResume can
 * restart a chat that was left on pause or stop. Intent extras "fragment" and "move_to" pick a tab
 * through showFragment, or hand control to the call activities while the app is not idle.
 */
package co.zalravel.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.AppState.CallState;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.BackButtonPressedEvent;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.bus.event.EndRandomCallEvent;
import co.zalravel.bus.event.FriendAcceptStatus;
import co.zalravel.bus.event.IndexHolder;
import co.zalravel.bus.event.InternetNotConnectedEvent;
import co.zalravel.bus.event.MainDestroyEvent;
import co.zalravel.bus.event.ReadyState;
import co.zalravel.bus.event.RefreshInitDrawerEvent;
import co.zalravel.bus.event.RubyShortageEvent;
import co.zalravel.bus.event.TextValue;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.CallTaskScheduler;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatPreferences;
import co.zalravel.chat.ChatSettingActivity;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.FriendRequestManager;
import co.zalravel.chat.LocationTracker;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.chat.RubyTipManager;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.model.PcallSetting;
import co.zalravel.dev.SecretActivity;
import co.zalravel.message.MessageHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.BlockListManager;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.DefaultSettingsInitializer;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ActionBar;
import co.zalravel.ui.fragment.ChannelListFragment;
import co.zalravel.ui.fragment.ChannelTabFragment;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.fragment.KeypadFragment;
import co.zalravel.ui.fragment.NavigationFragment;
import co.zalravel.ui.fragment.RecentFragment;
import co.zalravel.ui.fragment.SearchFragment;
import co.zalravel.ui.fragment.SettingsFragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/*
 * MainActivity 메인 화면. 친구, 최근, 프리미엄콜, 설정 화면을 가지고 있다. 프리미엄콜은 여기서 직접 뿌려준다.
 */
public class NewMainActivity extends BaseFragmentActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener {
    private static final String logTag = NewMainActivity.class.getSimpleName();
    /**
     * Read once when the class loads, so every method and every activity instance shares this one
     * BridgeApplication object.
     */
    private static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Counts logo taps within a window that the first tap opens; it goes back to zero when the
     * delayed reset task runs or when the tap threshold is reached.
     */
    private int logoTapCount = 0;
    /**
     * The tab fragment now shown in content_view, or null before the first tab is picked;
     * showFragment hides it before showing another.
     */
    private Fragment currentFragment;
    /**
     * Last menu number passed to showFragment, with 0 meaning no tab. onKeyDown treats any nonzero
     * value as an open tab to close on back, and the value 1 tells showFragment that a search
     * button must be removed.
     */
    private int selectedTab;
    private ChannelTabFragment callTypeFragment;
    private SearchFragment friendFragment;
    private RecentFragment recentFragment;
    private KeypadFragment premiumCallFragment;
    private SettingsFragment settingFragment;
    private ChannelListFragment messageFragment;
    private ChatFragment chatFragment;
    private DrawerLayout mainDrawer;
    private NavigationFragment navDrawerFragment;
    private LinearLayout navDrawer;
    private LinearLayout msgDrawer;
    private LinearLayout contentLayout;
    private TextView unreadCountText;
    private LinearLayout chatLayout;
    private RelativeLayout chatActionBar;
    private TextView randomCallGender;
    private TextView randomCallLocation;
    /**
     * Set in onCreate and read through getContext and by the friends-tab search button; it holds
     * the most recently created activity and is null before any onCreate.
     */
    public static NewMainActivity instance;
    private ActionBar contentActionBar;
    /**
     * Posts to the main thread; it runs the logo-tap reset and is handed to
     * LinphoneServiceRestarter.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageButton addFriendButton;
    private ImageButton giftButton;
    private boolean initialized = false;
    /**
     * When the system locale changes, the receiver finishes the activity and then exits the VM.
     * killProcess only runs if System.exit returns.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };
    /**
     * Time of the last back press that showed the exit hint during a chat; 0 means none yet. A
     * second press within 2000 ms of it ends the chat.
     */
    private long lastBackPressTime;
    private HeadsetReceiver headsetReceiver;
    /**
     * Kept so the exit hint can be cancelled as soon as the chat really ends.
     */
    private Toast toast;

    public static Context getContext() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        FacebookSdk.sdkInitialize(getApplicationContext());
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // Registered before any view is looked up. The subscribers null-check the button and text
        // fields for events that arrive before those fields are set.
        BusHelper.register(this);

        instance = this;

        setContentView(R.layout.activity_new_main);

        // The three init calls must come before handleLaunchIntent. They set contentActionBar,
        // contentLayout and the tab fragments that showFragment uses, and the chat views and
        // addFriendButton that startRandomCall uses.
        initSettingsAndReceivers();

        initDrawers();

        initChatViews();

        handleLaunchIntent();

        loadPcallSettings();


        // 가입 팝업
        if(SpUtils.getBoolean2("new_signup")) {
            Log.d(logTag, "onCreate: 21321312");
            // retryClickListener is a field initializer, so it is already set when onCreate runs;
            // its click starts a chat in random mode.
            DialogHelper.showCustomAlertWithListener(this, getString(R.string.new_signup_dialog_title),
                    getString(R.string.new_signup_dialog_content), retryClickListener);
        }
        // Cleared whether or not the dialog was shown, so the signup dialog appears on at most one
        // onCreate after the flag is set.
        SpUtils.putBoolean2("new_signup", false);
    }
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(logTag, "onClick: sadjflsdfjklsfjdl");
            startRandomCall(RandomChatManager.chatModeRandom);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        // Call FacebookSdk's method to track the duration between activity onResume() and onPause() events
        try {
            Log.d(logTag, "Facebook AppEventsLogger activateApp");
            AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(logTag, "current state: " + app.getBridgeState());

        // SINGLE_TOP with REORDER_TO_FRONT brings an existing call screen forward instead of
        // stacking a new copy on top of this activity.
        if (app.getBridgeState() == CallState.bridge) {
            Log.d(logTag, "InZalraVelActivity로 간다");
            startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else if (app.getBridgeState() == CallState.premium && app.getBooleanValue("premium_alive") && !app.getBooleanValue("do_not_start_premim_resume")) {
            Log.d(logTag, "InPremiumCallActivity로 간다");
            app.putValue("do_not_start_premim_resume", false);
            startActivity(new Intent(this, InPremiumCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("setPreviousTimeBase", true));
        }

        // For a passcall user whose auto-connect setting has never been changed,
        // "pstn_to_free_auto" is turned off once and the change is marked so this branch does not
        // run again. Otherwise the global value is checked, and the per-user value is set to true
        // when the global one is false.
        if (!SpUtils.getBoolean2("is_auto_connect_changed") && SpUtils.getBoolean2("is_passcall_user")) {
            SpUtils.putBoolean2("pstn_to_free_auto", false);
            SpUtils.putBoolean2("is_auto_connect_changed", true);
        } else if (!SpUtils.getGlobalBoolean("pstn_to_free_auto")) {
            SpUtils.putBoolean2("pstn_to_free_auto", true);
        }

        // Takes the flag that onPause or onStop left after exiting an idle chat. It is cleared
        // before the restart so the chat reopens only once. startRandomCall(null) keeps the last
        // chat mode.
        if (!RandomChatManager.getInstance().isEntered() && CallStateMachine.getInstance().isIdle() && SpUtils.getBoolean2("chat_start_resume")) {
            SpUtils.putBoolean2("chat_start_resume", false);

            ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: MainActivity onResume");
            BusHelper.postOnMainThread(new ChatRecentCloseEvent());

            startRandomCall(null);
        }

        LocationTracker.getInstance().startTracking(this);

        // Runs on every resume, so a return after more than 30 seconds can refetch servers.
        refreshChatIfStale();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(logTag, "onPause");


        // Call FacebookSdk's method to track the duration between activity onResume() and onPause() events
        try {
            Log.d(logTag, "Facebook AppEventsLogger deactivateApp");
            AppEventsLogger.deactivateApp(this, getString(R.string.facebook_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An idle chat is left on pause unless ChatPreferences asks to keep it, and the flag is
        // set so onResume re-enters it. The profile dialog is dismissed whenever a chat is
        // entered, even a chat that is kept.
        if (RandomChatManager.getInstance().isEntered()) {
            if (CallStateMachine.getInstance().isIdle() && !ChatPreferences.getInstance().shouldKeepChat()) {
                ChatUtils.logRCallMessage("Exit chat on MainActivity pause");
                RandomChatManager.getInstance().setEnter(false, "MainActivity onPause");
                SpUtils.putBoolean2("chat_start_resume", true);
            }
            RandomChatManager.getInstance().dismissProfileDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(logTag, "onStop");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // A second chance to leave an idle chat. It does not consult shouldKeepChat, so a chat
        // that onPause kept is still left here, unless ChatUtils.isInZalraVel() reports true.
        if (CallStateMachine.getInstance().isIdle() && RandomChatManager.getInstance().isEntered()) {
            if (!ChatUtils.isInZalraVel()) {
                RandomChatManager.getInstance().setEnter(false, "MainActivity onStop");
                SpUtils.putBoolean2("chat_start_resume", true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");

        // Resets the app-wide call state and flags in BridgeApplication and CallUtils, so a later
        // launch starts with no call treated as active.
        app.setBridgeState(CallState.idle);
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

        SpUtils.putBoolean2("splash_done", false);

        // Unregistered before the two posts below, so this activity does not receive its own
        // ChatRecentCloseEvent or MainDestroyEvent.
        BusHelper.unregister(this);

        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        if (localeReceiver != null) {
            unregisterReceiver(localeReceiver);
        }

        chatFragment.resumePending();

        ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: MainActivity onDestroy");
        BusHelper.postOnMainThread(new ChatRecentCloseEvent());
        BusHelper.postOnMainThread(new MainDestroyEvent());
    }

    private void initDrawers() {
        mainDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        navDrawer = (LinearLayout) findViewById(R.id.nav_drawer);
        msgDrawer = (LinearLayout) findViewById(R.id.msg_drawer);


        // One transaction builds every fragment. The four tab fragments are added to content_view
        // already hidden, so showFragment only toggles their visibility and each one keeps its
        // state.
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        friendFragment = SearchFragment.getInstance();
        trans.add(R.id.content_view, friendFragment);
        trans.hide(friendFragment);

        recentFragment = RecentFragment.getInstance();
        trans.add(R.id.content_view, recentFragment);
        trans.hide(recentFragment);
        premiumCallFragment = KeypadFragment.getInstance();
        trans.add(R.id.content_view, premiumCallFragment);
        trans.hide(premiumCallFragment);
        settingFragment = SettingsFragment.getInstance();
        trans.add(R.id.content_view, settingFragment);
        trans.hide(settingFragment);

        callTypeFragment = new ChannelTabFragment();
        // Tabs 1, 2 and 3 map to the random, intermediate and advanced chat modes; any other tab
        // value does nothing.
        callTypeFragment.setTabListener(new ChannelTabFragment.ChannelTabListener() {
            @Override
            public void onTabSelected(int tab) {
                switch (tab) {
                    case 1:
                        startRandomCall(RandomChatManager.chatModeRandom);
                        break;

                    case 2:
                        startRandomCall(RandomChatManager.chatModeEnIntermediate);
                        break;

                    case 3:
                        startRandomCall(RandomChatManager.chatModeEnAdvanced);
                        break;
                }
            }
        });
        trans.add(R.id.main_view, callTypeFragment);

        navDrawerFragment = new NavigationFragment();
        navDrawerFragment.setListener(new NavigationFragment.OnMenuClickListener() {
            @Override
            public void onMenuSelected(int menu) {
                // The drawer closes first on every pick. Values of 0 or less do nothing, 2 to 4
                // open the matching tab, and any other positive value opens friends. For example,
                // menu 1 or menu 7 each call showFragment(1).
                mainDrawer.closeDrawer(navDrawer);

                Log.d(logTag, "Nav drawer clicked on id: " + menu);

                if (menu > 0) {
                    switch (menu) {
                        case 2:
                            showFragment(2);
                            break;

                        case 3:
                            showFragment(3);
                            break;

                        case 4:
                            showFragment(4);
                            break;

                        default:
                            showFragment(1);
                            break;
                    }
                }
            }
        });
        trans.add(R.id.nav_layout, navDrawerFragment);

        messageFragment = ChannelListFragment.getInstance();
        trans.add(R.id.msg_layout, messageFragment);

        chatFragment = ChatFragment.getInstance();
        trans.add(R.id.chat_view, chatFragment);

        // Allowing state loss keeps the commit from throwing if the activity state was already
        // saved. The transaction runs asynchronously, so the fragments are attached after this
        // method returns.
        trans.commitAllowingStateLoss();


        ActionBar msgActionBar = (ActionBar) findViewById(R.id.msg_action_bar);
        msgActionBar.setTitleFor(getString(R.string.message_title), ActionBar.STANDARD_TITLE);
        msgActionBar.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainDrawer.closeDrawer(msgDrawer);
            }
        });


        // Each button toggles its own drawer, judged by whether that drawer is open at the moment
        // of the click.
        findViewById(R.id.nav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainDrawer.isDrawerOpen(navDrawer)) {
                    mainDrawer.closeDrawer(navDrawer);
                } else {
                    mainDrawer.openDrawer(navDrawer);
                }
            }
        });

        findViewById(R.id.msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainDrawer.isDrawerOpen(msgDrawer)) {
                    mainDrawer.closeDrawer(msgDrawer);
                } else {
                    // Message-drawer opens are counted in "keypad_message_click_count" only in
                    // non-debug builds, and closing the drawer is not counted.
                    if (!app.isDebugBuild()) {
                        SpUtils.putInt2("keypad_message_click_count", SpUtils.getInt2("keypad_message_click_count") + 1);
                    }
                    mainDrawer.openDrawer(msgDrawer);
                }
            }
        });
    }

    private void initChatViews() {
        chatLayout = (LinearLayout) findViewById(R.id.chat_layout);
        chatActionBar = (RelativeLayout) findViewById(R.id.chat_action_bar);
        randomCallGender = (TextView) findViewById(R.id.random_call_gender);
        randomCallLocation = (TextView) findViewById(R.id.random_call_location);

        // The gender and location buttons follow the same steps: hide the chat status, show the
        // choice dialog and mark RandomChatManager as blocked by a dialog.
        findViewById(R.id.gender_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Gender button click count", 1L);
                ChatCallScreen.getInstance().setStatusVisible(false);
                ChatUtils.showSexChoiceDialog(NewMainActivity.this, false);
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });
        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Location button click count", 1L);
                ChatCallScreen.getInstance().setStatusVisible(false);
                ChatUtils.showLocationChoiceDialog(NewMainActivity.this, false);
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });
        findViewById(R.id.setting_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Age and distance setting button click count", 1L);
                startActivity(new Intent(NewMainActivity.this, ChatSettingActivity.class));
            }
        });
        addFriendButton = (ImageButton)findViewById(R.id.add_friend_btn);
        // Starts disabled; only a FriendAcceptStatus event through onChatAddFriendEvent turns it
        // back on.
        addFriendButton.setEnabled(false);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count", "Add friend button click count", 1L);
                String clientId = RandomChatManager.getInstance().getClientId();
                String myClientId = RandomChatManager.getInstance().getAppVersion();
                // The request goes out only when both ids are non-empty; the second id is the
                // value returned by RandomChatManager.getAppVersion().
                if (!StringUtils.isEmptyOrNull(clientId) && !StringUtils.isEmptyOrNull(myClientId)) {
                    FriendRequestManager.getInstance().sendRequest(NewMainActivity.this, clientId, myClientId);
                }
            }
        });

        giftButton = (ImageButton)findViewById(R.id.gift_btn);
        // Starts disabled until a ReadyState event reaches onChatGiftEvent.
        giftButton.setEnabled(false);
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String clientId = RandomChatManager.getInstance().getClientId();
                // Unlike the add-friend button, the client id is passed on without an emptiness
                // check.
                RubyTipManager.getInstance().sendTip(NewMainActivity.this, clientId, null);
            }
        });
    }

    /**
     * Public setters for the chat bar labels; they need initChatViews to have run first, or the
     * TextView field is still null.
     */
    public void setRandomCallGender(String gender) {
        randomCallGender.setText(gender);
    }

    public void setRandomCallLocation(String location) {
        randomCallLocation.setText(location);
    }
    @com.squareup.otto.Subscribe
    public void onChatAddFriendEvent(FriendAcceptStatus status) {
        // While status.accepted is true the button takes the value of status.declined; when
        // accepted is false it is disabled.
        if (addFriendButton != null) {
            if (status.accepted) {
                addFriendButton.setEnabled(status.declined);
            } else {
                addFriendButton.setEnabled(false);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onChatGiftEvent(ReadyState state) {
        // While state.ready is true the button takes the value of state.done; when ready is false
        // it is disabled.
        if (giftButton != null) {
            if (state.ready) {
                giftButton.setEnabled(state.done);
            } else {
                giftButton.setEnabled(false);
            }
        }
    }

    private void initSettingsAndReceivers() {
        String newVer = SpUtils.getString2("update_ver");
        boolean newForce = SpUtils.getBoolean2("update_force");
        // compareVersions returning 0 or more means the installed version is not older than the
        // stored "update_ver", so any earlier force flags are cleared.
        if (AppUtils.compareVersions(app.getAppVersion(), newVer) >= 0) {
            SpUtils.putBoolean2("update_force", false);
            SpUtils.putBoolean2("force_update_dialog", false);
        }
        // The update dialog opens only when the app is older than "update_ver" and either
        // "update_confirm" is false or the update is forced. With confirm true and no force it is
        // skipped; with force it opens. newForce was read before the clear above, but that clear
        // only runs when the second clause is already true.
        if ((SpUtils.getBooleanOrDefault("update_confirm", true) && !newForce)
                || AppUtils.compareVersions(app.getAppVersion(), newVer) >= 0) {
            // skip show active, if not upgrading
            // or if on skip update and not force update
            SpUtils.putBoolean2("update_force", false);
        } else {
            // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            // "update_confirm" is set after the launch, so a later non-forced prompt is skipped.
            Intent intent = new Intent(app, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("dialogType", "force_update");
            intent.putExtra("forceUpdate", newForce);
            app.startActivity(intent);
            SpUtils.putBoolean2("update_confirm", true);
        }

        DefaultSettingsInitializer.initDefaultSettings(this);
        // The cast picks the ArrayList overload of refreshBlockList for the null argument.
        BlockListManager.refreshBlockList((ArrayList) null);

        BridgeDatabase.getInstance(this).incrementConfirmCount();

        // If the Linphone service is not ready, the call state is reset to idle, with call mode
        // -1, timestamp 0 and duration 0. The local variable is the same singleton as the static
        // field.
        if (!LinphoneService.isReady()) {
            BridgeApplication app = BridgeApplication.getInstance();
            app.setBridgeState(CallState.idle);
            app.setWaiting(false);
            app.setCallMode(-1);
            app.setLastTimestamp(0);
            app.putValue("duration", 0);
        }

        LinphoneServiceRestarter.restartService(this, handler, null);

        Window window = this.getWindow();
        try {
            // The flag is looked up by reflection, and every failure is caught; where the field
            // does not exist, no flag is added and nothing is logged.
            int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
            window.addFlags(flag);
        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException e) {
            Log.d(logTag, "Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()", e);
        } catch (Exception ignored) {
        }

        // A chat entry left over from an earlier activity is cleared when the activity is created.
        if (RandomChatManager.getInstance().isEntered()) {
            ChatUtils.logRCallMessage("setEnter(false) inside MainActivity create");
            RandomChatManager.getInstance().setEnter(false, "MainActivity create");
        }
        // All three receivers registered here are unregistered in onDestroy.
        headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, localeFilter);

        contentActionBar = (ActionBar) findViewById(R.id.content_action_bar);
        contentActionBar.setBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showFragment(0) matches no tab, so it hides the current tab and collapses the
                // content layout.
                showFragment(0);
            }
        });

        findViewById(R.id.action_bar_logo).setOnClickListener(new View.OnClickListener() {
            class LogoTapResetTask implements Runnable {
                @Override
                public void run() {
                    logoTapCount = 0;
                }
            }

            @Override
            public void onClick(View view) {
                if (logoTapCount == 0) {
                    // Only the first tap of a window schedules the reset, 3000 ms later. The reset
                    // from that first tap still runs after a threshold is reached, so it can zero
                    // out taps from the next window.
                    handler.postDelayed(new LogoTapResetTask(), 3000);
                }
                logoTapCount++;

                Log.d(logTag, "debuggable : " + BridgeApplication.getInstance().isDebugBuild());
                // The threshold is 1 tap in debug builds and 5 otherwise. For example, a release
                // build needs 5 taps within 3 s to open CreditActivity, and it opens nothing while
                // a chat is entered, though the count is still reset.
                int count = BridgeApplication.getInstance().isDebugBuild() ? 1 : 5;
                if (logoTapCount == count) {
                    boolean isDebug = BridgeApplication.getInstance().isDebugBuild();

                    if (!RandomChatManager.getInstance().isEntered()) {
                        startActivity(new Intent(NewMainActivity.this, isDebug ? SecretActivity.class : CreditActivity.class));
                    }
                    logoTapCount = 0;
                }
            }
        });

        unreadCountText = (TextView) findViewById(R.id.msg_count_txt);
        // The display size in pixels is saved as "display_width" and "display_height" for readers
        // elsewhere.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        SpUtils.putInt2("display_width", displayWidth);
        SpUtils.putInt2("display_height", displayHeight);
    }

    private void handleLaunchIntent() {
        // While a call is in progress, the active call screen is brought forward; if neither call
        // screen is active, the activity finishes with no transition.
        if (app.getBridgeState() != CallState.idle) {
            Log.d(logTag, "New Intent incoming while calling ( onNewIntent 아님) ");
            if (InZalraVelActivity.isActive()) {
                startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if (IncomingZalraVelActivity.isActive()) {
                startActivity(new Intent(this, IncomingZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else {
                Log.d("jdoe test", "의심구간1");
                overridePendingTransition(0, 0);
                finish();
            }
        } else {
            // Routing by the "fragment" extra. "recent" only stores pendingCallTime without
            // opening a tab, "voice" is ignored here, and "randomcall" leaves any chat.
            String fragment = getIntent().getStringExtra("fragment");
            if (fragment != null) {
                if ("friend".equals(fragment)) {
                    showFragment(1);
                } else if ("recent".equals(fragment)) { // 최근 콜 목록
                    if (getIntent().hasExtra("call_time")) {
                        recentFragment.pendingCallTime = getIntent().getStringExtra("call_time");
                    }
                } else if ("setting".equals(fragment)) {
                    showFragment(4);
                } else if ("voice".equals(fragment)) {
                    // voice: 여기서는 처리하지 않음
                } else if ("keypad".equals(fragment)) {
                    showFragment(3);
                } else if ("message".equals(fragment)) {
                    MessageHelper.channelUrl = getIntent().getStringExtra("start_activity");
                    showFragment(5);
                } else if ("randomcall".equals(fragment)) {
                    ChatUtils.logRCallMessage("setEnter(false) inside MainActivity randomcall getStringExtra");
                    RandomChatManager.getInstance().setEnter(false, "MainActivity onCreate");
                } else if ("setting_purchase_ruby".equals(fragment)) {
                    showFragment(4);
                    startActivity(RubyPurchaseActivity.createIntent(this, "noti"));
                } else if ("randomcall_start".equals(fragment)) {
                    Log.d(logTag, "randomcall_start");
                    // A random chat is refused with a toast while a call is in progress or a chat
                    // is already entered; otherwise it starts in the last chat mode.
                    if (app.getBridgeState() != CallState.idle || RandomChatManager.getInstance().isEntered()) {
                        Toast.makeText(this, getString(R.string.fragment_random_call_in_call), Toast.LENGTH_SHORT).show();
                    } else {
                        startRandomCall(null);
                    }
                }
            }
        }
        // Runs after the "fragment" routing, so "move_to" can switch the tab again, and it also
        // runs on the path that finishes the activity.
        handleMoveToExtra(getIntent());
    }

    private void loadPcallSettings() {
        // The reply arrives later. A null setting or a null row leaves PcallState unchanged, and
        // credit_aruby is optional within the row.
        ChatApi.getInstance().getPcallSetting(new BaseApi2.ResponseListener<PcallSetting>() {
            @Override
            public void onResponse(PcallSetting setting) {
                if (setting == null || setting.row == null) {
                    return;
                }

                PcallState p = PcallState.getInstance();
                p.setRubyOptions(setting.row.group_paid_channel);
                p.setPageSize(setting.row.default_paid_channel);
                p.setRubyCredit(setting.row.credit_tip);

                if (setting.row.credit_aruby != null) {
                    p.setCreditCurrency(setting.row.credit_aruby.currency);
                    p.setCreditExchangeRate(setting.row.credit_aruby.exchange_rate);
                }
            }
        });
    }

    private void showFragment(int menuItem) {
        Fragment selectedFragment = null;
        String titleStr = null;
        // The friends tab's search button goes when any tab is picked, the friends tab again too.
        if (selectedTab == 1) {
            contentActionBar.removeButtonAt(0);
        }
        // Recorded before the switch, so 0 and 5 are stored as well; 5 then counts as an open tab
        // for onKeyDown.
        selectedTab = menuItem;

        switch (menuItem) {
            case 1:
                // Friends Tab
                selectedFragment = friendFragment;
                titleStr = getString(R.string.main_friend);
                // Friend 탭 선택 시 검색 버튼 추가
                contentActionBar.addImageButton(R.drawable.ic_search_n, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(instance, SearchEngineActivity.class));
                    }
                });
                break;

            case 2:
                // Recent Tab
                selectedFragment = recentFragment;
                titleStr = getString(R.string.main_recent);
                break;

            case 3:
                selectedFragment = premiumCallFragment;
                titleStr = getString(R.string.premium_call);
                break;

            case 4:
                selectedFragment = settingFragment;
                titleStr = getString(R.string.main_setting);
                break;
            case 5:
                // Case 5 only opens the message drawer; selectedFragment stays null, so the code
                // below hides the current tab and collapses the content area.
                if(!mainDrawer.isDrawerOpen(msgDrawer)){
                    mainDrawer.openDrawer(msgDrawer);
                }
                break;
            default:
                break;
        }

        if (selectedFragment != null) {
            // Hide and show go in one transaction. If the selected fragment is already current, it
            // is hidden and shown again in the same commit.
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            if (currentFragment != null) {
                trans.hide(currentFragment);
            }
            trans.show(selectedFragment);
            trans.commitAllowingStateLoss();
            currentFragment = selectedFragment;

            contentActionBar.setTitle(titleStr);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            // currentFragment is kept after hiding, so the next tab switch hides it once more
            // before showing its own fragment.
            if (currentFragment != null) {
                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.hide(currentFragment);
                trans.commitAllowingStateLoss();
            }
            contentLayout.setVisibility(View.GONE);
        }
    }

    public void startRandomCall(String mode) {
        // A null or empty mode keeps the chat mode already set in RandomChatManager.
        if (!StringUtils.isEmptyOrNull(mode)) {
            RandomChatManager.getInstance().setChatMode(mode);
        }

        // Only random mode shows the chat action bar and add-friend button and refreshes their
        // gender and location titles.
        if (RandomChatManager.getInstance().isRandomMode()) {
            // 랜덤채팅 시작시
            chatActionBar.setVisibility(View.VISIBLE);
            addFriendButton.setVisibility(View.VISIBLE);

            RandomChatManager.getInstance().updateGenderTitle();
            RandomChatManager.getInstance().updateLocationTitle();
        }else{
            // 랜덤 모드가 아닐 때
            chatActionBar.setVisibility(View.GONE);
            addFriendButton.setVisibility(View.GONE);
        }

        // The whole drawer layout is hidden and the chat layout takes its place before checkStart
        // is called.
        mainDrawer.setVisibility(View.GONE);
        chatLayout.setVisibility(View.VISIBLE);
        RandomChatManager.getInstance().checkStart();
    }

    private void endChat(String from) {
        // Clearing "chat_start_resume" keeps onResume from restarting a chat that was ended on
        // purpose.
        RandomChatManager.getInstance().setEnter(false, "MainActivity & " + from);
        chatLayout.setVisibility(View.GONE);
        mainDrawer.setVisibility(View.VISIBLE);
        SpUtils.putBoolean2("chat_start_resume", false);
    }


    @com.squareup.otto.Subscribe
    public void onChatEndEvent(BackButtonPressedEvent event) {
        endChat("onChatEndEvent");
    }

    @com.squareup.otto.Subscribe
    public void onInternetNotConnectedEvent(InternetNotConnectedEvent event) {
        ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: onInternetNotConnectedEvent");
        BusHelper.postOnMainThread(new ChatRecentCloseEvent());
        endChat("onInternetNotConnectedEvent");
    }

    @com.squareup.otto.Subscribe
    public void onEndRandomCall(EndRandomCallEvent event) {
        endChat("EndRandomCallEvent");
    }

    @com.squareup.otto.Subscribe
    public void onRubyShortage(RubyShortageEvent event) {
        endChat("RubyShortageEvent");
    }

    @com.squareup.otto.Subscribe
    public void onMessageRefreshEvent(IndexHolder holder) {
        if (holder == null) {
            return;
        }

        // A positive index shows it and stores it, and zero or less hides the text and stores 0.
        // For example, 3 shows "3" and -1 stores 0. The app badge is refreshed either way.
        int count = holder.index;
        if(count >0 ){
            if(unreadCountText != null){
                unreadCountText.setVisibility(View.VISIBLE);
                unreadCountText.setText(count + "");
            }
            SpUtils.putInt2("unread_message_count", count);
        } else{
            if(unreadCountText != null){
                unreadCountText.setVisibility(View.GONE);
            }
            SpUtils.putInt2("unread_message_count", 0);
        }
        AppUtils.updateBadgeCount();
    }

    /**
     * Works only during a call that is not idle, and the speaker-plugged flag pairs plug with
     * unplug: plugging saves the speaker mode and turns the speaker off, and unplugging restores
     * the earlier audio once.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing "state" extra gives -1, which matches neither case.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        // MODE_UNPLUGGED
                        if (!CallStateMachine.getInstance().isIdle() && RandomChatManager.getInstance().isSpeakerPlugged()) {
                            RandomChatManager.getInstance().setSpeakerPlugged(false);
                            RandomChatManager.getInstance().restorePreviousAudio();
                        }
                        break;

                    case 1:
                        // MODE_PLUGGED
                        if (!CallStateMachine.getInstance().isIdle() && !RandomChatManager.getInstance().isSpeakerPlugged()) {
                            RandomChatManager.getInstance().saveAutoSpeakerMode();
                            RandomChatManager.getInstance().setSpeakerPlugged(true);
                            if (RandomChatManager.getInstance().isSpeakerOn()) {
                                RandomChatManager.getInstance().setSpeaker(false, "HeadsetIntentReceiver");
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent : " + intent);

        // setIntent is not called, so getIntent() still returns the launch intent; every extra
        // below is read from the parameter.
        if (getIntent() != null) {
            String fragment = intent.getStringExtra("fragment");
            Log.d(logTag, "fragment= " + fragment);
        }

        // Unlike handleLaunchIntent, "recent" and "message" are still honored during a call before
        // the activity falls back to finishing.
        if (app.getBridgeState() != CallState.idle) {
            Log.d(logTag ,"New Intent incoming while calling");
            Log.d(logTag, "InZalraVelActivity : " + InZalraVelActivity.isActive());
            Log.d(logTag, "IncomingZalraVelActivity : " + IncomingZalraVelActivity.isActive());
            Log.d(logTag, "InPremiumCallActivity : " + (InPremiumCallActivity.hasInstance()));
            if (InZalraVelActivity.isActive()) {
                Log.d(logTag, "InZalraVelActivity로 간다");
                startActivity(new Intent(this, InZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if (IncomingZalraVelActivity.isActive()) {
                Log.d(logTag, "IncomingZalraVelActivity 간다");
                startActivity(new Intent(this, IncomingZalraVelActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            } else if ("recent".equals(intent.getStringExtra("fragment"))) {
                if (intent.hasExtra("call_time")) {
                    recentFragment.pendingCallTime = intent.getStringExtra("call_time");
                }
            } else if ("message".equals(intent.getStringExtra("fragment"))) {
                MessageHelper.channelUrl = intent.getStringExtra("start_activity");
                showFragment(5);
            } else {
                Log.d(logTag, "finish 한다");
                Log.d("jdoe test", "의심구간2");
                finish();
                overridePendingTransition(0, 0);
            }
        } else {
            // In the idle branch, "randomcall_start" opens the friends tab before starting a chat,
            // "voice" opens VoiceActionbarActivity, and "keypad" and "randomcall" are not handled.
            String fragment = intent.getStringExtra("fragment");
            if (fragment != null) {
                if ("friend".equals(fragment)) {
                    showFragment(1);
                } else if ("recent".equals(fragment)) { // 최근 콜 목록
                    if (intent.hasExtra("call_time")) {
                        recentFragment.pendingCallTime = intent.getStringExtra("call_time");
                    }
                } else if ("setting".equals(fragment)) {
                    showFragment(4);
                } else if ("setting_purchase_ruby".equals(fragment)) {
                    showFragment(4);
                    startActivity(RubyPurchaseActivity.createIntent(this, "noti"));
                } else if ("randomcall_start".equals(fragment)) {
                    Log.d(logTag, "randomcall_start");
                    showFragment(1);
                    if (app.getBridgeState() != CallState.idle || RandomChatManager.getInstance().isEntered()) {
                        Toast.makeText(this, getString(R.string.fragment_random_call_in_call), Toast.LENGTH_SHORT).show();
                    } else {
                        startRandomCall(null);
                    }
                } else if ("message".equals(fragment)) {
                    MessageHelper.channelUrl = intent.getStringExtra("start_activity");
                    showFragment(5);
                } else if ("voice".equals(fragment)) {
                    startActivity(new Intent(this, VoiceActionbarActivity.class));
                }
            }
            // "move_to" is handled only in the idle branch here, unlike handleLaunchIntent.
            handleMoveToExtra(intent);
        }
    }

    private void handleMoveToExtra(Intent intent) {
        if (intent == null)
            return;

        // For example, move_to "SETTING" with detail "credit" opens PremiumCallCreditActivity.
        // detail is compared with case sensitivity, so "Credit" opens the settings tab instead.
        String moveTo = intent.getStringExtra("move_to");
        String detail = intent.getStringExtra("detail");
        // move_to is compared without regard to case.
        if (!StringUtils.isEmptyOrNull(moveTo)) {
            if (moveTo.equalsIgnoreCase("friend_list")) {
                showFragment(1);
            } else if (moveTo.equalsIgnoreCase("recent")) {
                showFragment(2);
            } else if (moveTo.equalsIgnoreCase("key_pad")) {
                showFragment(3);
            } else if (moveTo.equalsIgnoreCase("setting")) {
                if (detail != null) {
                    if (detail.equals("credit")) {
                        startActivity(new Intent(this, PremiumCallCreditActivity.class));
                    } else {
                        showFragment(4);
                    }
                } else {
                    showFragment(4);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back is consumed in every branch, in this order: close the nav drawer, then the message
        // drawer, then an open tab. During a chat it asks for a second press, and with no chat and
        // no tab it sends the task to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mainDrawer.isDrawerOpen(navDrawer)) {
                mainDrawer.closeDrawer(navDrawer);
            } else if (mainDrawer.isDrawerOpen(msgDrawer)) {
                mainDrawer.closeDrawer(msgDrawer);
            } else {
                if (!RandomChatManager.getInstance().isEntered() && selectedTab != 0) {
                    showFragment(0);
                } else if (RandomChatManager.getInstance().isEntered()) {
                    // A press at t=0 shows the hint, and a press at t=1500 ms ends the chat. A
                    // press at t=2500 ms shows the hint again and restarts the window. Debug
                    // builds end the chat on the first press.
                    if ((lastBackPressTime != 0 && (System.currentTimeMillis() - lastBackPressTime <= 2000)) || app.isDebugBuild()) {
                        if (!CallStateMachine.getInstance().isIdle()) {
                            // The flag is set on RandomChatManager only when the call is not idle
                            // at the moment of exit.
                            RandomChatManager.getInstance().setSecondaryFlag(true);
                        }
                        ChatUtils.sendCallEvent("Exit");
                        endChat("Back button: onKeyDown");
                        CallTaskScheduler.getInstance().cancelHide();
                        if (toast != null) {
                            toast.cancel();
                        }
                    } else {
                        // The hint uses the _eng string when the chat is not in random mode.
                        if (!RandomChatManager.getInstance().isRandomMode()) {
                            toast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast_eng), Toast.LENGTH_SHORT);
                        }else {
                            toast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast), Toast.LENGTH_SHORT);
                        }
                        TextView view = (TextView) toast.getView().findViewById(android.R.id.message);
                        if (view != null) {
                            view.setGravity(Gravity.CENTER);
                        }
                        toast.show();
                        lastBackPressTime = System.currentTimeMillis();
                    }
                } else {
                    // Hide the app if we are no more in call and navigation and not in call when back pressed
                    moveTaskToBack(true);
                    CallTaskScheduler.getInstance().cancelHide();
                }
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    /**
     * Linphone registration state updater
     */
    @Override
    public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
        // Logs only; it changes no state.
        Log.d(logTag, "onRegistrationStateChanged : " + state);

    }

    /**
     * Linphone call updater
     */
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
        // Logs only; it changes no state.
        Log.d(logTag, "onCallStateChanged : " + state);

    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connected Bluetooth link blocks the speaker and a disconnected link unblocks it;
            // the other listed actions do nothing.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    RandomChatManager.getInstance().setSpeakerBlocked(true);
                    break;

                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    RandomChatManager.getInstance().setSpeakerBlocked(false);
                    break;

                case BluetoothDevice.ACTION_FOUND:
                    break;
            }
        }
    };

    public void refreshChatIfStale() {
        // Chat start time and now both use elapsedRealtime. For example, a start at 10 000 ms and
        // now at 45 000 ms give 35 000 ms, which is over 30 000, so servers are fetched if the
        // network is up and the call is idle.
        long timeSinceStart = SystemClock.elapsedRealtime() - RandomChatManager.getInstance().getStartTime();
        if (TelephonyAudioHelper.isNetworkConnected() && CallStateMachine.getInstance().isIdle() && timeSinceStart > 30 * 1000) {
            ChatUtils.fetchSipServers();
        }
    }

    @com.squareup.otto.Subscribe
    public void onPcallEndToastEvent(TextValue event) {
        // The event text is shown as a long toast, with no check for an empty text.
        Toast.makeText(this, event.text, Toast.LENGTH_LONG).show();
    }

    @com.squareup.otto.Subscribe
    public void onRefreshInitDrawer(RefreshInitDrawerEvent event) {
        // The null checks cover a refresh that arrives before initDrawers has set up the
        // fragments.
        if(settingFragment != null){
            settingFragment.hideCreditRow();
        }
        if(navDrawerFragment != null) {
            navDrawerFragment.clearMenu();
        }
    }
}
