package co.zalravel.ui.fragment;

import static co.zalravel.ui.fragment.RecentTab.image;
import static co.zalravel.ui.fragment.RecentTab.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.chat.ChatProfileDetailActivity;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DetailImageActivity;
import co.zalravel.ui.activity.RecentDetailActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class RecentDetailTest {
    private final RecentTab tab = new RecentTab();

    /** Taps a row of the tab and returns the detail screen it opens. */
    private Activity openDetail(int row) {
        tab.rows().get(row).findViewById(R.id.background).performClick();
        assertTrue(tab.host.waitFor(() -> tab.host.current() instanceof RecentDetailActivity, 2000));
        return tab.host.current();
    }

    @Test
    public void detailShowsTheHistoryOfOneNumber() {
        String picture = "http://localhost/images/ann.jpg";
        tab.record("Ann", "01011112222", "", picture, 30, "2", "F", 65);
        tab.record("Ann", "01011112222", "", picture, 20, "1", "F", 5);
        tab.record("Bob", "01033334444", "", "", 10, "1", "F", 30);
        tab.show();

        Activity detail = openDetail(1);
        List<View> calls = RecentTab.rows((ListView) detail.findViewById(R.id.listView_detail), R.id.recent_row_sub_time);

        assertEquals(2, calls.size());
        assertEquals("5sec", text(calls.get(0), R.id.recent_row_sub_time));
        assertEquals(R.drawable.ic_inco_n, image(calls.get(0), R.id.recent_row_icon));
        assertEquals("1min 5sec", text(calls.get(1), R.id.recent_row_sub_time));
        assertEquals(R.drawable.ic_outgo_n, image(calls.get(1), R.id.recent_row_icon));
        assertEquals("Ann", text(detail.getWindow().getDecorView(), R.id.name));

        detail.findViewById(R.id.img_detail).performClick();
        Intent fullImage = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailImageActivity.class.getName(), fullImage.getComponent().getClassName());
        assertEquals(picture, fullImage.getStringExtra("image_url"));
    }

    @Test
    public void randomChatDetailFetchesThePartnersProfile() {
        Store.User me = Store.get().userFor("01055556666");
        SpUtils.putString2("hashkey", me.hashkey);
        Store.User mina = Store.get().userFor("01077778888");
        mina.name = "Mina";
        mina.images.clear();
        mina.images.add("http://localhost/images/mina.jpg");
        tab.record("Mina", "", String.valueOf(mina.id), "", 10, "R", "R", 200);
        tab.show();

        Activity detail = openDetail(0);

        // The partner's current picture replaces the one stored with the call.
        assertTrue(tab.host.waitFor(() -> "http://localhost/images/mina.jpg".equals(storedImage()), 3000));
        detail.findViewById(R.id.img_detail).performClick();
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(String.valueOf(mina.id), profile.getStringExtra("client_id"));
    }

    private static String storedImage() {
        Cursor cursor = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        try {
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("image")) : null;
        } finally {
            cursor.close();
        }
    }
}
