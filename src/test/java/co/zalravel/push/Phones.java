package co.zalravel.push;

import co.zalravel.data.ContactCache;
import co.zalravel.data.SyncManager;
import co.zalravel.tool.SpUtils;
import co.zalravel.AppHost;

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

/** The user of the app under test, and the phones of other users, which talk to the backend stand-in directly. */
final class Phones {

    private Phones() {
    }

    /** Makes the app signed in as the server's user with this number and name. */
    static Store.User signIn(String phone, String name) {
        Store.User me = Store.get().userFor(phone);
        me.name = name;
        SpUtils.putString2("hashkey", me.hashkey);
        SpUtils.putString2("registered_phone", phone);
        SpUtils.putString2("user_name", name);
        SpUtils.putString2("client_id", String.valueOf(me.id));
        SpUtils.putString2("user_country", "KR");
        SpUtils.putBoolean2("is_registered", true);
        ContactCache.getInstance();
        new AppHost().waitFor(() -> !ContactCache.getInstance().isLoading() && !SyncManager.syncing, 5000);
        return me;
    }

    /** A user of the service with another phone. */
    static Store.User user(String phone, String name) {
        Store.User user = Store.get().userFor(phone);
        user.name = name;
        return user;
    }

    /** A request of that user's phone: path on the backend stand-in, then names and values; the JSON answer. */
    static JsonObject post(Store.User user, String path, String... params) throws IOException {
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
    }
}
