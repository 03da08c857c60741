/*
 * Shows a tutor's tip credit balance and lets the tutor either enter PayPal details or ask to
 * withdraw the credit. The fragment registers on the event bus when its view is created and
 * unregisters when the view is destroyed. A TitleSpec event sets the balance and the credit text.
 * A PaypalInfoEnteredEvent switches the screen to withdrawal mode, which is the same switch
 * onCreateView makes when a stored "paypal_email" key exists. The static host activity is what the
 * button listener uses to start TutorSettingActivity.
 */
package co.zalravel.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.PaypalInfoEnteredEvent;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatUtils;
import co.zalravel.data.model.CommonBase;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.TutorSettingActivity;

public class RubyTipFragment extends Fragment {

    private RelativeLayout withdrawalRequestLayout;
    private RelativeLayout tipGuideLayout;

    private Button withdrawalButton;
    private Button paypalInfoButton;

    private TextView rubyCreditText;
    private TextView tipHintText;
    private TextView studentNotiAlarmText;
    private TextView rubyCreditGuideText;
    private TextView creditInfoText;
    private TextView creditWarningText;

    /**
     * Shared by every instance of this fragment. It is set in onCreateView and cleared in
     * onDestroyView only while it still points at this fragment's own host, so a newer instance's
     * host is not wiped.
     */
    public static Activity activity;
    public static final String TAG = RubyTipFragment.class.getSimpleName();

    /**
     * Stays 0 until the first TitleSpec event arrives, so a tap on withdrawal before then always
     * shows the toast, because 0 is less than 100.
     */
    private float balance;
    private String balanceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ruby_tip, container, false);
        activity = getActivity();

        // Pairs with the unregister in onDestroyView, so bus events are handled only while this
        // view hierarchy exists.
        BusHelper.register(this);

        tipGuideLayout = (RelativeLayout) rootView.findViewById(R.id.tip_guide_layout);

        rubyCreditText = (TextView) rootView.findViewById(R.id.ruby_tip_credit);

        tipHintText = (TextView) rootView.findViewById(R.id.tip_text_hint);
        tipHintText.setText(ChatUtils.styleMarkedText(getString(R.string.tutor_activity_ruby_tip_guide)));

        studentNotiAlarmText = (TextView) rootView.findViewById(R.id.student_noti_alarm_txt);
        studentNotiAlarmText.setText(ChatUtils.styleMarkedText(getString(R.string.tutor_activity_alarm_text)));

        rubyCreditGuideText = (TextView) rootView.findViewById(R.id.ruby_tip_credit_guide);

        creditInfoText = (TextView) rootView.findViewById(R.id.credit_info_txt);

        creditWarningText = (TextView) rootView.findViewById(R.id.credit_warning_txt);

        withdrawalRequestLayout = (RelativeLayout) rootView.findViewById(R.id.withdrawal_request);

        withdrawalButton = (Button) rootView.findViewById(R.id.ok_btn_withdrawal);

        paypalInfoButton = (Button) rootView.findViewById(R.id.ok_btn_info);

        withdrawalButton.setText(getString(R.string.tutor_activity_withdrawal_request));

        paypalInfoButton.setText(getString(R.string.settings_profile_tutor_paypal));

        withdrawalButton.setOnClickListener(buttonClickListener);

        paypalInfoButton.setOnClickListener(buttonClickListener);

        // With a stored PayPal email the guide is hidden and the withdrawal controls are shown.
        // Otherwise the layout keeps its inflated visibilities. onPaypalInfoEnteredEvent repeats
        // these same steps, so both places must change together.
        if (SpUtils.contains2("paypal_email")) {
            tipGuideLayout.setVisibility(View.GONE);
            studentNotiAlarmText.setVisibility(View.GONE);
            withdrawalRequestLayout.setVisibility(View.VISIBLE);
            creditInfoText.setVisibility(View.VISIBLE);
            creditWarningText.setVisibility(View.VISIBLE);
            // The credit guide line is shown only when a "tutor_group" key is also stored.
            if(SpUtils.contains2("tutor_group")) {
                rubyCreditGuideText.setVisibility(View.VISIBLE);
            }
        }

        return  rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.unregister(this);
        // Clears the shared field only if no later instance has already replaced it with a
        // different host.
        if (activity == getActivity()) {
            activity = null;
        }
    }

    /**
     * A single listener for both buttons, which tells them apart by view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok_btn_info:
                    // Opens TutorSettingActivity with the type "paypal_info" through the shared
                    // static host activity.
                    Intent paypalIntent = new Intent(activity, TutorSettingActivity.class);
                    paypalIntent.putExtra("type", "paypal_info");
                    activity.startActivity(paypalIntent);
                    return;
                case R.id.ok_btn_withdrawal:
                    // Withdrawal requires a balance of at least 100
                    if (balance < (float) 100) {
                        Toast.makeText(getActivity(), activity.getText(R.string.tutor_activity_withdrawal_toast), Toast.LENGTH_SHORT).show();
                    } else {
                        // Confirmation dialog. On yes, requestCredit runs, and only result 1000
                        // opens the withdrawal_request screen. Any other result does nothing
                        // visible, and errors are logged and shown.
                        DialogHelper.showYesNoDialog(
                                activity, getText(R.string.tutor_activity_withdrawal_dialog_title).toString(),
                                getText(R.string.tutor_activity_withdrawal_dialog_body).toString(), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ChatApi.getInstance().requestCredit(new BaseApi2.ErrorListener<CommonBase>() {
                                            @Override
                                            public void onResponse(CommonBase response) {
                                                // The host is looked up when the response arrives,
                                                // not taken from the static field, because the
                                                // fragment may have been detached while the request
                                                // ran. A null host skips the navigation.
                                                Activity host = getActivity();
                                                if (response.result == 1000 && host != null) {
                                                    Intent intent = new Intent(host, TutorSettingActivity.class);
                                                    intent.putExtra("type", "withdrawal_request");
                                                    host.startActivity(intent);
                                                }
                                            }

                                            @Override
                                            public void onError(int statusCode, String msg) {
                                                Log.d(TAG, "requestCredit error " + statusCode + ": " + msg);
                                                // Uses the application context, so the error toast
                                                // can still be shown after the fragment has left its
                                                // activity.
                                                Toast.makeText(BridgeApplication.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }, null, true);

                    }
                    return;
                default:
                    return;
            }
        }
    };

    @com.squareup.otto.Subscribe
    public void onTutorStatusUpdatedEvent(TitleSpec event) {
        // The event's scale value becomes the balance that the withdrawal check compares against
        // 100.
        balance = event.scale;
        // Two decimals are always shown, so 12.5 becomes "$ 12.50". String.format uses the default
        // locale, so the decimal mark follows the device locale.
        balanceText = "$ " + String.format("%.2f", balance);
        rubyCreditText.setText(balanceText);
    }

    @com.squareup.otto.Subscribe
    public void onPaypalInfoEnteredEvent(PaypalInfoEnteredEvent event) {
        // Same switch to withdrawal mode as onCreateView makes when a PayPal email is already
        // stored.
        tipGuideLayout.setVisibility(View.GONE);
        studentNotiAlarmText.setVisibility(View.GONE);
        withdrawalRequestLayout.setVisibility(View.VISIBLE);
        creditInfoText.setVisibility(View.VISIBLE);
        creditWarningText.setVisibility(View.VISIBLE);
        // As at start-up, the credit guide line appears only for a stored "tutor_group" key.
        if(SpUtils.contains2("tutor_group")) {
            rubyCreditGuideText.setVisibility(View.VISIBLE);
        }
    }
}
