/*
 * Pages through recently matched chat users in a view pager, alongside controls for search
 * filters, rubies, credit and the user's profile, all driven through the shared ChatCallScreen and
 * RandomChatManager. setUpViews wires every control once from onCreate. onResume refreshes the
 * filter labels and decides whether the search resumes or the screen closes. Event bus handlers
 * refresh the pages, close the screen or update the ruby count. onPause auto-closes the screen
 * only while the call is idle and none of exiting, filterChanged, closing or skipAutoClose is set,
 * then clears all four, so each flag covers a single pause.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.bus.event.BackButtonPressedEvent;
import co.zalravel.bus.event.ChatRecentRefreshEvent;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatPreferences;
import co.zalravel.chat.ChatRecentList;
import co.zalravel.chat.ChatSettingActivity;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.adapter.ChatPagerAdapter;
import co.zalravel.ui.widget.BridgeNetworkImageView;
import co.zalravel.ui.widget.CustomViewPager;

public class ChatRecentActivity extends BaseFragmentActivity {

    private static final String TAG = ChatRecentActivity.class.getSimpleName();

    private boolean exiting;
    private boolean filterChanged;
    private boolean closing;
    /**
     * Time of the last back press that only showed the hint toast; 0 until the first such press.
     */
    private long lastBackPressTime;

    /**
     * Public and static, so it can be set from outside this activity; onPause honours and clears
     * it like the instance flags.
     */
    public static boolean skipAutoClose;

    private ChatPagerAdapter pagerAdapter;
    private boolean isRound;
    /**
     * Index of the selected page, updated on every selection and advanced by the next button.
     */
    private int currentPage;
    private Toast toast;
    private TextView rubyCountView;
    private TextView creditView;
    private TextView genderView;
    private TextView locationView;
    /**
     * True when the next page selection comes from a swipe. The next button sets it false, so its
     * own programmatic move is not counted as a swipe.
     */
    private boolean countSwipes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);
        // Passed to ChatPagerAdapter; false when the extra is absent.
        isRound = getIntent().getBooleanExtra("extra_is_round", false);
        ChatCallScreen.getInstance().setMatchLayoutVisible(false);
        // Outside random mode, the progress indicator is hidden and the first search hint is
        // cancelled as the screen opens.
        if (!RandomChatManager.getInstance().isRandomMode()) {
            ChatCallScreen.getInstance().setProgressVisible(false);
            ChatCallScreen.getInstance().cancelSearchHint1();
            Log.d(TAG, "get rid of texts");
        }
        // Registered before setUpViews so bus events can reach the screen from the start; it is
        // unregistered in onDestroy.
        BusHelper.register(this);
        setUpViews();
    }

    private void setUpViews() {
        ChatCallScreen.getInstance().startSearchHints();

        // finish does not stop this method, so an empty list still gets all its views wired.
        // closing makes the following onPause skip its own close.
        if (ChatRecentList.getInstance().getCount() == 0) {
            ChatUtils.logRCallMessage("Chat recent list is empty!");
            closing = true;
            closeActivity();
        }
        countSwipes = true;
        pagerAdapter = new ChatPagerAdapter(getSupportFragmentManager(), isRound);
        final CustomViewPager pager = (CustomViewPager) findViewById(R.id.custom_view_pager);
        pager.setPagingEnabled(true);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (countSwipes) {
                    AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                            "RandomCallFragment Buttons Click Count",
                            "Recent users swipe count",
                            1L);
                }
                countSwipes = true;
                currentPage = position;
                // Reaching the last item asks for the next page, e.g. page 2 loads page 3. A page
                // of 0 or less requests nothing more.
                if (ChatRecentList.getInstance().isLastItem(position)) {
                    int page = ChatRecentList.getInstance().getPage();
                    if (page > 0) {
                        ++page;
                        ChatRecentList.getInstance().loadRecent(page);
                        ChatUtils.logRCallMessage("Request new chat recent for page " + page);
                    }
                }
            }
        });

        RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.next_layout);
        // Raises the layout above its siblings so it stays over the pager.
        nextLayout.bringToFront();
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Recent users next button click count",
                        1L);
                // At the last page the click is only tracked, e.g. with 5 pages and currentPage 4
                // nothing moves.
                if (currentPage + 1 < pagerAdapter.getCount()) {
                    countSwipes = false;
                    ++currentPage;
                    pager.setCurrentItem(currentPage);
                }
            }
        });

        genderView = (TextView) findViewById(R.id.random_call_gender);
        findViewById(R.id.gender_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipped entirely when the main activity's static instance is null, since the
                // filter dialog is shown on that activity.
                if (NewMainActivity.instance != null) {
                    AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                            "RandomCallFragment Buttons Click Count",
                            "Gender button click count",
                            1L);
                    // Set before closing so the pause that follows does not run closeActivity a
                    // second time.
                    filterChanged = true;
                    closeActivity();
                    ChatCallScreen.getInstance().setStatusVisible(false);
                    ChatUtils.showSexChoiceDialog(NewMainActivity.instance, true);
                    RandomChatManager.getInstance().setDialogBlocking(true);
                }
            }
        });

        locationView = (TextView) findViewById(R.id.random_call_location);
        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NewMainActivity.instance != null) {
                    AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                                                              "RandomCallFragment Buttons Click Count",
                                                              "Location button click count",
                                                              1L);
                    filterChanged = true;
                    closeActivity();
                    ChatCallScreen.getInstance().setStatusVisible(false);
                    ChatUtils.showLocationChoiceDialog(NewMainActivity.instance, true);
                    RandomChatManager.getInstance().setDialogBlocking(true);
                }
            }
        });

        View rubyLayout = findViewById(R.id.ruby_layout);
        rubyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                        "RandomCallFragment Buttons Click Count",
                        "Ruby with number button click count",
                        1L);
                SpUtils.putString2("ruby_purchase_route", "image");
                RandomChatManager.openRubyPurchase(v.getContext());
            }
        });
        rubyCountView = (TextView) findViewById(R.id.ruby_count);
        // The ruby count defaults to 0. Credit shows two decimals in the default locale, e.g. 3.5
        // becomes 3.50.
        rubyCountView.setText("" + SpUtils.getIntOrDefault("user_ruby", 0));
        creditView = (TextView) findViewById(R.id.credit_count);
        creditView.setText(String.format("%.2f", SpUtils.getFloat2("tutor_credit")));
        final BridgeNetworkImageView networkImageView = (BridgeNetworkImageView) findViewById(R.id.profile_icon);
        networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count", "RandomCallFragment Buttons Click Count",
                                                          "User profile button click count", 1L);
                ChatCallScreen.getInstance().hideGuideHint();
                RandomChatManager.getInstance().showProfileDialog();
                RandomChatManager.getInstance().setDialogBlocking(true);
            }
        });
        ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + SpUtils.getString2("image0_url"), networkImageView, 4, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        RelativeLayout chatActionBar = (RelativeLayout) findViewById(R.id.chat_action_bar);
        ImageButton addChatButton = (ImageButton) findViewById(R.id.add_friend_btn);
        // In random mode, the action bar and add button are shown but add and gift are disabled,
        // and only then does the settings button get a listener. Otherwise both are hidden and
        // gift is disabled.
        if (RandomChatManager.getInstance().isRandomMode()) {
            ((ImageButton) findViewById(R.id.setting_menu_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
                            "RandomCallFragment Buttons Click Count",
                            "Age and distance setting button click count",
                            1L);
                    startActivity(new Intent(ChatRecentActivity.this, ChatSettingActivity.class));
                }
            });
            findViewById(R.id.add_friend_btn).setEnabled(false);
            findViewById(R.id.gift_btn).setEnabled(false);
            chatActionBar.setVisibility(View.VISIBLE);
            addChatButton.setVisibility(View.VISIBLE);
        } else {
            chatActionBar.setVisibility(View.GONE);
            addChatButton.setVisibility(View.GONE);
            findViewById(R.id.gift_btn).setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusHelper.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // For example, after the gender button sets filterChanged and finishes, this pause skips
        // closeActivity and then clears the flag.
        if (CallStateMachine.getInstance().isIdle() && !exiting && !skipAutoClose && !filterChanged && !closing) {
            closeActivity();
        }
        exiting = false;
        skipAutoClose = false;
        filterChanged = false;
        closing = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Outside random mode, every back press restarts the search hints, and shows progress when
        // tutor mode is on, before the double-press check runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!RandomChatManager.getInstance().isRandomMode()) {
                ChatCallScreen.getInstance().startSearchHints();
                if (ChatUtils.isTutorEnabled()) {
                    ChatCallScreen.getInstance().setProgressVisible(true);
                }
            }
            // A second back press within two seconds leaves; the first one only shows a hint toast
            if (lastBackPressTime != 0 &&
                System.currentTimeMillis() - lastBackPressTime <= 2000 ||
                BridgeApplication.getInstance().isDebugBuild()) {
                // Because && binds before ||, a debug build exits on the first press. Otherwise,
                // presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms only
                // show the toast again.
                if (toast != null) {
                    toast.cancel();
                }
                ChatUtils.logEvent("ChatRecentActivity KEYCODE_BACK", true);
                // exiting keeps onPause from closing again once finish pauses the activity.
                exiting = true;
                resetChatMode();
                closeActivity();
                ChatCallScreen.getInstance().cancelSearchHint1();
                ChatCallScreen.getInstance().cancelSearchHint2();
                ChatCallScreen.getInstance().cancelSearchHint3();
                // Posted only after the screen is closing and all three hints are cancelled.
                BusHelper.postOnMainThread(new BackButtonPressedEvent());
            } else {
                if (!RandomChatManager.getInstance().isRandomMode()) {
                    toast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast_eng), Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(this, getString(R.string.fragment_chats_back_toast), Toast.LENGTH_SHORT);
                }
                // The message view can be missing from the toast layout, hence the null check
                // before centring.
                TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                if (textView != null) textView.setGravity(Gravity.CENTER);
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            }
            // Consuming the back key here keeps the superclass key handling from running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void resetChatMode() {
        ChatCallScreen.getInstance().setStatusVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatPreferences.getInstance().setActive(false);
        ChatCallScreen.getInstance().setMatchLayoutVisible(false);

        // Labels follow the stored filters, with gender defaulting to ALL and location to
        // RandomChatManager's default. Any other stored value leaves the label as it was.
        if (SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("ALL")) {
            genderView.setText(getString(R.string.fragment_random_call_gender));
        } else if (SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("FEMALE")) {
            genderView.setText(getString(R.string.fragment_random_female));
        } else if (SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("MALE")) {
            genderView.setText(getString(R.string.fragment_random_male));
        }
        if (SpUtils.getStringOrDefault("chat_search_loc", RandomChatManager.getInstance().defaultLocation()).equals("ALL")) {
            locationView.setText(getString(R.string.fragment_random_call_location));
        } else if (SpUtils.getStringOrDefault("chat_search_loc", RandomChatManager.getInstance().defaultLocation()).equals("LOCAL")) {
            locationView.setText(getString(R.string.fragment_random_call_local));
        } else if (SpUtils.getStringOrDefault("chat_search_loc", RandomChatManager.getInstance().defaultLocation()).equals("ABROAD")) {
            locationView.setText(getString(R.string.fragment_random_call_global));
        }

        if (CallStateMachine.getInstance().isIdle() && ChatCallScreen.getInstance().isSearching() && !RandomChatManager.getInstance().isRandomMode()) {
            ChatCallScreen.getInstance().setProgressVisible(false);
        }
        // Idle and searching but not entered resumes the search via checkStart. A non-idle call or
        // a not-entered state closes the screen. For example, idle, searching and entered keeps it
        // open with no call; idle, not searching and not entered closes it.
        if (CallStateMachine.getInstance().isIdle() && ChatCallScreen.getInstance().isSearching() && !RandomChatManager.getInstance().isEntered()) {
            RandomChatManager.getInstance().checkStart();
        } else if (!CallStateMachine.getInstance().isIdle() || !RandomChatManager.getInstance().isEntered()) {
            closeActivity();
        }
    }

    private void closeActivity() {
        finish();
        // Called after finish so the closing transition runs with no animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity, and exiting is set before the resulting onPause runs.
        super.onBackPressed();
        ChatUtils.logRCallMessage("ChatRecentActivity onBackPressed");
        exiting = true;
        overridePendingTransition(0, 0);
    }

    @com.squareup.otto.Subscribe
    public void onChatRecentRefreshEvent(ChatRecentRefreshEvent event) {
        // Guards against events that arrive before setUpViews has created the adapter.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @com.squareup.otto.Subscribe
    public void onChatRecentCloseEvent(ChatRecentCloseEvent event) {
        // closing stops onPause from calling closeActivity a second time.
        closing = true;
        closeActivity();
    }

    @com.squareup.otto.Subscribe
    public void onRubyPurchase(Ruby ruby) {
        if (rubyCountView != null) {
            // The count shown comes from the stored user_ruby preference.
            rubyCountView.setText(String.valueOf(SpUtils.getInt2("user_ruby")));
        }
    }
}
