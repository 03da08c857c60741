package co.zalravel.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.zalravel.AppHost;
import co.zalravel.R;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.IncomingZalraVelActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChatFragment;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.RemotePeer;
import org.robolectric.Robolectric;

import server.RcallApi;
import server.Store;

/**
 * The random chat as the main screen shows it, for a user signed up on this phone, and the other
 * users of the chat on their own phones (their requests go to the backend stand-in directly).
 * The main screen is created as far as its drafted layout lets it (its views and bus handlers; its
 * tab fragments are not shown): the chat overlay, ChatFragment, is shown the way the main screen
 * adds it, in a chat_view container, here of a plain support FragmentActivity.
 */
final class ChatHost {
    final AppHost host = new AppHost();
    NewMainActivity main;
    FragmentActivity screen;
    /** The user of this phone. */
    Store.User me;

    ChatHost() {
        AppHost.startBackend();
        startFresh();
        synchronized (RcallApi.class) {
            // the chat server of a new day: nobody in the channels
            RcallApi.chatters.clear();
        }
    }

    /**
     * A new process has none of an earlier test's chat singletons, SIP service or call listeners;
     * the search animation threads of the earlier chat screen end.
     */
    private static void startFresh() {
        ChatCallScreen earlier = (ChatCallScreen) staticField(ChatCallScreen.class, "instance");
        if (earlier != null) {
            earlier.setSearching(false);
        }
        for (Class<?> type : new Class<?>[] {RandomChatManager.class, CallStateMachine.class, CallTaskScheduler.class,
                ChatCallScreen.class, ChatRecentList.class, ChatPreferences.class, FriendRequestManager.class,
                RubyTipManager.class, ChatManager.class, LocationTracker.class}) {
            setStaticField(type, "instance", null);
        }
        if (LinphoneService.isReady()) {
            LinphoneService.instance().onDestroy();
        }
        ((List<?>) staticField(LinphoneManager.class, "listeners")).clear();
    }

    private static Object staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStaticField(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user known to the server, as sign-up left them: profile, one picture, the app version of their phone. */
    static Store.User user(String phone, String name, String gender, String birth, int rubies) {
        Store.User user = Store.get().userFor(phone);
        user.name = name;
        user.enName = name;
        user.gender = gender;
        user.birth = birth;
        user.country = "US";
        user.images.clear();
        user.images.add("profile/" + phone + ".jpg");
        user.imagesIcon.clear();
        user.imagesIcon.add("profile/" + phone + "_icon.jpg");
        user.device.put("app_ver", "2.1.0");
        user.signedUp = true;
        user.ruby = rubies;
        return user;
    }

    /** The user of this phone, signed in as SMS auth and sign-up leave the app's preferences. */
    Store.User signIn(String phone, String name, String gender, String birth, int rubies) {
        me = user(phone, name, gender, birth, rubies);
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("registered_phone", phone);
        SpUtils.putBoolean2("is_registered", true);
        SpUtils.putString2("client_id", String.valueOf(me.id));
        SpUtils.putString2("user_country", me.country);
        SpUtils.putString2("user_name", name);
        SpUtils.putString2("user_name_english", name);
        SpUtils.putString2("user_birthday", birth);
        SpUtils.putString2("user_gender", gender);
        SpUtils.putString2("image0_url", me.images.get(0));
        SpUtils.putInt2("user_ruby", rubies);
        return me;
    }

    /**
     * Opens the main screen with the chat overlay and lets the SIP service start; the service is
     * told to show the incoming call screen on a call, as the launch screen tells it.
     */
    NewMainActivity openMain() {
        main = AppHost.track(Robolectric.buildActivity(NewMainActivity.class,
                new Intent(AppHost.app(), NewMainActivity.class))).create().get();
        placeDrawers(main);
        screen = AppHost.track(Robolectric.buildActivity(FragmentActivity.class)).setup().get();
        FrameLayout chatView = new FrameLayout(screen);
        chatView.setId(R.id.chat_view);
        screen.setContentView(chatView);
        screen.getSupportFragmentManager().beginTransaction().add(R.id.chat_view, new ChatFragment()).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        host.opened.add(main);
        host.opened.add(screen);
        host.waitFor(LinphoneService::isReady, 2000);
        LinphoneService.instance().setActivityToLaunchOnIncomingReceived(IncomingZalraVelActivity.class);
        return main;
    }

    /**
     * Leaves the chat as the user does, with two back presses on the main screen, and waits until
     * the server has the exit, so no request of the chat is left open.
     */
    void leave() {
        if (main != null && RandomChatManager.getInstance().isEntered()) {
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        }
        if (me != null && RcallApi.chatters.containsKey(me.id)) {
            host.waitFor(() -> !RcallApi.chatters.get(me.id).entered, 5000);
        }
        host.settle(300);
    }

    /** Lets seconds of the phone's time pass, giving the answers of the requests it makes meanwhile time to come. */
    void pass(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.settle(40);
        }
    }

    /** The drafted layout has the drawers beside the DrawerLayout; they go in it, at its sides. */
    private static void placeDrawers(NewMainActivity main) {
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        int[] drawers = {R.id.nav_drawer, R.id.msg_drawer};
        for (int i = 0; i < drawers.length; i++) {
            View drawer = main.findViewById(drawers[i]);
            if (drawer.getParent() != drawerLayout) {
                ((ViewGroup) drawer.getParent()).removeView(drawer);
                drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, i == 0 ? Gravity.START : Gravity.END));
            }
        }
    }

    /** The phone gets a location fix there, as the main screen asks for one on resume. */
    static void locate(double longitude, double latitude) {
        LocationManager locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationTracker.getInstance().startTracking(AppHost.app());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call the SIP stand-in has up now, or null. */
    static LinphoneCall currentCall() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null ? null : LinphoneManager.getLc().getCurrentCall();
    }

    /** The partner's phone rings on the app's call, and the partner answers it. */
    static void answer(LinphoneCall call) {
        RemotePeer.ring(call);
        RemotePeer.answer(call);
    }

    /** Hands the pushes the server keeps for the user to this phone, in order; returns how many. */
    static int deliverPushes(Store.User user) {
        if (GCMRegistrar.getRegistrationId(AppHost.app()).isEmpty()) {
            GCMRegistrar.register(AppHost.app(), AppHost.app().getString(R.string.gcm_sender_id));
        }
        int count = 0;
        for (Map<String, String> push : RcallApi.takePushes(user)) {
            Bundle data = new Bundle();
            for (Map.Entry<String, String> extra : push.entrySet()) {
                data.putString(extra.getKey(), extra.getValue());
            }
            GCMRegistrar.deliverMessage(AppHost.app(), data);
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    /** A request of another user's phone to the chat API: path under apis/rcall/, then names and values. */
    static JsonObject post(Store.User user, String path, String... params) {
        try {
            StringBuilder body = new StringBuilder("hashkey=" + user.hashkey);
            for (int i = 0; i + 1 < params.length; i += 2) {
                body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/apis/rcall/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
