/*
 * Schedules and cancels the delayed steps of the random-chat call flow on one main-looper Handler,
 * so every task runs on the UI thread. Each task's Runnable lives in a field. The field is built
 * lazily on the first schedule and set back to null on cancel, and the next schedule then builds a
 * fresh one. Many tasks re-check RandomChatManager and CallStateMachine when they fire (entered,
 * idle, matched, next blocked), so a timer that outlived its moment does nothing. The match retry,
 * bandwidth log and no-credit toast tasks re-post themselves and keep running until their cancel
 * method removes the callback.
 */
package co.zalravel.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.ApiClient;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.RubyShortageEvent;
import co.zalravel.data.model.CreditItems;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.NewMainActivity;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;

/**
 * 통화 관련 지연 작업을 관리하는 싱글톤 클래스.
 */
public class CallTaskScheduler {

    /**
     * All delays are in milliseconds for Handler.postDelayed. Some are scaled where they are used:
     * the hide task waits 2000 + 2500 = 4500 ms, the call timeout and do-call check wait 10 000 ×
     * 4 = 40 000 ms, and the extra do-call wait is 1000 × 2 = 2000 ms.
     */
    private static final long DELAY_NEXT_CHECK = 1000;
    private static final long DELAY_PRICE_TOAST = 3000;
    private static final long DELAY_TUTOR_FREE_END = 30_000;
    private static final long DELAY_CALL_END_CHECK = 15_000;
    private static final long DELAY_STATE_CHECK = 2000;
    private static final long DELAY_DO_CALL_WAIT = 1000;
    private static final long DELAY_END_STATE_CHECK = 2000;
    private static final long DELAY_BANDWIDTH_LOG = 1000;
    private static final long DELAY_CALL_END = 2000;
    private static final long DELAY_HIDE = 2000;
    private static final long DELAY_SWITCH = 1000;
    private static final long DELAY_CALL_TIMEOUT = 10_000;
    private static final long DELAY_DELAYED_CALL = 3000;
    private static final long DELAY_IDLE_LOG = 10_000;

    private static CallTaskScheduler instance = null;

    /**
     * Synchronized lazy creation gives one shared instance, so every caller schedules into and
     * cancels from the same Runnable fields.
     */
    public static synchronized CallTaskScheduler getInstance() {
        if (instance == null) {
            instance = new CallTaskScheduler();
        }
        return instance;
    }

    /**
     * removeCallbacks only removes a Runnable object that was posted through this same handler.
     * That is why each task's object is kept in a field until it is cancelled.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A non-null field means the Runnable has been built and may still be queued. Its cancel
     * method removes every pending post of it and clears the field.
     */
    private Runnable nextCheckRunnable;
    private Runnable matchRetryRunnable;
    private Runnable priceToastRunnable;
    private Runnable tutorFreeEndRunnable;
    private Runnable callStateRunnable;
    private Runnable stateCheckRunnable;
    private Runnable hideRunnable;
    private Runnable pingRunnable;
    private Runnable switchRunnable;
    private Runnable bandwidthLogRunnable;

    private Runnable callLimitRunnable;
    private Runnable pendingRunnable;
    private Runnable endStateCheckRunnable;
    private Runnable callTimeoutRunnable;
    private Runnable doCallCheckRunnable;
    private Runnable doCallWaitRunnable;
    private Runnable idleLogRunnable;
    private Runnable delayedCallRunnable;
    private Runnable noCreditRunnable;
    private Toast noCreditToast;
    /**
     * Set by scheduleDoCallCheck and cleared by cancelDoCallCheck or after checkDoCall acts. It
     * lets checkDoCall act at most once for each time it is armed.
     */
    private boolean doCallCheck;

    private CallTaskScheduler() {
    }

    /**
     * Scheduling again before the first post has run reuses the same Runnable and queues it twice,
     * so it runs twice. A single cancelNextCheck removes both posts, because removeCallbacks drops
     * every post of that object.
     */
    public void scheduleNextCheck() {
        if (nextCheckRunnable == null) {
            nextCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    // Next is requested only when it is not blocked and the state machine is idle.
                    // A call that started during the one-second wait is left alone.
                    if (!RandomChatManager.getInstance().isNextBlocked()
                            && CallStateMachine.getInstance().isIdle()) {
                        RandomChatManager.getInstance().requestNext(
                                "Check for next. Delay manager.");
                    }
                }
            };
        }
        handler.postDelayed(nextCheckRunnable, DELAY_NEXT_CHECK);
    }

    public void cancelNextCheck() {
        if (nextCheckRunnable != null) {
            handler.removeCallbacks(nextCheckRunnable);
            nextCheckRunnable = null;
        }
    }

    /**
     * Sends a match request at once, then posts a Runnable that calls this method again after
     * delay ms. The result is a loop that re-requests every delay ms until cancelMatchRetry. The
     * Runnable captures the delay it was built with. While it exists, a call with another delay
     * posts once with the new value, and the loop then continues at the captured one.
     */
    public void scheduleMatchRetry(final int delay) {
        ChatUtils.logRCallMessage("\nMatch ruby for Tutor. Delay: " + delay);
        ChatUtils.logTimestamp();
        ChatUtils.requestMatch(
                RandomChatManager.getInstance().getOtherId(), "ALL", "ALL");
        if (matchRetryRunnable == null) {
            matchRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    scheduleMatchRetry(delay);
                }
            };
        }
        // An outside call while the loop is running starts a second chain on the same Runnable
        // object. One cancelMatchRetry removes both chains.
        handler.postDelayed(matchRetryRunnable, delay);
    }

    public void cancelMatchRetry() {
        if (matchRetryRunnable != null) {
            handler.removeCallbacks(matchRetryRunnable);
            matchRetryRunnable = null;
        }
    }

    /**
     * Three seconds later, shows a toast with the ruby price per charging interval for the current
     * chat mode.
     */
    public void schedulePriceToast() {
        if (priceToastRunnable == null) {
            priceToastRunnable = new Runnable() {
                @Override
                public void run() {
                    int delaySec = 0;
                    int rubyCount = 0;

                    // A mode that is neither intermediate nor advanced leaves both values at 0, so
                    // the toast reads 0 rubies per 0 seconds.
                    if (RandomChatManager.chatModeEnIntermediate.equals(RandomChatManager.getInstance().getChatMode())) {
                        delaySec = RandomChatManager.getInstance().getIntermediateDelayMs() / 1000;
                        rubyCount = RandomChatManager.getInstance().getRubyIntermediate();
                    } else if (RandomChatManager.chatModeEnAdvanced.equals(RandomChatManager.getInstance().getChatMode())) {
                        delaySec = RandomChatManager.getInstance().getAdvancedDelayMs() / 1000;
                        rubyCount = RandomChatManager.getInstance().getRubyAdvanced();
                    }

                    // The minute count uses integer division. With an interval of 30 000 ms,
                    // delaySec is 30 and delayMin is 0, so the seconds string is used. With 120
                    // 000 ms the values are 120 and 2, so the minutes string is used. With 90 000
                    // ms the remainder is dropped and the toast says 1 minute.
                    int delayMin = delaySec / 60;

                    // The toast is only shown while the static main-activity reference is set.
                    Context context = NewMainActivity.instance;
                    if (context != null) {
                        String msg = delayMin == 0
                                ? context.getString(R.string.fragment_chats_toast_price_sec,
                                        rubyCount, delaySec)
                                : context.getString(R.string.fragment_chats_toast_price,
                                        rubyCount, delayMin);
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                }
            };
        }
        handler.postDelayed(priceToastRunnable, DELAY_PRICE_TOAST);
    }

    public void cancelPriceToast() {
        if (priceToastRunnable != null) {
            handler.removeCallbacks(priceToastRunnable);
            priceToastRunnable = null;
        }
    }

    /**
     * Starts two independent paths. One is an async request for the purchase items, used to show a
     * 10-minute cost per mode. The other stops the match loop, shows the free-time-ended toast
     * and, 30 s later, checks the balance. A short balance leads to the purchase screen; otherwise
     * the match loop restarts at the mode's interval.
     */
    public void onTutorFreeEnd() {
        ChatUtils.logRCallMessage("\ntutorFreeEnd started");

        ApiClient.getInstance().request("/rcall/items/iab/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CreditItems items = new Gson().fromJson(response, CreditItems.class);

                // The Locale has an empty language and takes only the stored country, with KR as
                // the default, which decides the currency symbol and format.
                Locale locale = new Locale("", SpUtils.getStringOrDefault("user_country", "KR"));
                CreditItems.Item purchaseItem = items.row.items.get(0);
                String productId = purchaseItem.product_id;
                // The first item is the reference price. The characters of its product_id from
                // index 5 onward must parse as a float, the unit count. For example, a suffix of
                // "100" and a price of 1.99 give a unit price of 0.0199.
                float unitPrice = purchaseItem.price
                        / Float.parseFloat(productId.substring(5));

                // Everything before the last multiplication is int arithmetic, so ruby × 600 000 /
                // delayMs truncates before unitPrice is applied. For 2 rubies every 60 000 ms this
                // gives 1 200 000 / 60 000 = 20. Times 0.0199 that is 0.398. With a 70 000 ms
                // interval it becomes 17, not 17.14.
                float creditPer10minIntermediate = RandomChatManager.getInstance().getRubyIntermediate()
                        * 60 * 10 * 1000 / RandomChatManager.getInstance().getIntermediateDelayMs()
                        * unitPrice;
                float creditPer10minAdvanced = RandomChatManager.getInstance().getRubyAdvanced()
                        * 60 * 10 * 1000 / RandomChatManager.getInstance().getAdvancedDelayMs()
                        * unitPrice;

                String textIntermediateCredit = NumberFormat
                        .getCurrencyInstance(locale)
                        .format(creditPer10minIntermediate);
                String textAdvancedCredit = NumberFormat
                        .getCurrencyInstance(locale)
                        .format(creditPer10minAdvanced);

                ChatUtils.logRCallMessage("\nIntermediate Credit: " + textIntermediateCredit);
                ChatUtils.logRCallMessage("\nAdvanced Credit: " + textAdvancedCredit);

                // The intermediate price goes to the status sub-text and the advanced price to the
                // main status text.
                RandomChatManager.getInstance().setStatusSub(textIntermediateCredit);
                RandomChatManager.getInstance().setStatusText(textAdvancedCredit);
            }
        });

        // Stops the match loop so that no match requests go out during the 30-second window before
        // the balance check.
        cancelMatchRetry();

        final Context context = NewMainActivity.instance;
        Toast.makeText(context, context.getString(R.string.fragment_chats_toast_end_ruby),
                Toast.LENGTH_LONG).show();

        // The Runnable is built once. While it exists, a later onTutorFreeEnd only posts it again,
        // and cancelTutorFreeEnd removes every pending post.
        if (tutorFreeEndRunnable == null) {
            tutorFreeEndRunnable = new Runnable() {
                @Override
                public void run() {
                    int callPrice = 0;

                    if (RandomChatManager.chatModeEnIntermediate.equals(RandomChatManager.getInstance().getChatMode())) {
                        callPrice = RandomChatManager.getInstance().getRubyIntermediate();
                    } else if (RandomChatManager.chatModeEnAdvanced.equals(RandomChatManager.getInstance().getChatMode())) {
                        callPrice = RandomChatManager.getInstance().getRubyAdvanced();
                    }

                    // Compares the locally stored ruby balance with one interval's price for the
                    // mode. A balance of 3 against a price of 5 takes the shortage branch. A mode
                    // other than the two known ones gives a price of 0, which never counts as
                    // short, and the else branch then schedules nothing.
                    int currentRuby = SpUtils.getInt2("user_ruby");
                    ChatUtils.logRCallMessage("\nrunnableTutorFreeEnd");
                    ChatUtils.logRCallMessage("currentRuby: " + currentRuby);
                    ChatUtils.logRCallMessage("Call price: " + callPrice);

                    if (currentRuby < callPrice) {
                        // This uses a new Handler rather than the class handler, so
                        // cancelTutorFreeEnd cannot stop it. After 500 ms it ends the chat with
                        // code 4053 only if a call is active. It posts RubyShortageEvent in either
                        // case.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!CallStateMachine.getInstance().isIdle()) {
                                    RandomChatManager.getInstance().endChat(false,
                                            "runnableTutorFreeEnd",
                                            4053);
                                }
                                BusHelper.postOnMainThread(new RubyShortageEvent());
                            }
                        }, 500);

                        if (context != null) {
                            // Opens the purchase screen with the current partner id in the
                            // other_id extra.
                            Intent intent = new Intent(context, ChattingPurchaseActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("other_id",
                                    RandomChatManager.getInstance().getOtherId());
                            context.startActivity(intent);
                        }
                    } else {
                        if (RandomChatManager.getInstance().getChatMode()
                                .equals(RandomChatManager.chatModeEnIntermediate)) {
                            scheduleMatchRetry(RandomChatManager.getInstance().getIntermediateDelayMs());
                        } else if (RandomChatManager.getInstance().getChatMode()
                                .equals(RandomChatManager.chatModeEnAdvanced)) {
                            scheduleMatchRetry(RandomChatManager.getInstance().getAdvancedDelayMs());
                        }
                    }
                }
            };
        }

        handler.postDelayed(tutorFreeEndRunnable, DELAY_TUTOR_FREE_END);
    }

    public void cancelTutorFreeEnd() {
        if (tutorFreeEndRunnable != null) {
            handler.removeCallbacks(tutorFreeEndRunnable);
            tutorFreeEndRunnable = null;
        }
    }

    /**
     * Fifteen seconds later, if ChatUtils.isInZalraVel() is false, restarts the match retry loop
     * at the interval for the current mode.
     */
    public void scheduleCallEndCheck() {
        if (callStateRunnable == null) {
            callStateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!ChatUtils.isInZalraVel()) {
                        if (RandomChatManager.getInstance().getChatMode()
                                .equals(RandomChatManager.chatModeEnIntermediate)) {
                            scheduleMatchRetry(RandomChatManager.getInstance().getIntermediateDelayMs());
                        } else if (RandomChatManager.getInstance().getChatMode()
                                .equals(RandomChatManager.chatModeEnAdvanced)) {
                            scheduleMatchRetry(RandomChatManager.getInstance().getAdvancedDelayMs());
                        }
                    }
                }
            };
        }
        handler.postDelayed(callStateRunnable, DELAY_CALL_END_CHECK);
    }

    public void cancelCallEndCheck() {
        if (callStateRunnable != null) {
            handler.removeCallbacks(callStateRunnable);
            callStateRunnable = null;
        }
    }

    /**
     * Two seconds later, calls enter2 only if the manager still reports being entered.
     */
    public void scheduleStateCheck() {
        if (stateCheckRunnable == null) {
            stateCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (RandomChatManager.getInstance().isEntered()) {
                        RandomChatManager.getInstance().enter2();
                    }
                }
            };
        }
        handler.postDelayed(stateCheckRunnable, DELAY_STATE_CHECK);
    }

    public void cancelStateCheck() {
        if (stateCheckRunnable != null) {
            handler.removeCallbacks(stateCheckRunnable);
            stateCheckRunnable = null;
        }
    }

    /**
     * After 4500 ms, sets the call screen's connection result to false.
     */
    public void scheduleHide() {
        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    ChatCallScreen.getInstance().setConnectionResult(false);
                }
            };
        }
        handler.postDelayed(hideRunnable, DELAY_HIDE + 2500);
    }

    public void cancelHide() {
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * Cancels call notification 2 right away, and again 2 s later if the state machine is idle by
     * then.
     */
    public void schedulePing() {
        CallNotifications.cancelCallNotification(2);

        if (pingRunnable == null) {
            pingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (CallStateMachine.getInstance().isIdle()) {
                        CallNotifications.cancelCallNotification(2);
                    }
                }
            };
        }
        handler.postDelayed(pingRunnable, DELAY_CALL_END);
    }

    /**
     * One second later, moves the call state machine to state 1.
     */
    public void scheduleSwitch() {
        if (switchRunnable == null) {
            switchRunnable = new Runnable() {
                @Override
                public void run() {
                    CallStateMachine.getInstance().updateState(1);
                }
            };
        }
        handler.postDelayed(switchRunnable, DELAY_SWITCH);
    }

    public void cancelSwitch() {
        if (switchRunnable != null) {
            handler.removeCallbacks(switchRunnable);
            switchRunnable = null;
        }
    }

    /**
     * Once a second, reads the current Linphone call's stats. Audio download and upload bandwidth
     * go to the call screen's two error-text fields, truncated to int. Video bandwidth and the
     * callee's user name are logged.
     */
    public void scheduleBandwidthLog() {
        if (bandwidthLogRunnable == null) {
            bandwidthLogRunnable = new Runnable() {
                @Override
                public void run() {
                    LinphoneCallStats audioStats = null;
                    LinphoneCallStats videoStats = null;

                    LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
                    if (call != null) {
                        audioStats = call.getAudioStats();
                        videoStats = call.getVideoStats();
                    }

                    if (audioStats != null) {
                        ChatCallScreen.getInstance().setErrorText1(
                                "Down: " + String.valueOf((int) audioStats.getDownloadBandwidth()));
                        ChatCallScreen.getInstance().setErrorText2(
                                "Up: " + String.valueOf((int) audioStats.getUploadBandwidth()));
                    }

                    // videoStats is only assigned when call is non-null, so call can be
                    // dereferenced here.
                    if (videoStats != null) {
                        ChatUtils.logRCallMessage(
                                "RcallId : " + call.getCallLog().getTo().getUserName());
                        ChatUtils.logRCallMessage(
                                "DownloadBW : " + videoStats.getDownloadBandwidth());
                        ChatUtils.logRCallMessage(
                                "UploadBW : " + videoStats.getUploadBandwidth() + "\n");
                    }

                    // Re-posting from inside run keeps the loop alive until cancelBandwidthLog
                    // removes the pending post and clears the field.
                    scheduleBandwidthLog();
                }
            };
        }
        handler.postDelayed(bandwidthLogRunnable, DELAY_BANDWIDTH_LOG);
    }

    public void cancelBandwidthLog() {
        if (bandwidthLogRunnable != null) {
            handler.removeCallbacks(bandwidthLogRunnable);
            bandwidthLogRunnable = null;
        }
    }

    /**
     * Acts only when a call-limit timer exists. It then stops both that timer and the toast loop.
     * If no timer is set, the toast loop is left running, and dismissNoCreditToast must be called
     * to stop it.
     */
    public void cancelNoCredit() {
        if (callLimitRunnable != null) {
            handler.removeCallbacks(callLimitRunnable);
            callLimitRunnable = null;
            dismissNoCreditToast();
        }
    }

    /**
     * Stops the repeating toast only while its loop Runnable exists. The Toast object is kept, so
     * the next showNoCreditToast reuses it.
     */
    public void dismissNoCreditToast() {
        if (noCreditRunnable != null) {
            if (noCreditToast != null) {
                noCreditToast.cancel();
            }
            handler.removeCallbacks(noCreditRunnable);
            noCreditRunnable = null;
        }
    }

    /**
     * Starts the repeating no-credit toast now and stops it after callLimit ms. The limit Runnable
     * keeps the context of the first call that built it.
     */
    public void scheduleNoCredit(final Context context, long callLimit) {
        showNoCreditToast(context);

        if (callLimitRunnable == null) {
            callLimitRunnable = new Runnable() {
                @Override
                public void run() {
                    // dismissNoCreditToast only cancels the toast while the loop Runnable exists.
                    // The extra cancel also hides it after the loop has already ended.
                    dismissNoCreditToast();
                    if (noCreditToast != null) {
                        noCreditToast.cancel();
                    }
                }
            };
        }
        handler.postDelayed(callLimitRunnable, callLimit);
    }

    public void cancelPending() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
    }

    /**
     * The Toast is built once, from the first context passed in, and reused afterwards. Each call
     * shows it and posts the loop 3 s later. When the loop fires, it shows the toast and calls
     * this method again, which shows it once more and re-posts. The cycle keeps going only while
     * entered, idle and the toast exists. The first failed check ends it, but the field stays set.
     */
    public void showNoCreditToast(final Context context) {
        if (noCreditToast == null) {
            noCreditToast = Toast.makeText(context,
                    context.getString(R.string.tutor_activity_tutor_rcall_no_credit),
                    Toast.LENGTH_LONG);
        }

        if (noCreditRunnable == null) {
            noCreditRunnable = new Runnable() {
                @Override
                public void run() {
                    if (RandomChatManager.getInstance().isEntered()
                            && CallStateMachine.getInstance().isIdle()
                            && noCreditToast != null) {
                        noCreditToast.show();
                        showNoCreditToast(context);
                    }
                }
            };
        }

        noCreditToast.show();
        handler.postDelayed(noCreditRunnable, 3000);
    }

    /**
     * Two seconds later, asks for the next partner if idle, still entered and not yet matched.
     */
    public void scheduleEndStateCheck() {
        if (endStateCheckRunnable == null) {
            endStateCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (CallStateMachine.getInstance().isIdle()
                            && RandomChatManager.getInstance().isEntered()
                            && !RandomChatManager.getInstance().isMatched()) {
                        ChatUtils.logRCallMessage("\nNext on runnableEndStateCheck");
                        RandomChatManager.getInstance().requestNext("runnableEndStateCheck");
                    }
                }
            };
        }
        handler.postDelayed(endStateCheckRunnable, DELAY_END_STATE_CHECK);
    }

    public void cancelEndStateCheck() {
        if (endStateCheckRunnable != null) {
            handler.removeCallbacks(endStateCheckRunnable);
            endStateCheckRunnable = null;
        }
    }

    /**
     * After 40 s, if entered, idle and next not blocked, records a timeout event and ends the SIP
     * call. It then resets the manager flags and ends the chat with true. The order matters: the
     * call is torn down before the flags and the chat.
     */
    public void scheduleCallTimeout() {
        if (callTimeoutRunnable == null) {
            callTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (RandomChatManager.getInstance().isEntered()
                            && CallStateMachine.getInstance().isIdle()
                            && !RandomChatManager.getInstance().isNextBlocked()) {
                        ChatUtils.sendCallEvent("Timeout Out");

                        ChatUtils.logRCallMessage("\n!!! doCallTimeout reached !!!");
                        ChatUtils.logTimestamp();

                        ChatUtils.endRCall("doCallTimeout");
                        RandomChatManager.getInstance().resetFlags();
                        RandomChatManager.getInstance().endChat(true, "doCallTimeout reached");
                    }
                }
            };
        }
        handler.postDelayed(callTimeoutRunnable, DELAY_CALL_TIMEOUT * 4);
    }

    public void cancelCallTimeout() {
        if (callTimeoutRunnable != null) {
            handler.removeCallbacks(callTimeoutRunnable);
            callTimeoutRunnable = null;
        }
    }

    /**
     * Arms the flag and, after 40 s, runs checkDoCall in timeout mode.
     */
    public void scheduleDoCallCheck() {
        doCallCheck = true;
        if (doCallCheckRunnable == null) {
            doCallCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    ChatUtils.logRCallMessage("DoCallCheck reached. isDoCallCheck: " + doCallCheck);
                    checkDoCall(true);
                }
            };
        }
        handler.postDelayed(doCallCheckRunnable, DELAY_CALL_TIMEOUT * 4);
    }

    /**
     * The flag is cleared only when a Runnable exists. A flag armed without one stays set.
     */
    public void cancelDoCallCheck() {
        if (doCallCheckRunnable != null) {
            doCallCheck = false;
            handler.removeCallbacks(doCallCheckRunnable);
            doCallCheckRunnable = null;
        }
    }

    /**
     * Acts only when armed, idle and entered. In timeout mode it ends the chat; otherwise it
     * requests the next partner. Both paths reset flags and disarm. A later timeout post that is
     * still queued then only logs, because the flag is false.
     */
    public void checkDoCall(boolean timeout) {
        if (doCallCheck && CallStateMachine.getInstance().isIdle()
                && RandomChatManager.getInstance().isEntered()) {
            if (timeout) {
                ChatUtils.sendCallEvent("Timeout In");

                ChatUtils.logRCallMessage("\n!!! doCallCheck timeout reached !!!");
                ChatUtils.logTimestamp();

                RandomChatManager.getInstance().endChat(true, "doCallCheck timeout reached");
            } else {
                RandomChatManager.getInstance().requestNext("\ndoCallCheckReached. Cancel do call wait");
            }

            RandomChatManager.getInstance().resetFlags();
            doCallCheck = false;
        }
    }

    /**
     * Unlike the other checks, this one starts the outgoing call only when next is blocked,
     * together with being entered and idle. The wait is 1000 ms, or 2000 ms when isExtra is true.
     */
    public void scheduleDoCallWait(boolean isExtra) {
        if (doCallWaitRunnable == null) {
            doCallWaitRunnable = new Runnable() {
                @Override
                public void run() {
                    if (RandomChatManager.getInstance().isEntered()
                            && CallStateMachine.getInstance().isIdle()
                            && RandomChatManager.getInstance().isNextBlocked()) {
                        RandomChatManager.getInstance().startOutgoingCall();
                    }
                }
            };
        }

        if (isExtra) {
            handler.postDelayed(doCallWaitRunnable, DELAY_DO_CALL_WAIT * 2);
        } else {
            handler.postDelayed(doCallWaitRunnable, DELAY_DO_CALL_WAIT);
        }
    }

    /**
     * The manager's extra flag is reset even when no wait Runnable exists.
     */
    public void cancelDoCallWait() {
        RandomChatManager.getInstance().setExtraFlag(false);
        if (doCallWaitRunnable != null) {
            handler.removeCallbacks(doCallWaitRunnable);
            doCallWaitRunnable = null;
        }
    }

    public void cancelIdleLog() {
        if (idleLogRunnable != null) {
            handler.removeCallbacks(idleLogRunnable);
            idleLogRunnable = null;
        }
    }

    /**
     * delay is in seconds, and 0 means the 3000 ms default. A delay of 5 waits 5000 ms. When the
     * wait ends, the manager flushes its log.
     */
    public void scheduleDelayedCall(long delay) {
        if (delayedCallRunnable == null) {
            delayedCallRunnable = new Runnable() {
                @Override
                public void run() {
                    RandomChatManager.getInstance().flushLog();
                }
            };
        }

        long d = (delay == 0) ? DELAY_DELAYED_CALL : delay * 1000;
        handler.postDelayed(delayedCallRunnable, d);
    }

    public void cancelDelayedCall() {
        if (delayedCallRunnable != null) {
            handler.removeCallbacks(delayedCallRunnable);
            delayedCallRunnable = null;
        }
    }

    /**
     * When it fires, calls ChatUtils.handleCallTimeout(true). The wait is the manager's SIP
     * connection timeout in seconds times 1000; for example, 7 waits 7000 ms. A timeout of 0 uses
     * the 10 000 ms default.
     */
    public void scheduleIdleLog() {
        if (idleLogRunnable == null) {
            idleLogRunnable = new Runnable() {
                @Override
                public void run() {
                    ChatUtils.handleCallTimeout(true);
                }
            };
        }

        long delay = (long) (RandomChatManager.getInstance().getSipConnectionTimeout() * 1000L);
        long d = (delay == 0) ? DELAY_IDLE_LOG : delay;

        handler.postDelayed(idleLogRunnable, d);
    }
}
