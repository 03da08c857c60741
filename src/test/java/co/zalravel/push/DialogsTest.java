package co.zalravel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.app.BridgeApplication;
import co.zalravel.receiver.IncomingCallReceiver;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.FirstInviteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.Store;
import server.UpkeepApi;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        assertTrue(host.waitForRequests(10000));
    }

    /** Opens the dialog host with this type and the extras given as names and values. */
    private Activity open(String dialogType, String... extras) {
        Intent intent = new Intent(AppHost.app(), DialogActivity.class).putExtra("dialogType", dialogType);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return host.open(intent);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Each kind of dialog the host shows, and what its answers do. */
    @Test
    public void eachDialogTypeShowsItsDialogAndItsAnswersClose() {
        Store.User me = Users.signInWithContacts("01030000301", "Hana");
        host.hold(FirstInviteActivity.class);

        // a type it does not know: the plain alert
        Activity plain = open("unknown");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alerttest", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plain.isFinishing());

        Activity test = open("test_dialog", "test_msg", "Testing");
        assertEquals("Testing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(test.isFinishing());

        // the review prompt opens the store page
        Activity review = open("freeCallReview");
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_yes_or_no_yes).performClick();
        assertEquals("market://details?id=co.zalravel", shadowOf(review).getNextStartedActivity().getDataString());
        assertFalse(SpUtils.getBoolean2("60min_popup_dialog"));
        assertTrue(review.isFinishing());

        // without the messenger installed, the invite after a call goes by SMS
        SpUtils.putBoolean2("free_call_review_dialog", true);
        open("invite_popup_2min");
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals(AppHost.app().getString(R.string.dialog_invite_sms), text(invite, R.id.txt_yes_or_no_desc));
        invite.findViewById(R.id.layout_yes_or_no_yes).performClick();
        host.settle(100);
        assertTrue(host.started(FirstInviteActivity.class));
        assertTrue(host.held.get(0).getBooleanExtra("afterCall", false));
        assertFalse(SpUtils.getBoolean2("free_call_review_dialog"));
        Activity later = open("invite_popup_60min");
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_yes_or_no_no).performClick();
        assertTrue(later.isFinishing());

        // a number reported as spam reaches the server with the category picked, the last being "other"
        Activity spam = open("Spam", "number", "0212345678");
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(categories).clickOnItem(4);
        assertTrue(host.waitFor(() -> !UpkeepApi.spamReports.isEmpty(), 5000));
        assertEquals("etc", UpkeepApi.spamReports.get(0).get("type"));
        assertEquals("0212345678", UpkeepApi.spamReports.get(0).get("phone"));
        assertEquals(me.phone, UpkeepApi.spamReports.get(0).get("reporter"));
        assertTrue(spam.isFinishing());

        // the credit prices come from the credit store
        open("credit");
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != categories, 5000));
        CharSequence[] prices = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(FormatUtils.formatCurrency(5f, "USD"), prices[0]);

        // an update the user may put off
        Activity update = open("force_update");
        assertEquals(View.VISIBLE, update.findViewById(R.id.negative).getVisibility());
        update.findViewById(R.id.negative).performClick();
        assertTrue(update.isFinishing());

        // the offer to call for free instead: no keeps the regular call
        IncomingCallReceiver.bridgeDialogOpen = true;
        Activity offer = open("pstn_to_free_call_auto");
        ShadowDialog.getLatestDialog().findViewById(R.id.no_layout).performClick();
        assertTrue(BridgeApplication.getInstance().hasValue("free_call_btn_pressed"));
        assertFalse(BridgeApplication.getInstance().getBooleanValue("free_call_btn_pressed"));
        assertFalse(IncomingCallReceiver.bridgeDialogOpen);
        assertTrue(offer.isFinishing());

        // the first offer has only a yes; a broadcast from the call closes it
        Activity first = open("first_pstn_to_free_call");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.no_layout).getVisibility());
        AppHost.app().sendBroadcast(new Intent("closeDialog"));
        host.settle(100);
        assertTrue(first.isFinishing());
    }
}
