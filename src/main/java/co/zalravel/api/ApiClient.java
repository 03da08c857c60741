package co.zalravel.api;

import co.zalravel.R;

import com.android.volley.Response;

import java.util.Map;

/**
 * Client of the app's API host (the "Apis" base). The base URL is a setting, R.string.api_url.
 * The request methods are the forms of BaseApi.sendStringRequest that the screens call.
 */
public class ApiClient extends BaseApi {

    private static ApiClient instance;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    @Override
    public String getBaseUrl() {
        return app.getString(R.string.api_url);
    }

    /**
     * POST without parameters besides the ones BaseApi adds.
     */
    public void request(String path, Response.Listener<String> listener) {
        sendStringRequest(path, listener);
    }

    /**
     * The item lists of the stores, fetched like request.
     */
    public void requestItems(String path, Response.Listener<String> listener) {
        sendStringRequest(path, listener);
    }

    public void postParams(String path, Map<String, String> params, Response.Listener<String> listener) {
        sendStringRequest(path, params, listener);
    }

    public void sendRequestByType(int method, String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        sendStringRequest(method, path, params, listener, errorListener, isLongTimeout);
    }
}
