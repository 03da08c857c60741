/*
 * Shows a tutor's registration status, earned credit and student-notification settings, and sends
 * taps on to registration, withdrawal and payout-info screens. onCreateView reads the stored tutor
 * status, credit, payout email and notification flags through SpUtils, picks which layouts are
 * visible, then attaches one shared click listener to six views. That listener and the bus
 * subscribers share the fields rejected, credit, silenceMode and mobileIpActive; bus events that
 * arrive later update the same views without re-reading storage. The fragment registers on the bus
 * in onCreateView and unregisters in onDestroyView, and onPause sends confirmTutor only when the
 * stored notification flag differs from studentNotiEnabled.
 */
package co.zalravel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.bus.event.PaypalInfoEnteredEvent;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.bus.event.WithdrawalRequestEvent;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.data.model.CommonBase;
import co.zalravel.data.model.IsTutor;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.TutorSettingActivity;
import co.zalravel.ui.activity.TutorVoiceActivity;

public class TutorProfileFragment extends Fragment {

    public static final String TAG = TutorProfileFragment.class.getSimpleName();
    /**
     * Application-wide instance; the withdrawal toasts use it, so they do not depend on the
     * fragment's activity.
     */
    public static final BridgeApplication app = BridgeApplication.getInstance();
    public Activity activity;
    private RelativeLayout registerLayout;
    private RelativeLayout withdrawalLayout;
    private TextView earnedCreditText;
    private String creditText;
    private TextView alarmText;
    private RelativeLayout studentNotiAlarmLayout;
    private ImageView studentAlarmCheckbox;
    private TextView creditInfoText;
    private TextView hintText;
    private Button okButton;
    private RelativeLayout withdrawalRequestLayout;
    /**
     * Last notification flag known to be in sync; onPause compares the stored flag against it to
     * decide whether a confirmTutor request is needed.
     */
    private boolean studentNotiEnabled;
    /**
     * Balance that gates the withdrawal button. Only onCreateView and onWithdrawalRequestEvent
     * assign it; onTutorStatusUpdatedEvent changes the displayed text but not this value.
     */
    private float credit;
    private TextView statusText;
    /**
     * When true, the apply button opens the inquiry dialog instead of the registration flow.
     */
    private boolean rejected;
    private TextView creditWarningText;
    private TextView bridgeIpText;
    /**
     * Stays false until a FlagHolder event with flag true arrives, so before that event the apply
     * flow opens TutorVoiceActivity rather than calling requestTutor.
     */
    private boolean mobileIpActive;
    /**
     * Compared against TitleSpec.title in onTutorStatusUpdatedEvent; these fields are public,
     * static and not final.
     */
    public static String statusConfirm = "confirm";
    public static String statusPending = "pending";
    public static String statusReject = "reject";
    private Button withdrawalButton;
    private Button paypalInfoButton;
    private RelativeLayout alarmTypeLayout;
    private RelativeLayout silenceLayout;
    private RelativeLayout vibeLayout;
    private ImageView silenceCheckbox;
    private ImageView vibeCheckbox;
    /**
     * true selects the silence row and false the vibration row; it mirrors the stored
     * tutor_student_noti_type.
     */
    private boolean silenceMode;

    /**
     * One listener dispatches by view id for all six views that onCreateView attaches it to.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok_btn:
                    // Three outcomes: rejected tutors get the inquiry dialog, tutors with a
                    // complete profile get the confirmation dialog, everyone else is asked to
                    // complete their profile.
                    if (!rejected) {
                        // A missing tutor_info_complete key counts as incomplete and leads to the
                        // profile prompt.
                        if (SpUtils.getBooleanOrDefault("tutor_info_complete", false)) {
                            DialogHelper.showYesNoDialog(activity, getString(R.string.setting_detail_noti), getString(R.string.settings_profile_tutor_dialog), new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if (mobileIpActive) {
                                                // On success it opens TutorSettingActivity with type
                                                // tutor_request and finishes the host. onError is
                                                // empty, so a failed request leaves the user on this
                                                // screen with no message.
                                                ChatApi.getInstance().requestTutor(new BaseApi2.ErrorListener<CommonBase>() {
                                                    @Override
                                                    public void onResponse(CommonBase obj) {
                                                        startActivity(new Intent(activity, TutorSettingActivity.class)
                                                                .putExtra("type", "tutor_request"));
                                                        activity.finish();
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String msg) {
                                                    }
                                                });

                                            } else {
                                                startActivity(TutorVoiceActivity.createIntent(getActivity()));

                                            }
                                        }
                                    },
                                    new View.OnClickListener() {

                                        // The No button runs no code.
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }, true);

                        } else {
                            DialogHelper.showTwoButtonDialog(activity, getString(R.string.setting_detail_noti),
                                    getString(R.string.tutor_activity_complete_profile),
                                    getString(R.string.fragment_random_call_profile_enter),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Finishing the host after starting the profile screen
                                            // means Back from that screen does not return here.
                                            startActivity(new Intent(activity, SettingsProfileActivity.class));
                                            activity.finish();
                                        }
                                    }, getString(R.string.no),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });

                        }
                    } else {
                        DialogHelper.showTwoButtonDialog(activity,  getString(R.string.setting_detail_noti),
                                getString(R.string.tutor_activity_reject_dialog),
                                getString(R.string.inquire),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The stored user_country decides the route: "KR" opens an
                                        // external page through ACTION_VIEW, any other value opens
                                        // the in-app feedback screen. The network check guards
                                        // only the external page.
                                        if ("KR".equals(
                                                SpUtils.getString2("user_country"))) {
                                            if (TelephonyAudioHelper.isNetworkConnected()) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("http://plus.kakao.com/home/PLUS_FRIEND_ID"));
                                                activity.startActivity(intent);
                                            } else {
                                                PremiumCallManager.showNoInternetDialog(activity);
                                            }
                                        } else {
                                            activity.startActivity(new Intent(activity, SettingsFeedbackActivity.class));
                                        }
                                    }
                                }, getString(R.string.cancel), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                    }
                    break;
                case R.id.student_noti_alarm_layout:
                    // The stored flag, with a default of true, is what gets toggled, not
                    // studentNotiEnabled. Turning it on also resets the alarm type to silence and
                    // redraws both type checkboxes.
                    if (SpUtils.getBooleanOrDefault("tutor_student_noti", true)) {
                        studentAlarmCheckbox.setImageResource(R.drawable.btn_chkbox_off);
                        SpUtils.putBoolean2("tutor_student_noti", false);
                        alarmTypeLayout.setVisibility(View.GONE);
                    } else {
                        studentAlarmCheckbox.setImageResource(R.drawable.btn_chkbox_on);
                        SpUtils.putBoolean2("tutor_student_noti", true);
                        alarmTypeLayout.setVisibility(View.VISIBLE);
                        SpUtils.putString2("tutor_student_noti_type", "silence");
                        silenceMode = true;
                        updateAlarmCheckboxes(silenceMode);
                    }
                    break;
                case R.id.ok_btn_withdrawal:
                    // A withdrawal needs a balance of at least 100.
                    if (credit < 100.0f) {
                        // Example: a credit of 99.99 shows this toast, while 100.00 goes on to the
                        // confirmation dialog.
                        Toast.makeText(getActivity(), app.getText(R.string.tutor_activity_withdrawal_toast), Toast.LENGTH_SHORT).show();
                    } else {

                        DialogHelper.showYesNoDialog(activity, getText(R.string.tutor_activity_withdrawal_dialog_title).toString(),
                                getText(R.string.tutor_activity_withdrawal_dialog_body).toString(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // On error it logs the code and message and shows a
                                        // generic toast through the application context.
                                        ChatApi.getInstance().requestCredit(new BaseApi2.ErrorListener<CommonBase>() {
                                            @Override
                                            public void onError(int errorCode, String msg) {
                                                Log.d(TAG, "requestCredit error " + errorCode + ": " + msg);
                                                Toast.makeText(app, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onResponse(CommonBase obj) {
                                                // Only result 1000 opens the withdrawal screen; any
                                                // other result code does nothing visible.
                                                if (obj.result == 1000) {
                                                    activity.startActivity(new Intent(activity, TutorSettingActivity.class)
                                                            .putExtra("type", "withdrawal_request"));
                                                }
                                            }
                                        });
                                    }
                                }, null, true);

                    }
                    break;
                case R.id.ok_btn_info:
                    activity.startActivity(new Intent(activity, TutorSettingActivity.class)
                            .putExtra("type", "paypal_info"));
                    break;
                // Both rows flip the mode rather than select their own option. For example,
                // tapping the silence row while silence is already on switches to vibration and
                // stores "vibration".
                case R.id.student_noti_alarm_silence_layout:
                case R.id.student_noti_alarm_vibe_layout:
                    if (silenceMode) {
                        silenceMode = false;
                        updateAlarmCheckboxes(silenceMode);
                        SpUtils.putString2("tutor_student_noti_type", "vibration");
                    } else {
                        silenceMode = true;
                        updateAlarmCheckboxes(silenceMode);
                        SpUtils.putString2("tutor_student_noti_type", "silence");
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutor_profile, container, false);

        // Holds the activity of this fragment's view. The click callbacks
        // and bus handlers use it.
        activity = getActivity();
        // Registered before any view setup, so bus events posted during the rest of onCreateView
        // reach handlers whose views may still be unassigned.
        BusHelper.register(this);

        AppUtils.checkPublicIp();

        registerLayout = (RelativeLayout) v.findViewById(R.id.tutor_register_layout);
        withdrawalLayout = (RelativeLayout) v.findViewById(R.id.paypal_withdrawal_layout);
        earnedCreditText = (TextView) v.findViewById(R.id.tutor_earned_credit);

        // The stored credit is used only when a tutor_group key exists; otherwise the balance is
        // 0. For example, 12.5 is shown as "$ 12.50". String.format uses the default locale, so
        // the decimal separator can be a comma.
        if (SpUtils.contains2("tutor_group")) {
            credit = SpUtils.getFloat2("tutor_credit");
        } else {
            credit = 0.0f;
        }
        creditText = "$ " + String.format("%.2f", credit);
        earnedCreditText.setText(creditText);

        alarmText = (TextView) v.findViewById(R.id.student_noti_alarm_txt);
        alarmText.setText(ChatUtils.styleMarkedText(getString(R.string.tutor_activity_alarm_text)));

        studentNotiAlarmLayout = (RelativeLayout) v.findViewById(R.id.student_noti_alarm_layout);
        studentAlarmCheckbox = (ImageView) v.findViewById(R.id.student_alarm_checkbox);
        creditInfoText = (TextView) v.findViewById(R.id.credit_info_txt);
        hintText = (TextView) v.findViewById(R.id.tutor_text_hint);
        hintText.setText(ChatUtils.styleMarkedText(getString(R.string.settings_profile_tutor_guide)));
        okButton = (Button) v.findViewById(R.id.ok_btn);
        withdrawalRequestLayout = (RelativeLayout) v.findViewById(R.id.withdrawal_request);
        withdrawalButton = (Button) v.findViewById(R.id.ok_btn_withdrawal);
        paypalInfoButton = (Button) v.findViewById(R.id.ok_btn_info);
        statusText = (TextView) v.findViewById(R.id.tutor_status_text);
        creditWarningText = (TextView) v.findViewById(R.id.credit_warning_txt);

        bridgeIpText = (TextView) v.findViewById(R.id.bridge_ip);

        alarmTypeLayout = (RelativeLayout) v.findViewById(R.id.student_alarm_type_layout);

        silenceLayout = (RelativeLayout) v.findViewById(R.id.student_noti_alarm_silence_layout);
        vibeLayout = (RelativeLayout) v.findViewById(R.id.student_noti_alarm_vibe_layout);

        silenceCheckbox = (ImageView) v.findViewById(R.id.student_alarm_silence_checkbox);
        vibeCheckbox = (ImageView) v.findViewById(R.id.student_alarm_vibe_checkbox);

        // A missing type counts as silence.
        silenceMode = "silence".equals(
                SpUtils.getStringOrDefault("tutor_student_noti_type", "silence"));

        // No stored status means a new applicant, so only the register section shows. "reject"
        // also shows the register section, but with reject text and rejected set. Any other value,
        // pending, confirm or unknown, shows the withdrawal section.
        if (!SpUtils.contains2("tutor_status")) {
            rejected = false;
            registerLayout.setVisibility(View.VISIBLE);
            withdrawalLayout.setVisibility(View.GONE);
        } else {
            // In this branch statusText gets text but no setVisibility call, so its visibility
            // comes from the layout.
            if ("reject".equals(SpUtils.getString2("tutor_status"))) {
                registerLayout.setVisibility(View.VISIBLE);
                withdrawalLayout.setVisibility(View.GONE);
                rejected = true;
                statusText.setText(getString(R.string.tutor_activity_status_reject));
                statusText.setTextColor(getResources().getColor(R.color.text_hint));
            } else {
                registerLayout.setVisibility(View.GONE);
                withdrawalLayout.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);

                if ("pending".equals(SpUtils.getString2("tutor_status"))) {
                    statusText.setText(activity.getText(R.string.tutor_activity_status_pending));
                    statusText.setTextColor(activity.getResources().getColor(R.color.red_txt));
                } else {
                    // The alarm hint appears only for a non-pending, non-reject status with no
                    // stored paypal_email.
                    if (!SpUtils.contains2("paypal_email")) {
                        alarmText.setVisibility(View.VISIBLE);
                    } else {
                        alarmText.setVisibility(View.GONE);
                    }
                    statusText.setText(activity.getText(R.string.tutor_activity_status_confirm));
                    statusText.setTextColor(activity.getResources().getColor(R.color.bridge_bar_free));
                }

            }
        }

        // This baseline is what onPause compares against. Writing the flag back makes sure the key
        // exists in storage.
        studentNotiEnabled = SpUtils.getBooleanOrDefault("tutor_student_noti", true);

        if (studentNotiEnabled) {
            studentAlarmCheckbox.setImageResource(R.drawable.btn_chkbox_on);
            SpUtils.putBoolean2("tutor_student_noti", true);
            alarmTypeLayout.setVisibility(View.VISIBLE);
        } else {
            studentAlarmCheckbox.setImageResource(R.drawable.btn_chkbox_off);
            SpUtils.putBoolean2("tutor_student_noti", false);
            alarmTypeLayout.setVisibility(View.GONE);
            // silenceMode was read above before this reset, so the stored change only affects the
            // next load.
            SpUtils.putString2("tutor_student_noti_type",
                    "silence");
        }

        updateAlarmCheckboxes(silenceMode);

        studentNotiAlarmLayout.setOnClickListener(clickListener);
        silenceLayout.setOnClickListener(clickListener);
        vibeLayout.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        withdrawalButton.setOnClickListener(clickListener);
        paypalInfoButton.setOnClickListener(clickListener);

        okButton.setText(getString(R.string.settings_profile_tutor_apply));
        withdrawalButton.setText(getString(R.string.tutor_activity_withdrawal_request));
        paypalInfoButton.setText(getString(R.string.settings_profile_tutor_paypal));

        // Only shows the withdrawal section and credit notes; nothing here hides them when
        // paypal_email is absent, so their default visibility comes from the layout.
        if (SpUtils.contains2("paypal_email")) {
            withdrawalRequestLayout.setVisibility(View.VISIBLE);
            creditInfoText.setVisibility(View.VISIBLE);
            creditWarningText.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * The parameter shadows the field of the same name. Exactly one of the two checkboxes is drawn
     * as on.
     */
    private void updateAlarmCheckboxes(boolean silenceMode) {
        if (silenceMode) {
            silenceCheckbox.setImageResource(R.drawable.btn_chkbox_on);
            vibeCheckbox.setImageResource(R.drawable.btn_chkbox_off);
        } else {
            silenceCheckbox.setImageResource(R.drawable.btn_chkbox_off);
            vibeCheckbox.setImageResource(R.drawable.btn_chkbox_on);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so the handlers, which all touch views, stop
        // once the view is gone.
        BusHelper.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Example: the loaded flag is true and the user unchecks it, so storage holds false and
        // the request is sent. On success studentNotiEnabled becomes false, so the next pause
        // sends nothing. On error storage goes back to true, but the checkbox image stays off
        // until the view is rebuilt.
        if (studentNotiEnabled != SpUtils.getBooleanOrDefault("tutor_student_noti", true)){
            ChatApi.getInstance().confirmTutor(new BaseApi2.ErrorListener<IsTutor>() {
                @Override
                public void onError(int errorCode, String msg) {
                    // Restores the stored flag to the last synced value, so the next pause sees no
                    // difference and does not retry.
                    SpUtils.putBoolean2("tutor_student_noti", studentNotiEnabled);
                }

                @Override
                public void onResponse(IsTutor response) {
                    // Takes the field from storage as it is when the response arrives, which may
                    // differ from the value at the time of the request if the user toggled again.
                    if (SpUtils.getBooleanOrDefault("tutor_student_noti", true)) {
                        studentNotiEnabled = true;
                        Log.d(TAG, "Student noti enabled");
                    } else {
                        studentNotiEnabled = false;
                        Log.d(TAG, "Student noti disabled");
                    }
                }
            });
        }
    }

    @com.squareup.otto.Subscribe
    public void onPaypalInfoEnteredEvent(PaypalInfoEnteredEvent marker) {
        // Updates only the views; nothing is written to storage, so a later onCreateView shows the
        // section only if paypal_email has been stored.
        alarmText.setVisibility(View.GONE);
        withdrawalRequestLayout.setVisibility(View.VISIBLE);
        creditInfoText.setVisibility(View.VISIBLE);
        creditWarningText.setVisibility(View.VISIBLE);
    }

    @com.squareup.otto.Subscribe
    public void onWithdrawalRequestEvent(WithdrawalRequestEvent marker) {
        // Zeroing both the field and storage blocks further withdrawals through the 100 check
        // until the stored credit changes.
        credit = 0.0f;
        SpUtils.putFloat2("tutor_credit", credit);
        earnedCreditText.setText("$ " + String.format("%.2f", credit));
    }

    @com.squareup.otto.Subscribe
    public void onTutorStatusUpdatedEvent(TitleSpec titleSpec) {
        // None of the three branches writes tutor_status to storage, and a title that matches none
        // of them is ignored.
        if (statusConfirm.equals(titleSpec.title)) {
            // The displayed amount comes from titleSpec.scale, while the credit field keeps its
            // old value for the withdrawal check.
            creditText = "$ " + String.format("%.2f", titleSpec.scale);
            earnedCreditText.setText(creditText);
            registerLayout.setVisibility(View.GONE);
            withdrawalLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            rejected = false;
            statusText.setText(activity.getText(R.string.tutor_activity_status_confirm));
            statusText.setTextColor(activity.getResources().getColor(R.color.bridge_bar_free));

        } else if (statusReject.equals(titleSpec.title)) {
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.tutor_activity_status_reject));
            statusText.setTextColor(getResources().getColor(R.color.text_hint));
            registerLayout.setVisibility(View.VISIBLE);
            withdrawalLayout.setVisibility(View.GONE);
            rejected = true;
        } else if (statusPending.equals(titleSpec.title)) {
            registerLayout.setVisibility(View.GONE);
            withdrawalLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(activity.getText(R.string.tutor_activity_status_pending));
            statusText.setTextColor(activity.getResources().getColor(R.color.red_txt));
        }
    }

    @com.squareup.otto.Subscribe
    public void onBrigeMobileIPEvent(FlagHolder flagHolder) {
        // The flag sets both the route the apply confirmation takes and whether the bridge IP
        // label is shown.
        if (flagHolder.flag) {
            mobileIpActive = true;
            bridgeIpText.setVisibility(View.VISIBLE);
        } else {
            mobileIpActive = false;
            bridgeIpText.setVisibility(View.GONE);
        }
    }
}
