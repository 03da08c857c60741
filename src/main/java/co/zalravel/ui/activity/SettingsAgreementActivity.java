/*
 * Shows one of three text pages: the service agreement, the privacy policy or the location terms.
 * The page is chosen by the intent's "type" extra, which sets both the action bar title and the
 * body text.
 */
package co.zalravel.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import co.zalravel.R;

/**
 * ToS Page of Settings Menu
 */

public class SettingsAgreementActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_agreement);

		// The "type" extra must be present, because it is compared with equals directly.
		String type = getIntent().getStringExtra("type");
		String title = null;

		if( type.equals("agreement")) {
			title = getString(R.string.register_intro_agreement_service);
			((TextView)findViewById(R.id.txt_register_tos_contents)).setText(R.string.agreement);
		}
		else if( type.equals("privacy")) {
			title = getString(R.string.register_intro_agreement_privacy);
			((TextView)findViewById(R.id.txt_register_tos_contents)).setText(R.string.agreement_privacy);
		}
		else if( type.equals("location")) {
			title = getString(R.string.register_intro_agreement_gps);
			((TextView)findViewById(R.id.txt_register_tos_contents)).setText(R.string.register_tos_gps_agreement);
		}
		// For a type other than the three handled, the title is null and the body keeps the
		// layout's own text.
		setActionBarTitle(title);
	}
}
