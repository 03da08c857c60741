/*
 * Static helpers for the voice chat flow: ending and answering SIP calls through Linphone, logging
 * call events, starting and stopping per-call timers, showing report, gender-filter,
 * location-filter and tutor dialogs, and sending call status, match, server-list and log requests
 * through ChatApi. Most helpers act on shared singletons, mainly RandomChatManager,
 * CallStateMachine, ChatCallScreen and ChatProfileFragment, plus preference keys such as
 * "user_ruby", so one helper's effect is read by another. The filter dialogs reopen
 * ChatRecentActivity on dismiss only while the call state is idle and no ruby-shortage alert is
 * up, which is why that flag is set before the dialog closes. initializeLinphone registers a call
 * listener and marks the user on the phone; releaseLinphone undoes both.
 */
package co.zalravel.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.bus.event.ChatRecentResumeEvent;
import co.zalravel.data.model.ChatMatchRuby;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.SipServers;
import co.zalravel.dev.bus.ApiRequestEvent;
import co.zalravel.dev.bus.LogService;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.ServerManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.ui.activity.ChatRecentActivity;
import co.zalravel.ui.activity.InZalraVelActivity;
import co.zalravel.ui.activity.IncomingZalraVelActivity;
import co.zalravel.ui.fragment.ChatProfileFragment;
import co.zalravel.ui.fragment.TutorProfileFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Holds no instance state; every member is static, and all mutable state lives in the singletons
 * and preferences it calls.
 */
public class ChatUtils {

    /**
     * Log tag used only for the low-bandwidth message in answerCall.
     */
    private static final String TAG = ChatUtils.class.getSimpleName();
    /**
     * Application instance captured once at class load; the dialogs inflate layouts and read
     * strings and colours through it rather than through the caller's context.
     */
    private static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Type marker compared in logEventWithTag; only messages logged with this type are added to
     * RandomChatManager's saved log.
     */
    public static String rcallType = "rcall_type";
    public static String pcallType = "pcall_type";
    /**
     * Set to true when the tutor dialog loads its manual page and set back to false in that
     * dialog's OK handler, so other code can tell whether the manual is open.
     */
    public static boolean manualTutorOpen = false;

    /**
     * Handler bound to the main looper; the ruby-purchase handlers use it to post the resume event
     * 700 ms after the alert button is tapped.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Ends whatever call Linphone holds and logs the reason with a timestamp. The state machine
     * goes to 0 before any termination call, so listeners that react to the termination already
     * see the new state.
     */
    public static void endRCall(String message) {

        logEvent("\n===> endRCall: " + message + " <===", true);

        // Updating the state first means any callback fired by the termination below observes the
        // reset state rather than the in-call one.
        CallStateMachine.getInstance().updateState(0);
        LinphoneCore core = LinphoneManager.getLc();
        // Picks the narrowest termination: the current call if there is one, else the conference,
        // else every call the core still knows of.
        LinphoneCall call = core.getCurrentCall();

        if (call != null) {
            core.terminateCall(call);
        } else if (core.isInConference()) {
            core.terminateConference();
        } else {
            core.terminateAllCalls();
        }
    }


    /**
     * Logs under the random-call type and also to logcat under the given tag; no timestamp is
     * added.
     */
    public static void logRCall(String tag, String message) {
        logEventWithTag(message, false, tag, rcallType);
    }


    /**
     * Random-call log without a logcat tag and without a timestamp; logTimestamp routes through
     * here.
     */
    public static void logRCallMessage(String message) {
        logEventWithTag(message, false, null, rcallType);
    }


    /**
     * Random-call log without a logcat tag; showTime appends a second entry holding the current
     * date and time.
     */
    public static void logEvent(String message, boolean showTime) {
        logEventWithTag(message, showTime, null, rcallType);
    }


    /**
     * Sends one message to up to three sinks: the on-screen debug event bus, logcat and the saved
     * log. Each sink is gated on its own condition, so a message may reach none, some or all of
     * them.
     */
    public static void logEventWithTag(String message, boolean showTime, String tag, String type) {

        // The debug bus only gets the message in a debug build, when the debug window preference
        // is on, or while LogService is running.
        if (BridgeApplication.getInstance().isDebugBuild() || SpUtils.getBoolean2("enable_debug_window")
                || LogService.running) {
            BusHelper.postOnMainThread(new ApiRequestEvent(message, "random_call"));
        }

        // A null tag skips logcat entirely; this is how logRCallMessage and logEvent stay out of
        // logcat.
        if (tag != null) {
            Log.d(tag, message);
        }

        // Only messages whose type equals rcallType are saved, and only while the manager has log
        // saving on; any other type string never reaches the saved log.
        if (RandomChatManager.getInstance().isLogSave() && rcallType.equals(type)) {
            RandomChatManager.getInstance().appendLog(message);
        }

        // The timestamp is logged as a separate message after this one, with showTime false, so it
        // cannot recurse.
        if (showTime) {
            logTimestamp();
        }
    }


    /**
     * Formats the current date and time with the default locale's date-time style and logs it as a
     * random-call message.
     */
    public static void logTimestamp() {
        logRCallMessage(DateFormat.getDateTimeInstance().format(new Date()));
    }


    /**
     * Resets the call screen and tells the profile fragment a match happened; the fragment
     * instance is used without a null check here, unlike in setCallUiVisible.
     */
    public static void resetCallUi() {
        ChatCallScreen.getInstance().resetChatScreen();
        ChatProfileFragment.getInstance().onMatched();
    }


    /**
     * Shows or hides the loading indicator on the call screen and, if a profile fragment instance
     * exists, on that fragment too.
     */
    public static void setCallUiVisible(boolean visible) {

        ChatCallScreen chatCallScreen = ChatCallScreen.getInstance();
        chatCallScreen.setLoadingVisible(visible);

        ChatProfileFragment chatProfileFragment = ChatProfileFragment.getInstance();

        // The fragment may not exist yet, so it is skipped when its instance is null; the call
        // screen is always updated.
        if (chatProfileFragment != null) {
            chatProfileFragment.setLoading(visible);
        }
    }


    /**
     * Runs the steps for a newly connected call: starts the call and profile timers, notifies the
     * manager, turns on proximity handling and restores the earlier speaker choice.
     */
    public static void cleanupCallState() {

        ChatCallScreen.getInstance().startCallTimer();
        ChatProfileFragment.getInstance().startTimer();
        RandomChatManager.getInstance().onConnected();
        RandomChatManager.getInstance().enableProximity();
        RandomChatManager.getInstance().restorePreviousSpeaker();

        // Price toasts and the end-of-call check are only scheduled for a non-tutor user outside
        // random mode; a confirmed tutor or a random-mode call skips both.
        if (!ChatUtils.isTutorEnabled() && !RandomChatManager.getInstance().isRandomMode()) {
            CallTaskScheduler.getInstance().schedulePriceToast();
            CallTaskScheduler.getInstance().scheduleCallEndCheck();
        }

        // With debug on, the two error lines on the call screen are cleared and periodic bandwidth
        // logging is scheduled.
        if (ChatUtils.isDebugEnabled()) {
            ChatCallScreen.getInstance().setErrorText1("");
            ChatCallScreen.getInstance().setErrorText2("");
            CallTaskScheduler.getInstance().scheduleBandwidthLog();
        }
    }


    /**
     * Stops the call screen and profile fragment timers; the counterpart of the timer starts in
     * cleanupCallState.
     */
    public static void refreshCallUi() {
        ChatCallScreen.getInstance().stopChatTimers();
        ChatProfileFragment.getInstance().stopTimer();
    }


    /**
     * Hands the same activity to both the call screen and the manager so their dialogs and UI work
     * share one host.
     */
    public static void attachActivity(Activity activity) {
        ChatCallScreen.getInstance().setActivity(activity);
        RandomChatManager.getInstance().setActivity(activity);
    }


    /**
     * Report dialog with no remote user id; the id is passed as null to sendReport.
     */
    public static void showReportDialogDefault(Context context) {
        showReportDialog(context, null);
    }


    /**
     * Shows the report dialog with four reasons, marks the ruby cost on three of them, and sends
     * the chosen reason when the positive button is tapped. The chosen reason is carried as the id
     * of its checkbox stored in the positive button's tag.
     */
    public static void showReportDialog(Context context, String remoteUserId) {

        // The dialog is built with the caller's context, but its layout is inflated through the
        // application context.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_chats_report, null);
        dialog.setView(dialogView);

        final AlertDialog mDialog = dialog.create();

        // These checkbox views serve only as selection markers; their ids are what the row
        // handlers store on the positive button.
        final View profile = dialogView.findViewById(R.id.profile_checkbox);
        final View sexual = dialogView.findViewById(R.id.sexual_checkbox);
        final View insult = dialogView.findViewById(R.id.insult_checkbox);
        final View etc = dialogView.findViewById(R.id.etc_checkbox);

        // Check user status and set ruby deduction text
        int totalReportCount = SpUtils.getIntOrDefault("chat_report_cnt", 0);
        // Free while the used count is below the daily free count: for example count 2 with 3 free
        // hides the cost labels, while count 3 with 3 free falls through to the paid branch.
        int reportIncludeFree = SpUtils.getIntOrDefault("chat_report_daily_free", 0);

        if (totalReportCount < reportIncludeFree) { // Free

            dialogView.findViewById(R.id.sexual_ruby).setVisibility(View.GONE);
            dialogView.findViewById(R.id.insult_ruby).setVisibility(View.GONE);
            dialogView.findViewById(R.id.etc_ruby).setVisibility(View.GONE);

        } else { // Paid

            // A missing or zero per-report price hides the labels even in the paid branch, so a
            // cost is shown only when it is above zero.
            int rubyPerReport = SpUtils.getIntOrDefault("chat_ruby_report", 0);

            // The profile reason never gets a cost label; only the sexual, insult and etc labels
            // are set or hidden.
            if (rubyPerReport > 0) {
                String rubyText = String.valueOf(rubyPerReport);
                ((TextView) dialogView.findViewById(R.id.sexual_ruby)).setText(rubyText);
                ((TextView) dialogView.findViewById(R.id.insult_ruby)).setText(rubyText);
                ((TextView) dialogView.findViewById(R.id.etc_ruby)).setText(rubyText);
            } else {
                dialogView.findViewById(R.id.sexual_ruby).setVisibility(View.GONE);
                dialogView.findViewById(R.id.insult_ruby).setVisibility(View.GONE);
                dialogView.findViewById(R.id.etc_ruby).setVisibility(View.GONE);
            }
        }

        // Populate dialog buttons
        final View positive = dialogView.findViewById(R.id.postive);

        // Sends one report for the reason whose checkbox id is in the tag, then always closes the
        // dialog.
        positive.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // With no row tapped the tag is still null, so tapping the positive button just
                // closes the dialog without sending.
                if (v != null && v.getTag() != null) {
                    // Tags are only ever set from getId() by the row handlers below, so the cast
                    // to Integer holds for any tag this dialog sets.
                    int tag = (Integer) v.getTag();

                    // The reason string sent ("profile", "sexual", "insult" or "etc") is picked by
                    // matching the tag against each checkbox id.
                    if (tag == profile.getId()) {
                        RandomChatManager.getInstance().sendReport("profile", null, remoteUserId);

                    } else if (tag == sexual.getId()) {
                        RandomChatManager.getInstance().sendReport("sexual", null, remoteUserId);

                    } else if (tag == insult.getId()) {
                        RandomChatManager.getInstance().sendReport("insult", null, remoteUserId);

                    } else if (tag == etc.getId()) {
                        RandomChatManager.getInstance().sendReport("etc", null, remoteUserId);
                    }
                }

                // The dialog closes whether or not a report was sent.
                mDialog.dismiss();
            }
        });


        // The negative button only closes the dialog; nothing is sent.
        View negative = dialogView.findViewById(R.id.negative);
        negative.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

        // Each of the four row handlers stores its checkbox id on the positive button and selects
        // only its own checkbox, keeping exactly one reason marked; a later tap replaces the
        // earlier choice.
        View profileLayout = dialogView.findViewById(R.id.profile_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.setTag(profile.getId());
                profile.setSelected(true);
                sexual.setSelected(false);
                insult.setSelected(false);
                etc.setSelected(false);
            }
        });

        View sexualLayout = dialogView.findViewById(R.id.sexual_layout);
        sexualLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        positive.setTag(sexual.getId());
                        profile.setSelected(false);
                        sexual.setSelected(true);
                        insult.setSelected(false);
                        etc.setSelected(false);
                    }
                });

        View insultLayout = dialogView.findViewById(R.id.insult_layout);
        insultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.setTag(insult.getId());
                profile.setSelected(false);
                sexual.setSelected(false);
                insult.setSelected(true);
                etc.setSelected(false);
            }
        });

        View etcLayout = dialogView.findViewById(R.id.etc_layout);
        etcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.setTag(etc.getId());
                profile.setSelected(false);
                sexual.setSelected(false);
                insult.setSelected(false);
                etc.setSelected(true);
            }
        });

        // Tapping outside or pressing back closes the dialog without sending, like the negative
        // button.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }


    /**
     * Shows the gender filter dialog. Choosing all is free; choosing female or male is applied
     * only when the stored ruby balance covers the gender price, otherwise a ruby shortage alert
     * takes over. isRecent lets the dismiss handler reopen the recent screen.
     */
    public static void showSexChoiceDialog(final Context context, final boolean isRecent) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        LayoutInflater inflater;
        inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_chats_sex_choice,
                null);
        dialog.setView(dialogView);

        final AlertDialog mDialog = dialog.create();

        // Three checkbox views mark the current choice; every handler clears the other two so
        // exactly one is selected.
        final View all = dialogView.findViewById(R.id.all_checkbox);
        final View female = dialogView.findViewById(R.id.female_checkbox);
        final View male = dialogView.findViewById(R.id.male_checkbox);

        TextView femaleTxt = (TextView) dialogView.findViewById(R.id.female_txt);
        TextView maleTxt = (TextView) dialogView.findViewById(R.id.male_txt);

        // The female and male labels may contain [start] and [end] markers, which styleMarkedText
        // turns into green text.
        femaleTxt.setText(styleMarkedText(app.getString(R.string.fragment_random_call_female)));
        maleTxt.setText(styleMarkedText(app.getString(R.string.fragment_random_call_male)));

        // Pre-selects from the manager's current search gender; any value other than "FEMALE" or
        // "MALE" selects all.
        String sex = RandomChatManager.getInstance().getSearchGender();

        if (!StringUtils.isEmptyOrNull(sex)) {

            // This comparison runs only after the empty check, so sex is not null here.
            if (sex.equals("FEMALE")) {
                female.setSelected(true);
            } else if ("MALE".equals(sex)) {
                male.setSelected(true);
            } else { // GENDER_ALL
                all.setSelected(true);
            }
        } else { // null or ""
            // With no stored gender filter the dialog opens with all selected.
            all.setSelected(true);
        }

        // A missing or zero gender price hides both cost labels; the price is shown on the female
        // and male rows only.
        int rubyGender = SpUtils.getIntOrDefault("chat_ruby_gender", 0);

        if (rubyGender > 0) {
            String rubyText = String.valueOf(rubyGender);
            ((TextView) dialogView.findViewById(R.id.female_ruby)).setText(rubyText);
            ((TextView) dialogView.findViewById(R.id.male_ruby)).setText(rubyText);

        } else {
            dialogView.findViewById(R.id.female_ruby).setVisibility(View.GONE);
            dialogView.findViewById(R.id.male_ruby).setVisibility(View.GONE);
        }

        // Choosing all never costs rubies, so it is applied at once without a balance check.
        View allLayout = dialogView.findViewById(R.id.all_layout);
        allLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                all.setSelected(true);
                female.setSelected(false);
                male.setSelected(false);
                // The filter is set before updateGenderTitle so the title reflects the new value.
                RandomChatManager.getInstance().setSearchGender("ALL");
                RandomChatManager.getInstance().setDialogBlocking(false);
                RandomChatManager.getInstance().updateGenderTitle();
                mDialog.dismiss();
            }
        });

        // Female choice: the female checkbox is marked at once, but the search gender only changes
        // if the balance check passes.
        View femaleLayout = dialogView.findViewById(R.id.female_layout);
        femaleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                all.setSelected(false);
                female.setSelected(true);
                male.setSelected(false);

                // The price is re-read at tap time rather than reusing rubyGender from when the
                // dialog opened.
                int gender = SpUtils.getIntOrDefault("chat_ruby_gender", 0);
                boolean deducted = true;

                // A shortage is a balance strictly below the price: balance 3 with price 5 blocks,
                // balance 5 with price 5 passes. With a zero or missing price nothing blocks,
                // since a missing balance also defaults to 0.
                if (SpUtils.getIntOrDefault("user_ruby", 0) < gender) {
                    deducted = false;
                }

                // On a shortage the search gender is left unchanged and a purchase alert is shown
                // instead.
                if (!deducted) {

                    // Set before this dialog is dismissed below, so the dismiss handler sees the
                    // flag and does not reopen the recent screen on top of the alert.
                    RandomChatManager.getInstance().setMissingRubiesShowing(true);

                    // Logs the reason and closes the recent screen before the alert is shown.
                    logRCallMessage("\nChatRecentCloseEvent on: nextSexChoiceDialog Female");
                    BusHelper.postOnMainThread(new ChatRecentCloseEvent());

                    // The shortage message is formatted with the gender price.
                    String content = String.format(
                            context.getString(R.string.fragment_chats_need_rubies_gender), gender);

                    // The button opens the ruby purchase and the cancel listener restores the chat
                    // flow; either path clears the shortage flag first.
                    DialogHelper.showConfigurableCustomAlert(
                            context,
                            context.getString(R.string.fragment_chats_rubies_needed),
                            content,
                            context.getString(R.string.fragment_setting_buy_ruby),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // Cleared first so a later dismiss handler is no longer held
                                    // back by the shortage.
                                    RandomChatManager.getInstance().setMissingRubiesShowing(false);

                                    // The recent screen is resumed 700 ms after the tap, on the
                                    // main thread, while the purchase screen or store alert is
                                    // being opened.
                                    mainHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            BusHelper.postOnMainThread(new ChatRecentResumeEvent());
                                        }
                                    }, 700);

                                    // Purchase requires the Play Store; without it only an
                                    // explanatory alert is shown.
                                    if (BridgeApplication.getInstance().isPlayStoreInstalled()) {

                                        // Records that the purchase came from the gender filter
                                        // before opening the purchase screen.
                                        SpUtils.putString2("ruby_purchase_route", "gender");
                                        RandomChatManager.openRubyPurchase(context);

                                    } else {
                                        DialogHelper.showAlert(context, null,
                                                context.getString(R.string.fragment_setting_google_store_dialog));
                                    }
                                }
                            }, false, true, true, new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    // Cancelling the alert clears the shortage flag and, only when
                                    // no call is active, turns on round mode and reopens the
                                    // recent screen.
                                    RandomChatManager.getInstance().setMissingRubiesShowing(false);

                                    // isIdle guards against opening the recent screen during a
                                    // live call.
                                    if (CallStateMachine.getInstance().isIdle()) {

                                        ChatPreferences.getInstance().setRoundMode(true);

                                        if (RandomChatManager.getInstance().isRandomMode()) {
                                            ChatCallScreen.getInstance().setStatusVisible(true);
                                        } else {
                                            ChatCallScreen.getInstance().setStatusVisible(false);
                                        }

                                        context.startActivity(new Intent(context, ChatRecentActivity.class)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        .putExtra("extra_is_round", true));
                                    }

                                    // The next-partner check is scheduled on every cancel, whether
                                    // or not the recent screen was reopened.
                                    CallTaskScheduler.getInstance().scheduleNextCheck();

                                    // If the call screen is still searching, the recent screen is
                                    // started as well, independent of the idle check above.
                                    if (ChatCallScreen.getInstance().isSearching()) {
                                        context.startActivity(new Intent(context, ChatRecentActivity.class)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        .putExtra("extra_is_round", true));
                                    }
                                }
                            });
                } else {
                    // Enough rubies: the female filter is applied; any deduction is not done in
                    // this dialog.
                    RandomChatManager.getInstance().setSearchGender("FEMALE");
                }

                // These run on both paths, so the dialog always closes after a female tap, whether
                // the filter changed or the shortage alert was raised.
                RandomChatManager.getInstance().setDialogBlocking(false);
                RandomChatManager.getInstance().updateGenderTitle();
                mDialog.dismiss();
            }
        });

        // Male choice mirrors the female handler, differing only in the gender value "MALE" and
        // the logged label.
        View maleLayout = dialogView.findViewById(R.id.male_layout);

        maleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        all.setSelected(false);
                        female.setSelected(false);
                        male.setSelected(true);

                        // Same check as the female row: a balance below the gender price blocks
                        // the change and raises the purchase alert.
                        int gender = SpUtils.getIntOrDefault("chat_ruby_gender", 0);
                        boolean deducted = true;

                        if (SpUtils.getIntOrDefault("user_ruby", 0) < gender) {
                            deducted = false;
                        }

                        // On a shortage the male checkbox stays marked in this closing dialog but
                        // the stored search gender keeps its previous value.
                        if (!deducted) {

                            RandomChatManager.getInstance().setMissingRubiesShowing(true);

                            logRCallMessage("\nChatRecentCloseEvent on: nextSexChoiceDialog Male");
                            BusHelper.postOnMainThread(new ChatRecentCloseEvent());

                            String content = String.format(
                                    context.getString(R.string.fragment_chats_need_rubies_gender), gender);

                            DialogHelper.showConfigurableCustomAlert(
                                    context,
                                    context.getString(R.string.fragment_chats_rubies_needed),
                                    content,
                                    context.getString(R.string.fragment_setting_buy_ruby),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            RandomChatManager.getInstance().setMissingRubiesShowing(false);

                                            mainHandler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    BusHelper.postOnMainThread(new ChatRecentResumeEvent());
                                                }
                                            }, 700);

                                            if (BridgeApplication.getInstance().isPlayStoreInstalled()) {

                                                SpUtils.putString2("ruby_purchase_route", "gender");
                                                RandomChatManager.openRubyPurchase(context);

                                            } else {
                                                DialogHelper.showAlert(context, null,
                                                        context.getString(R.string.fragment_setting_google_store_dialog));
                                            }
                                        }
                                    }, false, true, true, new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                            RandomChatManager.getInstance().setMissingRubiesShowing(false);

                                            if (CallStateMachine.getInstance().isIdle()) {

                                                ChatPreferences.getInstance().setRoundMode(true);

                                                if (RandomChatManager.getInstance().isRandomMode()) {
                                                    ChatCallScreen.getInstance().setStatusVisible(true);
                                                } else {
                                                    ChatCallScreen.getInstance().setStatusVisible(false);
                                                }

                                                context.startActivity(new Intent(context, ChatRecentActivity.class)
                                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                .putExtra("extra_is_round", true));
                                            }

                                            CallTaskScheduler.getInstance().scheduleNextCheck();

                                            if (ChatCallScreen.getInstance().isSearching()) {
                                                context.startActivity(new Intent(context, ChatRecentActivity.class)
                                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                .putExtra("extra_is_round", true));
                                            }
                                        }
                                    });
                        } else {
                            RandomChatManager.getInstance().setSearchGender("MALE");
                        }

                        RandomChatManager.getInstance().setDialogBlocking(false);
                        RandomChatManager.getInstance().updateGenderTitle();
                        mDialog.dismiss();
                    }
                }
        );


        // Runs on every way the dialog closes: a row tap, tapping outside or back.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Dialog blocking is cleared on any close, including a cancel that skipped the row
                // handlers.
                RandomChatManager.getInstance().setDialogBlocking(false);

                // The recent screen is reopened only if the dialog was opened from it, no call is
                // active and no ruby shortage alert is showing.
                if (isRecent && CallStateMachine.getInstance().isIdle()
                        && !RandomChatManager.getInstance().isMissingRubiesShowing()) {

                    ChatPreferences.getInstance().setRoundMode(true);
                    context.startActivity(new Intent(context, ChatRecentActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_is_round", true));
                }
            }
        });

        // The dialog window is given the system alert type before show(), so it is shown as a
        // system-level window.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }


    /**
     * Shows the location filter dialog with all, abroad and a local option named after the user's
     * country. Unlike the gender dialog, no choice costs rubies. Its dismiss handler reopens the
     * recent screen under the same three conditions as the gender dialog.
     */
    public static void showLocationChoiceDialog(final Context context, final boolean isRecent) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_chats_loc_choice, null);
        dialog.setView(dialogView);

        final AlertDialog mDialog = dialog.create();
        // One checkbox per option; every handler marks its own and clears the other two.
        final View all = dialogView.findViewById(R.id.all_checkbox);
        final View global = dialogView.findViewById(R.id.global_checkbox);
        final View korea = dialogView.findViewById(R.id.korea_checkbox);

        // Pre-selects from the stored search location; any value other than "LOCAL" or "ABROAD"
        // selects all.
        String searchLocation = RandomChatManager.getInstance().getSearchLocation();

        if (!StringUtils.isEmptyOrNull(searchLocation)) {

            if (searchLocation.equals("LOCAL")) {
                korea.setSelected(true);
            } else if (searchLocation.equals("ABROAD")) {
                global.setSelected(true);
            } else { // LOCATION_ALL
                all.setSelected(true);
            }
        } else { // null or ""

            // With no stored location the local option is pre-selected only for a user whose
            // stored country is "KR"; others start on all.
            if ("KR".equals(SpUtils.getString2("user_country"))) {
                korea.setSelected(true);
            } else {
                all.setSelected(true);
            }
        }

        View allLayout = dialogView.findViewById(R.id.all_layout);
        allLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                all.setSelected(true);
                global.setSelected(false);
                korea.setSelected(false);
                RandomChatManager.getInstance().setSearchLocation("ALL");
                RandomChatManager.getInstance().updateLocationTitle();
                mDialog.dismiss();
            }
        });

        View globalLayout = dialogView.findViewById(R.id.global_layout);
        globalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                all.setSelected(false);
                global.setSelected(true);
                korea.setSelected(false);
                RandomChatManager.getInstance().setSearchLocation("ABROAD");
                RandomChatManager.getInstance().updateLocationTitle();
                mDialog.dismiss();
            }
        });

        // The local row is shown only when the manager knows the user's country; otherwise it is
        // hidden and gets no click handler, so it cannot be chosen.
        String myCountry = RandomChatManager.getInstance().getMyCountry();

        if (StringUtils.isEmptyOrNull(myCountry)) {
            dialogView.findViewById(R.id.korea_layout).setVisibility(View.GONE);
        } else {
            // A Locale built with an empty language and the country code yields the country's
            // display name in the device's default locale.
            String countryName = new Locale("", myCountry).getDisplayCountry();
            ((TextView) dialogView.findViewById(R.id.local_txt)).setText(countryName);
            dialogView.findViewById(R.id.korea_layout).setVisibility(View.VISIBLE);

            View koreaLayout = dialogView.findViewById(R.id.korea_layout);
            koreaLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            all.setSelected(false);
                            global.setSelected(false);
                            korea.setSelected(true);
                            RandomChatManager.getInstance().setSearchLocation("LOCAL");
                            RandomChatManager.getInstance().updateLocationTitle();
                            mDialog.dismiss();
                        }
                    });
        }

        // Unlike the gender dialog, dialog blocking is not touched here; only the recent screen
        // may be reopened.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (isRecent && CallStateMachine.getInstance().isIdle()
                        && !RandomChatManager.getInstance().isMissingRubiesShowing()) {

                    ChatPreferences.getInstance().setRoundMode(true);
                    context.startActivity(new Intent(context, ChatRecentActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_is_round", true));
                }
            }
        });

        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();
    }


    /**
     * True only when both birthday and gender are stored, non-empty and not the literal text
     * "null".
     */
    public static boolean hasProfileInfo() {

        if (SpUtils.contains2("user_birthday") && SpUtils.contains2("user_gender")) {

            String birthday = SpUtils.getString2("user_birthday");
            String gender = SpUtils.getString2("user_gender");

            // The literal "null" string is rejected because a value stored from a null can be
            // saved as that text, so contains2 alone is not enough.
            if (!StringUtils.isEmptyOrNull(birthday) && !birthday.equals("null")
                    && !StringUtils.isEmptyOrNull(gender) && !gender.equals("null")) {
                return true;
            }
        }

        return false;
    }


    /**
     * Requests a paid match and, on success, stores and shows the remaining ruby balance. An empty
     * or null filterGender is sent as "ALL".
     */
    public static void requestMatch(String friendId, String callType, String filterGender) {

        String gender = StringUtils.isEmptyOrNull(filterGender) ? "ALL" : filterGender;

        ChatApi.getInstance().matchRuby(friendId, callType, gender,
                new BaseApi2.ErrorListener<ChatMatchRuby>() {

                    @Override
                    public void onResponse(ChatMatchRuby rsp) {

                        logRCallMessage("matchRuby result: " + rsp.result);

                        // Only result 1000 updates the balance; any other result is just logged.
                        if (rsp.result == 1000) {

                            // remain_ruby is narrowed to int before being stored under "user_ruby"
                            // and shown on the call screen.
                            int remainRuby = (int) rsp.row.remain_ruby;
                            logRCallMessage("matchRuby remain ruby: " + remainRuby);
                            SpUtils.putInt2("user_ruby", remainRuby);
                            ChatCallScreen.getInstance().setRubyText("" + remainRuby);
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {

                        logRCallMessage("matchRuby ERROR: " + code + ".Error: " + msg);

                        // BaseApi2.errorCode ends a running chat (not when idle) and then always
                        // resumes the recent screen.
                        if (code == BaseApi2.errorCode) {

                            if (!CallStateMachine.getInstance().isIdle()) {
                                RandomChatManager.getInstance().endChat(false, "matchRuby. VOLLEY_ERROR.");
                            }

                            BusHelper.postOnMainThread(new ChatRecentResumeEvent());

                        } else if (code == 4053) {

                            // For code 4053 outside random mode, the scheduler's tutor free-end
                            // handling runs; in random mode the code only gets logged.
                            if (!RandomChatManager.getInstance().isRandomMode()) {
                                CallTaskScheduler.getInstance().onTutorFreeEnd();
                            }
                        }
                    }
                });
    }


    /**
     * Removes one [start] marker and the first [end] marker after it, and colours the text between
     * them green. With no [start], the input is returned unstyled and any [end] stays in the text.
     * A [start] needs a following [end].
     */
    public static SpannableString styleMarkedText(String input) {

        // Index of the marker in the original text; because only text before it is kept as-is, it
        // is also the span start in the final text.
        int start = input.indexOf("[start]");
        SpannableString ss;

        if (start < 0) {
            ss = new SpannableString(input);
        } else {
            // Example: "a[start]bc[end]d" gives start 1 and temp "abc[end]d".
            String temp = input.substring(0, start) + input.substring(start + "[start]".length(), input.length());
            // End is found in temp, after [start] was removed, so it already lines up with the
            // final text: here end is 3.
            int end = temp.indexOf("[end]");
            // Removing [end] leaves "abcd"; nothing before end shifts, so the span 1 to 3 covers
            // "bc".
            input = temp.substring(0, end) + temp.substring(end + "[end]".length(), temp.length());
            ss = new SpannableString(input);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the green
            // span.
            ss.setSpan(new ForegroundColorSpan(app.getResources().getColor(R.color.bridge_green)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }


    /**
     * True while either the outgoing or the incoming call activity reports itself active.
     */
    public static boolean isInZalraVel() {
        return InZalraVelActivity.isActive() || IncomingZalraVelActivity.isActive();
    }


    /**
     * Shows a tutor dialog whose web view loads the manual or the lesson page depending on type,
     * sized to a share of the stored display size. Any other type loads no page.
     */
    public static void showTutorDialog(Context context, String title, String type) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) app
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_tutor_class, null);
        dialog.setView(dialogView);

        final AlertDialog mDialog = dialog.create();

        // The layout's own title stays when title is empty or null.
        if (!StringUtils.isEmptyOrNull(title)) {
            TextView titleTxt = (TextView) dialogView.findViewById(R.id.title);
            titleTxt.setText(title);
        }

        final RelativeLayout searchingLayout = (RelativeLayout) dialogView.findViewById(R.id.searching_layout);
        final WebView webView = (WebView) dialogView.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled so the tutor pages can run their scripts in the web view.
        settings.setJavaScriptEnabled(true);

        // Only the manual type sets manualTutorOpen; the lesson type leaves it as it is.
        if ("manual".equals(type)) {
            webView.loadUrl("http://www.tutorsite.example/tutor_manual");
            ChatUtils.manualTutorOpen = true;
        } else if ("lesson".equals(type)) {
            webView.loadUrl("http://www.tutorsite.example/tutor_lesson");
        }

        // The searching indicator stays visible until a page finishes loading, then the web view
        // replaces it.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                searchingLayout.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // OK closes the dialog; for the manual type it first clears manualTutorOpen and opens the
        // recent screen in round mode.
        LinearLayout ok = (LinearLayout) dialogView.findViewById(R.id.ok_layout);

        ok.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // type is read inside the listener, so it must stay effectively final, as
                        // it does here.
                        if ("manual".equals(type)) {
                            ChatUtils.manualTutorOpen = false;
                            app.startActivity(new Intent(app, ChatRecentActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .putExtra("extra_is_round", true));
                        }
                        mDialog.dismiss();
                    }
                });

        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.show();

        // Width and height come from stored display sizes: 1080 by 1920 gives 972 by 1536. Missing
        // values give a 0 size.
        int width = (int) (SpUtils.getInt2("display_width") * 0.9);
        int height = (int) (SpUtils.getInt2("display_height") * 0.8);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The current attributes are copied and only width, height and dim changed, so the rest of
        // the window setup is kept; this runs after show(), once the window exists.
        params.copyFrom(mDialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;
        params.dimAmount = 0.6f;
        mDialog.getWindow().setAttributes(params);
        mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        mDialog.getWindow().setGravity(Gravity.CENTER);
    }


    /**
     * True only when the stored tutor status equals TutorProfileFragment.statusConfirm; a missing
     * status reads as "" and gives false.
     */
    public static boolean isTutorEnabled() {

        return TutorProfileFragment.statusConfirm.equals(SpUtils.getStringOrDefault("tutor_status", ""));
    }


    /**
     * Sends the status only when it differs from the last one sent.
     */
    public static void setCallStatus(String status) {
        updateCallStatus(status, false);
    }


    /**
     * Maps SIP state names to the server's terms and sends the result when it differs from the
     * last sent tag or force is true. Example: "StreamsRunning" becomes "call"; if the last tag is
     * already "call" and force is false, no request goes out.
     */
    public static void updateCallStatus(String status, boolean force) {

        // Only these two names are mapped; every other status is sent as given.
        if (status.equals("StreamsRunning")) {
            status = "call";
        } else if (status.equals("Released")) {
            status = "idle";
        }

        // The last sent status is kept as the manager's push tag, which is what stops repeated
        // sends of the same state.
        if (!status.equals(RandomChatManager.getInstance().getPushTag()) || force) {

            // The tag is updated before the request, so it records the status even if the request
            // later fails.
            RandomChatManager.getInstance().setPushTag(status);

            ChatApi.getInstance().updateSipState(status, new BaseApi2.ErrorListener<CommonBase>() {

                @Override
                public void onResponse(CommonBase rsp) {
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
        }
    }


    /**
     * Ends the call with a reason chosen by the flag, then sets the manager's extra flag in both
     * cases.
     */
    public static void handleCallTimeout(boolean isSipTimeout) {

        if (isSipTimeout) {
            endRCall("!!! SIP state timeout !!!");
        } else {
            endRCall("!!! Callee not registered !!!");
        }

        // Set after endRCall in both branches.
        RandomChatManager.getInstance().setExtraFlag(true);
    }


    /**
     * Records the start time, then fetches the SIP server list and pings every listed domain.
     */
    public static void fetchSipServers() {

        // The elapsed-realtime clock is used, so the start time is unaffected by wall-clock
        // changes.
        RandomChatManager.getInstance().setStartTime(SystemClock.elapsedRealtime());

        ChatApi.getInstance().getSipServerList(new BaseApi2.ErrorListener<SipServers>() {

            @Override
            public void onResponse(SipServers rsp) {

                // Only result 1000 with a non-null server list is used; an empty list yields an
                // empty ping list.
                if (rsp.result == 1000 && rsp.row.sip_servers != null) {

                    int count = rsp.row.sip_servers.size();
                    List<String> servers = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        servers.add(rsp.row.sip_servers.get(i).domain);
                    }

                    // Domains are passed in the server's order; pinging them is left to
                    // ServerManager.
                    ServerManager.pingDomains(servers);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }


    /**
     * Sends the call end state of the given type; nothing is done with the response or error.
     */
    public static void sendCallEvent(String type) {

        ChatApi.getInstance().endCallState(type, new BaseApi2.ErrorListener<CommonBase>() {

            @Override
            public void onResponse(CommonBase rsp) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }


    /**
     * Uploads the given log text under a name built from the registered phone number and the
     * current date and time.
     */
    public static void sendCallLog(String content) {

        String dateTime = DateFormat.getDateTimeInstance().format(new Date());
        // The date part uses the default locale's format, so the name varies with the device's
        // language settings.
        String fileName = SpUtils.getString2("registered_phone") + "_" + dateTime;

        ChatApi.getInstance().uploadLog(fileName, content, new BaseApi2.ErrorListener<CommonBase>() {

            @Override
            public void onResponse(CommonBase rsp) {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }


    /**
     * Clears the call-in-progress flag, resumes music playback and marks the service as not
     * connected.
     */
    public static void resetCallInProgress() {
        LinphoneManager.getInstance().setIsCallInProgress(false);
        TelephonyAudioHelper.resumeMusic();
        LinphoneService.setFlag_connected(false);
    }


    /**
     * Registers the listener, restarts the Linphone service and marks the user as on the phone.
     * Bluetooth SCO is turned on in the runnable passed to the restart helper.
     */
    public static void initializeLinphone(Context context, LinphoneSimpleListener listener) {

        logRCallMessage("ChatUtils initializeLinphone");
        // Removing before adding keeps a repeated call from registering the same listener twice.
        LinphoneManager.removeListener(listener);
        LinphoneManager.addListener(listener);

        // The SCO setting is applied from the runnable handed to the restart helper, not right
        // after this call.
        LinphoneServiceRestarter.restartService(context, new Runnable() {

            @Override
            public void run() {
                TelephonyAudioHelper.setBluetoothScoEnabledByUser(true);
            }
        });

        // Runs right after the restart is requested, without waiting for the runnable.
        LinphoneManager.getInstance().changeStatusToOnThePhone();
    }


    /**
     * Reverses initializeLinphone: unregisters the listener, turns Bluetooth SCO off, clears
     * call-in-progress and sets the status back to online.
     */
    public static void releaseLinphone(LinphoneSimpleListener listener) {

        LinphoneManager.removeListener(listener);

        // Disable bluetooth
        TelephonyAudioHelper.setBluetoothScoEnabledByUser(false);

        // Cleared here as in resetCallInProgress, but music is not resumed in this method.
        LinphoneManager.getInstance().setIsCallInProgress(false);

        // Revert to online status
        LinphoneManager.getInstance().changeStatusToOnline();
    }


    /**
     * Starts the log service only if it is not running and stops it only if it is, so a repeated
     * call with the same flag does nothing.
     */
    public static void toggleLogService(Context context, boolean show) {

        // The same "random_call" key type goes on both intents, matching the type logEventWithTag
        // posts.
        if (show && !LogService.running) {
            context.startService(new Intent(context, LogService.class).putExtra("key_type", "random_call"));
        } else if (!show && LogService.running) {
            context.stopService(new Intent(context, LogService.class).putExtra("key_type", "random_call"));
        }
    }


    /**
     * Debug is on in a debug build, with the debug window preference, or with the force_dev
     * preference.
     */
    public static boolean isDebugEnabled() {

        return app.isDebugBuild() || SpUtils.getBoolean2("enable_debug_window")
                || SpUtils.getBoolean2("force_dev");
    }


    /**
     * Shows the block warning at most once: the key is written before the dialog, so later calls
     * find it and skip.
     */
    public static void showBlockWarning(Context context) {

        // Only the presence of the key is checked, not its value.
        if (!SpUtils.contains2("chat_block_warning")) {
            SpUtils.putBoolean2("chat_block_warning", true);

            // The first text is formatted with the user's name and red-highlighted; the second
            // goes through styleMarkedText for green markers.
            SpannableString spannable = AppUtils.highlightRedText(
                    String.format(context.getString(R.string.chat_block_warning_dialog_text1),
                            SpUtils.getString2("user_name")));

            // The confirm listener does nothing, so the button just closes the dialog.
            DialogHelper.showSpannableDialog(context, context.getString(R.string.setting_detail_noti),
                    spannable, styleMarkedText(context.getString(R.string.chat_block_warning_dialog_text2)),
                    new View.OnClickListener() {
                        public void onClick(View view) {
                        }
                    }, null, true, true);
        }
    }


    /**
     * Answers the first call in IncomingReceived state, with video and low-bandwidth options
     * chosen from the remote offer, preferences and connection quality. Nothing is answered when
     * no such call exists.
     */
    public static void answerCall(Context context) {

        logRCallMessage("Answer CALL");

        // With the manager up but no calls, the in-call icon is refreshed for the current call.
        if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
        }

        // Stays null unless an incoming call is found, which skips everything below.
        LinphoneCall call = null;

        // Calls are only scanned while the core exists and the manager is not destroyed.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            for (LinphoneCall lc : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
                // The first call in the incoming state is taken; later ones are ignored.
                if (LinphoneCall.State.IncomingReceived == lc.getState()) {
                    call = lc;
                    break;
                }
            }
        }

        if (call != null) {
            // Accepting needs a live manager with at least one call; otherwise only the in-call
            // icon is refreshed.
            if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() != 0) {

                // Checked once here and used below to decide low-bandwidth mode.
                boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(context);

                // Fresh default parameters from the core; only the video and bandwidth fields are
                // changed below.
                LinphoneCallParams params = LinphoneManager.getLc().createCallParams(null);

                // Video is accepted only when the remote side offers it and the preferences allow
                // automatic video acceptance; in every other case it is off.
                if (call != null && call.getRemoteParams() != null && call.getRemoteParams().getVideoEnabled()
                        && LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
                    params.setVideoEnabled(true);
                } else {
                    params.setVideoEnabled(false);
                }

                // A connection not judged high bandwidth enables the low-bandwidth option and logs
                // that it did.
                if (isLowBandwidthConnection) {
                    params.enableLowBandwidth(true);
                    Log.d(TAG, "Low bandwidth enabled in call params");
                }

                // acceptCallWithParams reports whether the accept went through.
                if (!LinphoneManager.getInstance().acceptCallWithParams(call, params)) {

                } else {

                    LinphoneCallParams remoteParams = call.getRemoteParams();

                    if (remoteParams != null && remoteParams.getVideoEnabled()
                            && LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
                    }
                }
            } else {
                // Reached when the manager is gone or the core reports no calls; the icon is
                // refreshed for the current call.
                LinphoneService.instance().refreshIncallIcon(LinphoneManager.getLc().getCurrentCall());
            }
        }
    }


    /**
     * Shows the premium no-internet dialog once, the first time voice is not yet active.
     */
    public static void showPremiumIfNeeded(Context context) {

        // The flag is set before the dialog is shown, so later calls skip it while the flag stays
        // true.
        if (!BridgeApplication.getInstance().isVoiceActive()) {
            BridgeApplication.getInstance().setVoiceActive(true);
            PremiumCallManager.showNoInternetDialog(context);
        }
    }
}
