package co.zalravel.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.ui.activity.CreditPurchaseActivity;
import co.zalravel.ui.activity.WebviewActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    /**
     * A page (here the call rates of the credit screen) opens with the user's key; its phone, store and mail links go to the apps for them, its
     * own links stay in the page, and the page can share a text or close itself.
     */
    @Test
    public void aPageOpensWithTheUsersKeyAndHandsItsLinksOn() throws Exception {
        Store.User user = Shopper.signIn("01090017051", "US");
        Activity credit = host.open(new Intent(AppHost.app(), CreditPurchaseActivity.class));
        LinearLayout products = (LinearLayout) credit.findViewById(R.id.purchase_list);
        assertTrue(host.waitFor(() -> products.getChildCount() > 0, 5000));
        credit.findViewById(R.id.purchase_info_btn).performClick();
        Activity screen = host.settle(200);
        assertEquals(WebviewActivity.class, screen.getClass());
        WebView page = (WebView) screen.findViewById(R.id.webview);
        assertEquals("http://localhost/webview/price_info/?hashkey=" + user.hashkey + "&os_type=ANDROID&lang="
                + Locale.getDefault().getLanguage(), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        WebViewClient links = shadowOf(page).getWebViewClient();
        for (String link : new String[] {"tel:+12025550100", "market://details?id=co.zalravel", "mailto:help@example.com"}) {
            assertTrue(links.shouldOverrideUrlLoading(page, link));
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(link), opened.getData());
        }
        assertFalse(links.shouldOverrideUrlLoading(page, "http://localhost/event/2"));

        Object bridge = shadowOf(page).getJavascriptInterface("bridge");
        bridge.getClass().getMethod("sendMsg", String.class).invoke(bridge, "Join me on ExampleApp");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me on ExampleApp", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge.getClass().getMethod("closeWebview").invoke(bridge);
        assertTrue(screen.isFinishing());
    }
}
