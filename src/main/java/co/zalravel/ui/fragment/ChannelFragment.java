/*
 * Shows one tab of a paged list of call channels below a header of fixed entry buttons, and starts
 * a call when a channel is picked. Each instance is built through newInstance with a location key.
 * Only the instance whose key equals ChannelTabFragment.selectedChannelType reacts to scrolling,
 * resuming or bus refresh events. Refreshes go through onPcallRefreshEvent, which sets page back
 * to 1 and calls loadData; loadData fetches that page from ChatApi, fills the list and moves page
 * forward, and onLoadMore from the list fetches the next page. The last successful load time is
 * kept on the PcallState object, and autoRefresh uses it to reload at most once a minute while the
 * list sits at the top.
 */
package co.zalravel.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatCountUpdateEvent;
import co.zalravel.bus.event.LockState;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.chat.CallTaskScheduler;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.model.ChannelList;
import co.zalravel.data.model.PcallJoin;
import co.zalravel.pcall.PcallActivity;
import co.zalravel.pcall.PcallHelper;
import co.zalravel.pcall.PcallState;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.ScreenUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.BaseFragmentActivity;
import co.zalravel.ui.activity.TutorActivity;
import co.zalravel.ui.component.ChannelListView;

public class ChannelFragment extends Fragment {

    private static final String TAG = ChannelFragment.class.getSimpleName();

    private ChannelListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the PcallState instance fetched in the constructor; the load timestamp, the rubies
     * sent with a join and the own channel id are read from and written to that object, not kept
     * in this fragment.
     */
    private PcallState pcallManager;
    /**
     * Next page to request from listChannel; it starts at 1, goes back to 1 on every refresh and
     * grows by one after each response that adds rows.
     */
    private int page;
    /**
     * First visible list position from the last scroll callback; because the header is position 0,
     * a value of 0 means the header row is at least partly on screen, and that is the only case in
     * which autoRefresh reloads.
     */
    private int scrollY;
    private View headerView;
    private View engMidItem, engHighItem;
    private View randomItem;
    private View randomItemMargin;
    private LinearLayout creditLayout;
    private TextView creditView;
    /**
     * Tab key copied from the "location" argument in initViews; it is sent to listChannel and
     * compared with ChannelTabFragment.selectedChannelType to decide whether this instance is the
     * active tab. It stays null until initViews runs, which onPcallRefreshEvent checks for.
     */
    private String location;
    /**
     * Screen width taken in initViews before the header is built, so that setupItem can resize
     * each entry's background to it.
     */
    private int layoutWidth;
    /**
     * Set by the host through setCallback; it may stay null, and every use checks for that.
     */
    private Callback callback;

    public ChannelFragment() {
        pcallManager = PcallState.getInstance();
        page = 1;
        scrollY = 0;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private ChannelListView.OnActionListener channelActionListener = new ChannelListView.OnActionListener() {

        @Override
        public void onLoadMore() {
            Log.d(TAG, "onNeedMore: 1");
            // page already points one past the last loaded page, so this request appends the next
            // page instead of replacing the list.
            loadData(location);
        }

        @Override
        public void onChannelSelected(final String channelId) {
            // Until "pcall_calling_guide" reads true, a guide dialog is shown instead of joining;
            // confirming it stores the flag and calls this same method again, which then takes the
            // join branch.
            boolean isCallingDone = SpUtils.getBoolean2("pcall_calling_guide");
            if (!isCallingDone) {
                String title = getString(R.string.setting_detail_noti);
                String message = getString(R.string.pcall_popup_calling);
                DialogHelper.showConfigurableCustomAlert(getActivity(), title, message, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SpUtils.putBoolean2("pcall_calling_guide", true);
                        channelActionListener.onChannelSelected(channelId);

                    }
                }, false, true, true, null);
            } else {
                if (ChatUtils.isDebugEnabled())
                    ChatUtils.toggleLogService(getActivity(), true);
                // A null or empty id ends the selection silently, with no request and no dialog.
                if (!StringUtils.isEmptyOrNull(channelId)) {
                    // The other side's channel id is stored before the request, so it stays set
                    // even when the join fails.
                    PcallState.getInstance().setOtherChannelId(channelId);
                    // The join sends the ruby amount currently held in PcallState along with the
                    // channel id.
                    ChatApi.getInstance().joinChannel(channelId, pcallManager.getRubies(), new BaseApi2.ErrorListener<PcallJoin>() {

                        @Override
                        public void onResponse(PcallJoin response) {
                            String number = response.row.number;
                            PcallHelper.logPcallMessage("Join number: " + number, true);
                            // The join row is stored on PcallState before PcallActivity starts,
                            // and the number from the response goes to the activity as its
                            // fake-number extra.
                            PcallState.getInstance().setJoin(response.row);
                            PcallJoin.Other other = response.row.other;
                            PcallHelper.logPcall("Host os_type: " + other.os_type);
                            PcallHelper.logPcall("Host app_ver: " + other.app_ver);
                            PcallHelper.logPcall("Host name: " + other.name);
                            PcallHelper.logPcall("Host gender: " + other.gender);
                            PcallHelper.logPcall("Host job: " + other.job);
                            PcallHelper.logPcall("Host school: " + other.school);
                            PcallHelper.logPcall("Host aboutme: " + other.aboutme);
                            PcallHelper.logPcall("Host country: " + other.country);
                            PcallHelper.logPcall("Host birth: " + other.birth);
                            PcallHelper.logPcall("Host client_id: " + other.client_id);
                            PcallHelper.logPcall("Host rating: " + other.rating);
                            PcallHelper.logPcall("Host channel_ruby: " + other.ruby);
                            PcallHelper.logPcall("Host liked: " + response.row.is_like);

                            // Starts the call screen as an outgoing call;
                            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps it out of the recent-apps
                            // list.
                            ChannelFragment.this.startActivity(new Intent(getActivity(), PcallActivity.class)
                                    .putExtra(PcallActivity.FAKE_NUMBER_EXTRA_KEY, number)
                                    .putExtra(PcallActivity.IS_INCOMING_EXTRA_KEY, false)
                                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                        }

                        @Override
                        public void onError(int errCode, String message) {
                            PcallHelper.logPcall("joinChannel error: " + errCode);
                            // Six codes get a dialog: 4112, 4113 and 4117 show a notice whose
                            // button reloads the list from page 1, 4021 shows the no-answer
                            // dialog, 4053 offers a ruby purchase and 4054 shows a plain message.
                            // Any other code is only logged.
                            switch (errCode) {
                                case 4112:
                                    final String message1 = getString(R.string.pcall_join_fail_empty);
                                    DialogHelper.showConfigurableCustomAlert(getActivity(), getString(R.string.setting_detail_noti), message1, null, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            refreshListener.onRefresh();
                                        }
                                    }, false, true, true, null);
                                    break;
                                case 4113:
                                    final String message2 = getString(R.string.pcall_join_fail_match);
                                    DialogHelper.showConfigurableCustomAlert(getActivity(), getString(R.string.setting_detail_noti), message2, null, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            refreshListener.onRefresh();
                                        }
                                    }, false, true, true, null);
                                    break;
                                case 4021:
                                    PcallHelper.showNoAnswerDialog(getActivity());
                                    break;
                                case 4053:
                                    final String message4 = getString(R.string.fragment_chats_need_rubies_find);
                                    DialogHelper.showConfigurableCustomAlert(getActivity(), getString(R.string.fragment_chats_rubies_needed), message4, getString(R.string.fragment_setting_buy_ruby), new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The purchase screen opens only when the Play Store
                                            // is installed; otherwise an alert with the store
                                            // message is shown.
                                            if (BridgeApplication.getInstance().isPlayStoreInstalled()) {
                                                RandomChatManager.openRubyPurchase((Context) getActivity());
                                            } else {
                                                DialogHelper.showAlert(getActivity(), null, getString(R.string.fragment_setting_google_store_dialog));
                                            }
                                        }
                                    }, false, true, true, null);
                                    break;
                                case 4054:
                                    DialogHelper.showSimpleMessage(getActivity(), getString(R.string.setting_detail_noti), getString(R.string.fragment_chats_blocked));
                                    break;
                                case 4117:
                                    final String message5 = getString(R.string.pcall_join_fail_chage);
                                    DialogHelper.showConfigurableCustomAlert(getActivity(), getString(R.string.setting_detail_noti), message5, null, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            refreshListener.onRefresh();
                                        }
                                    }, false, true, true, null);
                                    break;
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * A fresh fragment has no arguments yet, so a new Bundle is created. The "location" string
     * stored here is read back in initViews, and because it sits in the fragment arguments,
     * Android hands it back when the fragment is recreated.
     */
    public static Fragment newInstance(String type) {
        ChannelFragment fragment = new ChannelFragment();
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("location", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps the three @Subscribe
        // handlers active for the whole fragment lifetime, including while its view is off screen.
        BusHelper.register(this);
        Log.d(TAG, "onCreate: 1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        initViews(rootView);
        Log.d(TAG, "onCreateView: 2");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to the screen, only the selected tab checks whether a reload is due;
        // autoRefresh makes that decision.
        if (location.equals(ChannelTabFragment.selectedChannelType))
            autoRefresh();
    }

    @Override
    public void onDestroy() {
        BusHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Swipe-to-refresh and the error-dialog buttons both go through this listener. It passes a
     * null event, so onPcallRefreshEvent also refreshes the server channel when one is open.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            onPcallRefreshEvent(null);
        }
    };

    private void initViews(View parent) {
        // location must be set here, before the scroll listener, updateCredit and the tab check
        // below read it.
        location = getArguments().getString("location");
        layoutWidth = AppUtils.getScreenWidth();

        refreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.refresh);
        int color1 = getResources().getColor(R.color.progress_color1);
        int color2 = getResources().getColor(R.color.progress_color2);
        // Passing the two colors twice makes the spinner alternate between them over four steps.
        refreshLayout.setColorSchemeColors(color1, color2, color1, color2);
        refreshLayout.setOnRefreshListener(refreshListener);

        listView = (ChannelListView) parent.findViewById(R.id.list);
        // The header is added before setAdapter, so it takes position 0 ahead of the channel rows.
        listView.addHeaderView(createHeader());
        listView.setAdapter(getActivity());
        listView.setOnActionListener(channelActionListener);
        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events on an inactive tab are ignored entirely, so they neither notify
                // the host nor trigger reloads.
                if (location.equals(ChannelTabFragment.selectedChannelType)) {
                    if (callback != null)
                        callback.onScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    scrollY = firstVisibleItem;
                    // autoRefresh runs on every scroll callback of the active tab, but it only
                    // acts when scrollY is 0.
                    autoRefresh();
                }
            }
        });

        // The credit badge is filled from the stored value at once; the bus handlers below update
        // it later.
        updateCredit();

        if (location.equals(ChannelTabFragment.selectedChannelType)) {
            // The host is asked to refresh only when its callback was set before the view was
            // created, and only for the active tab.
            if (callback != null)
                callback.onRefresh();
        }
    }

    // Reloads when the list is at the top and the last load is at least a minute old.
    private void autoRefresh() {
        Log.d(TAG, "setAutoRefresh: " + refreshLayout.isRefreshing());
        // Example: with the last load at t, a check at t+45000 ms does nothing, while a check at
        // t+60000 ms clears the stamp and reloads. If that reload then fails, the stamp stays 0,
        // so the next check at the top reloads right away through the else branch.
        long timestamp = pcallManager.getTimestamp();
        // When no load time is recorded (0) and the list is at the top, this falls through to a
        // full reload from page 1 straight away, with no one-minute wait.
        if (timestamp > 0 && scrollY == 0) {
            if (60 * 1000 <= System.currentTimeMillis() - timestamp) {
                pcallManager.setTimestamp(0L);
                refreshListener.onRefresh();
            }
        } else if (scrollY == 0)
            onPcallRefreshEvent(null);
    }

    private void loadData(String locationType) {
        Log.d(TAG, "loadData: 1");
        // With no network, the spinner is stopped and a dialog shown; no request is made and page
        // is left as it was.
        if (!TelephonyAudioHelper.isNetworkConnected()) {
            stopRefreshing();
            PremiumCallManager.showNoInternetDialog(getActivity());
        } else if (listView == null) {
            Log.d(TAG, "loadData: 2");
            stopRefreshing();
        } else {
            ChatApi.getInstance().listChannel(page, locationType, new BaseApi2.ErrorListener<ChannelList>() {

                @Override
                public void onResponse(ChannelList response) {
                    // The stamp is set on any response that reaches onResponse, even an empty one,
                    // which restarts autoRefresh's one-minute wait; onError leaves it unchanged.
                    pcallManager.setTimestamp(System.currentTimeMillis());
                    if (response.row != null && response.row.channel_list.size() > 0) {
                        listView.setMaxCnt(response.row.total_count);
                        // Page 1 clears the old rows before adding new ones, so a refresh replaces
                        // the list, while later pages append.
                        if (page == 1)
                            listView.resetList();
                        // On page 1, a total_count of 0 or less shows the empty state and drops
                        // any rows that came back; page stays 1.
                        if (page == 1 && response.row.total_count <= 0) {
                            listView.setEmpty(true);
                        } else {
                            // Example: with total_count 45 and 20 rows per reply, page goes
                            // 1→2→3→4 over three loads. The limit set through setMaxCnt is the
                            // ChannelListView's to use.
                            page++;
                            for (int i = 0; i < response.row.channel_list.size(); i++) {
                                ChannelList.Channel data = response.row.channel_list.get(i);
                                ChannelListView.ChannelItem item = new ChannelListView.ChannelItem();
                                item.matching = data.match;
                                // Both image fields are paths joined onto the image base URL, so
                                // subtitle carries an image URL rather than text.
                                item.thumbnailUrl = BaseApi2.getImageBaseUrl() + data.image_icon;
                                item.ownerName = data.name;
                                item.title = data.title;
                                item.subtitle = BaseApi2.getImageBaseUrl() + data.image;
                                item.rubyCount = data.ruby;
                                item.likeCount = data.like_count;
                                item.tutor = data.tutor;
                                if (data._id != null)
                                    item.channelId = data._id.$oid;
                                // The row whose id matches the user's own channel id, ignoring
                                // case, is marked available.
                                if (item.channelId != null && item.channelId.equalsIgnoreCase(pcallManager.getMyChannelId()))
                                    item.available = true;
                                // Rows without update_date get no footnote.
                                if (data.update_date != null)
                                    item.footnote = FormatUtils.formatTimeAgoShort(getActivity(), data.update_date.$date);
                                listView.addItem(item);
                            }
                        }
                        listView.refreshList();
                    } else {
                        // A missing row or an empty list on page 1 clears the list and shows the
                        // empty state. On a later page, the list and page are left unchanged, so
                        // the next onLoadMore asks for the same page again.
                        if (page == 1) {
                            listView.resetList();
                            listView.refreshList();
                            listView.setEmpty(true);
                        }
                    }
                    stopRefreshing();
                }

                @Override
                public void onError(int errCode, String message) {
                    stopRefreshing();
                }
            });
        }
    }

    public void stopRefreshing() {
        // Does nothing before the view exists or when the spinner is not running, so every load
        // path can call it unconditionally.
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing())
                refreshLayout.setRefreshing(false);
        }
    }

    private View createHeader() {

        // Inflated without a parent because the list attaches it through addHeaderView.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_channel, null, false);

        randomItemMargin = headerView.findViewById(R.id.random_item_margin);

        // The local creditView hides the field of the same name; this private_category view holds
        // the credit badge and gets its title at the end of createHeader.
        View creditView = headerView.findViewById(R.id.private_category);
        this.creditView = ((TextView) creditView.findViewById(R.id.credit));
        creditLayout = ((LinearLayout) creditView.findViewById(R.id.credit_layout));
        creditLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), TutorActivity.class);
                // TutorActivity gets "to" set to "tutor" when any tutor_status is stored, and to
                // "gift" otherwise.
                if (SpUtils.contains2("tutor_status"))
                    i.putExtra("to", "tutor");
                else
                    i.putExtra("to", "gift");
                ChannelFragment.this.startActivity(i);
            }
        });

        engMidItem = headerView.findViewById(R.id.eng_mid_item);
        setupItem(engMidItem, R.drawable.btn_main_1, R.string.chat_english_intermediate,
                R.string.chat_english_sub_title, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The intermediate entry is blocked with a message while the stored status
                        // equals STATUS_UNDER_REVIEW; the advanced entry below has no such check.
                        if (TutorFragment.STATUS_UNDER_REVIEW.equals(SpUtils.getString2("tutor_status"))) {
                            String title = getString(R.string.setting_detail_noti);
                            String message = getString(R.string.chat_tutor_under_review);
                            DialogHelper.showSimpleMessage(getActivity(), title, message);
                        } else {
                            // The click goes ahead when the activity is not a BaseFragmentActivity
                            // or is not click-locked; a locked click does nothing.
                            if (!(getActivity() instanceof BaseFragmentActivity)
                                    || !((BaseFragmentActivity) getActivity()).isClickLocked()) {
                                if (TelephonyAudioHelper.isNetworkConnected()) {
                                    if (callback != null)
                                        callback.onTabRequested(2);
                                } else
                                    PremiumCallManager.showNoInternetDialog(getActivity());
                            }
                        }
                    }
                });

        engHighItem = headerView.findViewById(R.id.eng_high_item);
        setupItem(engHighItem, R.drawable.btn_main_1, R.string.chat_english_advanced,
                R.string.chat_english_sub_title, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!(getActivity() instanceof BaseFragmentActivity)
                                || !((BaseFragmentActivity) getActivity()).isClickLocked()) {
                            if (TelephonyAudioHelper.isNetworkConnected()) {
                                if (callback != null)
                                    callback.onTabRequested(3);
                            } else
                                PremiumCallManager.showNoInternetDialog(getActivity());
                        }
                    }
                });

        randomItem = headerView.findViewById(R.id.random_item);
        // Only changes visibility; the entry's click handling and look are set up further down.
        updateRandomItemVisibility();

        headerView.findViewById(R.id.bridge_category).findViewById(R.id.header_icon1).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.bridge_category).findViewById(R.id.title).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.bridge_category).setVisibility(View.VISIBLE);

        setupItem(randomItem, R.drawable.btn_main_2, R.string.fragment_random_call_title,
                R.string.chat_random_sub_title, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!(getActivity() instanceof BaseFragmentActivity)
                                || !((BaseFragmentActivity) getActivity()).isClickLocked()) {
                            if (TelephonyAudioHelper.isNetworkConnected()) {
                                // The click counter and the random-call flag are updated only
                                // outside debug builds.
                                if (!BridgeApplication.getInstance().isDebugBuild()) {
                                    int cnt = SpUtils.getInt2("chatting_fragment_click_count");
                                    SpUtils.putInt2("chatting_fragment_click_count", cnt + 1);
                                    SpUtils.putBoolean2("random_call_user", true);
                                }
                                // With tutor mode on, a no-credit task is scheduled 10000 ms (10
                                // s) ahead before the host switches to tab 1.
                                if (ChatUtils.isTutorEnabled())
                                    CallTaskScheduler.getInstance().scheduleNoCredit(getActivity(), 10000L);
                                if (callback != null)
                                    callback.onTabRequested(1);
                            } else
                                PremiumCallManager.showNoInternetDialog(getActivity());
                        }
                    }
                });

        View pcallCategory = headerView.findViewById(R.id.private_category);
        ((TextView) pcallCategory.findViewById(R.id.title)).setText(getString(R.string.pcall_channels));

        return headerView;
    }

    private void updateCredit() {
        if (creditLayout != null) {
            // Example: a stored credit of 3.5 shows "$ 3.50". A credit of 0 or less hides the
            // badge. String.format uses the default locale, so the decimal separator follows the
            // device.
            float credit = SpUtils.getFloat2("tutor_credit");
            if (credit > 0) {
                if (creditView != null)
                    creditView.setText("$ " + String.format("%.2f", credit));
                creditLayout.setVisibility(View.VISIBLE);
            } else {
                creditLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires a header entry: click listener, background drawable, title with part of the text
     * colored, subtitle, and a background width set to the screen width.
     */
    private void setupItem(View root, int bg, int title, int subTitle, OnClickListener listener) {
        root.setOnClickListener(listener);
        RelativeLayout bgView = (RelativeLayout) root.findViewById(R.id.bg);
        bgView.setBackgroundResource(bg);
        TextView titleView = (TextView) root.findViewById(R.id.title);
        Spannable span1 = new SpannableString(getString(title));
        String strTitle = getString(title);
        int findex = strTitle.indexOf(getString(R.string.bridgefan_fan));
        int length = strTitle.length();
        // Example: if the title were "Meet a fan" and the search text "fan", findex is 7 and
        // characters 7 to 10 turn red. A match at index 0 is not colored, and no match (-1) leaves
        // the title plain.
        if (findex > 0) {
            span1.setSpan(new ForegroundColorSpan(Color.RED), findex, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        titleView.setText(span1);
        ((TextView) root.findViewById(R.id.sub_title)).setText(getString(subTitle));
        ScreenUtils.resizeViewWidth(bgView, layoutWidth);
    }

    /**
     * This handler and the next ignore the event's contents and only redraw the credit badge.
     */
    @com.squareup.otto.Subscribe
    public void onTutorStatusUpdatedEvent(TitleSpec event) {
        updateCredit();
    }

    @com.squareup.otto.Subscribe
    public void onChatDataChangeEvent(ChatCountUpdateEvent event) {
        updateCredit();
    }

    @com.squareup.otto.Subscribe
    public void onPcallRefreshEvent(LockState event) {
        if (location != null && location.equals(ChannelTabFragment.selectedChannelType)) {
            // A null event, as from swipe or autoRefresh, counts as a full refresh. An event whose
            // hidden flag is true skips refreshChannel but still reloads the list.
            boolean shouldRefreshChannel = event != null ? !event.hidden : true;
            if (shouldRefreshChannel && pcallManager.isChannelOpen())
                ChatApi.getInstance().refreshChannel();
            // page is set back before loadData, so the first reply replaces the list instead of
            // appending.
            page = 1;
            Log.d(TAG, "onPcallRefreshEvent: 1");
            loadData(location);
        }
    }

    public void updateRandomItemVisibility() {
        // Only a stored false (absence reads as true) shows the random entry and hides its spacer;
        // this method never hides the entry again.
        if (!SpUtils.getBooleanOrDefault("is_bfan_visible", true)) {
            randomItem.setVisibility(View.VISIBLE);
            randomItemMargin.setVisibility(View.GONE);
        }
    }

    /**
     * onScrolled relays the active tab's scrolling, onRefresh is sent once from initViews, and
     * onTabRequested gets 1 for random, 2 for intermediate and 3 for advanced.
     */
    public interface Callback {
        void onScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
        void onRefresh();
        void onTabRequested(int index);
    }
}
