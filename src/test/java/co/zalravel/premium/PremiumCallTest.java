package co.zalravel.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.model.ChatMessage;
import co.zalravel.chat.model.ChatThread;
import co.zalravel.chat.model.MessageBlock;
import co.zalravel.data.CallInfo;
import co.zalravel.database.RecentCallDatabase;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.activity.CreditPurchaseActivity;
import co.zalravel.ui.activity.InPremiumCallActivity;
import co.zalravel.ui.activity.NewMainActivity;

import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.RemoteSide;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.PremiumApi;
import server.Store;

/**
 * Premium calls as the keypad's premium button and a friend row place them: through the Sinch
 * service to the in-call screen, billed by the premium API.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumCallTest {
    private final AppHost host = new AppHost().showWindows().hold(NewMainActivity.class);
    private Store.User me;
    private SinchService sinch;
    private Activity keypad;

    /** A registered user on the main screen, which starts the premium call connection with its keypad. */
    @Before
    public void showKeypad() {
        AppHost.startBackend();
        me = Store.get().userFor("01055550001");
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("registered_phone", me.phone);
        SpUtils.putString2("user_country", "KR");
        SpUtils.putBoolean2("is_registered", true);
        // no calls recorded yet (the recent database may still be an earlier test's)
        RecentCallDatabase.getInstance(AppHost.app()).deleteAll();
        sinch = host.bindable(SinchService.class);
        keypad = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        host.opened.add(keypad);
        PremiumCallManager.startSinch(keypad);
        host.settle(200);
    }

    /** The user leaves a call screen still open by hanging up, as a test's call ends with it. */
    @After
    public void hangUp() {
        if (InPremiumCallActivity.hasInstance()) {
            InPremiumCallActivity.initLayout().findViewById(R.id.end_call_layout).performClick();
            host.settle(1200);
        }
    }

    /** The id of the call the in-call screen follows, kept with the app's call info once it rings. */
    private String placedCall() {
        assertTrue(host.waitFor(() -> callInfo() != null && !StringUtils.isEmptyOrNull(callInfo().lastError), 5000));
        return callInfo().lastError;
    }

    private static CallInfo callInfo() {
        return BridgeApplication.getInstance().getCurrentCallInfo();
    }

    private InPremiumCallActivity callScreen() {
        assertTrue(host.waitFor(() -> host.current() instanceof InPremiumCallActivity, 5000));
        return (InPremiumCallActivity) host.current();
    }

    /** With this credit, the user calls Bob and Bob answers; returns the call's id. */
    private String answeredCall(float credit) {
        PremiumApi.account(me).credit = credit;
        PremiumCallManager.placePremiumCall("+821099998888", "Bob", "010-9999-8888", keypad);
        callScreen();
        String callId = placedCall();
        assertTrue(RemoteSide.answer(callId));
        host.settle(300);
        return callId;
    }

    @Test
    public void callCountsUpOnceAnsweredAndItsBilledDurationIsRecorded() {
        PremiumApi.account(me).credit = 1f;
        PremiumCallManager.placePremiumCall("+821099998888", "Bob", "010-9999-8888", keypad);

        InPremiumCallActivity call = callScreen();
        String callId = placedCall();
        Chronometer timer = (Chronometer) call.findViewById(R.id.txt_call_timeCounter);
        host.settle(1500);
        assertTrue(timer.getText().toString().startsWith("Connecting"));
        assertEquals("+821099998888", RemoteSide.find(callId).getRemoteUserId());

        assertTrue(RemoteSide.answer(callId));
        assertNotNull(shadowOf(sinch).getLastForegroundNotification());
        assertTrue(host.waitFor(() -> "00:05".equals(timer.getText().toString()), 20000));
        call.findViewById(R.id.end_call_layout).performClick();

        assertTrue(host.waitFor(() -> recordedDuration() != null, 5000));
        // the seconds the premium service billed when the app asked, as the call ended
        int recorded = recordedDuration();
        assertTrue(recorded >= 5 && recorded <= PremiumApi.billedCall(me, callId).seconds);
        assertEquals(1f - 0.06f, PremiumApi.account(me).credit, 0.001f);
        assertTrue(host.waitFor(() -> RemoteSide.find(callId).getDetails().getEndCause() == CallEndCause.HUNG_UP, 3000));
        assertTrue(call.isFinishing());
        assertEquals("recent", host.held.get(host.held.size() - 1).getStringExtra("fragment"));
    }

    /** The duration of the premium call the recent list holds, or null. */
    private Integer recordedDuration() {
        Cursor cursor = RecentCallDatabase.getInstance(AppHost.app()).getAll();
        try {
            while (cursor.moveToNext()) {
                if ("PR".equals(cursor.getString(cursor.getColumnIndex("call_type")))) {
                    return cursor.getInt(cursor.getColumnIndex("duration"));
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void callWithoutCreditOffersToBuyCredit() {
        PremiumApi.account(me).credit = 0f;
        PremiumCallManager.placePremiumCall("+821099998888", "Bob", "010-9999-8888", keypad);

        InPremiumCallActivity call = callScreen();
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(keypad.getString(R.string.credit_none_msg1), text(dialog, R.id.message));
        assertTrue(host.waitFor(() -> call.isFinishing(), 3000));
        assertEquals("recent_dialog", host.held.get(host.held.size() - 1).getStringExtra("fragment"));

        dialog.findViewById(R.id.btn_positive).performClick();
        assertTrue(host.waitFor(() -> host.current() instanceof CreditPurchaseActivity, 3000));
        LinearLayout products = (LinearLayout) host.current().findViewById(R.id.purchase_list);
        assertTrue(host.waitFor(() -> products.getChildCount() == 3, 5000));
        assertTrue(AppHost.texts(host.current()).contains("$5.00"));
    }

    /** The service ends the call once the credit is spent, and the app offers credit. */
    @Test
    public void theCallEndsWhenTheCreditIsSpent() {
        // one minute to a Korean mobile number
        String callId = answeredCall(0.06f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(host.waitFor(() -> RemoteSide.find(callId).getDetails().getEndCause() == CallEndCause.DENIED, 5000));
        assertTrue(host.waitFor(() -> host.held.stream().anyMatch(main -> "recent_dialog".equals(main.getStringExtra("fragment"))), 5000));
        assertEquals(0f, PremiumApi.account(me).credit, 0.001f);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void afterTheFarEndHangsUpTheNextCallGoesOutOnTheStartedClient() {
        String firstCall = answeredCall(1f);
        InPremiumCallActivity first = callScreen();
        assertTrue(RemoteSide.hangup(firstCall));
        assertTrue(host.waitFor(first::isFinishing, 3000));

        PremiumCallManager.placePremiumCall("+821077776666", "Dan", "010-7777-6666", keypad);
        assertTrue(host.waitFor(() -> host.current() instanceof InPremiumCallActivity && host.current() != first, 5000));
        InPremiumCallActivity second = (InPremiumCallActivity) host.current();
        assertTrue(host.waitFor(() -> callInfo() != null && !firstCall.equals(callInfo().lastError), 5000));
        String secondCall = callInfo().lastError;
        assertEquals("+821077776666", RemoteSide.find(secondCall).getRemoteUserId());
        assertTrue(RemoteSide.answer(secondCall));
        Chronometer timer = (Chronometer) second.findViewById(R.id.txt_call_timeCounter);
        assertTrue(host.waitFor(() -> "00:01".equals(timer.getText().toString()), 5000));
    }

    @Test
    public void friendWithTwoNumbersIsCalledOnTheOnePicked() {
        PremiumApi.account(me).credit = 1f;
        ChatThread friend = new ChatThread(7, "Carol", new ArrayList<>(Arrays.asList(new MessageBlock(0, "",
                new ArrayList<>(Arrays.asList(number("01011112222"), number("001821033334444")))))));

        PremiumCallManager.callContact(friend, keypad);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker).clickOnItem(1);

        InPremiumCallActivity call = callScreen();
        // the carrier's international prefix 001 is dropped before the call
        assertEquals("+821033334444", RemoteSide.find(placedCall()).getRemoteUserId());
        assertTrue(AppHost.texts(call).contains("Carol"));
    }

    private static ChatMessage number(String number) {
        ChatMessage message = new ChatMessage(number);
        message.number = number;
        message.normalizedNumber = number;
        message.personName = "Carol";
        return message;
    }

    @Test
    public void inCallKeysReachTheFarEndAndButtonsSwitchMicrophoneAndSpeaker() {
        String callId = answeredCall(1f);
        InPremiumCallActivity call = callScreen();

        press(call, R.id.keypad_btn);
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_keypad).getVisibility());
        touch(call.findViewById(R.id.layout_keypad_5));
        touch(call.findViewById(R.id.layout_keypad_sharp));
        assertEquals("5#", RemoteSide.tonesReceived(callId));
        assertEquals("5#", ((EditText) call.findViewById(R.id.et_in_bridge_call_keyboard)).getText().toString());

        AudioManager audio = (AudioManager) call.getSystemService(Activity.AUDIO_SERVICE);
        press(call, R.id.mute_btn);
        assertTrue(audio.isMicrophoneMute());
        press(call, R.id.speaker_btn);
        assertTrue(audio.isSpeakerphoneOn());
        press(call, R.id.mute_btn);
        assertFalse(audio.isMicrophoneMute());

        press(call, R.id.hide_btn);
        Intent home = shadowOf(call).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(call.isFinishing());
    }

    /** Taps an in-call button. */
    private static void press(Activity call, int buttonId) {
        call.findViewById(buttonId).findViewById(R.id.touch_layout).performClick();
    }

    private static void touch(View key) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
