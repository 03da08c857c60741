package co.zalravel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.zalravel.AppHost;
import co.zalravel.GCMIntentService;
import co.zalravel.Users;
import co.zalravel.tool.CallUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.InZalraVelActivity;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.RemotePeer;

import server.Store;

/**
 * Users of the backend stand-in for the call tests: signed-up members, and this phone signed in
 * as one of them the way sign-up leaves it (the stored account, the SIP credentials, push
 * registration).
 */
public final class CallUsers {

    private CallUsers() {
    }

    /** A member who has finished sign-up, with this normalized number. */
    public static Store.User member(String phone, String name) {
        Store.User user = Users.named(phone, name);
        user.signedUp = true;
        return user;
    }

    /** This phone, signed in as user in Korea, with the settings its first launch stored. */
    static void signIn(Store.User user) {
        SpUtils.putBoolean2("setting_bridge", true);
        SpUtils.putBoolean2("setting_network", true);
        Users.signIn(user, "KR");
        SpUtils.putString2("sip_id", user.sipId);
        SpUtils.putString2("sip_password", user.sipPassword);
        SpUtils.putString2("sip_domain", Store.get().sipDomain);
        GCMIntentService.registerGcm(AppHost.app(), true);
    }

    /**
     * Signs in as me, dials friend from the app and lets friend's phone ring and answer; returns
     * the call screen showing the connected call.
     */
    public static InZalraVelActivity dialAndAnswer(AppHost host, String me, Store.User friend, String dialed) {
        Store.User caller = member(me, "Me");
        signIn(caller);
        // the server holds this phone's push id before it wakes the phone for the call
        assertTrue(host.waitFor(() -> GCMRegistrar.getRegistrationId(AppHost.app()).equals(caller.device.get("reg_id")), 5000));
        CallUtils.placeFreeCall(AppHost.app(), dialed, friend.name, "default");
        assertTrue(host.waitFor(() -> host.current() instanceof InZalraVelActivity
                && LinphoneManager.getLc().getCurrentCall() != null, 15000));
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals(friend.phone, call.getRemoteAddress().getUserName());
        RemotePeer.ring(call);
        host.settle(3000);
        RemotePeer.answer(call);
        InZalraVelActivity screen = (InZalraVelActivity) host.current();
        assertTrue(host.waitFor(() -> AppHost.texts(screen).contains("00:00"), 3000));
        return screen;
    }

    /**
     * What caller's app sends when it dials callee for free: the server wakes callee's phone.
     */
    static void refresh(Store.User caller, Store.User callee) {
        Users.post(caller, "apis/app/refresh_request", "phone", callee.phone);
    }

    /**
     * Hangs up the free calls a test left running and lets the call flow go back to idle, so the
     * next test starts without a call.
     */
    public static void hangUp() {
        if (LinphoneService.isReady()) {
            LinphoneManager.getLc().terminateAllCalls();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The SIP address the app dials for user. */
    static String sipAddress(Store.User user) {
        return "sip:" + user.sipId + "@" + Store.get().sipDomain;
    }
}
