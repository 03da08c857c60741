package co.zalravel.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.CreditRankingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.PurchaseApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class CreditRankingTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Twelve users earned far more than anyone else; the list shows them by credit, the first page
     * and, scrolled to its end, the next; the signed-in user's own rank stands above the list.
     */
    @Test
    public void listsUsersByCreditPageAfterPage() {
        int[] order = {7, 2, 11, 0, 5, 9, 3, 10, 1, 8, 4, 6};
        Store.User me = null;
        for (int rank : order) {
            Store.User user = Store.get().userFor(String.format("010900171%02d", rank));
            user.name = String.format("Ranker %02d", rank + 1);
            user.tutorCredit = 9_000_000f - rank * 10_000f;
            if (rank == 2) {
                me = user;
            }
        }
        Shopper.signIn(me.phone, "US");
        // the credit of a ruby and its price, as the channel settings left them
        SpUtils.putFloat2("ruby_credit", 1f);
        SpUtils.putFloat2("credit_exchange_rate", 0.01f);

        Activity screen = host.open(new Intent(AppHost.app(), CreditRankingActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.ranking_listview);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() == PurchaseApi.RANKING_PAGE_SIZE, 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_credit_layout).getVisibility());
        assertEquals("3", text(screen, R.id.credit_rank));
        assertEquals("Ranker 03", text(screen, R.id.ranking_name));
        assertEquals(String.format("$ %,.2f", 89_800f), text(screen, R.id.credit_amount));

        list.setSelection(PurchaseApi.RANKING_PAGE_SIZE - 1);
        host.settle(100);
        AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(list, "mOnScrollListener");
        scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() > PurchaseApi.RANKING_PAGE_SIZE, 5000));

        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < order.length; i++) {
            View row = rows.getView(i, null, list);
            assertEquals(String.valueOf(i + 1), text(row, R.id.credit_rank));
            assertEquals(String.format("Ranker %02d", i + 1), text(row, R.id.ranking_name));
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
