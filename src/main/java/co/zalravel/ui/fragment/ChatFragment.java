/*
 * Hosts the random-chat screen: a pager where swiping past the first page ends the current chat,
 * and a Linphone call-state listener that drives the call flow. onCreateView makes this fragment
 * the shared instance and hands it to RandomChatManager. Swipes are refused, with a toast, until a
 * minimum delay since the call screen's start time has passed, and while a match is active. Each
 * call-state callback cancels or schedules timers on CallTaskScheduler and moves CallStateMachine
 * between its numbered states. The fields outgoingRinging and lastCallState carry facts from
 * earlier callbacks into later ones.
 */
package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.CallStateMachine;
import co.zalravel.chat.CallTaskScheduler;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.chat.ChatUtils;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.adapter.TabPagerAdapter;
import co.zalravel.ui.widget.CustomViewPager;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;

public class ChatFragment extends Fragment implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

    private final String tag = ChatFragment.class.getSimpleName();
    private final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Set when an outgoing call rings. The Connected branch reads it to move the state machine to
     * 2, and IncomingReceived, Error and that Connected branch clear it.
     */
    private boolean outgoingRinging = false;
    /**
     * getInstance creates this lazily, and onCreateView overwrites it with the fragment whose view
     * is being built.
     */
    private static ChatFragment instance;
    private TabPagerAdapter pagerAdapter;
    private CustomViewPager viewPager = null;
    /**
     * Written at the end of onCallStateChanged, so the Connected branch can tell whether the call
     * came straight from OutgoingProgress.
     */
    private LinphoneCall.State lastCallState;
    /**
     * Kept so the previous blocked-swipe toast can be cancelled before a new one is shown,
     * stopping toasts from queuing up.
     */
    private Toast swipeToast;
    /**
     * When true, resumePending reattaches the activity to ChatUtils once and then clears the flag.
     */
    private boolean pendingUpdate;

    public static ChatFragment getInstance() {
        if (instance == null) {
            instance = new ChatFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat, null);

        // Points the shared instance at the fragment that owns the live pager, before it is passed
        // to RandomChatManager.init.
        instance = this;

        setupViewPager(view);

        RandomChatManager.getInstance().init(instance, getActivity());

        return view;
    }

    private void setupViewPager(View view) {
        // The adapter receives true when ChatUtils reports no profile info.
        boolean magic = !ChatUtils.hasProfileInfo();
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), magic);
        viewPager = (CustomViewPager) view.findViewById(R.id.myViewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPagingEnabled(true);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {

                // Milliseconds since the call screen's recorded start, on the elapsedRealtime
                // clock, which wall-clock changes do not affect.
                long t = SystemClock.elapsedRealtime() - ChatCallScreen.getInstance().getCallStartTime();
                // The stored delay is in seconds, and a missing or zero value becomes 10. With 0
                // stored, swipes are blocked while t < 10000 ms and the toast shows "10".
                long tLong = SpUtils.getLongOrDefault("chat_next_min_delay", 0L);
                if (tLong == 0) {
                    tLong = 10;
                }
                String secLong = Long.toString(tLong);
                // Swiping is blocked until the minimum delay has passed or while matched
                if (t < tLong * 1000 || RandomChatManager.getInstance().isMatched()) {
                    scrollToFirstPage();
                    if (swipeToast != null) {
                        swipeToast.cancel();
                    }

                    // The blocked-swipe message is formatted with the delay in seconds. While
                    // matched, it is replaced by the manager's connect message.
                    String msg = getResources().getString(R.string.fragment_chats_swipe_block, secLong);
                    if (RandomChatManager.getInstance().isMatched()) {
                        msg = RandomChatManager.getInstance().getConnectMessage();
                    }
                    swipeToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                    swipeToast.show();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the leftmost visible page, so any value of 1 or more means the user
                // has moved onto a later page. That is taken as "next partner": the swipe is
                // logged, the chat is stopped, the pager snaps back and the toast is dropped.
                if (position >= 1) {

                    ChatUtils.sendCallEvent("Swipe");
                    RandomChatManager.getInstance().stopChat();

                    // The snap back is not animated, so the pager returns to page 0 at once,
                    // unlike the animated scrollToFirstPage.
                    viewPager.setCurrentItem(0, false);

                    if (swipeToast != null) {
                        swipeToast.cancel();
                    }
                }
            }
        });
        ChatUtils.attachActivity(getActivity());
    }

    public void resumePending() {
        if (pendingUpdate) {
            pendingUpdate = false;
            ChatUtils.attachActivity(instance.getActivity());
        }
    }

    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

        // While ChatUtils reports isInZalraVel, every event is ignored, including the
        // lastCallState update at the end.
        if (ChatUtils.isInZalraVel()) {
            return;
        }

        Log.d(tag, "onCallStateChanged: " + state);
        Log.d(CallStateMachine.TAG, "\nonCallStateChanged : " + state);

        ChatUtils.logRCallMessage("\n>>> Linphone: " + state);
        ChatUtils.logRCallMessage(">>> Msg: " + message);
        ChatUtils.logTimestamp();
        ChatUtils.setCallStatus("" + state);

        // Marks the call as in progress and cancels the wait before dialing.
        if (state == LinphoneCall.State.OutgoingInit) {
            LinphoneManager.getInstance().setIsCallInProgress(true);
            CallTaskScheduler.getInstance().cancelDoCallWait();

        } else if (state == LinphoneCall.State.OutgoingProgress) {
            CallTaskScheduler.getInstance().scheduleIdleLog();

        } else if (state == LinphoneCall.State.OutgoingRinging) {
            // Cancelling and then rescheduling restarts the idle-log timer from the ringing
            // moment.
            CallTaskScheduler.getInstance().cancelIdleLog();
            CallTaskScheduler.getInstance().scheduleIdleLog();
            outgoingRinging = true;

        } else if (state == LinphoneCall.State.IncomingReceived) {
            // An incoming call cancels every pending outgoing timer and forgets any earlier
            // ringing.
            CallTaskScheduler.getInstance().cancelPending();
            CallTaskScheduler.getInstance().cancelDoCallWait();
            CallTaskScheduler.getInstance().cancelIdleLog();
            outgoingRinging = false;

        } else if (state == LinphoneCall.State.Connected) {
            CallTaskScheduler.getInstance().cancelIdleLog();
            CallTaskScheduler.getInstance().cancelDoCallWait();
            CallTaskScheduler.getInstance().cancelPending();

            TelephonyAudioHelper.ensureBluetoothSco();

            // A Connected that follows OutgoingProgress directly, with no ringing, goes to
            // handleCallTimeout(false). Only a call that rang advances the state machine to 2.
            if (lastCallState != null && lastCallState == LinphoneCall.State.OutgoingProgress) {
                ChatUtils.handleCallTimeout(false);

            } else if (outgoingRinging) {
                CallStateMachine.getInstance().updateState(2);
                outgoingRinging = false;
            }

        } else if (state == LinphoneCall.State.StreamsRunning) {

            ChatUtils.logRCallMessage("\nChatFragment. StreamsRunning. isIdle: " + CallStateMachine.getInstance().isIdle());
            ChatUtils.logRCallMessage("ChatFragment. StreamsRunning. isEnter: " + RandomChatManager.getInstance().isEntered());

            // When the state machine is idle, media start moves it to 2 for a call this side
            // placed (isDoCall) and to 1 otherwise. When it is not idle and the user has not
            // entered the chat, the call is ended.
            if (CallStateMachine.getInstance().isIdle()) {

                if (RandomChatManager.getInstance().isDoCall()) {
                    CallStateMachine.getInstance().updateState(2);
                } else {
                    CallStateMachine.getInstance().updateState(1);
                }
            } else if (!RandomChatManager.getInstance().isEntered()) {
                ChatUtils.endRCall("ChatFrag StreamsRunning");
            }

        } else if (state == LinphoneCall.State.CallEnd) {

        } else if (state == LinphoneCall.State.CallReleased) {

            // Release clears the in-progress flag, forces the state machine back to 0 unless it is
            // already idle, schedules the next check and cancels the match timers.
            ChatUtils.resetCallInProgress();

            if (!CallStateMachine.getInstance().isIdle()) {
                ChatUtils.logRCallMessage("\nupdateState(ChatState.MSG_END) at CallReleased");
                CallStateMachine.getInstance().updateState(0);
            }
            CallTaskScheduler.getInstance().scheduleNextCheck();

            CallTaskScheduler.getInstance().cancelDoCallCheck();

            ChatCallScreen.getInstance().cancelMatchRuby();

            // With the extra flag set, a new outgoing call starts as soon as the old one is
            // released.
            if (RandomChatManager.getInstance().isExtraFlag()) {

                ChatUtils.logRCallMessage("\ndoCall on Release");
                RandomChatManager.getInstance().startOutgoingCall();
            }
        } else if (state == LinphoneCall.State.Error) {
            // On error, the outgoing timers are cleared. A call this side placed is treated as a
            // timeout, and any other call is ended and the SIP connection is reopened.
            CallTaskScheduler.getInstance().cancelDoCallWait();
            CallTaskScheduler.getInstance().cancelPending();
            CallTaskScheduler.getInstance().cancelIdleLog();
            outgoingRinging = false;

            if (RandomChatManager.getInstance().isDoCall()) {
                ChatUtils.handleCallTimeout(false);

            } else {
                ChatUtils.endRCall("ChatFrag. State Error");
                RandomChatManager.getInstance().connectSip();
            }
        }
        // Recorded for every state that gets past the isInZalraVel check, including CallEnd, which
        // does nothing else.
        lastCallState = state;
    }

    /**
     * Does nothing before setupViewPager has run, because viewPager is still null then.
     */
    public void setPagingEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.setPagingEnabled(enabled);
        }
    }
    private void scrollToFirstPage() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, true);
        }
    }


}
