package co.zalravel.draveza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.RegisterIntroActivity;
import co.zalravel.ui.activity.SettingsAgreementActivity;

import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.session.ScreenShotManager;
import io.draveza.service.main.session.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.DravezaApi;

@RunWith(RobolectricTestRunner.class)
public class SessionRecordingTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        AppHost.startBackend();
        // The device is on wifi (Robolectric's network has no type name).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @Test
    public void screensAndTapAreUploadedAfterTheAppIsLeft() throws Exception {
        SpUtils.putBoolean2("is_draveza", true);
        host.bindable(DravezaService.class);
        Activity intro = host.open(new Intent(AppHost.app(), RegisterIntroActivity.class));
        String sessionId = SessionManager.getInstance().getCurrentSession().getSessionId();
        // The server's capture settings (objects it does not hold yet are shot) reach the app.
        assertTrue(host.waitFor(() -> ScreenShotManager.getInstance().checkObjScreenShot("", ""), 10000));

        View link = intro.findViewById(R.id.agreement_txt);
        tap(link);
        assertEquals(SettingsAgreementActivity.class, host.settle(500).getClass());
        host.home();

        assertTrue(host.waitFor(() -> DravezaApi.session(sessionId) != null && DravezaApi.session(sessionId).close != null, 30000));
        DravezaApi.RecordedSession session = DravezaApi.session(sessionId);
        assertEquals(AppHost.app().getString(R.string.draveza_api_key), session.key);
        assertEquals(sessionId, session.close.get("i").getAsString());
        List<String> screens = new ArrayList<>();
        JSONObject touch = null;
        JSONObject action = null;
        for (String line : session.actions) {
            action = new JSONObject(line);
            if (action.getInt("t") == 4353) {
                screens.add(action.getJSONObject("m").getString("a"));
            } else if (action.getInt("t") == 8193) {
                touch = action.getJSONObject("m");
            }
        }
        assertTrue(screens.toString(), screens.contains(RegisterIntroActivity.class.getName()));
        assertTrue(screens.toString(), screens.contains(SettingsAgreementActivity.class.getName()));
        assertNotNull(touch);
        assertEquals("co.zalravel:id/agreement_txt", touch.getString("o"));
        assertEquals("RegisterIntroActivity", touch.getString("c"));
        // The session ends with the app-quit action.
        assertEquals(4097, action.getInt("t"));

        // The tapped view was shot and uploaded with its place on the screen.
        JsonObject shot = null;
        for (JsonObject upload : DravezaApi.project(session.key).objects) {
            if (upload.getAsJsonObject("o").get("i").getAsString().equals("co.zalravel:id/agreement_txt")) {
                shot = upload.getAsJsonObject("o").getAsJsonObject("r");
            }
        }
        int[] at = new int[2];
        link.getLocationOnScreen(at);
        assertNotNull(shot);
        assertEquals(at[0], shot.get("l").getAsInt());
        assertEquals(at[1], shot.get("t").getAsInt());
        assertEquals(link.getWidth(), shot.get("w").getAsInt());
        assertEquals(link.getHeight(), shot.get("h").getAsInt());
    }

    @Test
    public void nothingIsRecordedWhenRecordingIsOff() {
        SpUtils.putBoolean2("is_draveza", false);
        tap(host.open(new Intent(AppHost.app(), RegisterIntroActivity.class)).findViewById(R.id.agreement_txt));
        host.settle(500);
        host.home();
        host.settle(500);

        assertFalse(new File(AppHost.app().getCacheDir(), "io.draveza.cache").exists());
        for (Service service : host.services) {
            assertFalse(service instanceof DravezaService);
        }
    }

    /** A finger down and up on the middle of the view, as the window hands it to the activity. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
