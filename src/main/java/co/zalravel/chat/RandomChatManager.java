/*
 * Coordinates one random voice-chat session as a process-wide singleton. It calls the chat server
 * to enter, find a partner, end a call, exit, ping, rate and report, and hands each matched
 * partner to the SIP stack through Linphone. setEnter is the gate: entering calls enter2, which
 * schedules requestNext, and requestNext keeps rescheduling itself until the server reports a
 * match; the match then fills the partner fields and places or awaits a call. endChat, the push
 * handlers and the ping loop lead back into requestNext, and leaving cancels every timer. All
 * delayed work runs on one main-looper Handler, and the flags checked by isNextBlocked keep
 * requests from overlapping. init and setActivity must supply a context and an activity before
 * setEnter(true), because the enter and leave paths use both directly.
 */
package co.zalravel.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.ChatCountUpdateEvent;
import co.zalravel.bus.event.ChatRecentCloseEvent;
import co.zalravel.bus.event.EndRandomCallEvent;
import co.zalravel.bus.event.ReportSuccessEvent;
import co.zalravel.data.model.ChatEnter;
import co.zalravel.data.model.ChatExit;
import co.zalravel.data.model.ChatNext;
import co.zalravel.data.model.ChatPing;
import co.zalravel.data.model.ChatRating;
import co.zalravel.data.model.ChatReport;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.UserInfo;
import co.zalravel.dev.SecretActivity;
import co.zalravel.pcall.InPcallFragment;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.CallNotifications;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StarRatingImages;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.ChatRecentActivity;
import co.zalravel.ui.activity.ChattingPurchaseActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.adapter.RecentListAdapter;
import co.zalravel.ui.fragment.ChatFragment;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.android.volley.Response;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.linphone.LinphoneManager;

/**
 * Holds the current partner's profile, the server-supplied prices and delays, and the session
 * flags. A new match overwrites the partner fields, and leaving clears only the ids and flags.
 */
public class RandomChatManager {
	private final String logTag = RandomChatManager.class.getSimpleName();

	/**
	 * Created lazily by getInstance. Only getInstance is synchronized; every other field is read
	 * and written without locking.
	 */
	private static RandomChatManager instance = null;
	
	private final BridgeApplication app;

	// 데이터 요소
	private String otherId;
	/**
	 * Partner's client id from the match row. The profile dialogs pass it to the profile-settings
	 * intent.
	 */
	private String clientId;
	private String appVersion;
	private String otherName;
	private String otherCountry;
	private com.google.gson.JsonArray images;
	private com.google.gson.JsonArray imagesIcon;
	private String otherGender;
	private float rating;
	private float userRating;
	private int remainRuby;
	private String job;
	private String school;
	private String aboutMe;
	private float distance;
	private float cityX;
	private float cityY;
	private String group;
	private String birth;
	private com.google.gson.JsonArray fbLikes;
	/**
	 * Id of the current match. onEndCallPush and onExitPush act only on a push carrying this same
	 * id, and they null it so a repeated push for that match does nothing.
	 */
	private String matchedId;
	/**
	 * Read from the enter response in random mode and animated on the call screen.
	 */
	private int totalMatchCount;
	
	/**
	 * Ruby prices for the two tutor modes, copied from the enter response.
	 */
	private int rubyIntermediate;
	private int rubyAdvanced;
	/**
	 * Wait times for the two tutor modes. The enter response sends them in seconds and they are
	 * stored in milliseconds, so 30 becomes 30000.
	 */
	private int intermediateDelayMs;
	private int advancedDelayMs;
	
	private String statusSub;
	private String statusText;

	// 플래그
	private boolean isEnter;
	/**
	 * Makes initCallScreen run the Linphone initialization only on its first call.
	 */
	private boolean initialized = false;
	/**
	 * True when this side places the call. The checkNext runnable does not request a new partner
	 * while it is set, and requestNext and the leave path clear it.
	 */
	private boolean doCall = false;
	/**
	 * True while a nextChat request is outstanding. It makes isNextBlocked return true, and
	 * setSearchGender uses it to cut the current search short.
	 */
	private boolean nextInProgress = false;
	/**
	 * True while the scheduleNextAfterDelay retry is queued. It is cleared when that runnable
	 * fires, when cancelNextDelay runs, and on each setEnter call.
	 */
	private boolean nextPending = false;
	private boolean isFriend;
	/**
	 * Set from the server's matched flag. While true, isNextBlocked stops further partner
	 * requests.
	 */
	private boolean matched = false;
	private boolean autoSpeakerMode = true;
	private boolean proximityEnabled = false;
	private boolean speakerOffPreferred;
	private boolean reservedFlag = false;
	private boolean alarmWakeLockDisabled = false;
	/**
	 * While true, showRecentIfIdle does not open the recent list. Every way of closing the profile
	 * dialog clears it.
	 */
	private boolean dialogBlocking = false;
	/**
	 * True while a wired headset is plugged in. In that state toggleSpeaker does nothing and
	 * setSpeakerMode ignores requests to turn the speaker on.
	 */
	private boolean speakerPlugged = false;
	private boolean chattingFlag = false;
	/**
	 * True while the missing-rubies dialog is up. isNextBlocked reads it, so no partner is
	 * requested until the dialog is answered.
	 */
	private boolean missingRubiesShowing = false;
	/**
	 * Set by setSpeakerMode when a Bluetooth headset is available. It suppresses the toggle
	 * toasts, and setSpeakerBlocked uses it to decide when to restore the speaker.
	 */
	private boolean speakerBlocked = false;
	private boolean bluetoothLinked = false;
	/**
	 * requestNext sets it to true before each nextChat request. setSearchGender and
	 * setSearchLocation set it to false before ending, so the outstanding no-match response
	 * schedules no retry and the retry queued by endChat takes over.
	 */
	private boolean refreshOnNext = true;
	/**
	 * When true, leaving skips the single showPopup(false) call and resets the flag.
	 */
	private boolean skipBack = false;
	/**
	 * Set by handlePushEnd when the end push came from the current partner.
	 */
	private boolean pushFromOther = false;
	/**
	 * Copied from the enter response's log_save value.
	 */
	private boolean logSave = false;
	private boolean extraFlag = false;
	private boolean secondaryFlag = false;
	/**
	 * flushLog sends the buffered log only while this is true. It is reset after sending unless
	 * keepPending is also true.
	 */
	public boolean pendingDialog = false;

	// 타임스탬프 & 시간
	private long lastPollMs = 0;

	/**
	 * Set when enter2 starts. onConnected reports the seconds until the first connection and then
	 * zeroes it, so only the first connection of an entry is reported.
	 */
	private long connectStartMs = 0;
	/**
	 * Set on each connection. exitChat and onSwipe report the elapsed time in buckets and zero it.
	 */
	private long nextStartMs = 0;

	/**
	 * Incremented by every onSwipe call. exitChat reports it in buckets and resets it to 0.
	 */
	private int swipeCount = 0;
	private long startTime;
	private long lastTimestamp;

	// 지연 시간
	private float nextAgainSeconds;
	/**
	 * Like nextAgainSeconds above, these are replaced only when the enter response carries a
	 * non-zero value, so a zero keeps the earlier setting.
	 */
	private float logAfterPushSeconds;
	private float sipConnectionTimeout;

	// 매칭 & 오디오 설정
	private String otherGenderFilter;
	/**
	 * Compared against the three mode constants below by isRandomMode, isEnIntermediateMode and
	 * isEnAdvancedMode.
	 */
	private String chatMode;

	// 기타
	private String logBuffer = null;
	private String pushTag;
	private String myCountry;
	private String connectMessage;
	
	/**
	 * Supplied by init. Dialogs, toasts and activity launches all use it.
	 */
	private Context context;

	/**
	 * Current audio route as last set by setSpeakerMode: true means speaker, false means receiver.
	 */
	private boolean speakerOn;

	// SIP 구성
	private String rcallId;
	/**
	 * SIP password from the enter response. connectSip uses it together with rcallId and
	 * otherDomain.
	 */
	private String rcallPw;
	private String otherDomain;
	/**
	 * When empty or null, entering schedules a state check instead of calling enter2.
	 */
	private String sipParam;
	
	// Activity
	private Activity activity;

	/**
	 * When true, flushLog leaves pendingDialog set after sending.
	 */
	public boolean keepPending = false;

	/**
	 * Cached search filters. Null means requestNext reloads the value from preferences.
	 */
	private String searchGender = null;
	private String searchLocation = null;

    /**
     * Passed to the Linphone initialization the first time a call screen is needed.
     */
    private ChatFragment callFragment = null;
    private Runnable checkNextRunnable;
    /**
     * One main-looper handler for every delayed runnable, so removeCallbacks on a stored runnable
     * cancels it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * These runnables are kept in fields so the matching cancel methods can remove them from the
	 * handler.
	 */
	private Runnable nextDelayRunnable;
	private Runnable profileDialogRunnable;
	private Runnable apiEndRunnable;
	private Runnable autoEnterRunnable;
	private Runnable nextAfterReviewRunnable;
	private Runnable pingRunnable;
	private Dialog profileDialog = null;
	private Dialog inactiveDialog = null;

	private final long pollDelayMs = 2000L;

	/**
	 * Mode names that setChatMode receives and the is...Mode methods compare against.
	 */
	public static String chatModeRandom = "random";
	public static String chatModeEnIntermediate = "en_intermediate";
	public static String chatModeEnAdvanced = "en_advanced";

    /**
     * Lazily creates the single instance, which reads BridgeApplication's instance in its
     * constructor.
     */
    public static synchronized RandomChatManager getInstance() {
        if(instance == null) {
            instance = new RandomChatManager();
        }

        return instance;
    }
    
    private RandomChatManager() {
    	this.app = BridgeApplication.getInstance();
    }

	/**
	 * Must run before any session work, because context and callFragment are used without null
	 * checks later.
	 */
	public void init(ChatFragment fragment, Context context) {
		this.callFragment = fragment;
		this.context = context;
	}

	/**
	 * Has three branches: first entry starts a session, a repeated entry while idle restarts the
	 * search, and leaving tears everything down. Any other combination only logs and clears
	 * nextPending.
	 */
	public void setEnter(boolean isEnter, String from) {
		ChatUtils.logRCallMessage("\nsetEnter: " + isEnter + " - " + this.isEnter);
		ChatUtils.logEvent("From: " + from, true);
		// Cleared on every call, so a retry still queued no longer blocks the next request.
		nextPending = false;

		// First entry: the log buffer, match flag and state machine are reset before the session
		// starts.
		if(isEnter && !this.isEnter) {		// 진입
			logBuffer = null;
			this.isEnter = true;
			matched = false;
			CallStateMachine.getInstance().reset();

			ChatCallScreen.getInstance().setSearching(true);

			// Without a SIP parameter a state check is scheduled instead of calling enter2. The
			// server login waits for that check.
			if (StringUtils.isEmptyOrNull(sipParam)) {
				CallTaskScheduler.getInstance().scheduleStateCheck();
			} else {
				enter2(); 			// 세션 시작
			}

			Runnable showContentRunnable = new Runnable() {
				@Override
				public void run() {
					if (RandomChatManager.this.isEnter) {
						ChatCallScreen.getInstance().startAnimations(true);
					}
				}
			};
			// The animations start one second later and only if the user is still entered by then.
			handler.postDelayed(showContentRunnable, 1000);

			skipBack = false;
			CallStateMachine.getInstance().setSwipeFlag(false);
			// Swiping between pages is turned off while searching.
			ChatFragment.getInstance().setPagingEnabled(false);

			Runnable r3 = new Runnable() {
					@Override
					public void run() {
						if(RandomChatManager.this.isEnter) {
							RandomChatManager.this.refreshState();
						}
					}
				};

			// The tutor layout is refreshed one second later and only if the user is still
			// entered.
			handler.postDelayed(r3, 1000);
			ChatUtils.logEvent("idle", true);
		} else if(isEnter && this.isEnter && CallStateMachine.getInstance().isIdle()) {
			// Already entered and idle: enter2 is not called again, and a new partner request is
			// queued to run after the one-second animation delay.
			matched = false;

			ChatCallScreen.getInstance().setSearching(true);

			Runnable showContentRunnable = new Runnable() {
				@Override
				public void run() {
					if (RandomChatManager.this.isEnter) {
						ChatCallScreen.getInstance().startAnimations(true);
						requestNext("setEnter. (enter && isEnter) = true");
					}
				}
			};
			handler.postDelayed(showContentRunnable, 1000);

			skipBack = false;
			CallStateMachine.getInstance().setSwipeFlag(false);

			Runnable r3 = new Runnable() {
				@Override
				public void run() {
					if (RandomChatManager.this.isEnter) {
						RandomChatManager.this.refreshState();
					}
				}
			};
			handler.postDelayed(r3, 1000);
		} else if(!isEnter && this.isEnter) { 		// 백
			// Leaving cancels every scheduled call task first, so none of them fires after the
			// session is gone.
			CallNotifications.cancelCallNotification(2);
			CallTaskScheduler.getInstance().cancelNextCheck();
			CallTaskScheduler.getInstance().cancelMatchRetry();
			CallTaskScheduler.getInstance().cancelPriceToast();
			CallTaskScheduler.getInstance().cancelTutorFreeEnd();
			CallTaskScheduler.getInstance().cancelCallEndCheck();
			CallTaskScheduler.getInstance().cancelStateCheck();
			CallTaskScheduler.getInstance().cancelSwitch();
			CallTaskScheduler.getInstance().cancelBandwidthLog();
			CallTaskScheduler.getInstance().cancelEndStateCheck();
			CallTaskScheduler.getInstance().cancelCallTimeout();
			CallTaskScheduler.getInstance().cancelDoCallWait();
			CallTaskScheduler.getInstance().cancelPending();
			CallTaskScheduler.getInstance().cancelIdleLog();
			RandomChatManager.getInstance().clearDoCall();

			// The state machine's own next check is cancelled separately from the scheduler's.
			CallStateMachine.getInstance().cancelNextCheck();

			ChatCallScreen.getInstance().setTutorLayoutVisible(false);
			ChatCallScreen.getInstance().setRatingButtonEnabled(false);
			ChatCallScreen.getInstance().hideVideo();

			ChatUtils.logRCallMessage("nextMatched: " + matched);
			// When matched, the call is ended with exitChat=true. exitChat then runs only after
			// the server answers result 1000 or error 4052 for the end call.
			if(matched) { // 매칭 상태면 종료
				ChatUtils.endRCall("!isEnter");
				endChat(false, "setEnter: false. Matched!", true);
			} else { // 매칭 상태가 아닌 경우
				exitChat();
			}

			// Hides the tutor extra layout that refreshState may have shown.
			if(ChatUtils.isTutorEnabled() && !RandomChatManager.getInstance().isRandomMode()) {
				ChatCallScreen.getInstance().setExtraLayoutVisible(false);
				CallTaskScheduler.getInstance().cancelHide();
			}
			// Timers are cancelled first, then the session flags and ids are cleared, so a later
			// requestNext is blocked by !isEnter.
			resetChatState();
			dialogBlocking = false;
			this.isEnter = false;
			matched = false;
			matchedId = null;
			otherId = null;
			missingRubiesShowing = false;
			nextInProgress = false;
			nextPending = false;
			// Undoes the keep-screen-on flag that enter2 added on a successful entry.
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Routes audio back to the receiver without writing the speaker preferences, because
			// both preference arguments are false.
			setSpeakerMode(false, false, "setEnter", false);

			// 전화 끝나고 1.5초 후에 실행
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if(CallStateMachine.getInstance().isIdle()) {
						CallNotifications.cancelCallNotification(2);
					}
				}
			};

			// Cancels the call notification again 1.5 s later, but only if the state machine is
			// idle by then.
			handler.postDelayed(r, 1500);
			CallTaskScheduler.getInstance().cancelNoCredit();
			// skipBack suppresses the popup call once and is then reset.
			if(!skipBack) {
				showPopup(false);
			} else {
				skipBack = false;
			}
			// Sends any buffered call log before the session ends.
			flushLog();
		}
	}
	
	/**
	 * Sends the buffer only when pendingDialog is set and something was logged. In every case the
	 * buffer is dropped afterwards.
	 */
	public void flushLog() {
		if(pendingDialog && logBuffer != null) {
			ChatUtils.sendCallLog(logBuffer);
			if(!keepPending) {
				pendingDialog = false;
			}
			CallTaskScheduler.getInstance().cancelDelayedCall();
		}
		logBuffer = null;
	}
	
	/**
	 * The tutor extra layout is shown and its hide task scheduled only when tutor mode is enabled
	 * and the mode is not random; otherwise it is hidden.
	 */
	public void refreshState() {
		// Show the tutor extra layout only outside random mode
		if(ChatUtils.isTutorEnabled() && !RandomChatManager.getInstance().isRandomMode()) {
			ChatCallScreen.getInstance().setExtraLayoutVisible(true);
			ChatCallScreen.getInstance().setConnectionResult(true);
			CallTaskScheduler.getInstance().scheduleHide();
		} else {
			ChatCallScreen.getInstance().setExtraLayoutVisible(false);
			CallTaskScheduler.getInstance().cancelHide();
		}
	}
	
	// api를 호출해서 전화를 걸 수 있는 준비를 함(로그인)
	public void enter2() {
		// Logs in to the chat server. On result 1000 it stores prices and delays, updates the
		// header for the current mode, and then either shows the update or blocked dialog or
		// starts the session and schedules the first partner request.
		connectStartMs = System.currentTimeMillis();

		// Debug builds open the log popup at the start of every entry.
		if(ChatUtils.isDebugEnabled()) {
			showPopup(true);
		}

		ChatApi.getInstance().enterChat(new BaseApi2.ErrorListener<ChatEnter>() {
			@Override
			public void onResponse(ChatEnter response){
				if(response.result == 1000){
					// Ruby price configuration
					SpUtils.putInt2("chat_report_cnt", response.row.report_cnt);
					SpUtils.putInt2("chat_report_daily_free", response.row.ruby_report_daily_free);
					SpUtils.putInt2("chat_ruby_report", (int) response.row.ruby_report);
                    SpUtils.putInt2("chat_ruby_gender", (int) response.row.ruby_select_gender);
                    SpUtils.putInt2("chat_ruby_add_friend", (int) response.row.ruby_accept_friend);
                    SpUtils.putInt2("rating_after_second", response.row.rating_after_second);
					SpUtils.putLong2("chat_match_ruby_delay", (long) response.row.match_ruby_delay);
					int nextMinDelay = response.row.next_min_delay;
					// A zero next_min_delay leaves the previously stored value in place.
					if(nextMinDelay != 0) {
						SpUtils.putLong2("chat_next_min_delay", (long) nextMinDelay);
					}
                    if(response.row.next_again_second != 0) {
                        nextAgainSeconds = response.row.next_again_second;
                    }
                    if(response.row.log_after_push_second != 0) {
                        logAfterPushSeconds = response.row.log_after_push_second;
                    }
					if(response.row.sip_connection_timeout != 0) {
                        sipConnectionTimeout = response.row.sip_connection_timeout;
                    }
					logSave = response.row.log_save;

                    //Tutor credit
                    SpUtils.putFloat2("tutor_credit", response.row.tutor_credit);
                    // Formats the credit with two decimals, so 3.5 is shown as 3.50.
                    ChatCallScreen.getInstance().setScoreText(String.format("%.2f", response.row.tutor_credit));
					ChatUtils.logRCallMessage("\ntutor credit: ");

					// Show appropriate layout based on chat mode
					if(isRandomMode()) {
						// Random mode: show the total match count, hide tutor stats
						ChatCallScreen.getInstance().setMatchLayoutVisible(false);
						ChatCallScreen.getInstance().setTutorLayoutVisible(false);
						totalMatchCount = response.row.total_match_count;
						ChatCallScreen.getInstance().animateRubyAmount(totalMatchCount);
						ChatCallScreen.getInstance().setRatingText(app.getString(R.string.fragment_random_call_record));
					} else {
						// En Intermediate/Advanced mode: show tutor stats
						ChatCallScreen.getInstance().setMatchLayoutVisible(false);
						ChatCallScreen.getInstance().setTutorLayoutVisible(true);
						ChatCallScreen.getInstance().setCount1(response.row.enter_tutor_count);
						ChatCallScreen.getInstance().setCount2(response.row.enter_student_count);
					}

					Log.d(logTag, "Enter. extra_profile_required: " + response.row.extra_profile_required);
					// When the server asks for extra profile data, nothing more happens here
					// beyond a log line.
					if(!response.row.extra_profile_required) {
						ChatUtils.logRCallMessage("SIP(param):\n" + sipParam + "\n");
						ChatUtils.logRCallMessage("Enter RandomCall: "
								+ "ID: " + response.row.rcall_id + "\n"
								+ "Domain: " + response.row.rcall_domain + "\n");
						if (!TelephonyAudioHelper.isWifiConnected()) {
							TelephonyAudioHelper.getNetworkGeneration();
						}
						// An empty min_version never forces an update. Otherwise a negative
						// compareVersions(current, min) result shows the update dialog instead of
						// entering.
						boolean needsUpdate = false;
						String minVersion = response.row.min_version;
						if (!StringUtils.isEmptyOrNull(minVersion)) {
							String curVersion = app.getAppVersion();
							needsUpdate = AppUtils.compareVersions(curVersion, minVersion) < 0;
						}

						// Priority order: a required update first, then a block, then the normal
						// entry.
						if(needsUpdate) {
							showUpdateDialog();
						} else if(response.row.blocked) {
							SpUtils.putBoolean2("user_blocked", true);
							showBlockedDialog(response.row.blocked_days);
						} else {
							SpUtils.putBoolean2("user_blocked", false);

							// -------- Enter 시작 -------- //

							loadUserInfo();

							// Cleared again by setEnter(false).
							activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

							// These credentials are what connectSip registers with once a partner
							// is matched.
							rcallId = response.row.rcall_id;
							rcallPw = response.row.rcall_pw;

							final boolean blockedWarning = response.row.blocked_warning;

							int inactiveUserDays = response.row.inactive_user_days;
							final int rewardRuby = response.row.inactive_reward_ruby;
							long now = System.currentTimeMillis();

							// Shows the returning-user reward dialog only when inactive_user_days
							// and the reward are both positive and the last entry is older than
							// that many days. With 7 days the limit is 604,800,000 ms; the 24L
							// keeps that product in long arithmetic. With no stored last entry the
							// default is now, so the gap is 0 and a first entry never qualifies.
							if (now - SpUtils.getLongOrDefault("chat_last_enter", now) > inactiveUserDays * 24L * 60 * 60 * 1000 && inactiveUserDays > 0 && rewardRuby > 0) {
								String chatGreeting = String.format(context.getString(R.string.chat_greeting), SpUtils.getString2("user_name"));
								String msg = String.format(context.getString(R.string.chat_come_back_dialog_text), String.valueOf(rewardRuby));
								SpannableString spannable = AppUtils.highlightRedText(msg);
								String okMsg = context.getString(R.string.ok);
								inactiveDialog = DialogHelper.showTextFeedbackDialog(context, chatGreeting, spannable, okMsg, new DialogHelper.DialogActionListener() {
									@Override
									public void onAction(Dialog dialog, View button) {
										// The dialog passes its text field as the button view. The
										// reply text is sent, and the dialog closes on result
										// 1000.
										EditText editText = (EditText)button;
										if(editText != null) {
											String text = editText.getText().toString();
											ChatApi.getInstance().inactiveReply(text, new BaseApi2.ErrorListener<CommonBase>() {
												@Override
												public void onResponse(CommonBase response) {
													if(response.result == 1000) {
														inactiveDialog.dismiss();
													}
												}

												@Override
												public void onError(int errorCode, String message) {
													if(errorCode == BaseApi2.errorCode) {
														ChatUtils.showPremiumIfNeeded(context);
													} else if(errorCode == 4058) {
														// Error 4058 shows a toast saying the reward was
														// already received, then closes the dialog.
														String toastMsg = String.format(context.getString(R.string.chat_inactive_ruby_already_received), String.valueOf(rewardRuby));
														Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
														inactiveDialog.dismiss();
													}
												}
											});
										}
									}
								}, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// The first partner request waits until the dialog is
										// dismissed, so the search does not start behind it.
										if (blockedWarning) {
											ChatUtils.showBlockWarning(context);
										}
										showRecentIfIdle();
										requestNext("inactive dialog dismiss");
									}
								}, true);
							} else {
								if (blockedWarning) {
									ChatUtils.showBlockWarning(context);
								}
								// Without the dialog, the recent list is offered after 7 s and the
								// first partner request runs after 1.5 s. The stored
								// autoEnterRunnable lets cancelAutoEnter remove the 7 s task.
								if(autoEnterRunnable == null) {
									autoEnterRunnable = new Runnable() {
										@Override
										public void run() {
											showRecentIfIdle();
										}
									};
								}
								handler.postDelayed(autoEnterRunnable, 7000);
								Runnable r = new Runnable() {
									@Override
									public void run() {
										requestNext("enter()");
									}
								};
								handler.postDelayed(r, 1500);
							}
							// Stamped after the inactivity check, so the next entry measures its
							// gap from this one.
							SpUtils.putLong2("chat_last_enter", System.currentTimeMillis());

							autoSpeakerMode = true;
							// With a wired headset plugged in, the speaker-mode preference
							// (default true) is copied into the plug preference that
							// restorePreviousAudio later reads.
							if (TelephonyAudioHelper.isWiredHeadsetOn()) {
								speakerPlugged = true;
								boolean previousSpeakerPlug = SpUtils.getBooleanOrDefault("chat_previous_speaker_mode", true);
								SpUtils.putBoolean2("chat_previous_speaker_plug", previousSpeakerPlug);
							} else {
								speakerPlugged = false;
							}
							intermediateDelayMs = response.row.student_en_intermediate_second * 1000;
							advancedDelayMs = response.row.student_en_advanced_second * 1000;
							rubyIntermediate = response.row.ruby_student_en_intermediate;
							rubyAdvanced = response.row.ruby_student_en_advanced;
							// Reloads the recent-partner list from offset 0.
							ChatRecentList.getInstance().loadRecent(0);
						}
					} else {
						ChatUtils.logRCallMessage("Profile information needed!\nContact system administrator!");
					}
				}
			}
			@Override
			public void onError(int errorCode,String message) {
				// Error 4091 asks for an English name and 4092 shows a not-a-tutor toast. Both of
				// these, and the generic error code, also end the random call.
				ChatUtils.logRCallMessage("!!! enter API ERROR !!!: " + errorCode + ".Error: " + message);
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				} else if(errorCode == 4091) {
					showNoneEngNameDialog();
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				} else if (errorCode == 4092) {
					Toast.makeText(context, R.string.fragment_chats_not_tutor, Toast.LENGTH_LONG).show();
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				}
			}
		});
	}

	// 이름부분만 수정하는 다이알로그 보여주는 함수
	private void showNoneEngNameDialog() {
		// Closes the recent list, then asks for an English name. The text is first checked by the
		// server's filter, then locally for letters and spaces. Only then is the whole profile
		// resent with the new en_name, and the random call restarts in the current mode once the
		// update is accepted.
		ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: showNoneEngNameDialog");
		BusHelper.postOnMainThread(new ChatRecentCloseEvent());
		final String dialogTitle = context.getString(R.string.chat_english_name_popup_title);
		final String dialogMessage = context.getString(R.string.chat_english_name_popup_msg);
		final String hint = String.format("(%s)", context.getString(R.string.settings_profile_eng_only));

		DialogHelper.showEditTextDialog(context, dialogTitle, dialogMessage, hint, context.getString(R.string.confirm), new DialogHelper.DialogActionListener() {
			@Override
			public void onAction(final Dialog dialog, View button) {
				final EditText editText = (EditText) button;
				final String name = editText.getText().toString();

				ChatApi.getInstance().filterText(name, new BaseApi2.ErrorListener<CommonBase>() {
					@Override
					public void onResponse(CommonBase response) {
						if(response.result == 1000) {
							if (!StringUtils.isEmptyOrNull(name) && StringUtils.isLettersAndSpaces(name) && StringUtils.validateInput(name, "EN", editText)) {
								// Every profile field is resent from preferences, so only en_name
								// changes.
								Map<String, String> params = new HashMap<>();
								params.put("name", SpUtils.getString2("user_name"));
								params.put("en_name", name);

								params.put("gender", SpUtils.getString2("user_gender"));
								params.put("birth", SpUtils.getString2("user_birthday"));
								params.put("school", SpUtils.getString2("user_chat_school"));
								params.put("job", SpUtils.getString2("user_chat_job"));
								params.put("aboutme", SpUtils.getString2("user_aboutme"));
								ApiClient.postParamsWithListener(context.getString(R.string.profile_update_info), params, new Response.Listener<String>() {
									@Override
									public void onResponse(String responseText) {
										SpUtils.putString2("user_name_english", name);
										Toast.makeText(context, R.string.settings_profile_success_update, Toast.LENGTH_SHORT).show();
										if (NewMainActivity.instance != null) {
											NewMainActivity.instance.startRandomCall(getChatMode());
										}
									}
								});

								// The dialog closes as soon as the update is posted, without
								// waiting for the update response.
								AppUtils.hideKeyboard(editText);
								if(dialog != null) {
									dialog.dismiss();
								}

							} else {
								Toast.makeText(context, R.string.settings_profile_eng_only, Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void onError(int errorCode, String message) {
						// Any error from the text filter shows the bad-words alert and keeps the
						// dialog open.
						DialogHelper.showAlert(context, null, context.getString(R.string.pcall_bad_words));
					}
				});
			}
		}, context.getString(R.string.cancel), new DialogHelper.DialogActionListener() {
			@Override
			public void onAction(Dialog dialog, View button) {
				// The cancel button also receives the text field, so the keyboard can be hidden
				// before dismissing.
				final EditText editText = (EditText) button;
				AppUtils.hideKeyboard(editText);
				if(dialog != null) {
					dialog.dismiss();
				}
			}
		}, false);
	}

	// 채팅 세션 종료
	private void exitChat() {
		// Saves the speaker preference and ends any call in state 1 or 2 before telling the server
		// the user left. It then reports the swipe count and the time since the last connection to
		// analytics.
		saveAutoSpeakerMode();
		disableAlarmWakeLock();

		if(CallStateMachine.getInstance().getState() == 1 || CallStateMachine.getInstance().getState() == 2) {
			ChatUtils.endRCall("exit");
			// Passes exitChat=false, so the end response does not call back into exitChat.
			endChat(false, "exit");
		}

		ChatUtils.logRCallMessage("\n-------> apiExit request");
		// The local state is set to 0 before the exit request, without waiting for its result.
		CallStateMachine.getInstance().updateState(0);
		ChatCallScreen.getInstance().setSearching(false);

		ChatApi.getInstance().exitChat(new BaseApi2.ErrorListener<ChatExit>() {
			@Override
			public void onResponse(ChatExit response) {
				ChatUtils.logRCallMessage("\napiExit result: " + response.result);
				ChatUtils.logRCallMessage("\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				if(response.result == 1000) {
					Log.d(logTag, "Exit");
				}

				// The counters are stored and ChatCountUpdateEvent posted only when the response
				// carries a row.
				if(response.row != null) {
					SpUtils.putFloat2("tutor_credit", response.row.tutor_credit);

					SpUtils.putInt2("en_intermediate_total_cnt", response.row.en_intermediate_total_cnt);
					SpUtils.putInt2("random_total_cnt", response.row.random_total_cnt);

					BusHelper.postOnMainThread(new ChatCountUpdateEvent());
				}
			}

			@Override
			public void onError(int errorCode,String message) {
				ChatUtils.logRCallMessage("!!! apiExit ERROR !!!: " + errorCode + ".Error: " + message);
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				}
			}
		});

        ChatCallScreen.getInstance().cancelHideTask();

		String swipeStr;
		// Buckets the swipe count; for example, 7 swipes is reported as "swipe count 6~10".
		if(swipeCount <= 5) {
			swipeStr = "swipe count 0~5";
		} else if(swipeCount <= 10) {
			swipeStr = "swipe count 6~10";
		} else if(swipeCount <= 15) {
			swipeStr = "swipe count 11~15";
		} else if(swipeCount > 15) {
			swipeStr = "swipe count 16 over";
		} else {
			swipeStr = "etc.";
		}
		AnalyticsTracker.getInstance().trackEvent("random chatting", "swipe count", swipeStr, swipeCount);

		swipeCount = 0;
		if(nextStartMs != 0) {
			long now = System.currentTimeMillis();
			// The elapsed time is in whole seconds; for example, 45,000 ms gives 45, which is
			// reported as "next time 11s to 1m".
			long delay = (now - nextStartMs)/1000;
			String delayStr;
			if(delay < 10) {
				delayStr = "next time 1s to 10s";
			} else if(delay <= 60) {
				delayStr = "next time 11s to 1m";
			} else if(delay <= 300) {
				delayStr = "next time 1m to 5m";
			} else if(delay > 300) {
				delayStr = "next time 5m over";
			} else {
				delayStr = "etc.";
			}
			AnalyticsTracker.getInstance().trackEvent("random chatting", "back", delayStr, delay);
			nextStartMs = 0;
		}
		// Cleared on exit so the recent list can start calls again.
		RecentListAdapter.callBlocked = false;
	}

	/**
	 * True whenever a partner request must not start: not entered, the rubies dialog up, a request
	 * or retry outstanding, already matched, or the state machine not idle.
	 */
	public boolean isNextBlocked() {
		return !isEnter
				|| missingRubiesShowing
				|| nextInProgress
				|| nextPending
				|| matched
				|| !CallStateMachine.getInstance().isIdle();
	}

	/**
	 * Clears the three flags that block requestNext, so a new request can start.
	 */
	public void resetFlags() {
		nextInProgress = false;
		nextPending = false;
		matched = false;
	}

	// 다음 상대와 일대일 연결을 하기 위해 매칭때까지 대기(요청)
	public void requestNext(final String from) {
		// Requests a partner unless isNextBlocked. A no-match response schedules a retry, a match
		// fills the partner fields, registers SIP and either places the call or waits for one, and
		// errors choose between ending, retrying enter2 or the ruby dialogs.
		ChatUtils.setCallStatus("idle");

		final String searchGender;
		final String searchLocation;

		if(isNextBlocked()) {
			ChatUtils.logRCallMessage("Return on ApiNext");
		} else {
			// Set before the request goes out, so overlapping triggers return through
			// isNextBlocked.
			nextInProgress = true;
			matched = false;

			// Timers left over from the last call are cancelled so none of them fires during the
			// new search.
			CallTaskScheduler.getInstance().cancelNextCheck();
			CallTaskScheduler.getInstance().cancelEndStateCheck();
			CallTaskScheduler.getInstance().cancelCallTimeout();
			CallTaskScheduler.getInstance().cancelDoCallWait();
			CallTaskScheduler.getInstance().cancelPending();
			CallTaskScheduler.getInstance().cancelIdleLog();

			RandomChatManager.getInstance().clearDoCall();
			// Show loading indicator when requesting next partner
			ChatCallScreen.getInstance().setConnectingStatus(true);
			cancelPing();
			LinphoneManager.getInstance().setIsCallInProgress(false);

			if(ChatUtils.isTutorEnabled() && !RandomChatManager.getInstance().isRandomMode()) {
				CallTaskScheduler.getInstance().cancelHide();
				refreshState();
			}

			// Only show init layout if not already searching (for initial start)
			if(!ChatCallScreen.getInstance().isSearching()) {
				// The init layout is shown only on the first start, not on repeated searches.
				ChatCallScreen.getInstance().showMannerReview(true, "apiNext");
			}
			// Filters are read from preferences once and then cached. Defaults are ALL for gender
			// and defaultLocation() for location.
			if(this.searchGender == null) {
				this.searchGender = SpUtils.getStringOrDefault("chat_search_gender", "ALL");
			}
			searchGender = this.searchGender;
			if(this.searchLocation == null) {
				this.searchLocation = SpUtils.getStringOrDefault("chat_search_loc", defaultLocation());
			}
			searchLocation = this.searchLocation;
			ChatUtils.logEvent("\n------> ApiNext origin: " + from, true);
			// A gender filter costs rubies, and the price defaults to 10. With 4 rubies and FEMALE
			// selected, the flags are reset and the missing-rubies dialog replaces the request;
			// ALL is never checked.
			int rubyForGender = SpUtils.getIntOrDefault("chat_ruby_gender", 10);
			if(SpUtils.getInt2("user_ruby") < rubyForGender && !searchGender.equals("ALL")) {
				resetFlags();
				showMissingRubiesDialog();
			} else {
				refreshOnNext = true;

				ChatApi.getInstance().nextChat(searchGender, searchLocation, new BaseApi2.ErrorListener<ChatNext>() {
					@Override
					public void onResponse(ChatNext response) {
						// Cleared on both the response and the error path, so the next trigger is
						// not blocked by it.
						nextInProgress = false;
						if(response.result == 1000) {
							ChatNext.Row row = response.row;
							ChatUtils.logEvent("Match: " + row.matched + " .doCall: " + row.do_call, true);
							ChatUtils.logRCallMessage("~~~~~~~~~~~~~~~~~~~~~~~~~");
							// matched is stored before the state check below, so a late match
							// still blocks requestNext even though the response itself is ignored.
							matched = row.matched;

							if(!isEnter || !CallStateMachine.getInstance().isIdle()) {
								return;
							}

							if(row.blocked) {
								showBlockedDialog(response.row.blocked_days);
								SpUtils.putBoolean2("user_blocked", true);
							} else {
								SpUtils.putBoolean2("user_blocked", false);
							}

							// A blocked user, or one who left while the request was running, stops
							// here.
							if(!isEnter || row.blocked) {
                                return;
							}

							// Handle non-match scenario
							if(!row.do_call && !row.matched && refreshOnNext) {
								// No match and no call role: another request is scheduled after
								// the retry delay. When refreshOnNext has been cleared, neither
								// branch runs and nothing is scheduled.
								scheduleNextAfterDelay();
								// Only update En mode UI when not in random mode
								if(!isRandomMode()) {
									ChatCallScreen.getInstance().setMatchLayoutVisible(false);
									ChatCallScreen.getInstance().setCount1(response.row.enter_tutor_count);
									ChatCallScreen.getInstance().setCount2(response.row.enter_student_count);
								}
								return;
							} else if(row.matched) {
								// Matched: the pending checks stop and the partner ping loop
								// starts before the partner fields are filled.
								CallTaskScheduler.getInstance().cancelHide();
								cancelNextCheck();
								schedulePing();

								isFriend = row.is_friend;
								otherId = row.other_id;

								clientId = row.client_id;
								appVersion = row.app_ver;
								otherName = row.name;
								otherGender = row.gender;
								images = row.images;
								imagesIcon = row.images_icon;
								rating = row.rating;
								otherCountry = row.country;
								job = row.job;
								school = row.school;
								aboutMe = row.aboutme;
								remainRuby = (int) row.remain_ruby;
								distance = row.distance;
								// A missing city gives coordinates 0,0.
								cityX = row.city != null ? row.city.x : 0;
								cityY = row.city != null ? row.city.y : 0;
								group = row.group;
								birth = row.birth;
								fbLikes = row.fb_likes;

								matchedId = row.matched_id;

								// Debug builds may force a SIP domain from a preference. It is
								// used unless it is empty or equals the first entry of the debug
								// server list, in which case the server's domain is kept.
								if(BridgeApplication.getInstance().isDebugBuild()) {
									String ruleIpValue = SecretActivity.serverIps[0];
									String ip = app.getStringValue("force_rcall_sip");
									if(StringUtils.isEmptyOrNull(ip)) {
										ip = ruleIpValue;
									}
									if(ruleIpValue.equals(ip)) {
										otherDomain = row.other_domain;
									} else {
										otherDomain = ip;
									}
								} else {
									otherDomain = row.other_domain;
								}

								// Runs after otherDomain is set, because it registers with
								// rcallId, rcallPw and otherDomain. Nothing happens if enter2
								// never stored an rcallId.
								connectSip();

								// The ruby count from the match replaces the stored balance.
								SpUtils.putInt2("user_ruby", remainRuby);
								ChatCallScreen.getInstance().setRubyText(remainRuby + "");

								//Tutor credit
								SpUtils.putFloat2("tutor_credit", row.tutor_credit);

								ChatUtils.logRCallMessage("\notherId: " + otherId);
								ChatUtils.logRCallMessage("otherName: " + otherName);
								ChatUtils.logRCallMessage("otherDomain: " + row.other_domain);
								ChatUtils.logRCallMessage("matchedId: " + matchedId);
								if(row.city != null) {
									String city = row.city.city;
									String lang = row.city.lang;
									float cityX = row.city.x;
									float cityY = row.city.y;
								}

								/** do_call이 true면 전화 거는 쪽, 아니면 받는 쪽 */
								doCall = response.row.do_call;
								// Caller side: API level 19 and below waits through
								// scheduleDoCallWait before calling, newer levels dial at once,
								// and both schedule a call check. Callee side: only a call timeout
								// is scheduled.
								if(response.row.do_call) {
									ChatUtils.setCallStatus("caller");
									if(Build.VERSION.SDK_INT <= 19) {
										CallTaskScheduler.getInstance().scheduleDoCallWait(true);
									} else {
										startOutgoingCall();
									}
									CallTaskScheduler.getInstance().scheduleDoCallCheck();
								} else {
									ChatUtils.setCallStatus("callee");
									CallTaskScheduler.getInstance().scheduleCallTimeout();
								}

								connectMessage = String.format(context.getResources().getString(R.string.fragment_chats_connect_user), otherName);
								AppUtils.makeCenteredToast(context, connectMessage);

								// Hide loading indicator when matched
								ChatCallScreen.getInstance().setConnectingStatus(false);

								// The call UI is reset and the review hidden only after the toast,
								// and the search match animation is stopped.
								ChatUtils.resetCallUi();
								ChatCallScreen.getInstance().showMannerReview(false, "on matched. doCall: " + doCall);
								ChatCallScreen.getInstance().cancelMatchTask();

							}
						}
					}
					@Override
					public void onError(int errorCode, String message) {
						nextInProgress = false;
						ChatUtils.logRCallMessage("!!! apiNext ERROR !!!: " + errorCode + ": " + message);

						// The generic error code ends the random call. Error 4051 while idle and
						// not otherwise blocked ends the call with isNext=true, so a new partner
						// request follows.
						if(errorCode == BaseApi2.errorCode) {
							ChatUtils.showPremiumIfNeeded(context);
							BusHelper.postOnMainThread(new EndRandomCallEvent());
						} else if(errorCode == 4051 && CallStateMachine.getInstance().isIdle() && !isNextBlocked() && !matched) {
							CallStateMachine.getInstance().setSwipeFlag(true);
							ChatUtils.endRCall("apiNext 4051");
							endChat(true, "apiNext CODE_NEXT_4051. Not matched. Idle");
						} else if(errorCode == 4053) {
							// Error 4053: random mode ends the call and shows the missing-rubies
							// dialog. Other modes end 0.5 s later and open the chatting purchase
							// screen.
							if (isRandomMode()) {
								BusHelper.postOnMainThread(new EndRandomCallEvent());
								showMissingRubiesDialog();
							} else {
								Handler h = new Handler(Looper.getMainLooper());
								h.postDelayed(new Runnable() {
									@Override
									public void run() {
										BusHelper.postOnMainThread(new EndRandomCallEvent());
									}
								}, 500);

								if(context != null) {
									Intent intent = new Intent(context, ChattingPurchaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								}
							}
						} else if(errorCode == 4051 && !CallStateMachine.getInstance().isIdle()) {
							// Error 4051 while a call is active ends it and requests again. Error
							// 4050 logs in again through enter2.
							endChat(true, "apiNext CODE_NEXT_4051. Not idle");
						} else if(errorCode == 4050) {
							enter2();
						}
					}
				});
			}
		}
	}

	// 루비가 부족할 떄 표시하는 다이알로그
	private void showMissingRubiesDialog() {
		// Leaves the session first. setEnter(false) clears missingRubiesShowing, so the flag has
		// to be set after this call.
		setEnter(false, "showMissingDialogNext");
		ChatCallScreen.getInstance().cancelMatchTask();

		missingRubiesShowing = true;

		ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: showMissingDialogNext");
		BusHelper.postOnMainThread(new ChatRecentCloseEvent());

		String msg_need_rubies = context.getString(R.string.fragment_chats_rubies_needed);
		String msg_need_rubies_find = context.getString(R.string.fragment_chats_need_rubies_find);
		String msg_buy_rubies = context.getString(R.string.fragment_setting_buy_ruby);
		DialogHelper.showConfigurableCustomAlert(context, msg_need_rubies, msg_need_rubies_find, msg_buy_rubies, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buying clears the flag, opens the purchase screen or the store alert, and ends
				// the random call 0.7 s later.
				missingRubiesShowing = false;
				if(BridgeApplication.getInstance().isPlayStoreInstalled()) {
					SpUtils.putString2("ruby_purchase_route", "gender");
					openRubyPurchase(context);
				} else {
					DialogHelper.showAlert(context, null, context.getString(R.string.fragment_setting_google_store_dialog));
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BusHelper.postOnMainThread(new EndRandomCallEvent());
					}
				}, 700);
			}
		}, false, true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling drops the gender filter to ALL, updates the title and enters again,
				// so the search continues without the cost.
				ChatCallScreen.getInstance().setLoadingVisible(true);
				missingRubiesShowing = false;
				RandomChatManager.getInstance().setSearchGender("ALL");
				updateGenderTitle();
				setEnter(true, "showMissingDialogNext");
			}
		});
	}

	// 세션 종료 - 전화 마무리
	public void endChat(boolean apiNext, String priority, boolean exitChat) {
		endChat(apiNext, priority, 0, exitChat);
	}

	public void endChat(boolean apiNext, String priority) {
		endChat(apiNext, priority, 0, false);
	}

	public void endChat(boolean apiNext, String priority, int resultCode) {
		endChat(apiNext, priority, resultCode, false);
	}

	/**
	 * A timestamp is logged and the end-state check cancelled first. On result 1000 or error 4052,
	 * isNext requests a new partner 3 s later. Otherwise exitChat() runs if exitChat was passed.
	 * Any other result does neither.
	 */
	public void endChat(final boolean isNext, String from, int resultCode, final boolean exitChat) {
		ChatUtils.logRCallMessage("\n------> apiEnd request. isNext: " + isNext);
		ChatUtils.logRCallMessage("From: " + from);

		ChatUtils.logTimestamp();
		CallTaskScheduler.getInstance().cancelEndStateCheck();

		ChatApi.getInstance().endChat(resultCode, new BaseApi2.ErrorListener<CommonBase>() {
			@Override
			public void onResponse(CommonBase response) {
				ChatUtils.logRCallMessage("\napiEnd result: " + response.result);
				if(response.result == 1000) {
					if(isNext) {
						// Stored in apiEndRunnable so scheduleNextAfterReview can remove this 3 s
						// retry and replace it with its own 1 s one.
						apiEndRunnable = new Runnable() {
							@Override
							public void run() {
								if(isNext) {
									requestNext("apiEnd result 1000");
								}
							}
						};
						handler.postDelayed(apiEndRunnable, 3000);
					} else if(exitChat) {
						exitChat();
					}
				}
			}

			@Override
			public void onError(int errorCode,String message) {
				ChatUtils.logRCallMessage("!!! apiEnd ERROR !!!: " + errorCode + ".Error: " + message);
				// On the generic error code the random call ends without a retry and without
				// exitChat.
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				} else if (errorCode == 4052) {
					if(isNext) {
                        apiEndRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if(isNext) {
                                    requestNext("ApiEnd: CODE_END_4052");
                                }
                            }
                        };
                        handler.postDelayed(apiEndRunnable, 3000);
					} else if(exitChat) {
						exitChat();
					}
				}
			}
		});
	}

	/**
	 * Posts the shared checkNext runnable. When it runs, it requests a partner only if still
	 * entered and this side is not the caller. cancelNextCheck removes it and drops the reference.
	 */
	public void scheduleCheckNext(long delayMs) {
		if(checkNextRunnable == null) {
			checkNextRunnable = new Runnable() {
				@Override
				public void run() {
					ChatUtils.logRCallMessage("\ncheckNext. isEnter: " + isEnter);
					ChatUtils.logRCallMessage("checkNext. doCall: " + doCall);
					if(isEnter && !doCall) {
						requestNext("checkNext for delay");
					}
				}
			};
		}

		handler.postDelayed(checkNextRunnable, delayMs);
	}

    public void startOutgoingCall() {
    	// Linphone is initialized on first use before the call is placed. A new outgoing call
    	// starts only when Linphone reports no call in progress.
    	initCallScreen();

    	LinphoneManager manager = LinphoneManager.getInstance();
		ChatUtils.logRCallMessage("\nmanager.isCallInProgress(): " + manager.isCallInProgress());

    	if(!manager.isCallInProgress()) {
    		manager.newOutgoingCall(otherId, otherName);
    	}
    }

    private void initCallScreen() {
    	if(!initialized) {
    		initialized = true;
    		ChatUtils.initializeLinphone(context, callFragment);
    	}
    }

	public void connectSip() {
		// Without an rcallId from a successful enter2, nothing is registered.
		if (rcallId != null) {
			initCallScreen();
			AppUtils.registerSipWithCredentials(rcallId, rcallPw, otherDomain);
		}
	}

	// 매치를 못했을 때 처리 : handler.postDelayed()를 통해서 일정 시간 후에 requestNext() 실행
	private void scheduleNextAfterDelay() {
		// nextPending blocks other triggers until the retry fires. The delay is nextAgainSeconds
		// in milliseconds, so 1.5 gives 1500, or 2500 ms when the server sent none.
		nextPending = true;

		long actualDelay = nextAgainSeconds != 0 ? (long)(nextAgainSeconds * 1000) : 2500L;

		if(nextDelayRunnable == null) {
			nextDelayRunnable = new Runnable() {
				@Override
				public void run() {
					nextPending = false;
					requestNext("nextAfterDelay");
				}
			};
		}

		handler.postDelayed(nextDelayRunnable, actualDelay);
	}

	public void cancelNextDelay() {
		// Besides removing the queued retry, this drops the runnable and clears nextPending, so
		// the next scheduleNextAfterDelay builds a new runnable.
		if(nextDelayRunnable != null) {
			handler.removeCallbacks(nextDelayRunnable);
			nextDelayRunnable = null;
			nextPending = false;
		}
	}


	public void resetChatState() {
		// Cancels every timer and search hint that the session owns.
		cancelNextCheck();
		cancelNextDelay();
		cancelPing();
		CallTaskScheduler.getInstance().cancelEndStateCheck();
		ChatCallScreen.getInstance().cancelMatchTask();
		ChatCallScreen.getInstance().cancelSearchHint1();
		ChatCallScreen.getInstance().cancelSearchHint2();
		ChatCallScreen.getInstance().cancelSearchHint3();
		ChatCallScreen.getInstance().hideTip1();
		ChatCallScreen.getInstance().hideTip2();
		ChatCallScreen.getInstance().hideReviewLayout();
		cancelAutoEnter();
	}

	public void openLogs() {
		ChatUtils.toggleLogService(context, ChatUtils.isDebugEnabled());
	}
	
	public void onEndCallPush(String otherPhonepadId, int endCallCode, String otherMatchedId) {
		// Pushes for another match are ignored. For the current match, matchedId is cleared before
		// the end is handled, and a 4053 end code from the partner shows the partner's low-ruby
		// notice on the main thread.
		ChatUtils.logRCallMessage("\nEndCallPush. matchedIdPush: " + otherMatchedId);
    	ChatUtils.logEvent("matchedId: " + matchedId, true);
    	if(matchedId == null || !matchedId.equals(otherMatchedId)) {
    		return;
    	}

    	matchedId = null;
		handlePushEnd(otherPhonepadId);
		ChatUtils.logRCallMessage("EndCallPush. endCode: " + endCallCode);

		if(endCallCode == 4053 && otherId != null && otherId.equals(otherPhonepadId)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						String title = context.getString(R.string.setting_detail_noti);
						String msg = context.getString(R.string.chat_english_other_insufficient_ruby);
						DialogHelper.showSimpleMessage(context, title, msg);
					}
				});
		}
	}

	public void onExitPush(String otherPhonepadId, int exitCode, String otherMatchedId) {
		// matchedId is cleared for any push about the current match. The session is ended only for
		// exit codes 0 or 1 sent by the current partner.
		ChatUtils.logRCallMessage("\nExitPush. matchedIdPush: " + otherMatchedId);
		ChatUtils.logEvent("matchedId: " + matchedId, true);
		if(matchedId == null || !matchedId.equals(otherMatchedId)) {
			return;
		}

		matchedId = null;
		ChatUtils.logRCallMessage("exitPush. exitCode: " + exitCode);
		if((exitCode == 1 || exitCode == 0) && otherId != null && otherId.equals(otherPhonepadId)) {
			handlePushEnd(otherPhonepadId);
		}
	}

	private void handlePushEnd(String otherPhonepadId) {
		// Shared end handling for pushes. It stamps the time, clears the request flags and the
		// call timers, marks Linphone as idle, then either requests a new partner when idle or
		// ends the active call.
		long now = System.currentTimeMillis();
		setLastTimestamp(now);

		RandomChatManager.getInstance().resetFlags();
		RandomChatManager.getInstance().cancelPing();
		
		CallTaskScheduler.getInstance().cancelDoCallWait();
		CallTaskScheduler.getInstance().cancelCallTimeout();
		CallTaskScheduler.getInstance().cancelEndStateCheck();
		CallTaskScheduler.getInstance().cancelPending();
		
		int currentChatState = CallStateMachine.getInstance().getState();
		String stateName = CallStateMachine.getStateName(currentChatState);

		ChatUtils.logRCallMessage("\nPush. ref: " + otherPhonepadId);
		ChatUtils.logRCallMessage("Push. otherId: " + otherId);
		ChatUtils.logRCallMessage("Push. State: " + stateName);

		ChatUtils.logTimestamp();

		if(otherPhonepadId != null && otherId != null && otherPhonepadId.equals(otherId)) {
			pushFromOther = true;
		} else {
			pushFromOther = false;
		}
		
		LinphoneManager.getInstance().setIsCallInProgress(false);

		// Both branches require the push to come from the current partner; pushes from anyone else
		// only clear the timers and flags.
		if(CallStateMachine.getInstance().isIdle() && otherId != null && otherId.equals(otherPhonepadId)) {
			ChatUtils.logRCallMessage("Push. isIdle -> request next");
			// Even when idle, the request is skipped if isNextBlocked, for example while the
			// rubies dialog is showing.
			if(!isNextBlocked()) {
				requestNext("Api next requested from endCallPush");
				ChatUtils.logRCallMessage("apiNext on endCallPush");
			}
		} else if(!CallStateMachine.getInstance().isIdle() && otherId != null && otherId.equals(otherPhonepadId)) {
			ChatUtils.logRCallMessage("Push. !isIdle -> Update state");
			ChatUtils.endRCall("endCallPush");
		}
	}

	public void stopChat() {
		// Stopping behaves like a swipe that the user did not make.
		onSwipe(false);
	}

	public void onSwipe(boolean user) {
		// A user swipe always ends the call and asks for a new partner. A non-user stop does so
		// only in state 1 or 2. swipeCount is incremented on every call either way.
		CallTaskScheduler.getInstance().cancelEndStateCheck();
		
		if(CallStateMachine.getInstance().getState() == 1 || CallStateMachine.getInstance().getState() == 2 || user) {
			ChatUtils.logRCallMessage("onSwipe request");

			CallStateMachine.getInstance().setSwipeFlag(true);
			ChatUtils.endRCall("onSwipe");
			endChat(true, "onSwipe");
		}

		if(nextStartMs != 0) {
			long now = System.currentTimeMillis();
			long delay = (now - nextStartMs)/1000;
			String delayStr;
			if(delay < 10) {
				delayStr = "next time 1s to 10s";
			} else if(delay <= 60) {
				delayStr = "next time 11s to 1m";
			} else if(delay <= 300) {
				delayStr = "next time 1m to 5m";
			} else if(delay > 300) {
				delayStr = "next time 5m over";
			} else {
				delayStr = "etc.";
			}
			AnalyticsTracker.getInstance().trackEvent("random chatting", "next swipe", delayStr, delay);
			nextStartMs = 0;
		}
		swipeCount++;
	}
	
	public void checkStart() {
		// Does nothing once entered. Without profile info the profile prompt is scheduled instead
		// of entering.
		if(!isEnter) {
			ChatUtils.setCallUiVisible(true);
			if(ChatUtils.hasProfileInfo()) {
				setEnter(true, "ChatManager checkStart");
			} else {
				scheduleProfileDialog();
			}
		}
	}
	
	private void scheduleProfileDialog() {
		// Replaces any pending prompt and shows it 2 s later, only if still entered. OK and cancel
		// both end an active call and the random call; OK also opens profile settings.
		if(profileDialogRunnable != null) {
			handler.removeCallbacks(profileDialogRunnable);
		}

		profileDialogRunnable = new Runnable() {
			@Override
			public void run() {
				if(RandomChatManager.getInstance().isEntered()) {
					String title = context.getResources().getString(R.string.setting_detail_noti);
					String message = context.getResources().getString(R.string.fragment_random_call_dialog_profile);
					String okText = context.getResources().getString(R.string.fragment_random_call_profile_enter);
					DialogHelper.showConfigurableCustomAlert(context, title, message, okText,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(!CallStateMachine.getInstance().isIdle()) {
										RandomChatManager.getInstance().endChat(false, "showProfileDialog. OK.");
									}

									BusHelper.postOnMainThread(new EndRandomCallEvent());

									String clientId = RandomChatManager.getInstance().getClientId();
									Intent intent = SettingsProfileActivity.createIntentWithClientId(context, clientId);
									context.startActivity(intent);
								}
							}, false, true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!CallStateMachine.getInstance().isIdle()) {
										RandomChatManager.getInstance().endChat(false, "showProfileDialog. Cancel.");
									}
									BusHelper.postOnMainThread(new EndRandomCallEvent());
								}
							});
				} else {
					return;
				}
			}
		};

		handler.postDelayed(profileDialogRunnable, 2000);
	}
	
	private void showUpdateDialog() {
		// OK opens the store page; cancelling ends any active call and the random call.
		String title = context.getResources().getString(R.string.setting_detail_noti);
		String message = context.getResources().getString(R.string.fragment_chats_update_explanation);
		String okText = context.getResources().getString(R.string.fragment_chats_update);
		DialogHelper.showConfigurableCustomAlert(context, title, message, okText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.voicechat"));
						context.startActivity(intent);
					}
				}, false, true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(!CallStateMachine.getInstance().isIdle()) {
							RandomChatManager.getInstance().endChat(false, "showUpdateDialog");
						}
						BusHelper.postOnMainThread(new EndRandomCallEvent());
					}
				});
	}
	
	private void showBlockedDialog(int blockedDays) {
		// Ends any active call and the random call before showing the ban length in days. Both
		// buttons only close the dialog.
		if(!CallStateMachine.getInstance().isIdle()) {
			RandomChatManager.getInstance().endChat(false, "showBlockedDialog");
		}

		BusHelper.postOnMainThread(new EndRandomCallEvent());
		ChatUtils.logRCallMessage("\nChatRecentCloseEvent on: showBlockedDialog");
		BusHelper.postOnMainThread(new ChatRecentCloseEvent());

		String title = context.getResources().getString(R.string.setting_detail_noti);
		String message = String.format(context.getResources().getString(R.string.fragment_chats_blocked), blockedDays);
		String okText = context.getResources().getString(R.string.confirm);

		DialogHelper.showConfigurableCustomAlert(context, title, message, okText,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}, false, true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}

	private void pingPartner(String otherId) {
		// If the partner has left, the same cleanup as an end push runs. Otherwise the next ping
		// is scheduled, so the loop continues until cancelPing, a non-1000 result or an error.
		ChatUtils.logEvent("\n------> apiPing request", true);

		ChatApi.getInstance().pingChat(otherId, new BaseApi2.ErrorListener<ChatPing>() {
			@Override
			public void onResponse(ChatPing response) {
				ChatUtils.logEvent("apiPing result: " + response.result, true);
				if(response.result == 1000) {
					boolean otherExited = response.row.other_exited;
					if(otherExited) {
						ChatUtils.logRCallMessage("apiPing -> other_exited");

						resetFlags();

						CallTaskScheduler.getInstance().cancelDoCallWait();
						CallTaskScheduler.getInstance().cancelCallTimeout();

						CallTaskScheduler.getInstance().cancelEndStateCheck();
						CallTaskScheduler.getInstance().cancelPending();

						if(CallStateMachine.getInstance().isIdle()) {
							requestNext("apiPing. Idle. OtherExit");
						} else {
							ChatUtils.endRCall("apiPing otherExit");
						}
					} else {
						schedulePing();
					}
				}
			}

			@Override
			public void onError(int errorCode,String message) {
				ChatUtils.logRCallMessage("!!! apiPing ERROR !!!: " + errorCode + ".Error: " + message);
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					if(!CallStateMachine.getInstance().isIdle()) {
						RandomChatManager.getInstance().endChat(false, "apiPing. VOLLEY_ERROR.");
					}
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				}
			}
		});
	}

	private void schedulePing() {
		// Reads otherId when it runs, not when scheduled. The delay is 3 s while idle and 15 s
		// during a call.
		if(pingRunnable == null) {
			pingRunnable = new Runnable() {
				@Override
				public void run() {
					pingPartner(otherId);
				}
			};
		}

		long delay = 15000;
		if(CallStateMachine.getInstance().isIdle()) {
			delay = 3000;
		}

		handler.postDelayed(pingRunnable, delay);
	}
	
	public void cancelPing() {
		// Drops the runnable after removing it, so schedulePing builds a fresh one.
		if (pingRunnable != null) {
            handler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
	}

	public boolean isFriend() {
		return isFriend;
	}

	public String getClientId() {
		return clientId;
	}

	public String getAppVersion() { return appVersion; }

	public com.google.gson.JsonArray getImages() {
		return images;
	}

	public void setImages(com.google.gson.JsonArray images) {
		this.images = images;
	}

	public com.google.gson.JsonArray getImagesIcon() { return imagesIcon; }

	public void setImagesIcon(com.google.gson.JsonArray imagesIcon) { this.imagesIcon = imagesIcon; }

	public String getOtherName() {
		return otherName;
	}
	
	public String getOtherCountry() {
		return otherCountry;
	}

	public String getJob() {
		return job;
	}

	public String getSchool() {
		return school;
	}

	public String getAboutMe() {
		return aboutMe;
	}
	
	public float getDistance() {
		return distance;
	}
	
	public float getCityX() {
		return cityX;
	}
	
	public float getCityY() {
		return cityY;
	}
	
	public String getGroup() {
		return group;
	}
	
	public int getAge() {
		// Parses birth as a yyyy-MM-dd layout at substrings 0–4, 5–7 and 8 onward. For a birth
		// year 30 years back, KR users get 31. Others get 29, raised to 30 once this year's month
		// and day have been reached. A null or empty birth returns 0.
		int age = 0;

		if (!StringUtils.isEmptyOrNull(birth)) {
			if (SpUtils.getString2("user_country").equals("KR")) {
				/**
				 * 한국인은 만나이+1
				 */
				age = (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birth.substring(0,4)) + 1);

			} else {
				age = (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birth.substring(0,4)) -1);
				// Birthday already reached this year (Calendar.MONTH is zero-based)
				if (Integer.parseInt(birth.substring(5,7)) < Calendar.getInstance().get(Calendar.MONTH) + 1 ||
						(Integer.parseInt(birth.substring(5,7)) == Calendar.getInstance().get(Calendar.MONTH) + 1 &&
						Integer.parseInt(birth.substring(8)) <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
					age++;
				}
			}
		}

		return age;
	}
	
	public com.google.gson.JsonArray getFbLikes() {
		return fbLikes;
	}
	
	public void showProfileDialog() {
		// Shows the user's own profile over the app using the application context. The
		// system-alert window type is what lets a dialog without an activity be shown. Every close
		// path clears dialogBlocking.
		profileDialog = new Dialog(app.getApplicationContext(), android.R.style.Theme_Translucent_NoTitleBar);
		profileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater)BridgeApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = (RelativeLayout)inflater.inflate(R.layout.dialog_chats_profile, null);
		
		BridgeNetworkImageView profileImage = (BridgeNetworkImageView)convertView.findViewById(R.id.profile_icon);
		String imagePath = SpUtils.getString2("image0_url");
		ApiClient.loadUrlImage(BaseApi2.getImageBaseUrl() + imagePath, profileImage, 4,
				R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);

		TextView nameText = (TextView)convertView.findViewById(R.id.name);
		String name = SpUtils.getString2("user_name");
		nameText.setText(name);

		String countryCode = RandomChatManager.getInstance().getMyCountry();
		if (StringUtils.isEmptyOrNull(countryCode)) {
			convertView.findViewById(R.id.country_layout).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.country_layout).setVisibility(View.VISIBLE);
			// Turns the stored country code into a display name in the default locale, for example
			// KR into South Korea in English.
			Locale localeCountry = new Locale("", countryCode);
			String curCountry = localeCountry.getDisplayCountry();
			TextView locTxt = (TextView) convertView.findViewById(R.id.country);
			locTxt.setText(curCountry);
		}

		if(ChatUtils.isTutorEnabled() && !RandomChatManager.getInstance().isRandomMode()) {
			ChatCallScreen.getInstance().setExtraLayoutVisible(false);
			CallTaskScheduler.getInstance().cancelHide();
		}

		// Renders the label followed by the credit to two decimals, such as "$ 3.50".
		String creditTxt = String.format("%s $ %.2f",
				app.getResources().getString(R.string.chat_credit), SpUtils.getFloat2("tutor_credit"));
		TextView credit = (TextView)convertView.findViewById(R.id.credit);
		credit.setText(creditTxt);
		
		ImageView[] starImages = {
				(ImageView) convertView.findViewById(R.id.star1),
				(ImageView) convertView.findViewById(R.id.star2),
				(ImageView) convertView.findViewById(R.id.star3),
				(ImageView) convertView.findViewById(R.id.star4),
				(ImageView) convertView.findViewById(R.id.star5) };
		// Fills the five stars from userRating, which loadUserInfo sets, using full, half and
		// empty images.
		StarRatingImages.setRatingImages(userRating, starImages, R.drawable.ic_rvwstar_gry_n, R.drawable.ic_rvwstar_hlf_n, R.drawable.ic_rvwstar_yllw_n);
		
		ImageView backgroundImage = (ImageView)convertView.findViewById(R.id.background);
		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
				RandomChatManager.getInstance().setDialogBlocking(false);
			}
		});
		
		View editProfileBtn = convertView.findViewById(R.id.edit_profile_btn);
		editProfileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
				String clientId = RandomChatManager.getInstance().getClientId();
				Intent intent = SettingsProfileActivity.createIntentWithClientId(context, clientId);
				context.startActivity(intent);
				RandomChatManager.getInstance().setDialogBlocking(false);
			}
		});
		
		View buyRubiesBtn = convertView.findViewById(R.id.ruby_purchase_btn);
		buyRubiesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
				AnalyticsTracker.getInstance().trackEvent("Random Call buttons click count",
						"RandomCallFragment Buttons Click Count", "Ruby profile button click count", 1);
				SpUtils.putString2("ruby_purchase_route", "profile");
				openRubyPurchase(NewMainActivity.instance);
				RandomChatManager.getInstance().setDialogBlocking(false);
			}
		});
		
		RelativeLayout closeButton = (RelativeLayout)convertView.findViewById(R.id.close_layout);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				profileDialog.dismiss();
				RandomChatManager.getInstance().setDialogBlocking(false);
			}
		});
		profileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				RandomChatManager.getInstance().setDialogBlocking(false);
			}
		});
		profileDialog.setContentView(convertView);
		profileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		profileDialog.show();
	}
	
	public void dismissProfileDialog() {
		if(profileDialog != null) {
			profileDialog.dismiss();
		}
	}

	public void sendRating(String score) {
		// Rates the current partner. A non-zero ruby award updates the balance and shows a
		// singular or plural toast. The daily-limit notice appears once, guarded by a preference
		// flag.
		ChatApi.getInstance().rateChat(otherId, score, new BaseApi2.ErrorListener<ChatRating>() {
			@Override
			public void onResponse(ChatRating response) {
				ChatUtils.logRCallMessage("apiRating result: " + response.result);
				if (response.result == 1000) {
					ChatUtils.logRCallMessage("apiRating Sucessful");

					int addedRuby = (int)response.row.ruby;

					if (addedRuby != 0) {
						int remainRuby = (int)response.row.remain_ruby;
						SpUtils.putInt2("user_ruby", remainRuby);
						ChatCallScreen.getInstance().setRubyText(remainRuby + "");

						ChatUtils.logRCallMessage("Added " + addedRuby + " rubies.");
						if (addedRuby == 1) {
							Toast.makeText(context, context.getString(R.string.fragment_chats_1ruby_received, addedRuby), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, context.getString(R.string.fragment_chats_ruby_received, addedRuby), Toast.LENGTH_LONG).show();
						}
					}

					if (response.row.daily_limit_reached && !SpUtils.getBoolean2("chat_daily_review_limit")) {
						SpUtils.putBoolean2("chat_daily_review_limit", true);
						DialogHelper.showConfigurableCustomAlert(context, context.getString(R.string.setting_detail_noti), context.getString(R.string.fragment_chats_daily_reached),
								null, null, false, true, true, null);
					}
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				ChatUtils.logRCallMessage("!!! apiRating ERROR !!!: " + errorCode + ".Error: " + message);
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					if(!CallStateMachine.getInstance().isIdle()) {
						RandomChatManager.getInstance().endChat(false, "apiRating. VOLLEY_ERROR");
					}

					BusHelper.postOnMainThread(new EndRandomCallEvent());
				}
			}
		});
	}

    public void sendReport(String type, String otherId, String lang) {
	    // The shorter overloads pass a null source and showMsg true.
	    sendReport(type, otherId, lang, null, true);
    }

    public void sendReport(String type, String otherId, String lang, String source) {
	    sendReport(type, otherId, lang, source, true);
    }

    public void sendReport(String type, String otherId, final String lang, final String source, final boolean showMsg) {
		ChatUtils.logRCallMessage("apiReport request");
		String callId;
		// Without lang the report targets the current partner
		if(lang == null) {
			callId = this.otherId;
		} else {
			callId = otherId;
		}
		ChatApi.getInstance().reportChat(callId, lang, type, new BaseApi2.ErrorListener<ChatReport>() {
			@Override
			public void onResponse(ChatReport response) {
				ChatUtils.logRCallMessage("apiReport result: " + response.result);
				if (response.result == 1000) {
					int remainRuby = (int)response.row.remain_ruby;
					ChatUtils.logRCallMessage("apiReport remain ruby: " + remainRuby);

					SpUtils.putInt2("user_ruby", remainRuby);
					// The local report count is incremented here instead of being reread from the
					// server.
					SpUtils.putInt2("chat_report_cnt", SpUtils.getIntOrDefault("chat_report_cnt", 0) + 1);
					// A null source updates the call screen and "pcall" updates the in-call
					// fragment. Any other source only stores the new balance.
					if(source == null) {
						ChatCallScreen.getInstance().setRubyText(remainRuby + "");
						ChatCallScreen.getInstance().setAlertPressed(true);
						ChatCallScreen.getInstance().disableAlertButton();
					} else if("pcall".equals(source)) {
						InPcallFragment.getInstance().setRubyCount(remainRuby + "");
						InPcallFragment.getInstance().setAlertPressed(true);
						InPcallFragment.getInstance().disableAlertClick();
					}
                    if(showMsg) {
                        Toast.makeText(context, context.getString(R.string.fragment_chats_report_success), Toast.LENGTH_LONG).show();
                    }

					if(lang != null) {
						BusHelper.postOnMainThread(new ReportSuccessEvent());
					}
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				ChatUtils.logRCallMessage("!!! apiReport ERROR !!!: " + errorCode + ".Error: " + message);
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					if(!CallStateMachine.getInstance().isIdle()) {
						RandomChatManager.getInstance().endChat(false, "apiReport. VOLLEY_ERROR");
					}

					BusHelper.postOnMainThread(new EndRandomCallEvent());
				} else if(errorCode == 4053) {
					// The report price from enter2 (default 0) is shown in the missing-rubies
					// message.
					int reportRuby = SpUtils.getIntOrDefault("chat_ruby_report", 0);
					String title = context.getString(R.string.fragment_chats_rubies_needed);
					String reportMessage = String.format(context.getString(R.string.fragment_chats_need_rubies_report), reportRuby);
					String okText = context.getString(R.string.fragment_setting_buy_ruby);
					DialogHelper.showConfigurableCustomAlert(context, title, reportMessage, okText, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(BridgeApplication.getInstance().isPlayStoreInstalled()) {
								SpUtils.putString2("ruby_purchase_route", "report");
								if (source == null) {
									openRubyPurchase(context);
								} else if("pcall".equals(source)) {
									context.startActivity(RubyPurchaseActivity.createIntent(context, "chatting", Intent.FLAG_ACTIVITY_NEW_TASK));
								}
							} else {
								DialogHelper.showAlert(context, null, context.getString(R.string.fragment_setting_google_store_dialog));
							}
						}
					}, false, true, true, null);
				}
			}
		});
	}

	public void toggleSpeaker(boolean fromMenu, boolean showToast) {
		// Does nothing while a wired headset is plugged in. Otherwise it flips the route through
		// setSpeaker, which writes both preferences, and shows a toast unless Bluetooth blocks the
		// speaker.
		if(!speakerPlugged) {
			autoSpeakerMode = fromMenu;
			if (speakerOn) {
				setSpeaker(false, "toogleSpeakerMode");
				if(showToast && !speakerBlocked && !speakerPlugged) {
					Toast.makeText(context, context.getString(R.string.fragment_chats_speaker_off), Toast.LENGTH_SHORT).show();
				}
			} else {
				setSpeaker(true, "toogleSpeakerMode");
				if (showToast && !speakerBlocked && !speakerPlugged) {
					Toast.makeText(context, context.getString(R.string.fragment_chats_speaker_on), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void setSpeaker(boolean speakerMode, String from) {
		setSpeakerMode(speakerMode, true, from, true);
	}

	public void setSpeakerMode(boolean enabled, boolean setPreference, String from, boolean setPrevious) {
		// With a Bluetooth headset available, only speakerBlocked is set and the route is left
		// unchanged. Turning the speaker on is also ignored while a wired headset is plugged, but
		// turning it off always routes to the receiver. Mode 1 is stored for on and 2 for off.
		if(!TelephonyAudioHelper.isBluetoothHeadsetAvailable2()) {
			this.speakerBlocked = false;
			if (enabled) {
				if (!speakerPlugged) {
					if(setPreference) {
						SpUtils.putInt2("chat_speaker_mode", 1);
					}
					if(setPrevious) {
						SpUtils.putBoolean2("chat_previous_speaker_mode", true);
					}
					ChatCallScreen.getInstance().setStatusVisible(true);
					speakerOn = true;
					LinphoneManager.getInstance().routeAudioToSpeaker();
				}
			} else {
				if(setPreference) {
					SpUtils.putInt2("chat_speaker_mode", 2);
				}
				if(setPrevious) {
					SpUtils.putBoolean2("chat_previous_speaker_mode", false);
				}
				ChatCallScreen.getInstance().setStatusVisible(false);
				speakerOn = false;
				LinphoneManager.getInstance().routeAudioToReceiver();
			}
		} else {
			this.speakerBlocked = true;
		}
	}

	public void enableProximity() {
		// Does its work only on the first call. When auto speaker mode is off in preferences, the
		// stored speaker setting is applied.
		if(proximityEnabled) {
			return;
		} else {
			proximityEnabled = true;
			alarmWakeLockDisabled = false;
		}

		ChatUtils.logRCallMessage("\n<<< enableProximityListener >>>");
		if(!SpUtils.getBooleanOrDefault("chat_auto_speaker_mode", true)) {
			autoSpeakerMode = false;
			applySpeakerFromSettings();
		}
	}

	public void restorePreviousAudio() {
		// Acts only during a call. With auto mode on, the route follows speakerOffPreferred; with
		// it off, the route follows the stored plug preference.
		if(!CallStateMachine.getInstance().isIdle()) {
			if(SpUtils.getBoolean2("chat_auto_speaker_mode")) {
				autoSpeakerMode = true;
				if(speakerOffPreferred) {
					setSpeaker(false, "checkPreviousAudioState 1");
				} else {
					setSpeaker(true, "checkPreviousAudioState 2");
				}
			} else {
				autoSpeakerMode = false;
				boolean bSpeakerPlug = SpUtils.getBoolean2("chat_previous_speaker_plug");
				if(bSpeakerPlug) {
					setSpeaker(true, "checkPreviousAudioState 3");
				} else {
					setSpeaker(false, "checkPreviousAudioState 4");
				}
			}
		}
	}

	public void disableAlarmWakeLock() {
		this.alarmWakeLockDisabled = true;
		if(speakerOffPreferred) {
			ChatUtils.logRCallMessage("Flag disableAlarmWakeLock to true");
		}
	}

	public boolean isEntered() {
		return isEnter;
	}

	public float getRating() {
		return rating;
	}

	public boolean isSpeakerOn() {
		return speakerOn;
	}

	public void setSearchGender(String gender) {
		// Stores the filter. If a search is running, it ends with a retry and clears refreshOnNext
		// so the running search schedules no retry of its own.
		searchGender = gender;
		SpUtils.putString2("chat_search_gender", gender);
	    if(nextInProgress) {
			refreshOnNext = false;
			endChat(true, "setNextGender");
		}
    }

	/**
	 * Reads the preference directly and returns an empty string when none is saved.
	 */
	public String getSearchGender() {
		return SpUtils.getStringOrDefault("chat_search_gender", "");
	}

    public void setSearchLocation(String location) {
	    searchLocation = location;
		SpUtils.putString2("chat_search_loc", location);
	    // The running search is restarted only when it is also matched and idle.
	    if(nextInProgress && matched && CallStateMachine.getInstance().isIdle()) {
			refreshOnNext = false;
			endChat(true, "setNextLoc");
		}
    }

	public String getSearchLocation() {
	    // Falls back to the stored preference, then to defaultLocation(), while the cached field
	    // is null.
	    if(searchLocation == null) {
			return SpUtils.getStringOrDefault("chat_search_loc", defaultLocation());
		}
	    return searchLocation;
    }

    public String defaultLocation() {
		String ctry = SpUtils.getString2("user_country");
		if ("KR".equals(ctry)) {
		}
    	return "ALL";
    }

    public void updateGenderTitle() {
		// Needs NewMainActivity.instance. A stored value other than ALL, FEMALE or MALE leaves the
		// title unchanged.
		if(SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("ALL")) {
			NewMainActivity.instance.setRandomCallGender(app.getString(R.string.fragment_random_call_gender));
		} else if(SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("FEMALE")) {
			NewMainActivity.instance.setRandomCallGender(app.getString(R.string.fragment_random_female));
		} else if(SpUtils.getStringOrDefault("chat_search_gender", "ALL").equals("MALE")) {
			NewMainActivity.instance.setRandomCallGender(app.getString(R.string.fragment_random_male));
		}
	}

	public void updateLocationTitle() {
    	// Needs NewMainActivity.instance. A stored value other than ALL, LOCAL or ABROAD leaves
    	// the title unchanged.
    	if(SpUtils.getStringOrDefault("chat_search_loc", defaultLocation()).equals("ALL")) {
			NewMainActivity.instance.setRandomCallLocation(app.getString(R.string.fragment_random_call_location));
		} else if(SpUtils.getStringOrDefault("chat_search_loc", defaultLocation()).equals("LOCAL")) {
			NewMainActivity.instance.setRandomCallLocation(app.getString(R.string.fragment_random_call_local));
		} else if(SpUtils.getStringOrDefault("chat_search_loc", defaultLocation()).equals("ABROAD")) {
			NewMainActivity.instance.setRandomCallLocation(app.getString(R.string.fragment_random_call_global));
		}
	}

	// 평점, 루비, 국가 정보
	private void loadUserInfo() {
		// Loads the user's own rating, rubies and country. The ruby label is updated only while
		// the search screen is showing.
		ChatApi.getInstance().getUserInfo(new BaseApi2.ErrorListener<UserInfo>() {
			@Override
			public void onResponse(UserInfo response) {
				if (response.result == 1000) {
					userRating = response.row.rating;
					remainRuby = (int) response.row.remain_ruby;
					myCountry = response.row.country;

                    SpUtils.putInt2("user_ruby", remainRuby);
					if(ChatCallScreen.getInstance().isSearching()) {
						ChatCallScreen.getInstance().setRubyText(String.valueOf(remainRuby));
					}
				}
			}
			@Override
			public void onError(int errorCode,String message) {
				Log.e(logTag, "Cannot load user info");
				if(errorCode == BaseApi2.errorCode) {
					ChatUtils.showPremiumIfNeeded(context);
					if(!CallStateMachine.getInstance().isIdle()) {
						RandomChatManager.getInstance().endChat(false, "getMyInfo. VOLLEY_ERROR");
					}
					BusHelper.postOnMainThread(new EndRandomCallEvent());
				}
			}
		});
	}

	public void showPopup(boolean popup) {
		ChatUtils.toggleLogService(context, popup);
	}

	public void scheduleNextAfterReview() {
		// Replaces any pending 3 s retry from endChat and any check with a single partner request
		// 1 s from now.
		handler.removeCallbacks(apiEndRunnable);
		cancelNextCheck();

		CallTaskScheduler.getInstance().cancelEndStateCheck();

		long DELAY = 1000;
		nextAfterReviewRunnable = new Runnable() {
            @Override
            public void run() {
                requestNext("nextAfterReview");
            }
        };

		handler.postDelayed(nextAfterReviewRunnable, DELAY);
	}

	private void cancelNextCheck() {
		if(checkNextRunnable != null) {
			handler.removeCallbacks(checkNextRunnable);
			checkNextRunnable = null;
		}
	}

	public String getMyCountry() {
		return myCountry;
	}

	public String getOtherId() {
		return otherId;
	}

	public void clearDoCall() {
		doCall = false;
	}

	public void onConnected() {
		// Reports the first-connection time once per entry, then starts the timers used by the
		// swipe and exit analytics.
		if(connectStartMs != 0) {
			long now = System.currentTimeMillis();
			AnalyticsTracker.getInstance().trackEvent("random chatting", "connected time", "first connected time", (now - connectStartMs)/1000);
			connectStartMs = 0;
		}
		nextStartMs = System.currentTimeMillis();

		lastPollMs = System.currentTimeMillis();
	}

	public static void openRubyPurchase(Context context) {
		// Without the Play Store an alert is shown instead of the purchase screen.
		if(BridgeApplication.getInstance().isPlayStoreInstalled()) {
			context.startActivity(RubyPurchaseActivity.createIntent(context, "chatting", Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			DialogHelper.showAlert(context, null, context.getResources().getString(R.string.fragment_setting_google_store_dialog));
		}
	}

	public String getRcallId() {
		return rcallId;
	}

	public void cancelAutoEnter() {
		if(autoEnterRunnable != null) {
			handler.removeCallbacks(autoEnterRunnable);
			autoEnterRunnable = null;
		}
	}

	public boolean isDoCall() {
		return doCall;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setDialogBlocking(boolean dialogBlocking) {
		this.dialogBlocking = dialogBlocking;
	}

	public void saveAutoSpeakerMode() {
		// Persists autoSpeakerMode so enableProximity and restorePreviousAudio can read it later.
		if (autoSpeakerMode) {
			SpUtils.putBoolean2("chat_auto_speaker_mode", true);
		} else {
			SpUtils.putBoolean2("chat_auto_speaker_mode", false);
		}
	}

	public void restorePreviousSpeaker() {
		// Defaults to the speaker when no previous mode has been saved.
		if(SpUtils.getBooleanOrDefault("chat_previous_speaker_mode", true)) {
			setSpeaker(true, "setPreviousSpeakerMode");
		} else {
			setSpeaker(false, "setPreviousSpeakerMode");
		}
	}

	public void setSpeakerPlugged(boolean speakerPlugged) {
		// When a wired headset is plugged in, the current route is saved as the plug preference.
		this.speakerPlugged = speakerPlugged;
		if(speakerPlugged) {
			SpUtils.putBoolean2("chat_previous_speaker_plug", speakerOn);
		}
	}

	public boolean isSpeakerPlugged() {
		return speakerPlugged;
	}

	public boolean isChattingFlag() {
		return chattingFlag;
	}

	public void setMissingRubiesShowing(boolean missingRubiesShowing) {
		this.missingRubiesShowing = missingRubiesShowing;
	}

	public boolean isMissingRubiesShowing() {
		return missingRubiesShowing;
	}

	public void showRecentIfIdle() {
		// Opens the round-mode recent list only while searching, idle, entered and free of
		// blocking dialogs, and not while the purchase, settings or tutor screens are open.
		if(CallStateMachine.getInstance().isIdle() && ChatCallScreen.getInstance().isSearching() && isEntered() && !dialogBlocking && !missingRubiesShowing) {
			ChatPreferences.getInstance().setRoundMode(true);
			ChatCallScreen.getInstance().showAlertButton();
			if(RubyPurchaseActivity.getInstance() == null && ChatSettingActivity.getInstance() == null && !ChatUtils.manualTutorOpen) {
				context.startActivity(new Intent(context, ChatRecentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_is_round", true));
			}
		}
	}

	public long getChatStartMs() {
		// Returns the time stamped by onConnected.
		return lastPollMs;
	}

	public void setChatStartMs(long startMs) {
		this.lastPollMs = startMs;
	}

	public String getOtherDomain() {
		return otherDomain;
	}

	private void applySpeakerFromSettings() {
		// A stored mode of 2 means receiver; any other value, including the default 0, means
		// speaker.
		if(SpUtils.getIntOrDefault("chat_speaker_mode", 0) == 2) {
			setSpeaker(false, "updatePreviousSpeakerMode");
			ChatCallScreen.getInstance().setStatusVisible(false);
		} else {
			setSpeaker(true, "updatePreviousSpeakerMode");
			ChatCallScreen.getInstance().setStatusVisible(true);
		}
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isMatched() {
		return this.matched;
	}

	/**
	 * Acts only on a change of the Bluetooth link, which setSpeakerMode's own block does not stand
	 * for. Unblocking waits 2.5 s and then reapplies the saved speaker setting.
	 */
	public void setSpeakerBlocked(boolean speakerBlocked) {
		// bluetoothLinked records that SCO was started here, so repeated true calls do not start
		// it again.
		if(speakerBlocked && !bluetoothLinked) {
			bluetoothLinked = true;
			this.speakerBlocked = true;
			TelephonyAudioHelper.turnOnBluetoothSco();
		} else if(!speakerBlocked && (bluetoothLinked || this.speakerBlocked)) {
			bluetoothLinked = false;
			this.speakerBlocked = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					applySpeakerFromSettings();
				}
			}, 2500);
		}
	}

	public void setChatMode(String mode) {
		this.chatMode = mode;
	}

	public boolean isOtherGenderMatch() {
		// Compares case-insensitively. A null filter never matches.
		return otherGenderFilter != null && otherGenderFilter.equalsIgnoreCase(otherGender);
	}

	public void setOtherGenderFilter(String otherGenderFilter) {
		this.otherGenderFilter = otherGenderFilter;
	}

	public String getChatMode() {
		return chatMode;
	}

	public boolean isRandomMode() {
		return chatModeRandom.equals(chatMode);
	}

	public boolean isEnIntermediateMode() {
		return chatModeEnIntermediate.equals(chatMode);
	}

	public boolean isEnAdvancedMode() {
		return chatModeEnAdvanced.equals(chatMode);
	}

	public void setSkipBack(boolean skipBack) {
		this.skipBack = skipBack;
	}

	public int getIntermediateDelayMs() {
		return intermediateDelayMs;
	}

	public int getAdvancedDelayMs() {
		return advancedDelayMs;
	}

	public int getRubyIntermediate() {
		return rubyIntermediate;
	}

	public int getRubyAdvanced() {
		return rubyAdvanced;
	}

	public void setStatusSub(String statusSub) {
		this.statusSub = statusSub;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getStatusSub() {
		return statusSub;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setSipParam(String sipParam) {
		// Debug builds show the parameter as a toast on a single device model.
		String model = Build.MANUFACTURER + " " + Build.MODEL;

		if(BridgeApplication.getInstance().isDebugBuild() && NewMainActivity.instance != null && "LGE Nexus 5".equals(model)) {
			showToast(sipParam);
		}
		this.sipParam = sipParam;
	}

	public void showToast(final String msg) {
		// Needs both the main activity instance and the stored activity, and posts the toast to
		// the activity's UI thread.
		if(NewMainActivity.instance != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(NewMainActivity.instance, msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public String getSipParam() {
		return sipParam;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setPushTag(String pushTag) {
		this.pushTag = pushTag;
	}

	public String getPushTag() {
		return pushTag;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public boolean isPushFromOther() {
		return pushFromOther;
	}

	public void appendLog(String log) {
		// Trim the buffer once it grows too large
    	if(logBuffer != null && logBuffer.length() > 5000) {
    		logBuffer = logBuffer.substring(2000, 4999);
    		logBuffer += "\n\nrcallLog is too big!!!\n\n";
		}
    	// The first entry starts from an empty string, so every entry is preceded by a newline.
    	logBuffer = (logBuffer == null ? "" : logBuffer) + "\n" + log;
	}

	public Context getContext() {
		return context;
	}

	public float getLogAfterPushSeconds() {
		return logAfterPushSeconds;
	}

	public boolean isLogSave() {
		return logSave;
	}

	public String getConnectMessage() {
		return connectMessage;
	}

	public void setExtraFlag(boolean extraFlag) {
		this.extraFlag = extraFlag;
	}

	public boolean isExtraFlag() {
		return extraFlag;
	}

	public float getSipConnectionTimeout() {
		return sipConnectionTimeout;
	}

	public boolean isSecondaryFlag() {
		return secondaryFlag;
	}

	public void setSecondaryFlag(boolean secondaryFlag) {
		this.secondaryFlag = secondaryFlag;
	}
}
