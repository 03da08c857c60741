package co.zalravel.push;

import co.zalravel.data.ContactCache;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.AppHost;
import co.zalravel.Users;

import server.Store;

/** The user of the app under test, signed in, with the contact cache loaded as the launch screen loads it. */
final class Phones {

    private Phones() {
    }

    /** Makes the app signed in as the server's user with this number and name. */
    static Store.User signIn(String phone, String name) {
        Store.User me = Users.signIn(Users.named(phone, name), "KR");
        SpUtils.putString2("client_id", String.valueOf(me.id));
        ContactCache.getInstance();
        new AppHost().waitFor(() -> !ContactCache.getInstance().isLoading() && !SyncManager.syncing, 5000);
        return me;
    }
}
