package co.zalravel.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.PhoneNumberTools;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.activity.FriendRubyInviteActivity;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.PurchaseApi;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class FriendRubyInviteTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** A phone with a US SIM, ready or not. */
    private static void sim(int state) {
        for (TelephonyManager telephony : new TelephonyManager[] {TelephonyAudioHelper.telephonyManager,
                PhoneNumberTools.telephonyManager,
                (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)}) {
            shadowOf(telephony).setSimState(state);
            shadowOf(telephony).setSimCountryIso("us");
            shadowOf(telephony).setSimOperatorName("Carrier");
        }
    }

    /** A contact in the phone's address book, synced as a number that is no user of the app (no push id). */
    private void contact(String name, String number, int id) {
        host.addContact(name, number);
        host.addSyncedContact(name, number, id);
    }

    private Activity openWithTwoContacts() {
        contact("Ann Lee", "2025550141", 1741);
        contact("Bob Ray", "2025550142", 1742);
        Activity screen = host.open(new Intent(AppHost.app(), FriendRubyInviteActivity.class));
        host.settle(100);
        assertEquals(2, ((ListView) screen.findViewById(R.id.listview_first_invite)).getAdapter().getCount());
        return screen;
    }

    @Test
    public void aChosenContactGetsAnSmsWithAnInviteLinkOfItsOwn() {
        Store.User user = Shopper.signIn("01090017041", "US");
        SpUtils.putString2("user_name", "Alexander");
        sim(TelephonyManager.SIM_STATE_READY);
        Activity screen = openWithTwoContacts();
        ListView list = (ListView) screen.findViewById(R.id.listview_first_invite);
        int sent = PurchaseApi.invites.size();

        shadowOf(list).performItemClick(1);
        assertEquals("50", ((TextView) screen.findViewById(R.id.total_ruby_number)).getText().toString());
        screen.findViewById(R.id.btn_invite_request).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertTrue(host.waitFor(() -> sms.getLastSentTextMessageParams() != null, 5000));
        assertEquals(sent + 1, PurchaseApi.invites.size());
        PurchaseApi.Invite invite = PurchaseApi.invites.get(sent);
        assertEquals(user.id, invite.from);
        assertEquals("2025550142", invite.to);
        assertEquals("2025550142", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(screen.getString(R.string.first_invite_sms_content, "Alexa...") + invite.permalink,
                sms.getLastSentTextMessageParams().getText());
        assertEquals(screen.getString(R.string.friend_ruby_invite_dialog_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Nothing goes out without a chosen contact, and nothing without a SIM (which the user is told). */
    @Test
    public void nothingIsSentWithoutAChosenContactOrASim() {
        Shopper.signIn("01090017042", "US");
        sim(TelephonyManager.SIM_STATE_READY);
        Activity screen = openWithTwoContacts();
        int sent = PurchaseApi.invites.size();

        screen.findViewById(R.id.btn_invite_request).performClick();
        host.settle(500);
        assertEquals(sent, PurchaseApi.invites.size());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());

        sim(TelephonyManager.SIM_STATE_ABSENT);
        shadowOf((ListView) screen.findViewById(R.id.listview_first_invite)).performItemClick(0);
        screen.findViewById(R.id.btn_invite_request).performClick();
        host.settle(500);
        assertEquals(screen.getString(R.string.first_invite_no_sim_sms_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, PurchaseApi.invites.size());
    }
}
