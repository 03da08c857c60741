package co.zalravel.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.CreditMenualActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.PremiumCallCreditActivity;
import co.zalravel.ui.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.PremiumApi;
import server.Store;

/** The premium call credit account: its screen, its web pages and the promotion code offer. */
@RunWith(RobolectricTestRunner.class)
public class CreditAccountTest {
    private final AppHost host = new AppHost().hold(NewMainActivity.class);

    private Store.User signIn(String phone) {
        AppHost.startBackend();
        Store.User me = Store.get().userFor(phone);
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("registered_phone", me.phone);
        SpUtils.putString2("user_country", "KR");
        return me;
    }

    @Test
    public void creditScreenShowsTheBalanceTheServerHolds() {
        Store.User me = signIn("01055550002");
        PremiumApi.account(me).credit = 4.5f;
        Activity screen = host.open(new Intent(AppHost.app(), PremiumCallCreditActivity.class));
        assertTrue(host.waitFor(() -> AppHost.texts(screen).contains("$4.50"), 3000));

        screen.findViewById(R.id.call_record_menu).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof WebviewActivity, 2000));
        WebView page = (WebView) host.current().findViewById(R.id.webview);
        assertEquals("http://localhost/webview/call_history/?hashkey=" + me.hashkey + "&os_type=ANDROID&lang=en",
                shadowOf(page).getLastLoadedUrl());

        screen.findViewById(R.id.guide_btn).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof CreditMenualActivity, 2000));
    }

    @Test
    public void internationalCallOfferShowsTheServersPricesAndItsCouponAddsCredit() {
        Store.User me = signIn("01055550003");
        DialogHelper.priceCn = null;
        PremiumCallManager.fetchPriceLists();
        assertTrue(host.waitFor(() -> DialogHelper.priceCn != null, 3000));

        DialogHelper.showInternationalCallDialog(false);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("(0.03$/min)", ((TextView) offer.findViewById(R.id.price_cn)).getText().toString());
        offer.findViewById(R.id.btn_more).performClick();

        assertTrue(host.waitFor(() -> !host.held.isEmpty(), 3000));
        assertEquals("credit", host.held.get(0).getStringExtra("detail"));
        assertEquals(1f, PremiumApi.account(me).credit, 0.001f);
    }
}
