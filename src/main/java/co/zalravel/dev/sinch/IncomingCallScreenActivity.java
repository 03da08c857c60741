package co.zalravel.dev.sinch;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.premium.SinchConnection;
import co.zalravel.ui.activity.BaseActionBarActivity;

/**
 * Developer screen for an incoming Sinch call, opened by SinchService with the call's "call_id".
 * It answers or hangs up that call through the premium call connection and closes.
 */
public class IncomingCallScreenActivity extends BaseActionBarActivity {

    private String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sinch_incoming_call);
        setActionBarTitle("Incoming Sinch Call");

        callId = getIntent().getStringExtra("call_id");
        ((TextView) findViewById(R.id.sinch_call_id)).setText(callId);

        findViewById(R.id.sinch_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SinchConnection connection = PremiumCallManager.getSinchHelper();
                if (connection != null) {
                    connection.answerCall(callId);
                }
                finish();
            }
        });
        findViewById(R.id.sinch_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SinchConnection connection = PremiumCallManager.getSinchHelper();
                if (connection != null) {
                    connection.endCall(callId);
                }
                finish();
            }
        });
    }
}
