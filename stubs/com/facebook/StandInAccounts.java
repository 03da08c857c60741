// Stand-in entry for tests, not part of the Facebook SDK: plays the Facebook side of the sign-in for the
// stand-in LoginManager and GraphRequest. By default nobody signs in: a login is answered as cancelled.
//   StandInAccounts.signInOnNextLogin(userId, name, graphNodes)  the next login signs this user in (all the
//       permissions asked for are granted); graphNodes are the user's Graph API nodes by path without the
//       leading slash ("me" for the user's own node, e.g. "me" and "<album id>/photos")
//   StandInAccounts.cancelNextLogin()                            the next login is cancelled
// Each answer is used by one login; the login after it is cancelled again unless another answer is set.
package com.facebook;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class StandInAccounts {

    private static final class Account {
        final Profile profile;
        final Map<String, JSONObject> graphNodes;

        Account(Profile profile, Map<String, JSONObject> graphNodes) {
            this.profile = profile;
            this.graphNodes = graphNodes;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<String, Account>();
    private static Account nextLogin;

    private StandInAccounts() {
    }

    public static synchronized void signInOnNextLogin(String userId, String name, Map<String, JSONObject> graphNodes) {
        Account account = new Account(new Profile(userId, name), new HashMap<String, JSONObject>(graphNodes));
        accounts.put(userId, account);
        nextLogin = account;
    }

    public static synchronized void cancelNextLogin() {
        nextLogin = null;
    }

    /** For LoginManager: the profile of the user the login signs in, or null when it is cancelled. */
    public static synchronized Profile takeNextLogin() {
        Account account = nextLogin;
        nextLogin = null;
        return account == null ? null : account.profile;
    }

    /** For GraphRequest: the user's node at the path, or null. */
    static synchronized JSONObject graphNode(String userId, String path) {
        Account account = accounts.get(userId);
        return account == null ? null : account.graphNodes.get(path);
    }
}
