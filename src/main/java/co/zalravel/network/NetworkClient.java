package co.zalravel.network;

import co.zalravel.api.ApiClient;

import com.android.volley.Response;

import java.util.Map;

/**
 * Requests to the app's API host with any HTTP method, e.g. the test phone check of the
 * registration screen.
 */
public class NetworkClient extends ApiClient {

    private static NetworkClient instance;

    public static synchronized NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    public void sendRequest(int method, String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        sendStringRequest(method, path, params, listener, errorListener, isLongTimeout);
    }
}
