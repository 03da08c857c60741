/*
 * Entry screen that decides where the app starts. A registered user who has already passed this
 * screen goes straight to NewMainActivity. Otherwise onCreate marks the splash as done, syncs the
 * voice database, settles the is_draveza sampling flag, starts an init-value request and restarts
 * the Linphone service. The restart callback then runs routeToNextScreen, which picks a screen
 * from the registration step, writes default settings for unfinished steps, and opens the screen
 * after 200 ms. The init request runs separately from routing and posts its results on the bus
 * when the reply arrives.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.api.ApiClient;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.InitValuesLoadedEvent;
import co.zalravel.bus.event.VisibilityPair;
import co.zalravel.data.ContactCache;
import co.zalravel.data.model.InitializingValue;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.FileUtils;
import co.zalravel.tool.LinphoneServiceRestarter;
import co.zalravel.tool.SpUtils;
import co.zalravel.voice.VoiceSync;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.HashMap;

import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;

/**
 * LaunchActivity
 * 론칭액티비티  */

public class LaunchActivity extends BaseFragmentActivity {

    public static final String TAG = LaunchActivity.class.getSimpleName();
    public static final BridgeApplication bridgeApp = BridgeApplication.getInstance();

    /**
     * Created on the main thread; it is handed to the service restarter and also delays the final
     * screen switch.
     */
    private Handler handler = new Handler();

    /**
     * 1. 이미 등록된 사용자라면 메인 화면을 연다.
     *
     * 2. 사용자 행동 수집 여부를 정하고, 초기 설정값을 받아온 뒤
     *    Linphone 서비스를 재시작하고 다음 화면으로 이동한다. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracker
        bridgeApp.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // Both flags must be true for the shortcut; a first launch or an unregistered user falls
        // through to the full start-up path.
        if (SpUtils.getBooleanOrDefault("splash_done", false)
                && SpUtils.getBooleanOrDefault("is_registered", false)) {
            startActivity(new Intent(this, NewMainActivity.class));
            finish();
            return;
        }

        // Set right away, so a later launch after registration takes the shortcut above.
        SpUtils.putBoolean2("splash_done", true);

        VoiceSync.syncDatabase(this);

        // 개발 모드이거나 10% 확률로 사용자 행동 수집을 켠다.
        if (!SpUtils.contains2("is_draveza")) {
            // Decided only while the key is absent, so the first outcome sticks on later launches;
            // Math.random() lies in [0, 1), so outside debug builds the test passes for roughly
            // one value in ten.
            if (bridgeApp.isDebugBuild() || Math.random() > 0.9) {
                SpUtils.putBoolean2("is_draveza", true);
            } else {
                SpUtils.putBoolean2("is_draveza", false);
            }
        }
        Log.d(TAG, "Draveza enabled : " + SpUtils.getBoolean2("is_draveza"));

        // The request is asynchronous and is not awaited, so routing may happen before or after
        // its reply.
        fetchInitialValues();
        startLinphoneThenRoute();
    }

    /**
     * GoogleAnalytics인스턴스에 액티비티시작을 보고하고 개발 모드 여부를 log로 남긴다.*/

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        Log.d(TAG, "dev mode : " + bridgeApp.isDebugBuild());
        if (bridgeApp.isDebugBuild()) {
        }
    }

    /** 만일 액티비티가 정지되였다면 추적기능을 중지한다. */

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void startLinphoneThenRoute() {
        // routeToNextScreen runs only when the restarter invokes this callback, so leaving this
        // screen depends on that restart finishing.
        LinphoneServiceRestarter.restartService(this, handler, new Runnable() {
            @Override
            public void run() {
                routeToNextScreen();
            }
        });
    }

    /**
     * 1. 이미 등록되였다면 메인액티비티를 열고, 미등록되였다면 step를 검사.
     *     만일 current step이 "invite"였다면 메인액티비티를 열어주고
     *            current step이 "sms"였다면 문자등록액티비티를 열어주고
     *            current step이 "profile"였다면 등록상세액티비티를 열어주며
     *            그렇지 않다면 소개액티비티를 열어준다.
     *     "invite" 이외의 미등록 단계에서는 기본 설정(벨소리, 테마, 푸시)을 저장한다.
     *
     * 2. 200ms 후 인텐트의 data와 extras를 넘겨 다음 액티비티를 연다. */

    protected void routeToNextScreen() {
        new AccountCounter().count();

        Class targetActivity;

        if (!SpUtils.getBoolean2("is_registered")) {
            // A missing step defaults to intro; like any unknown value, it falls to the last
            // branch and opens RegisterIntroActivity.
            String step = SpUtils.getStringOrDefault("register_step", "intro");
            Log.d(TAG, "step : " + step);
            if ("invite".equals(step)) {
                targetActivity = NewMainActivity.class;
                // The returned instance is discarded; the call only obtains the contact cache
                // before the main screen opens.
                ContactCache.getInstance();
            } else {
                if ("sms".equals(step)) {
                    targetActivity = RegisterSmsAuthActivity.class;
                } else if ("profile".equals(step)) {
                    targetActivity = RegisterProfileActivity.class;
                } else {
                    targetActivity = RegisterIntroActivity.class;
                }

                // Each setting is rewritten with its current value, or true when unset, so an
                // existing choice survives and a missing one becomes true.
                SpUtils.putBoolean2("setting_bridge", SpUtils.getBooleanOrDefault("setting_bridge", true));
                SpUtils.putBoolean2("setting_network", SpUtils.getBooleanOrDefault("setting_network", true));

                LinphonePreferences instance = LinphonePreferences.instance();
                instance.setDebugEnabled(true);
                instance.setAutoStart(true);

                //Ringtone
                SpUtils.putString2("sound_ringtone", "basic");
                // The ringtone lives in app-private storage; Linphone is pointed at the path, and
                // then the bundled raw sound is copied there.
                String targetPath = getFilesDir().getAbsolutePath() + "/ringtone.mp3";
                LinphonePreferences.instance().setRingtone(targetPath);
                int source = R.raw.bell_basic;
                FileUtils.saveRawResource(source, targetPath);

                SpUtils.putString2("call_screen_theme_type", "default");
                SpUtils.putString2("call_screen_theme_id", "default");

                // A bundled resource is copied to theme.png in private storage as the default
                // call-screen image, matching the default theme keys set above.
                Uri photoURI = Uri.parse("android.resource://" +
                        getPackageName() + "/2130837755");
                FileUtils.copyUriToFile(photoURI, getFilesDir().getAbsolutePath() + "/theme.png");


                SpUtils.putBoolean2("setting_push_recv", true);
                SpUtils.putBoolean2("setting_push_recv_notice", true);
                SpUtils.putBoolean2("setting_push_recv_event", true);
                SpUtils.putBoolean2("setting_push_recv_new_friend", true);
            }

        } else {
            targetActivity = NewMainActivity.class;
            ContactCache.getInstance();
        }
        Log.d(TAG, "getIntent() : " + getIntent());
        // Set before moving on so incoming calls open IncomingZalraVelActivity.
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);

        // Copied into a final local so that the delayed Runnable can capture it.
        final Class target = targetActivity;
        // After 200 ms on the shared handler, the chosen screen opens with the launching intent's
        // data Uri and extras, so whatever started the app reaches that screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent().setClass(LaunchActivity.this, target).setData(getIntent().getData());
                // getExtras returns null when there are none, hence the check before putExtras.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);

                // Finishing removes this screen from the back stack, so pressing back on the
                // target does not return here.
                finish();
            }
        }, 200);
    }

    /**
     *  뒤로 가기 버튼을 무시한다. */

    @Override
    public void onBackPressed() {
    }

    /** 서버에서 초기설정값들을 받아 저장하고 이벤트를 보낸다.*/

    private void fetchInitialValues() {
        // Sends an empty parameter map and supplies only a success listener.
        ApiClient.getInstance().sendRequestByType(0, "/apis/register/init",
                new HashMap<String, String>(), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Gson parses the raw body; if the result or its row is null, the cached
                        // values stay as they were and no events are posted.
                        InitializingValue initValues = new Gson().fromJson(response, InitializingValue.class);

                        if (initValues != null && initValues.row != null) {
                            // ruby_invite_join is cast to int before caching; FreeRubyActivity
                            // reads num_ruby_invite for its invite row and explanation.
                            SpUtils.putInt2("num_ruby_invite", (int) initValues.row.ruby_invite_join);
                            SpUtils.putInt2("en_chat_intermediate_second", initValues.row.student_en_intermediate_second);
                            SpUtils.putInt2("en_chat_advanced_second", initValues.row.student_en_advanced_second);
                            SpUtils.putInt2("en_chat_intermediate_ruby", initValues.row.ruby_student_en_intermediate);
                            SpUtils.putInt2("en_chat_advanced_ruby", initValues.row.ruby_student_en_advanced);
                            SpUtils.putInt2("en_intermediate_total_cnt", initValues.row.en_intermediate_total_cnt);
                            SpUtils.putInt2("random_total_cnt", initValues.row.random_total_cnt);

                            // Both events are posted only after every value is cached, so
                            // subscribers that read SpUtils in response see the new numbers.
                            BusHelper.postOnMainThread(new VisibilityPair(initValues.row.join_btn, initValues.row.fb_join_btn));
                            BusHelper.postOnMainThread(new InitValuesLoadedEvent());
                        }
                    }
                }, null, false);
    }
}
