/*
 * Shows one shop passed in the intent extra "shop". The screen has a header, contact and address
 * rows, call and rating counts, a map centred on the shop, a button that marks the user's last
 * known location, and a review list loaded one page at a time. Without the extra the activity
 * finishes before any setup runs. Reviews are requested through ApiClient using three fields. page
 * is the next page number, loading allows one request at a time, and reachedEnd stops requests
 * after a short or empty page. Tapping the list footer loads the next page.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.data.ContactCache;
import co.zalravel.data.Review;
import co.zalravel.data.Shop;
import co.zalravel.data.model.ReviewResult;
import co.zalravel.tool.ApiClient;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.LocationHelper2;
import co.zalravel.ui.adapter.ReviewAdapter;
import co.zalravel.ui.component.TitleContentView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopDetailActivity extends BaseFragmentActivity {


    public static final String tag = ShopDetailActivity.class.getSimpleName();

    private Shop shop;

    private ListView reviewList;
    private ReviewAdapter reviewAdapter;

    private View footerView;
    /**
     * Zero-based number of the next page to request; it advances only after a successful response.
     */
    private int page = 0;
    /**
     * Set once a page comes back empty or with fewer than 10 rows; it is never cleared for this
     * activity.
     */
    private boolean reachedEnd = false;
    /**
     * Keeps footer taps from starting a second request while one is pending.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);

        // Returning right after finish keeps every setup method below from reading a null shop.
        shop = getIntent().getParcelableExtra("shop");
        if (shop == null) {
            finish();
            return;
        }

        // setupReviewList must come last among these because it creates footerView, which the
        // review response callback hides.
        setupInfo();
        setupTouchPassthrough();
        setupMap();
        setupReviewList();
    }

    private void hideFooter() {
        footerView.setVisibility(View.GONE);
    }

    private void setupHeader() {
        TextView title = (TextView) findViewById(R.id.shop_detail_title);
        title.setText(shop.name);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.shop_detail_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void setupReviewList() {
        reviewList = (ListView) findViewById(R.id.shop_detail_review_list);
        View empty = findViewById(R.id.review_list_empty);
        reviewList.setEmptyView(empty);

        // Starts without data; each response replaces the list through showReviews.
        reviewAdapter = new ReviewAdapter(this, getLayoutInflater(), null);

        // Added before setAdapter, which older ListView versions require for header and footer
        // views.
        footerView = getLayoutInflater().inflate(R.layout.fotter_more, null);
        reviewList.addFooterView(footerView);

        reviewList.setAdapter(reviewAdapter);

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReviews();
            }
        });

        loadReviews();
    }

    private void setupMap() {
        // If getMap returns null, all map setup is skipped, including the listener on the
        // my-location button.
        final GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.shop_detail_map_fragment)).getMap();
        if (map == null) return;
        // Index 1 of shop.locations is used as latitude and index 0 as longitude.
        final LatLng position = new LatLng(shop.locations.get(1), shop.locations.get(0));
        // Once the map has loaded, the camera jumps to zoom 15 on the shop, animates to 16, and
        // then the shop marker is added.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(16));
                // put location marker
                map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_recent_gps)).title(shop.name));
            }
        });
        // The built-in location layer stays off; the custom button below handles it instead.
        map.setMyLocationEnabled(false);
        View myLoc = findViewById(R.id.shop_detail_my_location);
        // One options object is reused, so each tap adds another marker at the latest position and
        // earlier ones stay on the map.
        final MarkerOptions myOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_loc));
        myLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    LocationHelper2 locationHelper2 = LocationHelper2.getInstance(ShopDetailActivity.this);
                    // The tap does nothing unless the provider is enabled and a cached last
                    // location exists.
                    if (locationHelper2.isProviderEnabled() && locationHelper2.getLastLocation() != null) {
                        Location lastLocation = locationHelper2.getLastLocation();
                        LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                        myOptions.position(latLng);
                        map.addMarker(myOptions);
                    }
                }
            }
        });
    }

    private void setupTouchPassthrough() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.shop_detail_scroll);
        View view = findViewById(R.id.shop_detail_transparent_image);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press the ScrollView is told not to intercept, and false lets the event
                // continue to the views below. On release interception is allowed again and the
                // event is consumed. Other actions fall through and return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //disallow the touch request for parent scroll on touch of child view
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        //allow the touch request for parent scroll on touch of child view
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;
                }
                return false;
            }
        });
    }

    private void setupInfo() {
        setupHeader();
        findViewById(R.id.shop_detail_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallUtils.placeCall(ShopDetailActivity.this, shop.phone);
            }
        });

        TitleContentView contactView = (TitleContentView) findViewById(R.id.shop_detail_contact);
        contactView.setTitle(getString(R.string.main_friend));
        contactView.setContent(shop.phone);

        TitleContentView addressView = (TitleContentView) findViewById(R.id.shop_detail_address);
        addressView.setTitle(getString(R.string.shop_address));
        addressView.setContent(shop.address);

        TitleContentView openTimeView = (TitleContentView) findViewById(R.id.shop_detail_open_time);

        TextView totalCallCountView = (TextView) findViewById(R.id.shop_detail_total_call_count);
        // A null value or "0.0" shows "0"; any other string is shown as is, so "12" shows "12".
        totalCallCountView.setText(shop.callCount == null || shop.callCount.equals("0.0") ? "0" : shop.callCount + "");

        TextView totalRatingView = (TextView) findViewById(R.id.shop_detail_total_rating);
        totalRatingView.setText(shop.averageRate == null || shop.averageRate.equals("0.0") ? "0" : shop.averageRate + "");

        RatingBar ratingBar = (RatingBar) findViewById(R.id.shop_detail_rating_bar);
        ratingBar.setMax(5);
        ratingBar.setRating(shop.getRating());

        TextView ratingCountView = (TextView) findViewById(R.id.shop_detail_rating_count);
        // The review count is shown in parentheses, as "(0)" when it is null.
        ratingCountView.setText(shop.reviewCount == null ? "(0)" : "(" + shop.reviewCount + ")");

        View writeReviewLayout = findViewById(R.id.shop_detail_write_review_layout);
        writeReviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Review review = new Review();
                // The new review is pre-filled with the number from the user's own contact group
                // and the shop's name and phone, then handed to ReviewActivity as the "review"
                // extra.
                review.userNumber = ContactCache.getInstance().createSelfGroup().findPrimaryMessage().number;
                review.shopName = shop.name;
                review.shopPhone = shop.phone;
                Intent writeReview = new Intent(ShopDetailActivity.this, ReviewActivity.class);
                writeReview.putExtra("review", review);
                startActivity(writeReview);
            }
        });
    }

    /**
     * Does nothing while a request is pending or after the last page; otherwise it requests the
     * current page for this shop's phone number.
     */
    private void loadReviews() {
        if (!loading && !reachedEnd) {
            loading = true;
            Map<String, String> params = new HashMap<>();
            params.put("phone_local", shop.phone);
            params.put("page", String.valueOf(page));
            params.put("type", "d");
            ApiClient.sendRequest(1, getString(R.string.get_reviews), params, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    ReviewResult result = new Gson().fromJson(s, ReviewResult.class);
                    // An empty or missing rows list marks the end and hides the footer.
                    if (result.rows == null || result.rows.size() == 0) {
                        reachedEnd = true;
                        hideFooter();
                    }
                    List<Review> reviews = new ArrayList<>();
                    if (result.rows != null) {
                        for (ReviewResult.Row row : result.rows) {
                            Review review = new Review(row);
                            reviews.add(review);
                        }
                    }
                    // Page 0 replaces the list. Later pages are appended to the list returned by
                    // getReviews, which is then passed back to the adapter.
                    if (page <= 0) {
                        showReviews(reviews);
                    } else {
                        List<Review> current = reviewAdapter.getReviews();
                        current.addAll(reviews);
                        showReviews(current);
                    }
                    // A short page is taken as the last one. For example, if page 0 returns 7
                    // rows, reachedEnd is set, the footer is hidden and page becomes 1.
                    if (result.rows == null || result.rows.size() < 10) {
                        reachedEnd = true;
                        hideFooter();
                    }
                    page++;
                    loading = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only loading is cleared and page is left as it was, so the next footer tap
                    // asks for the same page again.
                    loading = false;
                }
            }, true);
        }
    }

    /**
     * Guards against reviewAdapter not yet having been created.
     */
    private void showReviews(List<Review> reviews) {
        if (reviewAdapter != null) {
            reviewAdapter.setReviews(reviews);
            reviewAdapter.notifyDataSetChanged();
        }
    }

}
