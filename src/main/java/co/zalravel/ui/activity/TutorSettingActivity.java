/*
 * Shows one of three panels, chosen by the intent extra "type". "tutor_request" stores a pending
 * tutor status, shows the application notice and, after one second, posts a pending TitleSpec.
 * "withdrawal_request" shows only the withdrawal-complete message. "paypal_info" shows an email
 * form that validates the input, stores it, asks for confirmation and then sends requestPaypal; it
 * sets the entered flag and closes on success, and restores the earlier email on failure. Any
 * other type sets no title and leaves the panels as the layout defines them.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.PaypalInfoEnteredEvent;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.chat.ChatApi;
import co.zalravel.data.model.CommonBase;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;

import java.util.regex.Pattern;

/**
 * @Summary: 튜터가 완료됐음을 표시하는 화면<br>
 */
public class TutorSettingActivity extends BaseActionBarActivity {
    /**
     * Kept so the dialogs opened inside anonymous listeners get the activity as their context,
     * since this there refers to the listener.
     */
    private Activity      activity;
    private TextView      applyInfoText;
    private RelativeLayout notRegisteredLayout;
    private RelativeLayout   paypalLayout;
    private TextView         withdrawalCompleteText;
    private RelativeLayout   withdrawalCompleteLayout;
    private EditText         paypalEmailInput;
    private Button           okButton;
    /**
     * Only created in the tutor_request branch; null otherwise.
     */
    private Handler          handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutor_setting);
        Intent i = getIntent();
        activity = this;

        notRegisteredLayout = (RelativeLayout) findViewById(R.id.not_registered_layout);
        paypalLayout = (RelativeLayout) findViewById(R.id.paypal_layout);
        withdrawalCompleteLayout = (RelativeLayout) findViewById(R.id.withdrawal_complete_layout);
        applyInfoText = (TextView)findViewById(R.id.apply_info_txt);
        withdrawalCompleteText = (TextView)findViewById(R.id.withdrawal_complete_txt);
        paypalEmailInput = (EditText) findViewById(R.id.paypal_email);
        okButton = (Button) findViewById(R.id.ok_btn_paypal_withdrawal);

        if (i != null) {
            if ("tutor_request".equals(i.getStringExtra("type"))) {
                // Written first, so anything reading preferences after this sees pending before
                // the delayed event arrives.
                SpUtils.putString2("tutor_status", "pending");
                setActionBarTitle(getText(R.string.tutor_activity_apply_complete));
                notRegisteredLayout.setVisibility(View.VISIBLE);
                paypalLayout.setVisibility(View.GONE);
                withdrawalCompleteLayout.setVisibility(View.GONE);
                applyInfoText.setText(AppUtils.highlightRedText(getText(R.string.tutor_activity_apply_information).toString()));

                // A Handler made here is bound to the main looper. After 1000 ms it posts status
                // pending, no group and credit 0.0.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BusHelper.postOnMainThread(new TitleSpec("pending", null, 0.0f));
                    }
                }, 1000);
            }

            else if ("withdrawal_request".equals(i.getStringExtra("type"))) {
                setActionBarTitle(getText(R.string.tutor_activity_apply_complete));
                notRegisteredLayout.setVisibility(View.GONE);
                paypalLayout.setVisibility(View.GONE);
                withdrawalCompleteLayout.setVisibility(View.VISIBLE);
                withdrawalCompleteText.setText(AppUtils.highlightRedText(getText(R.string.tutor_activity_withdrawal_request_complete).toString()));
            }

            else if ("paypal_info".equals(i.getStringExtra("type"))) {
                setActionBarTitle(getText(R.string.settings_profile_tutor_paypal));
                notRegisteredLayout.setVisibility(View.GONE);
                paypalLayout.setVisibility(View.VISIBLE);
                // Prefills the form with the stored email, if any, so a user who is editing sees
                // the current value.
                if (SpUtils.contains2("paypal_email")) {
                    paypalEmailInput.setText(SpUtils.getString2("paypal_email"));
                }
                withdrawalCompleteLayout.setVisibility(View.GONE);
                // The layout's button label is replaced with the done text, and the click handler
                // is attached only in this branch.
                okButton.setText(getText(R.string.register_sms_auth_done));
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid address only shows a format message; nothing is stored and no
                        // request is sent.
                        if (!isValidEmail(paypalEmailInput.getText().toString())) {
                            DialogHelper.showSimpleMessage(activity, getText(R.string.setting_detail_noti).toString(), getText(R.string.tutor_activity_paypal_email_format).toString());
                        }
                        else {
                            // Saved before the user confirms. Declining the dialog still leaves the
                            // new email stored; a failed request puts back the earlier one, or none.
                            final String previousEmail = SpUtils.contains2("paypal_email") ? SpUtils.getString2("paypal_email") : null;
                            SpUtils.putString2("paypal_email", paypalEmailInput.getText().toString());
                            DialogHelper.showYesNoDialog(activity, getText(R.string.setting_detail_noti).toString(), getText(R.string.tutor_activity_paypal_dialog_confirm).toString(), new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    // On success the flag is set, the event is posted and the
                                    // screen closes. On error the screen stays open and the error
                                    // is logged and shown.
                                    ChatApi.getInstance().requestPaypal(new BaseApi2.ErrorListener<CommonBase>() {
                                        @Override
                                        public void onResponse(CommonBase response) {
                                            SpUtils.putBoolean2("user_paypal_info_entered", true);
                                            BusHelper.postOnMainThread(new PaypalInfoEnteredEvent());
                                            finish();
                                        }

                                        @Override
                                        public void onError(int errorStatus, String errorMessage) {
                                            // Uses the tag from BaseActivity, not a tag of this
                                            // class.
                                            Log.d(BaseActivity.className, errorMessage);
                                            if (previousEmail != null) {
                                                SpUtils.putString2("paypal_email", previousEmail);
                                            } else {
                                                SpUtils.remove2("paypal_email");
                                            }
                                            DialogHelper.showSimpleMessage(activity, getText(R.string.setting_detail_noti).toString(), getString(R.string.error_occurred));
                                        }
                                    });
                                }
                            }, null, true);
                        }
                    }
                });
            }
        }
    }

    //email address validation
    private boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        // The pattern is compiled on each call. matches() must cover the whole string, so trailing
        // spaces make the input fail.
        return Pattern.compile(regex).matcher(email).matches();
    }
}
