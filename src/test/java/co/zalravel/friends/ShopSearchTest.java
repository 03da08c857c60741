package co.zalravel.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.TokenHolder;
import co.zalravel.ui.activity.ReviewActivity;
import co.zalravel.ui.activity.SearchEngineActivity;
import co.zalravel.ui.activity.ShopDetailActivity;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;
import server.FriendsApi;

@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    @Test
    public void aSearchListsShopsAndAWrittenReviewAppearsInTheShopsReviews() {
        Users.signInWithContacts("821010000004", "Gina");
        FriendsApi.addShop("Blue Cafe", "0211110004", "1 Jongno, Seoul", "cafe", 37.5702, 126.9830);
        FriendsApi.addShop("Red Cafe", "0222220004", "2 Mapo, Seoul", "cafe", 37.5530, 126.9370);
        FriendsApi.addShop("Green Bakery", "0233330004", "3 Jung, Seoul", "bakery", 37.5636, 126.9976);

        Activity search = host.open(new Intent(AppHost.app(), SearchEngineActivity.class));
        giveFix();
        ((EditText) search.findViewById(R.id.search_input)).setText("cafe");
        assertTrue(host.waitFor(() -> AppHost.texts(search).contains("Blue Cafe"), 10000));
        assertTrue(AppHost.texts(search).contains("Red Cafe"));
        assertFalse(AppHost.texts(search).contains("Green Bakery"));

        FriendsFixture.row(search, R.id.item_content_layout, R.id.item_name, "Blue Cafe").performClick();
        Activity shop = host.settle(500);
        assertEquals(ShopDetailActivity.class, shop.getClass());
        assertTrue(AppHost.texts(shop).contains("1 Jongno, Seoul"));

        shop.findViewById(R.id.shop_detail_write_review_layout).performClick();
        Activity review = host.settle(300);
        assertEquals(ReviewActivity.class, review.getClass());
        ((RatingBar) review.findViewById(R.id.review_rating)).setRating(4);
        ((EditText) review.findViewById(R.id.review_content)).setText("Good coffee, small tables");
        List<TokenHolder> uploaded = new ArrayList<>();
        BusHelper.register(new Object() {
            @Subscribe
            public void onUploaded(TokenHolder shopPhone) {
                uploaded.add(shopPhone);
            }
        });
        review.findViewById(R.id.review_done).performClick();
        assertTrue(review.isFinishing());
        assertTrue(host.waitFor(() -> !uploaded.isEmpty(), 10000));

        shop.finish();
        FriendsFixture.row(search, R.id.item_content_layout, R.id.item_name, "Blue Cafe").performClick();
        Activity again = host.settle(300);
        assertTrue(host.waitFor(() -> AppHost.texts(again).contains("Good coffee, small tables"), 10000));
        assertTrue(AppHost.texts(again).contains("Gina"));
        assertTrue(AppHost.texts(again).contains("4.0"));
    }

    /**
     * A search or a page of reviews that the server fails to answer is not left loading: the
     * spinner goes, and a tap on the end of the reviews asks for them again.
     */
    @Test
    public void aFailedSearchOrReviewPageIsNotLeftLoading() {
        Users.signInWithContacts("821010000008", "Hyun");
        FriendsApi.addShop("Lime Cafe", "0244440008", "8 Gangnam, Seoul", "cafe", 37.4979, 127.0276);
        Users.post(Users.named("821010000018", "Min"), "apis/search/upload_review", "phone_user", "821010000018",
                "phone_local", "0244440008", "name", "Min", "rate", "3", "content", "Fine tea");
        AtomicInteger failed = new AtomicInteger();
        BackendServer.Route down = request -> {
            failed.incrementAndGet();
            throw new IOException("down");
        };
        BackendServer.instance().route("apis/search/search_engine", down);
        Activity search = host.open(new Intent(AppHost.app(), SearchEngineActivity.class));
        giveFix();
        ((EditText) search.findViewById(R.id.search_input)).setText("lime");
        assertTrue(host.waitFor(() -> failed.get() == 1, 10000) && host.waitForRequests(5000));
        assertEquals(View.GONE, search.findViewById(R.id.search_progress).getVisibility());

        new FriendsApi().register(BackendServer.instance());
        BackendServer.instance().route("apis/search/get_reviews", down);
        ((EditText) search.findViewById(R.id.search_input)).setText("lime cafe");
        assertTrue(host.waitFor(() -> AppHost.texts(search).contains("Lime Cafe"), 10000));
        FriendsFixture.row(search, R.id.item_content_layout, R.id.item_name, "Lime Cafe").performClick();
        Activity shop = host.settle(500);
        assertTrue(host.waitFor(() -> failed.get() == 2, 10000) && host.waitForRequests(5000));
        new FriendsApi().register(BackendServer.instance());
        ListView reviews = (ListView) shop.findViewById(R.id.shop_detail_review_list);
        reviews.getAdapter().getView(reviews.getAdapter().getCount() - 1, null, reviews).performClick();
        assertTrue(host.waitFor(() -> AppHost.texts(shop).contains("Fine tea"), 10000));
    }

    /** The search waits for the location the phone's GPS gives it. */
    private static void giveFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.9780);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
