package co.zalravel.dev.voice;

import android.os.Bundle;

import co.zalravel.R;
import co.zalravel.ui.activity.BaseActionBarActivity;

/**
 * Developer test screen opened from SecretActivity; it shows only its title.
 */
public class VoiceSTTTestActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_test);
        setActionBarTitle("Voice STT Test");
    }
}
