// Stand-in for the Facebook SDK 4.x's LoginManager (not served by any registry as a plain library). No
// Facebook screen is shown: a login is answered, on the main thread, as com.facebook.StandInAccounts says
// (by default cancelled). On sign-in the current AccessToken and Profile are set (their trackers hear of it)
// and the callbacks registered here get onSuccess; on cancel they get onCancel; before
// FacebookSdk.sdkInitialize they get onError.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.StandInAccounts;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LoginManager {

    private static LoginManager instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks =
            new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<FacebookCallback<LoginResult>> told;
                synchronized (LoginManager.this) {
                    told = new ArrayList<FacebookCallback<LoginResult>>(callbacks.values());
                }
                if (!FacebookSdk.isInitialized()) {
                    FacebookException error = new FacebookException("the SDK has not been initialized");
                    for (FacebookCallback<LoginResult> callback : told) {
                        callback.onError(error);
                    }
                    return;
                }
                Profile profile = StandInAccounts.takeNextLogin();
                if (profile == null) {
                    for (FacebookCallback<LoginResult> callback : told) {
                        callback.onCancel();
                    }
                    return;
                }
                Set<String> granted = new HashSet<String>(permissions);
                Set<String> denied = new HashSet<String>();
                AccessToken accessToken = new AccessToken(new BigInteger(130, random).toString(32),
                        FacebookSdk.getApplicationId(), profile.getId(), granted, denied);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(profile);
                LoginResult result = new LoginResult(accessToken, granted, denied);
                for (FacebookCallback<LoginResult> callback : told) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
