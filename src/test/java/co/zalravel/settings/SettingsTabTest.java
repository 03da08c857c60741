package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.receiver.AnnounceReceiver;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.FriendRubyInviteActivity;
import co.zalravel.ui.activity.PremiumCallCreditActivity;
import co.zalravel.ui.activity.RubyPurchaseActivity;
import co.zalravel.ui.activity.SettingsAnnouncementActivity;
import co.zalravel.ui.activity.SettingsCallActivity;
import co.zalravel.ui.activity.SettingsCustomerCenterActivity;
import co.zalravel.ui.activity.SettingsDetailActivity;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsNotiActivity;
import co.zalravel.ui.activity.SettingsOtherActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.SettingsVersionActivity;
import co.zalravel.ui.activity.WebviewActivity;
import co.zalravel.ui.fragment.SettingsFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;
import server.PremiumApi;
import server.SettingsApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final AppHost host = new AppHost();
    private ServiceController<LinphoneService> linphone;
    private FragmentActivity main;

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        SettingsHost.release(SettingsFragment.getInstance());
        if (linphone != null) {
            linphone.destroy();
        }
    }

    private View row(int title) {
        return main.getWindow().getDecorView().findViewWithTag(title);
    }

    @Test
    public void everyRowOpensItsScreen() throws IOException {
        Store.User user = SettingsHost.signIn("01090001001");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(AppHost.app().getPackageManager()).installPackage(store);
        main = SettingsHost.tab();

        int[] titles = {R.string.fragment_setting_profile_edit, R.string.fragment_setting_friends,
                R.string.fragment_setting_buy_ruby, R.string.fragment_setting_invite, R.string.fragment_setting_register_code,
                R.string.fragment_setting_title_call, R.string.setting_detail_title_noti, R.string.setting_version_title_,
                R.string.fragment_setting_customer_center, R.string.fragment_setting_general};
        Class<?>[] screens = {SettingsProfileActivity.class, SettingsDetailActivity.class,
                RubyPurchaseActivity.class, FriendRubyInviteActivity.class, WebviewActivity.class,
                SettingsCallActivity.class, SettingsNotiActivity.class, SettingsVersionActivity.class,
                SettingsCustomerCenterActivity.class, SettingsOtherActivity.class};
        List<Intent> opened = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            row(titles[i]).performClick();
            Intent intent = SettingsHost.started(main);
            assertEquals(AppHost.app().getString(titles[i]), screens[i].getName(), intent.getComponent().getClassName());
            opened.add(intent);
        }
        main.findViewById(R.id.click_area).performClick();
        assertEquals(PremiumCallCreditActivity.class.getName(), SettingsHost.started(main).getComponent().getClassName());

        assertTrue(opened.get(1).getBooleanExtra("sync", false));
        assertEquals("settings", SpUtils.getString2("ruby_purchase_route"));
        assertTrue(opened.get(4).getStringExtra("url").endsWith("/apis/settings/coupon?hashkey=" + user.hashkey + "&lang=en"));
        // a code sent from that page is used for the user's credit, once for both code pages
        try (InputStream page = new URL(opened.get(4).getStringExtra("url") + "&code=Z92EW").openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("The credit was added."));
        }
        assertEquals(1f, PremiumApi.account(user).credit, 0.001f);
        assertEquals(2002, Users.post(user, "api/check_coupon", "code", "Z92EW").get("result").getAsInt());
    }

    @Test
    public void shareSendsTheInviteTextAndRatingsLeadToTheStoreOrToFeedback() {
        SettingsHost.signIn("01090001002");
        main = SettingsHost.tab();

        row(R.string.fragment_setting_share).performClick();
        Intent chooser = SettingsHost.started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(AppHost.app().getString(R.string.fragment_setting_invite_send_content), share.getStringExtra(Intent.EXTRA_TEXT));

        float[] ratings = {0f, 5f, 4.5f};
        for (float rating : ratings) {
            row(R.string.shop_write_review).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((RatingBar) dialog.findViewById(R.id.rating)).setRating(rating);
            dialog.findViewById(R.id.postive).performClick();
            if (rating == 0f) {
                assertTrue("a rating of nothing keeps the rating dialog", dialog.isShowing());
                dialog.dismiss();
                continue;
            }
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.postive).performClick();
            Intent next = SettingsHost.started(main);
            if (rating == 5f) {
                assertEquals("market://details?id=co.zalravel", next.getDataString());
            } else {
                assertEquals(SettingsFeedbackActivity.class.getName(), next.getComponent().getClassName());
            }
            assertFalse(confirm.isShowing());
        }
        assertNull(SettingsHost.started(main));
    }

    /**
     * The state row (built by buildRows for a row_setting_firstmenu_state entry) starts Linphone,
     * turns the account on while free calls are usable, re-registers and shows the outcome.
     */
    @Test
    public void statusRowReRegistersAndShowsFreeOrRegular() {
        SettingsHost.signIn("01090001003");
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", true);
        main = SettingsHost.tab();
        SettingsFragment tab = SettingsFragment.getInstance();
        HashMap<String, Object> stateRow = new HashMap<>();
        stateRow.put("type", R.layout.row_setting_firstmenu_state);
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(stateRow);

        linphone = Robolectric.buildService(LinphoneService.class).create();
        new AccountCounter().execute();
        host.settle(200);

        tab.buildRows((LinearLayout) main.findViewById(R.id.row_setting_linear), rows, null);
        host.waitFor(() -> app(R.string.dialog_settings_state_detail_free_call).equals(state()), 3000);
        assertEquals(app(R.string.dialog_settings_state_detail_free_call), state());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, LinphoneManager.getLc().getProxyConfigList()[0].getState());

        SpUtils.putBoolean2("setting_bridge", false);
        tab.refreshAccount();
        host.waitFor(() -> app(R.string.fragment_setting_reason_nobridge).equals(state()), 3000);
        assertEquals(app(R.string.fragment_setting_reason_nobridge), state());
        assertFalse(LinphonePreferences.instance().isAccountEnabled(0));
    }

    private String state() {
        TextView state = (TextView) main.findViewById(R.id.txt_row_setting_state);
        return state == null ? null : state.getText().toString();
    }

    private static String app(int id) {
        return AppHost.app().getString(id);
    }

    /**
     * The notice check shows the tab's new-notice label for a notice newer than the last visit of
     * the notice list; opening the list records the visit, hides the label and lists the notices.
     * (The tab's menu has no row that binds the label, so the test hands it one.)
     */
    @Test
    public void newNoticeLabelShowsUntilTheNoticesAreRead() {
        SettingsHost.signIn("01090001004");
        SettingsApi.postNotice("Free calls to Japan", "2031.05.01", "Calls to Japan are free from today.");
        main = SettingsHost.tab();
        TextView label = new TextView(main);
        label.setVisibility(View.GONE);
        SettingsFragment.getInstance().statusLabel = label;
        SpUtils.putString2("announce_last_click_time", "0");

        new AnnounceReceiver().onReceive(AppHost.app(), new Intent(AppHost.app(), AnnounceReceiver.class));
        assertTrue(host.waitFor(() -> label.getVisibility() == View.VISIBLE, 3000));
        assertEquals("2031.05.01", SpUtils.getString2("announce_check_time"));

        Activity notices = host.open(new Intent(AppHost.app(), SettingsAnnouncementActivity.class));
        assertEquals(View.GONE, label.getVisibility());
        ListView list = (ListView) notices.findViewById(R.id.listView_announcement);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 3000));
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Free calls to Japan", ((TextView) newest.findViewById(R.id.Name)).getText().toString());
        newest.findViewById(R.id.Name).performClick();
        assertEquals(View.VISIBLE, newest.findViewById(R.id.Text).getVisibility());

        // a list the server fails to give does not leave its loading dialog over the screen
        BackendServer.instance().route("apis/app/announcement", request -> {
            throw new IOException("down");
        });
        host.open(new Intent(AppHost.app(), SettingsAnnouncementActivity.class));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(host.waitFor(() -> !loading.isShowing(), 5000));
        new SettingsApi().register(BackendServer.instance());
    }
}
