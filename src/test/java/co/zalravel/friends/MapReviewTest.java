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
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.MapActivity;
import co.zalravel.ui.activity.WriteReviewActivity;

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
        Intent overlay = storeInfo("Noodle House", "5 Itaewon, Seoul", "0255550005");
        Activity map = host.open(overlay);
        assertTrue(AppHost.texts(map).contains("5 Itaewon, Seoul"));

        Activity write = writeReview(map);
        press(write, R.id.star4);
        ((EditText) write.findViewById(R.id.comment)).setText("Rich broth");
        press(write, R.id.btn_submit);
        assertTrue(write.isFinishing());
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").size() == 1, 10000));

        Activity shown = host.open(overlay);
        assertTrue(host.waitFor(() -> AppHost.texts(shown).contains("Rich broth")
                && WriteReviewActivity.savedRate != null, 10000));
        assertEquals("4.0", ((TextView) shown.findViewById(R.id.score)).getText().toString());

        Activity edit = writeReview(shown);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_edit_layout).getVisibility());
        assertEquals("Rich broth", ((EditText) edit.findViewById(R.id.comment)).getText().toString());
        press(edit, R.id.star2);
        press(edit, R.id.edit_btn);
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").get(0).rate == 2f, 10000));

        press(writeReview(shown), R.id.remove_btn);
        assertTrue(host.waitFor(() -> FriendsApi.reviewsOf("0255550005").isEmpty(), 10000));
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
