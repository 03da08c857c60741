// Stand-in for the Linphone Android app's LinphoneLauncherActivity (the Linphone app is not served
// by any registry): starts LinphoneService and closes once the service is ready. The Linphone
// app's own screens, which it would open next, are not part of the stand-in.
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class LinphoneLauncherActivity extends Activity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (LinphoneService.isReady()) {
                    finish();
                } else {
                    handler.postDelayed(this, 30);
                }
            }
        });
    }
}
