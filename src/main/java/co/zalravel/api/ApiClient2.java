package co.zalravel.api;

import co.zalravel.R;

import com.android.volley.Response;

import java.util.Map;

/**
 * Client of the premium call and credit API (tokens, credit, call durations, price lists,
 * coupons, and the web pages of the credit screens). The base URL is a setting,
 * R.string.premium_api_url.
 */
public class ApiClient2 extends ApiClient {

    private static ApiClient2 instance;

    public static synchronized ApiClient2 getInstance() {
        if (instance == null) {
            instance = new ApiClient2();
        }
        return instance;
    }

    @Override
    public String getBaseUrl() {
        return app.getString(R.string.premium_api_url);
    }

    /**
     * Also a POST: the hashkey that names the user travels in the body.
     */
    public void get(String path, Response.Listener<String> listener) {
        sendStringRequest(path, listener);
    }

    public void requestWithParams(String path, Map<String, String> params, Response.Listener<String> listener) {
        sendStringRequest(path, params, listener);
    }

    public void post(String path, Map<String, String> params, Response.Listener<String> listener) {
        sendStringRequest(path, params, listener);
    }

    public void post(String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        sendStringRequest(path, params, listener, errorListener, isLongTimeout);
    }

    public void request(String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        sendStringRequest(path, params, listener, errorListener, isLongTimeout);
    }
}
