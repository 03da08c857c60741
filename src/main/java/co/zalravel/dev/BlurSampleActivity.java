/*
 * Loads two network images through the app's shared Volley `ImageLoader`. One goes into a plain
 * `NetworkImageView` and the other into a `BlurNetworkImageView`, so the two can be seen side by
 * side.
 */
package co.zalravel.dev;

import android.os.Bundle;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.ui.activity.BaseActionBarActivity;
import co.zalravel.ui.component.BlurNetworkImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class BlurSampleActivity extends BaseActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_blur_sample);
        setActionBarTitle("Image Blur Sample");

        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image);
        BlurNetworkImageView blurImageView = (BlurNetworkImageView) findViewById(R.id.blur_image);

        BridgeApplication app = BridgeApplication.getInstance();
        // Both views use the single loader obtained from the application instance.
        ImageLoader imageLoader = app.getVolleyImageLoader();

        String imageUrl = "http://imgnews.naver.net/image/020/2015/07/07/72327194.2_99_20150707120103.jpg?type=w540";
        // `setImageUrl` starts the request; the view fills in when the response arrives.
        imageView.setImageUrl(imageUrl, imageLoader);

        imageUrl = "http://mimgnews2.naver.net/image/015/2015/09/19/03.10558320.1_99_20150919121504.jpg?type=w540";
        blurImageView.setImageUrl(imageUrl, imageLoader);
    }
}
