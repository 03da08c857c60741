package co.zalravel.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.MapActivity;
import co.zalravel.ui.activity.WriteReviewActivity;
import co.zalravel.ui.widget.FloatingViewNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.FriendsApi;

@RunWith(RobolectricTestRunner.class)
public class MapReviewTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        PhoneBook.install();
    }

    /** The screen the call overlay opens for the shop on the line. */
    private Intent storeInfo(String name, String address, String number) {
        return new Intent(AppHost.app(), MapActivity.class).putExtra("name", name).putExtra("address", address)
                .putExtra("localNumber", number).putExtra("fromFloating", true);
    }

    private static void press(Activity activity, int id) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private Activity writeReview(Activity map) {
        map.findViewById(R.id.btn_write_review).performClick();
        Activity write = host.settle(300);
        assertEquals(WriteReviewActivity.class, write.getClass());
        return write;
    }

    @Test
    public void fromTheCallOverlayAReviewIsWrittenShownEditedAndRemoved() {
        Users.signInWithContacts("821010000005", "Hana");
        shadowOf(TelephonyAudioHelper.telephonyManager).setLine1Number("+821010000005");
        // a listed shop that another user rated, on the line under the call overlay
        FriendsApi.addShop("Noodle House", "0255550005", "5 Itaewon, Seoul", "Noodles", 37.53, 126.99);
        Users.post(Users.named("821010000015", "Joon"), "apis/search/upload_review", "phone_user", "821010000015",
                "phone_local", "0255550005", "name", "Joon", "rate", "5", "content", "Best in town");
        SpUtils.putBoolean2("case_allow_floating_view_review", true);
        AppHost.app().startService(new Intent(AppHost.app(), FloatingViewNew.class));
        Intent overlay = storeInfo("Noodle House", "5 Itaewon, Seoul", "0255550005");
        Activity map = host.open(overlay);
        assertTrue(AppHost.texts(map).contains("5 Itaewon, Seoul"));

        Activity write = writeReview(map);
        press(write, R.id.star4);
        ((EditText) write.findViewById(R.id.comment)).setText("Rich broth");
        press(write, R.id.btn_submit);
        assertTrue(write.isFinishing());
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").size() == 2, 10000));

        Activity shown = host.open(overlay);
        assertTrue(host.waitFor(() -> AppHost.texts(shown).contains("Rich broth")
                && WriteReviewActivity.savedRate != null, 10000));
        assertEquals("4.5", ((TextView) shown.findViewById(R.id.score)).getText().toString());

        Activity edit = writeReview(shown);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_edit_layout).getVisibility());
        assertEquals("Rich broth", ((EditText) edit.findViewById(R.id.comment)).getText().toString());
        press(edit, R.id.star2);
        press(edit, R.id.edit_btn);
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").get(1).rate == 2f, 10000));

        press(writeReview(shown), R.id.remove_btn);
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").size() == 1, 10000));
        // the overlay's review row shows the shop's reviews as the server now holds them
        View row = FloatingViewNew.getInstance().rootView;
        assertTrue(host.waitFor(() -> "5.0".equals(((TextView) row.findViewById(R.id.score)).getText().toString()), 5000));
        assertEquals(View.VISIBLE, row.findViewById(R.id.review_layout).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.txt_floating_view_people)).getText().toString());
    }

    /** A phone whose SIM does not give its own number opens the shop all the same. */
    @Test
    public void aPhoneThatDoesNotKnowItsNumberOpensTheShop() {
        Users.signInWithContacts("821010000007", "Jae");
        shadowOf(TelephonyAudioHelper.telephonyManager).setLine1Number(null);
        Activity map = host.open(storeInfo("Soup Bar", "7 Myeongdong, Seoul", "0277770007"));
        assertTrue(AppHost.texts(map).contains("7 Myeongdong, Seoul"));
    }

    @Test
    public void aReviewWithoutStarsIsNotSent() {
        Users.signInWithContacts("821010000006", "Ian");
        shadowOf(TelephonyAudioHelper.telephonyManager).setLine1Number("+821010000006");
        Activity map = host.open(storeInfo("Tea Room", "6 Insadong, Seoul", "0266660006"));

        Activity write = writeReview(map);
        ((EditText) write.findViewById(R.id.comment)).setText("Quiet place");
        press(write, R.id.btn_submit);

        assertEquals("별점을 선택해주세요", ShadowToast.getTextOfLatestToast());
        host.settle(1000);
        assertTrue(FriendsApi.reviewsOf("0266660006").isEmpty());
    }
}
