package co.zalravel.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.CreditPurchaseActivity;
import co.zalravel.ui.activity.DialogActivity;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PremiumApi;
import server.PurchaseApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class CreditPurchaseTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @Test
    public void aPaidCreditPurchaseAddsTheItemToTheCreditTheServerHolds() {
        Store.User user = Shopper.signIn("01090017011", "US");
        PremiumApi.account(user).credit = 1.5f;
        Activity screen = host.open(new Intent(AppHost.app(), CreditPurchaseActivity.class));
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.purchase_list);
        assertTrue(host.waitFor(() -> list.getChildCount() == PurchaseApi.CREDIT_PACKS.length, 5000));
        assertEquals("$10.00", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        list.getChildAt(1).findViewById(R.id.row).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(screen).getNextStartedActivityForResult();
        Intent paid = InAppBillingService.getInstance().setPaid(PurchaseApi.creditProductId(10));
        shadowOf(screen).receiveResult(buy.intent, Activity.RESULT_OK, paid);

        // the app uses the purchase up once the server has taken it
        assertTrue(host.waitFor(() -> InAppBillingService.getInstance().getPurchases(screen.getPackageName()).isEmpty(), 5000));
        assertEquals(11.5f, PremiumApi.account(user).credit, 0.001f);
    }

    /** The credit popup offers the server's credit products by price. */
    @Test
    public void theCreditPopupListsTheProductsByPrice() {
        Shopper.signIn("01090017012", "US");
        host.open(new Intent(AppHost.app(), DialogActivity.class).putExtra("dialogType", "credit"));
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(popup).getItems();
        assertArrayEquals(new String[] {"$5.00", "$10.00", "$20.00"}, items);
    }
}
