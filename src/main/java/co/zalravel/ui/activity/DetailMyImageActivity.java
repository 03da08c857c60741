/*
 * Shows the image at the "image_url" extra full screen in a ZoomImageView with up to fourfold
 * zoom, using that URL as given without a base URL prefix. Window transition animations are turned
 * off both on opening and in finish. Google Analytics is told about start and stop.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.ApiClient;
import co.zalravel.ui.widget.ZoomImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class DetailMyImageActivity extends BaseFragmentActivity {
    public static final String logTag = DetailMyImageActivity.class.getSimpleName();

    static final BridgeApplication bridgeApp = BridgeApplication.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the opening has no animation; finish does the same
        // on close.
        overridePendingTransition(0, 0);

        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_detail_image);

        Intent returnedIntent = this.getIntent();

        String imageUrl = returnedIntent.getStringExtra("image_url");

        ZoomImageView imageView = new ZoomImageView(this);
        ApiClient.loadProfileImage(imageUrl,imageView ,3);
        imageView.setMaxZoom(4f);
        setContentView(imageView);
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

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(0, 0);
    }
}
