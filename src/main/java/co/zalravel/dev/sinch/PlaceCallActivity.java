package co.zalravel.dev.sinch;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import co.zalravel.R;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.BaseActionBarActivity;

/**
 * Developer screen that places a premium call to the number typed in, with its country code.
 */
public class PlaceCallActivity extends BaseActionBarActivity {

    private EditText numberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sinch_place_call);
        setActionBarTitle("PremiumCall Test");

        numberInput = (EditText) findViewById(R.id.sinch_number);
        findViewById(R.id.sinch_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = numberInput.getText().toString().trim();
                // placePremiumCall needs a non-empty number.
                if (!StringUtils.isEmptyOrNull(number)) {
                    PremiumCallManager.placePremiumCall(number, number, number, PlaceCallActivity.this);
                }
            }
        });
    }
}
