/*
 * Shows one image full screen in a ZoomImageView that allows up to fourfold zoom. The image is
 * loaded by the user id in the "contact" extra. When that extra is empty or missing, it comes
 * instead from the "image_url" extra appended to the API image base URL. Google Analytics is told
 * when the activity starts and stops.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.widget.ZoomImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class DetailImageActivity extends BaseFragmentActivity {
    public static final String logTag = DetailImageActivity.class.getSimpleName();

    /**
     * Taken once when the class is loaded, so the application instance must already exist at that
     * point.
     */
    static final BridgeApplication bridgeApp = BridgeApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_detail_image);

        Intent returnedIntent = this.getIntent();

        String profileId = returnedIntent.getStringExtra("contact");

        String imageUrl = returnedIntent.getStringExtra("image_url");
        Log.d(logTag, "image url : " + imageUrl);

        ZoomImageView eburl = new ZoomImageView(this);


        if (StringUtils.isEmptyOrNull(profileId)) {
            ApiClient.loadProfileImage(BaseApi2.getImageBaseUrl() + imageUrl,eburl ,3);
        } else {
            ApiClient.loadUserImageView(profileId, eburl, 3);
        }
        eburl.setMaxZoom(4f);

        // Replaces the layout set earlier with the zoom view built in code.
        setContentView(eburl);
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
