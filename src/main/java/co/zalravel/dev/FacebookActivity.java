/*
 * A test screen for Facebook login and SNS image upload. One button starts the login through
 * `FacebookLoginHelper`; the other asks the `SignupManager` singleton to upload SNS images. The
 * helper is created in `onCreate`, receives results forwarded from `onActivityResult` so the login
 * flow can finish, and is told to stop tracking in `onDestroy`.
 */
package co.zalravel.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.zalravel.R;
import co.zalravel.tool.FacebookLoginHelper;
import co.zalravel.tool.SignupManager;
import co.zalravel.ui.activity.BaseActionBarActivity;

public class FacebookActivity extends BaseActionBarActivity {
    private FacebookLoginHelper facebookHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created before `initLayout`, so the login button's listener always has a
        // helper to call.
        facebookHelper = new FacebookLoginHelper(this);

        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_facebook);

        setActionBarTitle("Facebook Login");

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookHelper.login();
            }
        });
        findViewById(R.id.picture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignupManager.getInstance().uploadSnsImages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Tracking is stopped before the activity is torn down by `super.onDestroy`.
        facebookHelper.stopTracking();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through this activity result, so it must reach the helper.
        facebookHelper.onActivityResult(requestCode, resultCode, data);
    }
}
