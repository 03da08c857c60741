package co.zalravel.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import co.zalravel.AppHost;
import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.Users;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.LaunchActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.fragment.ChannelFragment;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.RemotePeer;

import server.RcallApi;
import server.Store;

/**
 * The random chat as the main screen shows it, for a user signed up on this phone, and the other
 * users of the chat on their own phones (their requests go to the backend stand-in directly).
 */
final class ChatHost {
    final AppHost host = new AppHost();
    NewMainActivity main;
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
     * A new process has none of an earlier test's chat singletons or call listeners (the host ends
     * its SIP service); the search animation threads of the earlier chat screen end.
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
        Store.User user = Users.named(phone, name);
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

    /** The user of this phone, signed in as SMS auth and sign-up leave the app's preferences and its GCM registration. */
    Store.User signIn(String phone, String name, String gender, String birth, int rubies) {
        me = user(phone, name, gender, birth, rubies);
        Users.signIn(me, me.country);
        SpUtils.putString2("user_name_english", name);
        SpUtils.putString2("user_birthday", birth);
        SpUtils.putString2("user_gender", gender);
        SpUtils.putString2("image0_url", me.images.get(0));
        SpUtils.putInt2("user_ruby", rubies);
        GCMIntentService.registerGcm(AppHost.app(), true);
        return me;
    }

    /** Opens the main screen as the app's launch screen does for a signed-up user, and lets the SIP service start. */
    NewMainActivity openMain() {
        host.launch(LaunchActivity.class);
        assertTrue(host.waitFor(() -> host.current() instanceof NewMainActivity && LinphoneService.isReady(), 5000));
        main = (NewMainActivity) host.current();
        return main;
    }

    /**
     * Starts a chat as the user does, with a tap on an item of the channel header (random_item,
     * eng_mid_item or eng_high_item) on the channel page the main screen shows.
     */
    void start(int item) {
        ViewPager pages = (ViewPager) main.findViewById(R.id.channel_view_pager);
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof ChannelFragment && page.getView() != null
                    && page.getView().getParent() == pages && page.getView().getLeft() == pages.getScrollX()) {
                page.getView().findViewById(item).performClick();
                return;
            }
        }
        throw new AssertionError("no channel page is shown");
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

    /** A request of another user's phone to the chat API: path under apis/rcall/, then names and values. */
    static JsonObject post(Store.User user, String path, String... params) {
        return Users.post(user, "apis/rcall/" + path, params);
    }
}
