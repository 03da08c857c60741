package co.zalravel.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.ui.activity.RubyPurchaseActivity;

import com.android.vending.billing.InAppBillingService;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.PurchaseApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class RubyPurchaseTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    private Activity openLoaded(Store.User user) {
        Activity screen = host.open(new Intent(AppHost.app(), RubyPurchaseActivity.class));
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.ruby_purchase_list);
        TextView balance = (TextView) screen.findViewById(R.id.num_rubies);
        assertTrue(host.waitFor(() -> list.getChildCount() == PurchaseApi.RUBY_PACKS.length
                && String.valueOf(user.ruby).equals(balance.getText().toString()), 5000));
        return screen;
    }

    @Test
    public void listsTheServersItemsAndBalanceAndAnUnpaidPurchaseChangesNothing() {
        Store.User user = Shopper.signIn("01090017001", "US");
        user.ruby = 25;
        Activity screen = openLoaded(user);
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.ruby_purchase_list);
        View thirty = list.getChildAt(1);
        assertEquals("30 rubies", ((TextView) thirty.findViewById(R.id.purchasing_num_rubies1)).getText().toString());
        assertEquals(NumberFormat.getCurrencyInstance(new Locale("", "US")).format(2.97f),
                ((TextView) thirty.findViewById(R.id.img_button1)).getText().toString());

        thirty.findViewById(R.id.img_button1).performClick();
        assertNotNull(shadowOf(screen).getNextStartedActivityForResult());
        host.settle(500);
        assertEquals(25, user.ruby);
        assertTrue(InAppBillingService.getInstance().getPurchases(screen.getPackageName()).isEmpty());
        assertEquals("25", ((TextView) screen.findViewById(R.id.num_rubies)).getText().toString());
    }

    @Test
    public void aPaidPurchaseAddsTheItemToTheBalanceTheServerHolds() {
        Store.User user = Shopper.signIn("01090017002", "KR");
        user.ruby = 5;
        Activity screen = openLoaded(user);
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.ruby_purchase_list);

        list.getChildAt(1).findViewById(R.id.img_button1).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(screen).getNextStartedActivityForResult();
        Intent paid = InAppBillingService.getInstance().setPaid(PurchaseApi.rubyProductId(30));
        shadowOf(screen).receiveResult(buy.intent, Activity.RESULT_OK, paid);

        TextView balance = (TextView) screen.findViewById(R.id.num_rubies);
        assertTrue(host.waitFor(() -> "35".equals(balance.getText().toString()), 5000));
        assertEquals(35, user.ruby);
        assertTrue(InAppBillingService.getInstance().getPurchases(screen.getPackageName()).isEmpty());
    }

    /**
     * Only a purchase the store reports as owned reaches the server: a cancelled one, or a result that
     * claims success for a purchase never paid, changes nothing; nor does that purchase reported to the server.
     */
    @Test
    public void resultsTheStoreDoesNotBackChangeNothing() throws JSONException {
        Store.User user = Shopper.signIn("01090017003", "US");
        user.ruby = 7;
        Activity screen = openLoaded(user);
        ((LinearLayout) screen.findViewById(R.id.ruby_purchase_list)).getChildAt(0).findViewById(R.id.img_button1).performClick();
        Intent buy = shadowOf(screen).getNextStartedActivityForResult().intent;

        shadowOf(screen).receiveResult(buy, Activity.RESULT_CANCELED, null);
        String unpaid = new JSONObject().put("orderId", "ORDER.forged").put("productId", PurchaseApi.rubyProductId(10))
                .put("purchaseToken", buy.getStringExtra(InAppBillingService.EXTRA_PURCHASE_TOKEN))
                .put("developerPayload", "01090017003").toString();
        shadowOf(screen).receiveResult(buy, Activity.RESULT_OK, new Intent()
                .putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK)
                .putExtra(InAppBillingService.INAPP_PURCHASE_DATA, unpaid));
        host.settle(500);
        assertEquals(7, user.ruby);
        assertEquals("7", ((TextView) screen.findViewById(R.id.num_rubies)).getText().toString());

        // the same purchase reported straight to the server: the store has it unpaid
        assertEquals(2001, Users.post(user, "rcall/iab", "product_id", PurchaseApi.rubyProductId(10), "order_id", "ORDER.forged",
                "purchase_token", buy.getStringExtra(InAppBillingService.EXTRA_PURCHASE_TOKEN), "purchase_data", unpaid)
                .get("result").getAsInt());
        assertEquals(7, user.ruby);
    }
}
