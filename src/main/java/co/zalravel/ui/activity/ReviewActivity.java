package co.zalravel.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.TokenHolder;
import co.zalravel.data.Review;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.SpUtils;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Write a review for the given number.
 */
public class ReviewActivity extends BaseFragmentActivity {
    private final BridgeApplication app = BridgeApplication.getInstance();
    private Review review;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        // The screen needs a Review extra under the key "review". Without one it closes at once,
        // before any view is wired up.
        review = getIntent().getParcelableExtra("review");

        // When review is null
        if(review == null) {
            finish();
            return;
        }

        initViews();
    }

    /**
     * Init UI components.
     */
    private void initViews() {
        TextView title = (TextView) findViewById(R.id.review_title);
        title.setText(review.shopName);
        findViewById(R.id.review_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RatingBar ratingBar = (RatingBar) findViewById(R.id.review_rating);
        // The bar starts at 5 and review.rating is set to match. Submitting without touching the bar
        // therefore sends a rate of 5.0.
        ratingBar.setRating(5f);
        review.rating = 5f;
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Every rating change, whether from the user or from code, overwrites review.rating.
                review.rating = rating;
            }
        });

        final EditText editText = (EditText) findViewById(R.id.review_content);

        findViewById(R.id.review_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upload review
                review.content = editText.getText().toString();
                submitReview();
            }
        });
    }

    private void submitReview() {
        Toast.makeText(app.getApplicationContext(), app.getApplicationContext().getResources()
                .getString(R.string.write_review_activity_review_write), Toast.LENGTH_LONG).show();

        // check validity of review
        if(review.userNumber != null && review.shopPhone != null && review.content != null) {
            // The post and finish() happen only when both review.userNumber and review.shopPhone are set. Otherwise
            // the screen stays open after the toast above has shown.
            Map<String, String> map = new HashMap<String, String>();
            map.put("phone_user", review.userNumber);
            map.put("phone_local", review.shopPhone);
            map.put("name", SpUtils.getString2("user_name"));
            // String.valueOf on a float always has a decimal part, e.g. a rating of 4 is sent as
            // "4.0".
            map.put("rate", String.valueOf(review.rating));
            map.put("content", review.content);

            ApiClient.postParamsRetry(getString(R.string.upload_review), map, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    // This may run after finish() below has closed the screen. It uses only the
                    // review object, not any view.
                    BusHelper.postOnMainThread(new TokenHolder(review.shopPhone));
                }
            });
            // Closes as soon as the request is queued, without waiting for the response.
            finish();
        }
    }
}
