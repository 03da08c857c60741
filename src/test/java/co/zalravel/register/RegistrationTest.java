package co.zalravel.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SignupManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.CountrySearchActivity;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.FirstInviteActivity;
import co.zalravel.ui.activity.LaunchActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RegisterIntroActivity;
import co.zalravel.ui.activity.RegisterProfileActivity;
import co.zalravel.ui.activity.RegisterSmsAuthActivity;
import co.zalravel.ui.activity.SettingsAgreementActivity;

import com.facebook.StandInAccounts;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.RegisterApi;
import server.Store;

/**
 * A new user from the launcher through the intro, the SMS check and the profile to the main
 * screen, against the backend stand-in. Each test uses its own phone number, as the server keeps
 * its users for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        host.hold(NewMainActivity.class);
        SignupManager.getInstance().setFacebookData(null);
        // A phone with a US SIM and Google services; its own number is unknown until a test sets it.
        line(null);
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gsf";
        shadowOf(AppHost.app().getPackageManager()).installPackage(services);
    }

    private static void line(String number) {
        for (TelephonyManager telephony : new TelephonyManager[] {TelephonyAudioHelper.telephonyManager,
                PhoneNumberTools.telephonyManager,
                (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)}) {
            shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
            shadowOf(telephony).setSimCountryIso("us");
            shadowOf(telephony).setSimOperatorName("Carrier");
            shadowOf(telephony).setLine1Number(number);
        }
    }

    /** Launches the app and taps "sign up" on the intro; returns the SMS screen. */
    private Activity openSmsAuth() {
        host.launch(LaunchActivity.class);
        Activity intro = host.settle(1500);
        assertEquals(RegisterIntroActivity.class, intro.getClass());
        intro.findViewById(R.id.signup_btn).performClick();
        return host.settle(300);
    }

    /** Types the number and asks for a code; returns the SMS text the server sent to the number. */
    private String requestCode(Activity sms, String typed, String phone) {
        ((EditText) sms.findViewById(R.id.et_signup_phone)).setText(typed);
        sms.findViewById(R.id.btn_signup_auth).performClick();
        // The app tells when the server has sent the SMS.
        String sent = sms.getString(R.string.register_sms_auth_send_from_server);
        assertTrue(host.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 5000));
        return Store.get().smsOutbox.get(phone).get(0);
    }

    private void typeCode(Activity sms, String code) {
        ((EditText) sms.findViewById(R.id.et_sign_confirm)).setText(code);
        sms.findViewById(R.id.code_btn).performClick();
    }

    @Test
    public void newUserSignsUpWithTheCodeTheServerSentAndLaterLaunchesStraightToTheMainScreen() {
        // a friend's app sent this number an invitation link
        Store.User friend = Users.named("12025550190", "Ray");
        Users.post(friend, "apis/app/invite_permalink_sent", "to", "2025550143", "user_country", "US");
        Activity sms = openSmsAuth();
        assertEquals(RegisterSmsAuthActivity.class, sms.getClass());
        assertEquals("sms", SpUtils.getString2("register_step"));

        String text = requestCode(sms, "202-555-0143", "12025550143");
        typeCode(sms, text.replaceAll("\\D", ""));
        assertTrue(host.waitFor(() -> host.current() instanceof RegisterProfileActivity, 5000));
        Activity profile = host.current();
        assertEquals("profile", SpUtils.getString2("register_step"));

        ((EditText) profile.findViewById(R.id.register_profile_name)).setText("Jane Doe");
        profile.findViewById(R.id.register_profile_female).performClick();
        profile.findViewById(R.id.register_profile_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 6, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        profile.findViewById(R.id.register_profile_done).performClick();

        assertTrue(host.waitFor(() -> host.started(NewMainActivity.class), 5000));
        // The profile step closes when the contact sync that follows the sign-up is done.
        assertTrue(host.waitFor(profile::isFinishing, 5000));
        assertTrue(SpUtils.getBoolean2("is_registered"));
        assertEquals("invite", SpUtils.getString2("register_step"));
        Store.User user = Store.get().byPhone("12025550143");
        assertTrue(user.signedUp);
        assertEquals(SpUtils.getString2("hashkey"), user.hashkey);
        assertEquals("Jane Doe|female|1990-07-04|US", user.name + "|" + user.gender + "|" + user.birth + "|" + user.country);
        // The device stays registered for pushes, under the id the server holds.
        assertTrue(host.waitFor(() -> !GCMRegistrar.getRegistrationId(profile).isEmpty()
                && GCMRegistrar.getRegistrationId(profile).equals(user.device.get("reg_id")), 3000));
        // the friend gets the invitation reward the app was told of
        assertTrue(friend.ruby > 0);
        assertEquals(SpUtils.getInt2("num_ruby_invite"), friend.ruby);

        // A second launch opens the main screen and no registration screen.
        host.held.clear();
        int opened = host.opened.size();
        host.launch(LaunchActivity.class);
        host.settle(1000);
        assertEquals(NewMainActivity.class.getName(), host.held.get(0).getComponent().getClassName());
        for (Activity activity : host.opened.subList(opened, host.opened.size())) {
            assertFalse(activity.getClass().getSimpleName().startsWith("Register"));
        }
    }

    @Test
    public void launchDuringTheProfileStepReopensTheProfileWithWhatTheSmsCheckStored() {
        SpUtils.putString2("register_step", "profile");
        SpUtils.putString2("user_name", "Lee");
        host.launch(LaunchActivity.class);
        Activity profile = host.settle(1500);
        assertEquals(RegisterProfileActivity.class, profile.getClass());
        assertEquals("Lee", ((EditText) profile.findViewById(R.id.register_profile_name)).getText().toString());

        profile.findViewById(R.id.register_profile_done).performClick();
        assertEquals(profile.getString(R.string.register_profile_select_gender), ShadowToast.getTextOfLatestToast());
        assertEquals(null, SignupManager.getInstance().getFacebookData());
    }

    @Test
    public void wrongCodeIsRefusedWithTheAppsMessage() {
        Activity sms = openSmsAuth();
        String code = requestCode(sms, "2025550144", "12025550144").replaceAll("\\D", "");
        typeCode(sms, code.equals("0000") ? "1111" : "0000");

        String wrong = sms.getString(R.string.register_sms_auth_wrong_auth_number);
        assertTrue(host.waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(sms, host.current());
        assertEquals("sms", SpUtils.getString2("register_step"));
        assertEquals("", SpUtils.getString2("hashkey"));
    }

    @Test
    public void codeIsReadFromTheSmsTheAppSendsToItsOwnNumber() {
        line("+12025550145");
        Activity sms = openSmsAuth();
        ((EditText) sms.findViewById(R.id.et_signup_phone)).setText("2025550145");
        sms.findViewById(R.id.btn_signup_auth).performClick();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        assertTrue(host.waitFor(() -> smsManager.getLastSentTextMessageParams() != null, 5000));
        ShadowSmsManager.TextSmsParams sent = smsManager.getLastSentTextMessageParams();
        assertEquals("2025550145", sent.getDestinationAddress());

        host.receiveSms("+12025550145", sent.getText());
        assertTrue(host.waitFor(() -> host.current() instanceof RegisterProfileActivity, 5000));
        assertFalse(Store.get().smsOutbox.containsKey("12025550145"));
        assertEquals(Store.get().byPhone("12025550145").hashkey, SpUtils.getString2("hashkey"));
    }

    @Test
    public void countryPickedFromTheListSetsTheNumbersCountryCode() {
        Activity sms = openSmsAuth();
        sms.findViewById(R.id.country_layout).performClick();
        Activity countries = host.settle(300);
        assertEquals(CountrySearchActivity.class, countries.getClass());
        ((EditText) countries.findViewById(R.id.search_bar)).setText("korea");
        host.settle(300);
        ListView list = countries.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(countries.isFinishing());
        shadowOf(sms).receiveResult(countries.getIntent(), shadowOf(countries).getResultCode(),
                shadowOf(countries).getResultIntent());
        assertEquals("South Korea(+82)", ((TextView) sms.findViewById(R.id.country_txt)).getText().toString());

        // The trunk prefix 0 is dropped and the country code put before the number.
        String text = requestCode(sms, "010-1234-5678", "821012345678");
        assertEquals("821012345678", SpUtils.getString2("registered_phone"));

        // The code confirmed with the keyboard's Enter key is checked for that same number.
        EditText confirm = sms.findViewById(R.id.et_sign_confirm);
        confirm.setText(text.replaceAll("\\D", ""));
        confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(host.waitFor(() -> host.current() instanceof RegisterProfileActivity, 5000));
    }

    @Test
    public void facebookSignInFillsTheProfileAndSkipsItsStep() throws Exception {
        Map<String, JSONObject> graph = new HashMap<>();
        graph.put("me", new JSONObject("{'id':'7001','first_name':'Jo Ann','gender':'female','birthday':'03/09/1992',"
                + "'bio':'Hi','education':[{'school':{'id':'1','name':'State College'}}],"
                + "'work':[{'employer':{'id':'2','name':'Acme'}}],"
                + "'albums':{'data':[{'id':'a1','name':'Profile Pictures'}]}}"));
        graph.put("a1/photos", new JSONObject("{'data':[{'images':[{'width':2048,'source':'http://img.appservice.example/big.jpg'},"
                + "{'width':960,'source':'http://img.appservice.example/jo.jpg'}]}]}"));
        StandInAccounts.signInOnNextLogin("7001", "Jo Ann", graph);

        host.launch(LaunchActivity.class);
        Activity intro = host.settle(1500);
        intro.findViewById(R.id.facebook_btn).performClick();
        Activity sms = host.settle(500);
        assertEquals(RegisterSmsAuthActivity.class, sms.getClass());
        assertTrue(SpUtils.getBoolean2("user_facebook_registered"));

        typeCode(sms, requestCode(sms, "2025550146", "12025550146").replaceAll("\\D", ""));
        assertTrue(host.waitFor(() -> host.started(NewMainActivity.class), 5000));
        assertTrue(host.waitFor(sms::isFinishing, 5000));
        for (Activity activity : host.opened) {
            assertNotEquals(RegisterProfileActivity.class, activity.getClass());
        }
        Store.User user = Store.get().byPhone("12025550146");
        assertTrue(host.waitFor(() -> !user.images.isEmpty(), 3000));
        assertEquals("Jo Ann|female|1992-03-09|State College|Acme|Hi",
                user.name + "|" + user.gender + "|" + user.birth + "|" + user.school + "|" + user.job + "|" + user.aboutme);
        assertEquals("[http://img.appservice.example/jo.jpg]", user.images.toString());
        assertTrue(host.waitFor(() -> SpUtils.getString2("image_url").equals("http://img.appservice.example/jo.jpg"), 3000));
    }

    @Test
    public void cancelledFacebookSignInStaysOnTheIntro() {
        StandInAccounts.cancelNextLogin();
        host.launch(LaunchActivity.class);
        Activity intro = host.settle(1500);
        intro.findViewById(R.id.facebook_btn).performClick();
        host.settle(500);

        assertEquals(intro, host.current());
        assertFalse(SpUtils.contains2("register_step"));
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void introLinksOpenTheTermsPrivacyAndLocationTexts() {
        host.launch(LaunchActivity.class);
        Activity intro = host.settle(1500);
        int[] links = {R.id.agreement_txt, R.id.privacy_txt, R.id.location_txt};
        int[] texts = {R.string.agreement, R.string.agreement_privacy, R.string.register_tos_gps_agreement};
        for (int i = 0; i < links.length; i++) {
            intro.findViewById(links[i]).performClick();
            Activity terms = host.settle(300);
            assertEquals(SettingsAgreementActivity.class, terms.getClass());
            assertEquals(intro.getString(texts[i]),
                    ((TextView) terms.findViewById(R.id.txt_register_tos_contents)).getText().toString());
            terms.finish();
        }
    }

    /** Bob is a contact the contact sync has not stored yet; the server gave no invite title. */
    @Test
    public void firstInviteSendsTheChosenFriendsAnSmsAndReportsIt() {
        signedUp("12025550147", "Sam");
        host.addContact("Ann", "(202) 555-0171");
        host.addContact("Bob", "202-555-0172");
        host.addSyncedContact("Ann", "2025550171", 1);
        Activity invite = host.open(new Intent(AppHost.app(), FirstInviteActivity.class));
        host.settle(300);
        TextView next = invite.findViewById(R.id.btn_next);
        assertEquals(invite.getString(R.string.first_invite_title) + "(0/1)", next.getText().toString());
        sendTo(invite, "Bob", "Sam");
        assertTrue(host.waitFor(() -> invited("12025550147").contains("2025550172"), 3000));
        assertEquals(1, invited("12025550147").size());
    }

    /** The invite offered after a call lists the frequent contacts, then all of them by name. */
    @Test
    public void inviteAfterACallSendsTheChosenFriendAnSmsAndReportsIt() {
        signedUp("12025550149", "Lee");
        host.addContact("Bob", "202-555-0172");
        host.addContact("Ann", "(202) 555-0171");
        host.open(new Intent(AppHost.app(), DialogActivity.class).putExtra("dialogType", "invite_popup_2min"));
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_yes_or_no_yes).performClick();
        Activity invite = host.settle(300);
        assertEquals(FirstInviteActivity.class, invite.getClass());
        assertEquals(4, ((ListView) invite.findViewById(R.id.listview_first_invite)).getAdapter().getCount());
        assertTrue(AppHost.texts(invite).containsAll(List.of(invite.getString(R.string.first_invite_frequent_section),
                invite.getString(R.string.first_invite_all_section))));

        sendTo(invite, "Bob", "Lee");
        assertTrue(host.waitFor(() -> invited("12025550149").contains("2025550172"), 3000));
        assertEquals(1, invited("12025550149").size());
    }

    /** Checks the last listed friend with this name, taps next; then the SMS has gone to that friend. */
    private void sendTo(Activity invite, String name, String me) {
        ListView list = invite.findViewById(R.id.listview_first_invite);
        int row = list.getAdapter().getCount() - 1;
        while (!list.getAdapter().getItem(row).toString().startsWith(name)) {
            row--;
        }
        shadowOf(list).performItemClick(row);
        invite.findViewById(R.id.btn_next).performClick();
        host.settle(500);

        assertTrue(host.started(NewMainActivity.class));
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("2025550172", sent.getDestinationAddress());
        assertEquals(invite.getString(R.string.first_invite_sms_content, me), sent.getText());
    }

    @Test
    public void skippingTheFirstInviteSendsNothing() {
        signedUp("12025550148", "Kim");
        host.addContact("Ann", "(202) 555-0171");
        Activity invite = host.open(new Intent(AppHost.app(), FirstInviteActivity.class));
        host.settle(300);
        clickText(invite, invite.getString(R.string.first_invite_skip));
        host.settle(500);

        assertTrue(host.started(NewMainActivity.class));
        assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertTrue(invited("12025550148").isEmpty());
    }

    /** What the app keeps after a sign-up, for a user the server knows. */
    private static void signedUp(String phone, String name) {
        Users.signIn(Users.named(phone, name), "US").signedUp = true;
    }

    private static List<String> invited(String phone) {
        List<String> to = new ArrayList<>();
        synchronized (RegisterApi.firstInvites) {
            for (Map<String, String> invite : RegisterApi.firstInvites) {
                if (phone.equals(invite.get("phone"))) {
                    to.add(invite.get("to"));
                }
            }
        }
        return to;
    }

    private static void clickText(Activity activity, String text) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + AppHost.texts(activity));
    }
}
