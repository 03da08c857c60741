/*
 * Wraps the Facebook SDK login flow for one activity and copies the signed-in user's profile and
 * profile-picture URLs into the SignupManager singleton. The constructor sets up the SDK, signs
 * out any earlier session, and installs a login callback plus profile and access-token trackers.
 * login() then opens the permission dialog, and the host activity must pass its results through
 * onActivityResult. When the token tracker sees a non-null current token, it fetches the profile,
 * which in turn may fetch up to five photo URLs from the profile-pictures album. Each finished
 * request reports to the optional FacebookSyncListener with its own pair of flags.
 */
package co.zalravel.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import co.zalravel.R;
import co.zalravel.data.model.FacebookData;
import co.zalravel.data.model.FacebookPhoto;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLoginHelper {
    public static final String TAG = FacebookLoginHelper.class.getSimpleName();

    /**
     * Receives login results, but only when the host activity hands them in through
     * onActivityResult.
     */
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    private Activity activity;

    /**
     * Optional. When it is null, the profile and photo requests still store their data but notify
     * nobody. Set it before login so neither callback is missed.
     */
    private FacebookSyncListener listener;

    /**
     * Needs a live Activity: its application context sets up the SDK, and the activity itself
     * later hosts the login dialog.
     */
    public FacebookLoginHelper(Activity activity) {
        Log.d(TAG, "create");

        this.activity = activity;

        Context context = this.activity.getApplicationContext();
        // The SDK must be set up and given the app id before CallbackManager, LoginManager and the
        // trackers below are created.
        FacebookSdk.sdkInitialize(context);
        FacebookSdk.setApplicationId(this.activity.getString(R.string.facebook_app_id));

        // Logs a Base64 SHA digest of each certificate the app is signed with. A lookup or digest
        // failure only prints a stack trace, and the constructor carries on.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, "KeyHash: "
                        + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        callbackManager = CallbackManager.Factory.create();
        // Clears any remaining session first, so each helper starts signed out and the token
        // tracker sees a fresh token after the next login.
        LoginManager.getInstance().logOut();
        // This callback only logs the outcome and the granted or denied permissions. Profile
        // loading is driven by the token tracker, not by onSuccess.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "================ LoginManager onSuccess");
                Log.d(TAG, "getAccessToken: " + loginResult.getAccessToken());

                Set<String> deniedList = loginResult.getRecentlyDeniedPermissions();
                if (deniedList != null) {
                    for (String string : deniedList) {
                        Log.d(TAG, "denied: " + string);
                    }
                }

                Set<String> grantList = loginResult.getRecentlyGrantedPermissions();
                if (grantList != null) {
                    for (String string : grantList) {
                        Log.d(TAG, "granted: " + string);
                    }
                }

                Log.d(TAG, "================");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "================ LoginManager onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "================ LoginManager onError");
                if (exception != null) {
                    Log.d(TAG, "error: " + exception.toString());
                }
                Log.d(TAG, "================");
            }
        });

        // Logs profile changes only and stores nothing.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Log.d(TAG, "================ onCurrentProfileChanged");
                if (oldProfile != null) {
                    Log.d(TAG, "oldProfile: " + oldProfile.getName());
                }
                if (currentProfile != null) {
                    Log.d(TAG, "currentProfile: " + currentProfile.getName());
                }
                Log.d(TAG, "================");
            }
        };

        // Fetches the profile whenever a non-null token becomes current, which after the logout
        // above means after each successful login. A change to a null token only logs.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                Log.d(TAG, "================ onCurrentAccessTokenChanged");
                if (oldAccessToken != null) {
                    Log.d(TAG, "oldAccessToken: " + oldAccessToken);
                }
                if (currentAccessToken != null) {
                    Log.d(TAG, "currentAccessToken: " + currentAccessToken);
                    fetchProfile();
                }
                Log.d(TAG, "================");
            }
        };
    }

    /**
     * Asks for these read permissions through the SDK's login UI. The outcome comes back through
     * the host activity's onActivityResult and then the login callback above.
     */
    public void login() {
        List<String> permissions = Arrays.asList("public_profile",
                "email",
                "user_about_me",
                "user_birthday",
                "user_education_history",
                "user_hometown",
                "user_location",
                "user_photos",
                "user_work_history",
                "user_likes");
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Does nothing when no token is current. Otherwise it asks the Graph "me" endpoint for the
     * fields set below and handles the answer later on the callback.
     */
    private void fetchProfile() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            GraphRequest meRequest = GraphRequest.newMeRequest(accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.d(TAG, "================ meRequest onCompleted");

                            if (object != null) {
                                Log.d(TAG, "object: " + object.toString());

                                Gson gson = new Gson();
                                try {
                                    // Parses the raw JSON into FacebookData and stores the result
                                    // in SignupManager even when it is null, replacing earlier
                                    // data. A malformed body throws JsonSyntaxException, which is
                                    // only printed, so neither the store nor the listener call
                                    // happens.
                                    FacebookData facebookData = gson.fromJson(object.toString(), FacebookData.class);
                                    SignupManager.getInstance().setFacebookData(facebookData);

                                    if (facebookData != null) {
                                        Log.d(TAG, "id: " + facebookData.id);

                                        // Looks for the first album named "Profile Pictures", in
                                        // any letter case, that has a non-empty id. It loads that
                                        // album's photos and stops. An album with the right name
                                        // but an empty id is passed over and the search goes on.
                                        if (facebookData.albums != null && facebookData.albums.data != null) {
                                            for (int i = 0; i < facebookData.albums.data.size(); i++) {
                                                FacebookData.Album.Data albumData = facebookData.albums.data.get(i);
                                                if (!StringUtils.isEmptyOrNull(albumData.name)) {
                                                    if ("Profile Pictures".equalsIgnoreCase(albumData.name)) {
                                                        Log.d(TAG, "albums name: " + albumData.name);

                                                        if (!StringUtils.isEmptyOrNull(albumData.id)) {
                                                            Log.d(TAG, "albums id: " + albumData.id);

                                                            fetchAlbumPhotos(albumData.id);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Reports profile success even when no album matched. The
                                        // photo result, if any, arrives in a separate onSynced
                                        // call from fetchAlbumPhotos.
                                        if (listener != null) {
                                            listener.onSynced(true, false);
                                        }
                                    }
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.d(TAG, "================");
                        }
                    });
            // This fields list decides which members of FacebookData get filled. likes{name}
            // limits each like to its name.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,first_name,birthday,gender,albums,bio,education,work,likes{name}");
            meRequest.setParameters(parameters);
            meRequest.executeAsync();
        }
    }

    /**
     * Reads the photos edge of the given album, asking only for each photo's images, and rebuilds
     * SignupManager's image URL list from the answer. It uses whatever token is current at call
     * time.
     */
    private void fetchAlbumPhotos(String albumId) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest albumRequest = new GraphRequest(accessToken,
                "/" + albumId + "/photos",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "================ albumRequest onCompleted");

                        if (response != null) {
                            JSONObject object = response.getJSONObject();

                            if (object != null) {
                                try {
                                    Gson gson = new Gson();
                                    FacebookPhoto photos = gson.fromJson(object.toString(), FacebookPhoto.class);
                                    // A missing or empty photo list leaves the stored URLs and the
                                    // listener untouched. Otherwise the list is cleared first, so
                                    // URLs from an earlier run are not mixed in.
                                    if (photos.data != null && photos.data.size() > 0) {
                                        SignupManager signupManager = SignupManager.getInstance();
                                        signupManager.getImageUrls().clear();

                                        int count = 0;
                                        // Collects at most five URLs. For each photo it takes the
                                        // first image variant no wider than 1200 px that has a
                                        // source, then moves to the next photo. count grows only
                                        // when such a variant is found. Example: with eight photos
                                        // where the second has only wider variants, photos 1 and 3
                                        // to 6 supply the five URLs.
                                        for (int i = 0; i < photos.data.size() && count < 5; i++) {
                                            FacebookPhoto.Data data = photos.data.get(i);

                                            if (data.images != null) {
                                                for (int j = 0; j < data.images.size(); j++) {
                                                    FacebookPhoto.Image image = data.images.get(j);
                                                    if (image.width <= 1200 && image.source != null) {
                                                        Log.d(TAG, "image: " + image.source);
                                                        count++;

                                                        signupManager.addImageUrl(image.source);
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        Log.d(TAG, "count: " + count);
                                        // Sent even when no photo had a fitting variant and count
                                        // stayed 0.
                                        if (listener != null) {
                                            listener.onSynced(false, true);
                                        }
                                    }
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Log.d(TAG, "================");
                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "images");
        albumRequest.setParameters(parameters);
        albumRequest.executeAsync();
    }

    /**
     * Stops both trackers, so no later token or profile change triggers a fetch or a log.
     */
    public void stopTracking() {
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    /**
     * Must be called from the host activity's onActivityResult with its arguments unchanged, or
     * the login callback never runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void setListener(FacebookSyncListener listener) {
        this.listener = listener;
    }

    /**
     * The flags tell which request finished: (true, false) after the profile, (false, true) after
     * the photos.
     */
    public interface FacebookSyncListener {
        void onSynced(boolean profileSyncOk, boolean photoSyncOk);
    }
}
