package co.zalravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.LicenseActivity;
import co.zalravel.ui.activity.SettingsAboutusActivity;
import co.zalravel.ui.activity.SettingsAgreementActivity;
import co.zalravel.ui.activity.SettingsCustomerCenterActivity;
import co.zalravel.ui.activity.SettingsDeactivateActivity;
import co.zalravel.ui.activity.SettingsFaqActivity;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsManualActivity;
import co.zalravel.ui.activity.SettingsOtherActivity;
import co.zalravel.ui.activity.SettingsSyncFriendActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.SettingsApi;

@RunWith(RobolectricTestRunner.class)
public class HelpAndLegalTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    private static String opened(Activity screen, int row) {
        screen.findViewById(row).performClick();
        return SettingsHost.started(screen).getComponent().getClassName();
    }

    @Test
    public void helpAndGeneralRowsOpenTheirScreens() {
        SettingsHost.signIn("01090006001");
        Activity help = host.open(new Intent(AppHost.app(), SettingsCustomerCenterActivity.class));
        assertEquals(SettingsFaqActivity.class.getName(), opened(help, R.id.layout_setting_faq));
        assertEquals(SettingsFeedbackActivity.class.getName(), opened(help, R.id.layout_setting_suggestion));
        assertEquals(View.GONE, help.findViewById(R.id.layout_setting_kakao).getVisibility());

        Activity general = host.open(new Intent(AppHost.app(), SettingsOtherActivity.class));
        assertEquals(View.GONE, general.findViewById(R.id.hire).getVisibility());
        general.findViewById(R.id.privacy).performClick();
        Intent privacy = SettingsHost.started(general);
        assertEquals(SettingsAgreementActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("privacy", privacy.getStringExtra("type"));
        assertEquals(LicenseActivity.class.getName(), opened(general, R.id.license));
        assertEquals(SettingsDeactivateActivity.class.getName(), opened(general, R.id.quit));

        SpUtils.putString2("user_country", "KR");
        Activity korea = host.open(new Intent(AppHost.app(), SettingsCustomerCenterActivity.class));
        assertEquals(View.VISIBLE, korea.findViewById(R.id.layout_setting_kakao).getVisibility());
    }

    /** Terms, licences and the manual show their own texts; FAQ and about-us show the server's pages. */
    @Test
    public void legalScreensShowTheirTextsAndPages() throws IOException {
        SettingsHost.signIn("01090006002");
        Activity terms = host.open(new Intent(AppHost.app(), SettingsAgreementActivity.class).putExtra("type", "agreement"));
        assertEquals(terms.getString(R.string.agreement),
                ((TextView) terms.findViewById(R.id.txt_register_tos_contents)).getText().toString());

        Activity licenses = host.open(new Intent(AppHost.app(), LicenseActivity.class));
        LinearLayout list = (LinearLayout) licenses.findViewById(R.id.list);
        assertEquals(8, list.getChildCount());
        assertEquals(licenses.getString(R.string.license_volley_title),
                ((TextView) list.getChildAt(7).findViewById(R.id.title)).getText().toString());

        Activity manual = host.open(new Intent(AppHost.app(), SettingsManualActivity.class));
        assertEquals(5, ((ViewPager) manual.findViewById(R.id.pager)).getAdapter().getCount());

        Activity faq = host.open(new Intent(AppHost.app(), SettingsFaqActivity.class));
        String faqPage = fetch(shadowOf((WebView) faq.findViewById(R.id.faq_webview)).getLastLoadedUrl());
        assertTrue(faqPage, faqPage.contains(SettingsApi.questions.get(0).question));

        Activity about = host.open(new Intent(AppHost.app(), SettingsAboutusActivity.class));
        String aboutPage = fetch(shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(aboutPage, aboutPage.startsWith("<html lang=\"en\">"));
    }

    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Only an empty message is refused; anything else is sent with the sender's number. */
    @Test
    public void feedbackWithTextIsSentAndAnEmptyOneRefused() {
        SettingsHost.signIn("01090006003");
        Activity feedback = host.open(new Intent(AppHost.app(), SettingsFeedbackActivity.class));
        int sent = SettingsApi.suggestions.size();

        feedback.findViewById(R.id.img_help_suggestion).performClick();
        assertEquals(feedback.getString(R.string.settings_help_fill_all_blank), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.et_help_content)).setText("Please add video calls");
        feedback.findViewById(R.id.img_help_suggestion).performClick();
        assertTrue(host.waitFor(feedback::isFinishing, 3000));

        List<Map<String, String>> suggestions = SettingsApi.suggestions;
        assertEquals(sent + 1, suggestions.size());
        assertEquals("Please add video calls", suggestions.get(sent).get("message"));
        assertEquals("01090006003", suggestions.get(sent).get("phone"));
        assertEquals(feedback.getString(R.string.settings_help_success), ShadowToast.getTextOfLatestToast());
    }

    /** The contact sync itself and its answer belong to the friends area; here it is started. */
    @Test
    public void friendSyncStartsAndShowsItsTime() {
        SettingsHost.signIn("01090006004");
        SpUtils.putString2("sync_date", "2030-01-01");
        Activity sync = host.open(new Intent(AppHost.app(), SettingsSyncFriendActivity.class));
        assertEquals("2030-01-01", ((TextView) sync.findViewById(R.id.txt_date)).getText().toString());

        sync.findViewById(R.id.btn_sync_friend).performClick();
        assertEquals(AppUtils.getCurrentDate(), ((TextView) sync.findViewById(R.id.txt_date)).getText().toString());
        assertTrue(SyncManager.syncing);
        // The screen closes when the sync is done.
        assertTrue(host.waitFor(sync::isFinishing, 10000));
    }
}
