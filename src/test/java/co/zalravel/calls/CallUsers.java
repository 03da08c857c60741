package co.zalravel.calls;

import co.zalravel.AppHost;
import co.zalravel.GCMIntentService;
import co.zalravel.tool.SpUtils;

import server.Store;

/**
 * Users of the backend stand-in for the call tests: signed-up members, and this phone signed in
 * as one of them the way sign-up leaves it (the stored account, the SIP credentials, push
 * registration).
 */
final class CallUsers {

    private CallUsers() {
    }

    /** A member who has finished sign-up, with this normalized number. */
    static Store.User member(String phone, String name) {
        Store.User user = Store.get().userFor(phone);
        user.name = name;
        user.signedUp = true;
        return user;
    }

    /** This phone, signed in as user in Korea. */
    static void signIn(Store.User user) {
        SpUtils.putBoolean2("is_registered", true);
        SpUtils.putString2("registered_phone", user.phone);
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("user_country", "KR");
        SpUtils.putString2("user_name", user.name);
        SpUtils.putString2("sip_id", user.sipId);
        SpUtils.putString2("sip_password", user.sipPassword);
        SpUtils.putString2("sip_domain", Store.get().sipDomain);
        GCMIntentService.registerGcm(AppHost.app(), true);
    }
}
