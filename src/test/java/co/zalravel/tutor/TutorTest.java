package co.zalravel.tutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.zalravel.AppHost;
import co.zalravel.Microphone;
import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.FlagHolder;
import co.zalravel.bus.event.TitleSpec;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.SettingsFeedbackActivity;
import co.zalravel.ui.activity.SettingsProfileActivity;
import co.zalravel.ui.activity.TutorActivity;
import co.zalravel.ui.activity.TutorSettingActivity;
import co.zalravel.ui.activity.TutorVoiceActivity;
import co.zalravel.ui.fragment.TutorProfileFragment;
import co.zalravel.voice.VoiceRecorderService;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.Store;
import server.TutorApi;
import server.VoiceApi;

/**
 * The recorder measures its 60 second limit with System.currentTimeMillis; instrumented, it reads
 * the device clock, which the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.b.a.recording")
public class TutorTest {
    private final AppHost host = new AppHost();
    private Store.User me;
    /** Answers of the public address check the tutor profile makes as it opens. */
    private final List<Boolean> addressChecks = new ArrayList<>();
    /** What the tutor screen learnt from the server's answers, as it tells the other screens. */
    private final List<TitleSpec> statuses = new ArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void onAddress(FlagHolder event) {
            addressChecks.add(event.flag);
        }

        @Subscribe
        public void onStatus(TitleSpec event) {
            statuses.add(event);
        }
    };

    @Before
    public void setUp() {
        AppHost.startBackend();
        me = Users.signIn(Users.named(String.format("0107%07d", System.nanoTime() % 10000000), "Mina"), "US");
        me.signedUp = true;
        BusHelper.register(listener);
    }

    @After
    public void tearDown() {
        BusHelper.unregister(listener);
        host.closeAll();
    }

    @Test
    public void theDrawerAndTheChannelHeaderOpenTheTutorScreenWithWhatTheServerKeeps() {
        me.tutorStatus = "confirm";
        me.tutorGroup = "english";
        me.tutorCredit = 12.5f;
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class));
        host.settle(500);
        assertNull(shown(main, R.id.credit_layout));

        // Nothing is stored yet: the drawer's row opens the gift tab.
        Activity tutor = host.settleBeforeAnswers(() -> main.findViewById(R.id.tutor_menu).performClick(), 500);
        assertTrue(host.waitFor(() -> statuses.size() == 1 && addressChecks.size() == 1, 5000));
        assertEquals("gift", tutor.getIntent().getStringExtra("to"));
        assertEquals(0, ((ViewPager) tutor.findViewById(R.id.tutorViewPager)).getCurrentItem());
        assertEquals("$ 12.50", text(tutor, R.id.ruby_tip_credit));
        assertEquals("english", SpUtils.getString2("tutor_group"));
        // The main screen learns it too: the drawer's row and the channel header show the credit.
        assertEquals("$ 12.50", text(main, R.id.tutor_menu_credit));
        assertEquals("$ 12.50", ((TextView) shown(main, R.id.credit_layout).findViewById(R.id.credit)).getText().toString());

        tutor.findViewById(R.id.faq_layout).performClick();
        host.settle(300);
        WebView faq = tutor.findViewById(R.id.faq_webview);
        assertEquals("http://localhost/apis/app/faq?lang=en&os_type=ANDROID&category=bridge", shadowOf(faq).getLastLoadedUrl());
        // Robolectric has no web engine: the page finishing is played here.
        shadowOf(faq).getWebViewClient().onPageFinished(faq, shadowOf(faq).getLastLoadedUrl());
        assertEquals(View.VISIBLE, faq.getVisibility());
        assertEquals(View.GONE, tutor.findViewById(R.id.faq_loading_layout_begin).getVisibility());
        tutor.finish();

        // Now a tutor: the channel header shows the credit and opens the tutor tab.
        Activity again = host.settleBeforeAnswers(() -> shown(main, R.id.credit_layout).performClick(), 500);
        assertTrue(host.waitFor(() -> statuses.size() == 2 && addressChecks.size() == 2, 5000));
        assertEquals("tutor", again.getIntent().getStringExtra("to"));
        assertEquals(1, ((ViewPager) again.findViewById(R.id.tutorViewPager)).getCurrentItem());
        assertEquals("$ 12.50", text(again, R.id.tutor_earned_credit));
        assertEquals(again.getString(R.string.tutor_activity_status_confirm), text(again, R.id.tutor_status_text));
    }

    /** The profile editor the apply button sends to is saved with an English name; then applying goes on. */
    @Test
    public void applyingWithARecordedVoiceSampleLeavesTheApplicationUnderReview() {
        SpUtils.putString2("user_birthday", "1990-02-03");
        ShadowAudioRecord.setSource(new Microphone());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.bindable(VoiceRecorderService.class);
        openTutor("tutor").findViewById(R.id.ok_btn).performClick();
        yes();
        Activity editor = host.current();
        assertEquals(SettingsProfileActivity.class, editor.getClass());
        ((EditText) editor.findViewById(R.id.user_profile_english_name)).setText("Mina");
        editor.findViewById(R.id.user_profile_female).performClick();
        editor.findViewById(R.id.user_profile_save).performClick();
        assertTrue(host.waitFor(() -> "Mina".equals(SpUtils.getString2("user_name_english")), 3000));
        Activity tutor = openTutor("tutor");

        tutor.findViewById(R.id.ok_btn).performClick();
        assertEquals(tutor.getString(R.string.settings_profile_tutor_dialog), dialogText(R.id.content2));
        yes();
        Activity voice = host.settle(300);
        assertEquals(TutorVoiceActivity.class, voice.getClass());
        voice.findViewById(R.id.record_btn).performClick();
        assertTrue(host.waitFor(() -> voice.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE, 5000));
        // Recording runs to its 60 second limit, where the sample is saved.
        for (int second = 0; second <= 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(host.waitFor(() -> voice.findViewById(R.id.voice_send_btn).isEnabled(), 20000));

        voice.findViewById(R.id.play_btn).performClick();
        assertTrue(host.waitFor(() -> voice.findViewById(R.id.pause_btn).getVisibility() == View.VISIBLE, 5000));
        voice.findViewById(R.id.voice_send_btn).performClick();
        yes();
        assertTrue(host.waitFor(() -> host.current() instanceof TutorSettingActivity, 10000));
        assertTrue(voice.isFinishing());
        assertEquals("pending", me.tutorStatus);
        VoiceApi.Message sample = sampleFrom(me);
        assertEquals(VoiceApi.ADMIN, sample.to);
        assertTrue(sample.duration >= 60);
        assertTrue(AppHost.texts(host.current()).contains(
                "Your tutor application has been received. We will review your voice sample and let you know."));

        assertTrue(host.waitFor(() -> "Under review".equals(text(tutor, R.id.tutor_status_text)), 3000));
        assertEquals(View.GONE, tutor.findViewById(R.id.tutor_register_layout).getVisibility());
    }

    @Test
    public void resettingWhileRecordingStartsOver() {
        ShadowAudioRecord.setSource(new Microphone());
        host.bindable(VoiceRecorderService.class);
        Activity voice = host.open(TutorVoiceActivity.createIntent(AppHost.app()));
        host.settle(300);
        voice.findViewById(R.id.record_btn).performClick();
        assertTrue(host.waitFor(() -> voice.findViewById(R.id.reset_btn).getVisibility() == View.VISIBLE, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        voice.findViewById(R.id.reset_btn).performClick();
        assertTrue(host.waitFor(() -> voice.findViewById(R.id.record_btn).getVisibility() == View.VISIBLE, 5000));
        assertEquals("60", text(voice, R.id.time));
        assertFalse(voice.findViewById(R.id.voice_send_btn).isEnabled());
        assertEquals(View.INVISIBLE, voice.findViewById(R.id.reset_btn).getVisibility());
    }

    @Test
    public void theApplyButtonSendsAnIncompleteProfileToTheEditorAndADeclinedApplicantToFeedback() {
        host.hold(SettingsProfileActivity.class);
        host.hold(SettingsFeedbackActivity.class);
        Activity tutor = openTutor("tutor");
        tutor.findViewById(R.id.ok_btn).performClick();
        yes();
        assertTrue(host.started(SettingsProfileActivity.class));
        assertTrue(tutor.isFinishing());

        me.tutorStatus = "reject";
        SpUtils.putString2("tutor_status", "reject");
        Activity declined = openTutor("tutor");
        assertEquals(declined.getString(R.string.tutor_activity_status_reject), text(declined, R.id.tutor_status_text));
        declined.findViewById(R.id.ok_btn).performClick();
        yes();
        assertTrue(host.started(SettingsFeedbackActivity.class));
        assertEquals("reject", me.tutorStatus);
    }

    @Test
    public void theStudentNotificationChoiceReachesTheServerWhenTheScreenIsLeft() {
        me.tutorStatus = "confirm";
        SpUtils.putString2("tutor_status", "confirm");
        Activity tutor = openTutor("tutor");
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.student_alarm_type_layout).getVisibility());

        tutor.findViewById(R.id.student_noti_alarm_vibe_layout).performClick();
        assertEquals("vibration", SpUtils.getString2("tutor_student_noti_type"));
        tutor.findViewById(R.id.student_noti_alarm_layout).performClick();
        assertEquals(View.GONE, tutor.findViewById(R.id.student_alarm_type_layout).getVisibility());
        assertFalse(SpUtils.getBoolean2("tutor_student_noti"));
        assertTrue(TutorApi.tutor(me).studentNotice);

        host.closeAll();
        assertTrue(host.waitFor(() -> ShadowLog.getLogsForTag(TutorProfileFragment.TAG).stream()
                .anyMatch(log -> log.msg.equals("Student noti disabled")), 5000));
        assertFalse(TutorApi.tutor(me).studentNotice);
    }

    @Test
    public void aPaypalEmailIsCheckedOnThePhoneAndKeptByTheServer() {
        Activity tutor = openTutor("gift");
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.tip_guide_layout).getVisibility());
        assertEquals(View.GONE, tutor.findViewById(R.id.withdrawal_request).getVisibility());
        tutor.findViewById(R.id.ok_btn_info).performClick();
        Activity paypal = host.settle(300);
        assertEquals(TutorSettingActivity.class, paypal.getClass());

        EditText email = paypal.findViewById(R.id.paypal_email);
        email.setText("mina@example");
        paypal.findViewById(R.id.ok_btn_paypal_withdrawal).performClick();
        assertEquals(paypal.getString(R.string.tutor_activity_paypal_email_format), dialogText(R.id.content2));
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(TutorApi.tutor(me).paypalEmail);

        email.setText("mina@example.com");
        paypal.findViewById(R.id.ok_btn_paypal_withdrawal).performClick();
        yes();
        assertTrue(host.waitFor(paypal::isFinishing, 5000));
        assertEquals("mina@example.com", TutorApi.tutor(me).paypalEmail);
        assertEquals(View.GONE, tutor.findViewById(R.id.tip_guide_layout).getVisibility());
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.withdrawal_request).getVisibility());
    }

    @Test
    public void aWithdrawalOfAtLeast100ReachesTheServer() {
        TutorApi.tutor(me).paypalEmail = "mina@example.com";
        me.tutorCredit = 99.5f;
        Activity tutor = openTutor("gift");
        assertEquals("$ 99.50", text(tutor, R.id.ruby_tip_credit));
        tutor.findViewById(R.id.ok_btn_withdrawal).performClick();
        assertEquals(tutor.getString(R.string.tutor_activity_withdrawal_toast), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        host.closeAll();

        me.tutorCredit = 150f;
        Activity again = openTutor("gift");
        assertEquals("$ 150.00", text(again, R.id.ruby_tip_credit));
        again.findViewById(R.id.ok_btn_withdrawal).performClick();
        yes();
        assertTrue(host.waitFor(() -> host.current() instanceof TutorSettingActivity, 5000));
        assertEquals(1, TutorApi.withdrawals.stream().filter(w -> w.user == me).count());
        TutorApi.Withdrawal withdrawal = TutorApi.withdrawals.stream().filter(w -> w.user == me).findFirst().get();
        assertEquals(150f, withdrawal.credit, 0);
        assertEquals("mina@example.com", withdrawal.paypalEmail);
        assertEquals(0f, me.tutorCredit, 0);
        assertTrue(AppHost.texts(host.current()).contains(
                "Your withdrawal request has been received. Your credit will be paid to your PayPal account."));
    }

    @Test
    public void aTipPushShowsWhatWasReceived() {
        SpUtils.putFloat2("tutor_credit", 10.5f);
        Activity main = host.open(new Intent(AppHost.app(), NewMainActivity.class));
        host.settle(500);
        // The random chat screen, as NewMainActivity.startRandomCall shows it.
        main.findViewById(R.id.drawer_layout).setVisibility(View.GONE);
        main.findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
        host.settle(500);
        GCMIntentService.registerGcm(AppHost.app(), true);
        assertTrue(host.waitFor(() -> GCMRegistrar.getRegistrationId(AppHost.app()).equals(me.device.get("reg_id")), 5000));

        Bundle push = new Bundle();
        push.putString("type", "tip");
        push.putString("from_name", "Jun");
        push.putString("score", "12.75");
        assertTrue(GCMRegistrar.deliverMessage(AppHost.app(), push));
        host.settle(300);

        // The gift is what the new score adds to the credit known before.
        String message = dialogText(R.id.message1);
        assertTrue(message, message.startsWith("Jun sent you a tip") && message.endsWith("(+ $2.25)"));
        assertEquals(12.75f, SpUtils.getFloat2("tutor_credit"), 0);
        assertTrue(AppHost.texts(main).contains("12.75"));
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
        host.settle(300);
        assertEquals(main.getString(R.string.chat_ruby_saved), dialogText(R.id.content2));
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
        assertTrue(SpUtils.getBoolean2("gift_dialog_disabled"));
        assertTrue(host.waitFor(() -> addressChecks.size() > 0, 5000));
    }

    /** Opens the tutor screen on a tab and waits for the answers to what it asks as it opens. */
    private Activity openTutor(String to) {
        int answered = statuses.size();
        int checked = addressChecks.size();
        Activity tutor = host.settleBeforeAnswers(() -> host.open(new Intent(AppHost.app(), TutorActivity.class).putExtra("to", to)), 500);
        assertTrue(host.waitFor(() -> statuses.size() > answered && addressChecks.size() > checked, 5000));
        return tutor;
    }

    private static VoiceApi.Message sampleFrom(Store.User user) {
        for (VoiceApi.Message message : VoiceApi.messages.values()) {
            if (message.from == user) {
                return message;
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first shown view with this id, or null. */
    private static View shown(Activity screen, int id) {
        return shown(screen.getWindow().getDecorView(), id);
    }

    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Confirms the dialog shown last. */
    private void yes() {
        ShadowDialog.getLatestDialog().findViewById(R.id.postive).performClick();
        host.settle(200);
    }
}
