/*
 * Tracks one call's state as an int and drives the app's reaction to each change. getStateName
 * gives the states as 0 idle, 1 off hook and 2 incoming. External code feeds messages into
 * updateState: 0 end, 1 incoming, 2 outgoing. updateState filters them, then picks a transition
 * from previousState, and enterState runs the side effects of the new state. Entering idle cancels
 * scheduled call tasks, resets the call UI and stores the ended call's duration. The two connected
 * states show call UI and insert a recent-call row through saveCallRecord. Off hook defers that UI
 * by one second through a main-looper Handler, which cancelNextCheck can withdraw.
 */
package co.zalravel.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.CallConnectedEvent;
import co.zalravel.bus.event.CallIdleEvent;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.data.CallRecord3;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.fragment.ChatProfileFragment;
import co.zalravel.ui.fragment.RecentFragment;

public class CallStateMachine {

    public static final String TAG = CallStateMachine.class.getSimpleName();

    // A finite state machine to handle states, their transitions, and related events.

    // Current state
    private int state;
    // Previous state
    private int previousState;

    private static CallStateMachine instance;
    private Handler handler;
    private final long checkDelay;
    /**
     * Built on the first off-hook entry and reused after that; cancelNextCheck removes any pending
     * post and sets it back to null, so the next off-hook entry builds a new one.
     */
    private Runnable checkRunnable;
    /**
     * Elapsed-realtime moment at which off hook or incoming was last entered.
     */
    private long stateStartTime;

    /**
     * The Handler is bound to the main looper, so the deferred off-hook work runs on the UI thread
     * whatever thread calls updateState.
     */
    private CallStateMachine() {
        checkDelay = 1000L;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the single instance lazily; being synchronized, two threads calling at once cannot
     * both create one.
     */
    public synchronized static CallStateMachine getInstance() {
        if (instance == null) {
            instance = new CallStateMachine();
        }
        return instance;
    }

    // external events
    public void updateState(int msg) {
        // Transitions depend only on previousState and msg. From idle, message 1 leads to incoming
        // (2) and message 2 to off hook (1). From either connected state, only message 0 returns
        // to idle. Every other pair is ignored; for example, a second message 1 while incoming
        // changes nothing.
        ChatUtils.logRCallMessage("\nmsg: " + getMessageName(msg));

        String otherId = RandomChatManager.getInstance().getOtherId();
        // While random chat is not entered, every message except end is dropped. An outgoing
        // message whose other id starts with "r" also ends that random call before returning.
        if (!RandomChatManager.getInstance().isEntered() && msg != 0) {
            if (msg == 2 && otherId != null && otherId.startsWith("r")) {
                ChatUtils.logRCallMessage("endRandomCall. isEnter = false");
                ChatUtils.endRCall("updateState !isEnter");
            }
            return;
        }

        // An incoming message within 2000 ms of the last timestamp, when the last push came from
        // the other side, ends the call instead of moving to incoming. Example: a timestamp 1500
        // ms old ends it, while one 2500 ms old falls through to the switch.
        if (System.currentTimeMillis() - RandomChatManager.getInstance().getLastTimestamp() < 2000 &&
                RandomChatManager.getInstance().isPushFromOther() &&
                msg == 1) {
            ChatUtils.endRCall("updateState 2000");
            return;
        }

        // Switches on previousState, not state. enterState makes the two equal after every
        // transition, and reset clears both.
        switch (previousState) {
            case 0:
                switch (msg) {
                    case 1:
                        logTransition(msg);
                        state = 2;
                        enterState();
                        break;
                    case 2:
                        logTransition(msg);
                        state = 1;
                        enterState();
                        break;
                    default:
                        break;
                }

                break;
            case 1:
                switch (msg) {
                    case 0:
                        logTransition(msg);
                        state = 0;
                        enterState();
                        break;
                    default:
                        break;
                }

                break;
            case 2:
                switch (msg) {
                    case 0:
                        logTransition(msg);
                        state = 0;
                        enterState();
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Called before state is assigned, so the previousState it logs is the state being left.
     */
    private void logTransition(int msg) {
        ChatUtils.logRCallMessage("----------------------------------------------");
        ChatUtils.logRCallMessage("previousState: " + getStateName(previousState));
        ChatUtils.logRCallMessage("msg: " + getMessageName(msg));
    }

    private CallRecord3 callRecord;
    private long lastRecordTime;

    private void enterState() {
        ChatUtils.logRCallMessage("currentState: " + getStateName(state));
        ChatUtils.logTimestamp();
        ChatUtils.logRCallMessage("----------------------------------------------");

        // Recording the new state here makes it the starting point for the next updateState call.
        previousState = state;
        switch (state) {
            // Idle: leaves the message channel, cancels pending call tasks, resets the call screen
            // and the profile view, then decides whether to look for the next match.
            case 0:
                ChatUtils.refreshCallUi();
                BusHelper.postOnMainThread(new CallIdleEvent());
                // end messages
                ChatManager.getInstance().leaveChannel();

                // Ruby balance from preferences, 0 when absent, shown on the call screen below.
                int rubys = SpUtils.getIntOrDefault("user_ruby", 0);

                CallTaskScheduler.getInstance().cancelMatchRetry();
                CallTaskScheduler.getInstance().cancelPriceToast();
                CallTaskScheduler.getInstance().cancelTutorFreeEnd();
                CallTaskScheduler.getInstance().cancelCallEndCheck();
                CallTaskScheduler.getInstance().cancelStateCheck();
                CallTaskScheduler.getInstance().cancelDoCallCheck();
                // The ping is the one task scheduled rather than cancelled on entering idle.
                CallTaskScheduler.getInstance().schedulePing();

                CallTaskScheduler.getInstance().cancelBandwidthLog();
                CallTaskScheduler.getInstance().cancelCallTimeout();
                CallTaskScheduler.getInstance().cancelNextCheck();
                CallTaskScheduler.getInstance().cancelPending();

                RandomChatManager.getInstance().cancelAutoEnter();
                ChatCallScreen.getInstance().cancelMatchRuby();
                ChatCallScreen.getInstance().showMannerReview(true, "STATE_IDLE");
                ChatCallScreen.getInstance().setRubyText(rubys + "");
                ChatCallScreen.getInstance().setMatchRuby(false);
                RandomChatManager.getInstance().cancelPing();

                RandomChatManager.getInstance().refreshState();

                ChatProfileFragment.getInstance().setMannerRating("0");

                // close profile activity
                ChatProfileDetailActivity activity = ChatProfileDetailActivity.getInstance();
                if (activity != null) {
                    activity.finish();
                }

                ChatUtils.logRCallMessage("IDLE-> isSwipe: " + swipeFlag);

                // if random call is on then schedule nxt call
                if (RandomChatManager.getInstance().isEntered() && !swipeFlag) {
                    ChatUtils.logRCallMessage("checkNext on IDLE");
                    RandomChatManager.getInstance().scheduleCheckNext(1500);
                }

                // swipeFlag is consumed here. Without a swipe, the leave toast shows only when a
                // context exists, random chat is entered and the secondary flag is off. The
                // secondary flag is then cleared either way.
                if (swipeFlag) {
                    swipeFlag = false;
                } else if (RandomChatManager.getInstance().getContext() != null && RandomChatManager.getInstance().isEntered() && !RandomChatManager.getInstance().isSecondaryFlag()) {
                    RandomChatManager.getInstance().showToast(RandomChatManager.getInstance().getContext().getString(R.string.message_leave_msg));
                }

                if (RandomChatManager.getInstance().isSecondaryFlag()) {
                    RandomChatManager.getInstance().setSecondaryFlag(false);
                }

                FriendRequestManager.getInstance().dismiss2();
                RubyTipManager.getInstance().dismiss();

                // store the duration of the call that just ended
                if (RandomChatManager.getInstance().isEntered() && callRecord != null && callRecord.startTime != lastRecordTime) {
                    long now = SystemClock.elapsedRealtime();
                    callRecord.duration = (int) ((now - callRecord.startTime) / 1000);
                    BridgeApplication application = BridgeApplication.getInstance();
                    RecentCallDatabase.getInstance(application).updateDuration(callRecord);
                    if (RecentFragment.isInstanceCreated()) {
                        RecentFragment.getInstance().updateDataList(application);
                    }
                    lastRecordTime = callRecord.startTime;
                }

                // Removes call notification 2 and schedules the end-state check.
                CallNotifications.cancelCallNotification(2);
                CallTaskScheduler.getInstance().scheduleEndStateCheck();
                ChatUtils.setCallStatus("idle");
                break;
            // Off hook, reached from an outgoing message: match flags and pending tasks are
            // cleared at once, but the connected UI and the call record wait 1000 ms.
            case 1:
                stateStartTime = SystemClock.elapsedRealtime();

                RandomChatManager.getInstance().setMatched(false);
                RandomChatManager.getInstance().cancelNextDelay();

                RandomChatManager.getInstance().clearDoCall();
                RandomChatManager.getInstance().resetFlags();

                CallTaskScheduler.getInstance().cancelDoCallCheck();
                CallTaskScheduler.getInstance().cancelNextCheck();
                CallTaskScheduler.getInstance().cancelHide();
                CallTaskScheduler.getInstance().cancelNoCredit();
                CallTaskScheduler.getInstance().cancelEndStateCheck();
                CallTaskScheduler.getInstance().cancelCallTimeout();
                CallTaskScheduler.getInstance().cancelDoCallWait();
                CallTaskScheduler.getInstance().cancelPending();
                CallTaskScheduler.getInstance().cancelIdleLog();

                ChatCallScreen.getInstance().cancelMatchTask();

                if (checkRunnable == null) {
                    checkRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // If the call returns to idle within that second, nothing is shown, no
                            // event is posted and no record is saved.
                            if (!isIdle()) {
                                // do not show if idle
                                ChatCallScreen.getInstance().showAddFriendHint();

                                BusHelper.postOnMainThread(new CallConnectedEvent());
                                ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: STATE_OFF_HOOK");
                                BusHelper.postOnMainThread(new ChatRecentCloseEvent());

                                boolean isFriend = RandomChatManager.getInstance().isFriend();
                                String otherId = RandomChatManager.getInstance().getClientId();
                                FriendRequestManager.getInstance().show2(isFriend, otherId);
                                RubyTipManager.getInstance().show();
                                saveCallRecord();
                                CallNotifications.showDelayedCallNotification(ChatCallScreen.getInstance().getActivity());
                                ChatUtils.setCallStatus("call");
                                ChatUtils.cleanupCallState();
                            }
                        }
                    };
                }
                // The delay is fixed at 1000 ms; cancelNextCheck can remove the post before it
                // runs.
                handler.postDelayed(checkRunnable, 1000);
                break;
            // Incoming: performs the same connected-state steps as the deferred off-hook runnable,
            // but at once, and also opens logs and cancels auto-enter.
            case 2:
                stateStartTime = SystemClock.elapsedRealtime();

                RandomChatManager.getInstance().clearDoCall();
                RandomChatManager.getInstance().setMatched(false);

                RandomChatManager.getInstance().cancelNextDelay();
                RandomChatManager.getInstance().openLogs();
                ChatCallScreen.getInstance().cancelMatchTask();
                ChatCallScreen.getInstance().showAddFriendHint();

                CallTaskScheduler.getInstance().cancelNextCheck();
                CallTaskScheduler.getInstance().cancelHide();
                CallTaskScheduler.getInstance().cancelDoCallCheck();
                CallTaskScheduler.getInstance().cancelNoCredit();
                CallTaskScheduler.getInstance().cancelEndStateCheck();
                CallTaskScheduler.getInstance().cancelCallTimeout();
                CallTaskScheduler.getInstance().cancelDoCallWait();
                CallTaskScheduler.getInstance().cancelPending();

                RandomChatManager.getInstance().cancelAutoEnter();
                RandomChatManager.getInstance().resetFlags();

                BusHelper.postOnMainThread(new CallConnectedEvent());
                BusHelper.postOnMainThread(new ChatRecentCloseEvent());


                boolean isFriend = RandomChatManager.getInstance().isFriend();
                String otherId = RandomChatManager.getInstance().getClientId();
                FriendRequestManager.getInstance().show2(isFriend, otherId);
                RubyTipManager.getInstance().show();
                // The record created here is the one whose startTime the idle branch uses to
                // compute the duration.
                saveCallRecord();
                CallNotifications.showDelayedCallNotification(ChatCallScreen.getInstance().getActivity());
                ChatUtils.setCallStatus("call");
                ChatUtils.cleanupCallState();
                break;
            default:
                break;
        }
    }

    /**
     * Inserts a recent-call row only in random-call mode. startTime uses elapsedRealtime so the
     * duration computed at idle is unaffected by wall-clock changes; date holds wall-clock
     * milliseconds. If no mode matches, type and callType stay unset.
     */
    private void saveCallRecord() {
        RandomChatManager manager = RandomChatManager.getInstance();
        if (manager.isEntered()) {
            // Replaces callRecord, so the idle branch updates the most recently inserted call.
            callRecord = new CallRecord3();
            callRecord.startTime = SystemClock.elapsedRealtime();
            callRecord.date = String.valueOf(System.currentTimeMillis());
            callRecord.name = manager.getOtherName();
            callRecord.clientId = manager.getClientId();
            if (manager.isRandomMode()) {
                callRecord.type = "R";
                callRecord.callType = "R";
            } else if (manager.isEnIntermediateMode()) {
                callRecord.type = "EI";
                callRecord.callType = "E";
            } else if (manager.isEnAdvancedMode()) {
                callRecord.type = "EA";
                callRecord.callType = "E";
            }
            callRecord.duration = 0;
            com.google.gson.JsonArray images = manager.getImages();
            // Only the first image and the first icon are stored; a null or empty array leaves the
            // field unset.
            if (images != null && images.size() > 0) {
                callRecord.image = images.get(0).getAsString();
            }
            com.google.gson.JsonArray imagesIcon = manager.getImagesIcon();
            if (imagesIcon != null && imagesIcon.size() > 0) {
                callRecord.imageIcon = imagesIcon.get(0).getAsString();
            }

            RecentCallDatabase.getInstance(BridgeApplication.getInstance()).insertRecent(callRecord);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Returns null for any value other than 0, 1 or 2.
     */
    public static String getStateName(int state) {
        String stateString = null;
        switch (state) {
            case 2:
                stateString = "STATE_INCOMING";
                break;
            case 1:
                stateString = "STATE_OFF_HOOK";
                break;
            case 0:
                stateString = "STATE_IDLE";
                break;

        }
        return stateString;
    }

    /**
     * Returns null for any value other than 0, 1 or 2.
     */
    private String getMessageName(int msg) {
        String messageString = null;
        switch (msg) {
            case 0:
                messageString = "MSG_END";
                break;

            case 1:
                messageString = "MSG_INCOMING";
                break;
            case 2:
                messageString = "MSG_OUTGOING";
                break;
        }
        return messageString;
    }

    /**
     * Set from outside. When true at the next idle entry, it suppresses the next-match scheduling
     * and the leave toast, then resets to false.
     */
    private boolean swipeFlag;

    public void setSwipeFlag(boolean flag) {
        ChatUtils.logRCallMessage("setSwipeFlag to " + flag);
        swipeFlag = flag;
    }

    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Removes a pending deferred off-hook runnable and drops it; it does nothing when none exists.
     */
    public void cancelNextCheck() {
        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
            checkRunnable = null;
        }
    }

    /**
     * Clears both the current state and previousState, so the next transition starts from idle.
     */
    public void reset() {
        state = 0;
        previousState = 0;
    }
}
