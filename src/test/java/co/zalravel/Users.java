package co.zalravel;

import co.zalravel.data.ContactCache;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.SpUtils;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.Store;

/**
 * Users of the backend stand-in as the tests of every area use them: this phone signed in as one
 * of them, and the requests of the others' phones (which go to the backend stand-in directly).
 */
public final class Users {

    private Users() {
    }

    /** The server's user with this number, by this name. */
    public static Store.User named(String phone, String name) {
        Store.User user = Store.get().userFor(phone);
        user.name = name;
        return user;
    }

    /** This phone signed in as the user, living in that country, as SMS auth and sign-up leave the app's preferences. */
    public static Store.User signIn(Store.User user, String country) {
        SpUtils.putString2("hashkey", user.hashkey);
        SpUtils.putString2("client_id", String.valueOf(user.id));
        SpUtils.putString2("registered_phone", user.phone);
        SpUtils.putBoolean2("is_registered", true);
        SpUtils.putString2("user_name", user.name);
        SpUtils.putString2("user_country", country);
        return user;
    }

    /**
     * The app signed in as the server's user with this number and name, living in KR, with the
     * contact cache loaded as the launch screen loads it before any other screen opens.
     */
    public static Store.User signInWithContacts(String phone, String name) {
        Store.User me = signIn(named(phone, name), "KR");
        ContactCache.getInstance();
        new AppHost().waitFor(() -> !ContactCache.getInstance().isLoading() && !SyncManager.syncing, 5000);
        return me;
    }

    /** Registers this phone, signed in as the user, for pushes; whether the server holds its id within 5 s. */
    public static boolean registerForPushes(AppHost host, Store.User user) {
        GCMIntentService.registerGcm(AppHost.app(), true);
        return host.waitFor(() -> GCMRegistrar.getRegistrationId(AppHost.app()).equals(user.device.get("reg_id")), 5000);
    }

    /** A request of that user's phone: path on the backend stand-in, then names and values; the JSON answer. */
    public static JsonObject post(Store.User user, String path, String... params) {
        try {
            StringBuilder body = new StringBuilder("hashkey=" + user.hashkey);
            for (int i = 0; i + 1 < params.length; i += 2) {
                body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/" + path).openConnection();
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
