/*
 * Sends the app's HTTP calls through Volley and loads profile pictures into views. Request helpers
 * build a StringRequest or JsonObjectRequest, resolve relative paths against the API, search or
 * log host, set a retry policy and hand the request to the application's shared queue. The main
 * API senders add the stored hashkey and os_type, and pass JSON replies through a common listener
 * that forces a logout on result 4003 and runs server-pushed orders through handleOrders. Image
 * helpers choose placeholder drawables by a numeric type and resolve a URL, phone number or cached
 * contact to a picture. cropToShape and roundCorners turn bitmaps into squares, circles or rounded
 * tiles.
 */
package co.zalravel.tool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.data.CallInfo;
import co.zalravel.data.CallRecord;
import co.zalravel.data.ContactCache;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.widget.BridgeNetworkImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCoreFactoryImpl;

public class ApiClient {

    public static final String logTag = ApiClient.class.getSimpleName();

    /**
     * Captured once when the class is initialised, so BridgeApplication.getInstance() must already
     * return the live application before any ApiClient member is first touched. Every request and
     * resource lookup below goes through this reference.
     */
    private static BridgeApplication application = BridgeApplication.getInstance();

    public static boolean enabled = false;

    /**
     * Fire-and-forget GET: httpGetWithError substitutes an empty listener for the null error
     * listener, so errors are swallowed.
     */
    public static void httpGet(String url, Response.Listener<String> finished) {
        httpGetWithError(url, finished, null);
    }

    public static void httpGetWithError(String url, Response.Listener<String> finished, Response.ErrorListener errorListener) {
        // Null callbacks are replaced with no-op listeners so Volley always has one to call. A
        // caller that passes null gets no signal of success or failure.
        if (finished == null) {
            finished = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                }

            };
        }
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
        }
        // Method 0 is Volley's GET. Unlike sendRequestFull, the URL is used exactly as given, with
        // no host prefix and no hashkey.
        StringRequest request = new StringRequest(0, url, finished, errorListener);
        int socketTimeout = 10000;
        // 10 s timeout, one retry, backoff multiplier 1. Volley grows the timeout by timeout times
        // multiplier on each retry, so the second attempt gets 20 s.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        if (VolleyLog.DEBUG) {
            Log.d(logTag, "volley get to url : " + url);
        }
        application.addToRequestQueue(request);

    }

    public static String getApiUrl() {
        return buildApiUrl(true);
    }

    public static String buildApiUrl(boolean secure) {
        String proto = "http://";
        if (secure && !application.isDebugBuild()) {
            proto = "https://";
        }
        String url = proto + application.getStringValue("api_server") + "/";
        // Without a stored api_server, the prefix built above is discarded and
        // AppUtils.getHostUrl() is returned as it is, whatever its scheme.
        if (!application.hasValue("api_server")) {
            url = AppUtils.getHostUrl();
        }
        return url;
    }

    /**
     * Always plain http, even though getApiUrl asks for https. Falls back to the host_search_url
     * resource when no api_search_server value is stored.
     */
    public static String getSearchUrl() {
        String url = "http://" + application.getStringValue("api_search_server") + "/";
        if (!application.hasValue("api_search_server")) {
            url = application.getString(R.string.host_search_url);
        }
        return url;
    }

    /**
     * Posts a fresh empty map. sendRequestFull still fills in hashkey and os_type, so the body is
     * never empty.
     */
    public static void postEmpty(String url, Response.Listener<String> finished) {
        postParamsWithListener(url, new HashMap<String, String>(), finished);
    }

    /**
     * The headers map is returned from getParams, so Volley form-encodes it into the POST body; no
     * HTTP headers are set here. Unlike sendRequestFull, no hashkey is added and the URL is not
     * prefixed with a host.
     */
    public static void postWithHeaders(String url, final Map<String, String> headers, Response.Listener<String> finished, Response.ErrorListener errorListener) {
        if (finished == null) {
            finished = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                }

            };
        }
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
        }
        StringRequest request = new StringRequest(1, url, finished, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return headers;
            }
        };
        int socketTimeout = 10000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        if (VolleyLog.DEBUG) {
            try {
                // getBody encodes getParams, so this logs exactly the form body that will be sent.
                // The checked AuthFailureError has to be caught because getBody declares it.
                Log.d(logTag, "volley post to url : " + url + ", body:" + new String(request.getBody()));
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }
        application.addToRequestQueue(request);

    }

    public static void postParams(String url, Map<String, String> params) {
        sendRequest(1, url, params, null, null, false);
    }

    public static void postParamsWithListener(String url, Map<String, String> params, Response.Listener<String> finished) {
        sendRequest(1, url, params, finished, null, false);
    }

    /**
     * The retry flag only switches relative URLs to the search host in sendRequestFull. The retry
     * policy follows force, which is false here.
     */
    public static void postParamsRetry(String url, Map<String, String> params, Response.Listener<String> finished) {
        sendRequest(1, url, params, finished, null, true);
    }

    public static void postParamsWithError(String url, Map<String, String> params, Response.Listener<String> finished, Response.ErrorListener errorListener) {
        sendRequest(1, url, params, finished, errorListener, false);
    }

    /**
     * Passes force as false, so every call through here gets the 10 s, one-retry policy.
     */
    public static void sendRequest(int method, String url, Map<String, String> params, Response.Listener<String> finished, Response.ErrorListener errorListener, boolean retry) {
        sendRequestFull(method, url, params, finished, errorListener, retry, false);
    }

    /**
     * Central form-POST path. The caller's params map is modified in place and captured by the
     * request, so it must be mutable and non-null. Replies are parsed as JSON. Result 4003
     * triggers a forced logout instead of calling the caller's listener. Any other parsed reply
     * reaches finished and then has its orders processed. A reply that is not JSON is only logged,
     * so finished never fires for it.
     */
    public static void sendRequestFull(int method, String url, Map<String, String> params, Response.Listener<String> finished, Response.ErrorListener errorListener, boolean retry, boolean force) {
        // hashkey and os_type are added to every call, overwriting any value the caller put under
        // those keys. devmode_phone is added only in debug builds.
        params.put("hashkey", SpUtils.getString2("hashkey"));
        params.put("os_type", "ANDROID");
        if (application.isDebugBuild()) {
            params.put("devmode_phone", SpUtils.getString2("registered_phone"));
        }
        // retry chooses the search server instead of the API server as the base for relative URLs.
        String domain = retry ? getSearchUrl() : getApiUrl();
        final String url1 = (url.contains("http://") || url.contains("https://")) ? url : domain + url;

        final Map<String, String> params1 = params;

        // Wrapper listener that every successful reply passes through before the caller sees it.
        Response.Listener<String> finished1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (VolleyLog.DEBUG) {
                    Log.d("Volley", "===============[RESPONSE]\nurl:" + url1 + "\nbody:" + response + "\n===============");
                }
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.optInt("result");
                    // On 4003 the account counter is logged and reset and BaseApi2.forceLogout
                    // runs. The caller's listener is not called and orders are not handled.
                    if (result == 4003) {
                        SpUtils.getString2("sip_domain");
                        AccountCounter counter = new AccountCounter();
                        Log.d(logTag, "account count : " + counter.getCount());
                        counter.reset();
                        BaseApi2.forceLogout();
                    } else {
                        // The caller's listener runs before orders are handled. If it throws, the
                        // catch below swallows the exception and this reply's orders are skipped.
                        if (finished != null) {
                            finished.onResponse(response);
                        }
                        if (object.has("orders")) {
                            handleOrders(object.getJSONArray("orders"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The default error listener only logs, so a caller that passes null never learns of
        // failures.
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(logTag, "onErrorResponse error = " + error);
                }
            };
        }
        // Method comes from the caller, where 1 is POST. getParams hands the mutated map to
        // Volley, which form-encodes it as the body for methods that carry one.
        StringRequest request = new StringRequest(method, url1, finished1, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params1;
            }

        };
        // force shortens each attempt to 5 s but allows 3 retries; with multiplier 1 the attempts
        // wait about 5, 10, 20 and 40 s. Otherwise the timeout is 10 s with one retry, so 10 s and
        // then 20 s.
        if (force) {
            int socketTimeout = 5000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1f);
            request.setRetryPolicy(policy);
        } else {
            int socketTimeout = 10000;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            request.setRetryPolicy(policy);
        }
        if (VolleyLog.DEBUG) {
            try {
                Log.d("Volley", "===============[REQUEST]\nurl:" + url1 + "\nbody:" + new String(request.getBody()) + "\n===============");
            } catch (AuthFailureError e) {
                e.printStackTrace();
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
        // Dispatch is left to the application's queue. This method returns before any network work
        // happens, and all results arrive through the listeners.
        application.addToRequestQueue(request);

    }

    /**
     * Raw string body with no hashkey or os_type. The only callback is the default error listener,
     * which logs.
     */
    public static void postRawBody(String url, String body) {
        sendRawRequest(1, url, body, null, null);
    }

    /**
     * Sends the body bytes as they are instead of form fields. Relative URLs always resolve
     * against the API host, and replies get the same 4003 and orders handling as in
     * sendRequestFull.
     */
    public static void sendRawRequest(int method, String url, String body, Response.Listener<String> finished, Response.ErrorListener errorListener) {
        String domain = getApiUrl();
        final String url1 = (url.contains("http://") || url.contains("https://")) ? url : domain + url;

        final String body1 = body;

        Response.Listener<String> finished1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (VolleyLog.DEBUG) {
                    Log.d("Volley", "===============[RESPONSE]\nurl:" + url1 + "\nbody:" + response + "\n===============");
                }
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.optInt("result");
                    if (result == 4003) {
                        SpUtils.getString2("sip_domain");
                        AccountCounter counter = new AccountCounter();
                        Log.d(logTag, "account count : " + counter.getCount());
                        counter.reset();
                        BaseApi2.forceLogout();
                    } else {
                        if (finished != null) {
                            finished.onResponse(response);
                        }
                        if (object.has("orders")) {
                            handleOrders(object.getJSONArray("orders"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(logTag, "Error: " + error.getMessage());
                }
            };
        }
        StringRequest request = new StringRequest(method, url1, finished1, errorListener) {
            @Override
            public byte[] getBody() {
                // getBytes() uses the platform default charset. body must be non-null because it
                // is converted each time Volley asks for the body.
                return body1.getBytes();
            }
        };
        int socketTimeout = 10000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        // getBody is called here and again by Volley when sending, so the logged text matches what
        // goes out.
        if (VolleyLog.DEBUG) {
            try {
                Log.d("Volley", "===============[REQUEST]\nurl:" + url1 + "\nbody:" + new String(request.getBody()) + "\n===============");
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }
        application.addToRequestQueue(request);

    }


    /**
     * Posts JSON with no callbacks; the default error listener in sendJsonRequest is silent.
     */
    public static void postJson(String url, JSONObject jsonParams) {
        sendJsonRequest(1, url, jsonParams, null, null);
    }

    public static void postJsonWithListener(String url, JSONObject jsonParams, Response.Listener<JSONObject> finished, Response.ErrorListener errorListener) {
        sendJsonRequest(1, url, jsonParams, finished, errorListener);
    }

    /**
     * JSON variant of sendRequestFull. jsonParams must be non-null and is modified in place before
     * being serialised as the body. JsonObjectRequest parses the reply itself, so a non-JSON reply
     * goes to errorListener rather than to finished. Parsed replies get the same 4003 logout and
     * orders handling.
     */
    public static void sendJsonRequest(int method, String url, final JSONObject jsonParams, Response.Listener<JSONObject> finished, Response.ErrorListener errorListener) {
        try {
            jsonParams.put("hashkey", SpUtils.getString2("hashkey"));
            jsonParams.put("os_type", "ANDROID");
            if (application.isDebugBuild()) {
                jsonParams.put("devmode_phone", SpUtils.getString2("registered_phone"));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        String domain = getApiUrl();
        final String url1 = (url.contains("http://") || url.contains("https://")) ? url : domain + url;

        Response.Listener<JSONObject> finished1 = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (VolleyLog.DEBUG) {
                    Log.d("Volley", "===============[RESPONSE]\nurl:" + url1 + "\nbody:" + response.toString() + "\n===============");
                }
                try {
                    int result = response.optInt("result");
                    if (result == 4003) {
                        SpUtils.getString2("sip_domain");
                        AccountCounter counter = new AccountCounter();
                        Log.d(logTag, "account count : " + counter.getCount());
                        counter.reset();
                        BaseApi2.forceLogout();
                    } else {
                        if (finished != null) {
                            finished.onResponse(response);
                        }
                        if (response.has("orders")) {
                            handleOrders(response.getJSONArray("orders"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
        }
        // The body is serialised from jsonParams after the fields above were added, so those
        // fields are included.
        JsonObjectRequest request = new JsonObjectRequest(method, url1, jsonParams, finished1, errorListener);
        int socketTimeout = 10000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);

        if (VolleyLog.DEBUG) {
            Log.d("Volley", "===============[REQUEST]\nurl:" + url1 + "\nbody:" + new String(request.getBody()) + "\n===============");
        }
        application.addToRequestQueue(request);
    }

    /**
     * Runs server-pushed commands in array order. Each order has its own try block, so a malformed
     * entry ends only that entry and the loop carries on. Unknown cmd values are ignored.
     */
    public static void handleOrders(JSONArray orders) {
        for (int i = 0; i < orders.length(); i++) {
            try {
                JSONObject object = orders.getJSONObject(i);
                // getString throws when cmd is missing, which skips this order.
                String cmd = object.getString("cmd");
                Log.d(logTag, "order cmd : " + cmd);
                if ("gcm_register".equals(cmd)) {
                    GCMIntentService.registerGcm(application, true);
                } else if ("check_sip_server".equals(cmd)) {
                    // nothing to do for this command
                } else if ("update_toast".equals(cmd)) {
                    // The toast uses the application context, so it can be shown from a network
                    // callback without an Activity.
                    Toast.makeText(application, application.getString(R.string.common_utils_update_toast), Toast.LENGTH_LONG).show();
                } else if ("update".equals(cmd)) {
                    // update_confirm is cleared and update_ver is stored before update_force is
                    // read. If update_force is missing, getBoolean throws after these writes and
                    // no dialog is shown.
                    String updateVer = object.getString("update_ver");
                    SpUtils.putBoolean2("update_confirm", false);
                    SpUtils.putString2("update_ver", updateVer);

                    boolean updateForce = object.getBoolean("update_force");
                    Log.d(logTag, "update_ver : " + updateVer);
                    Log.d(logTag, "update_force : " + updateForce);
                    // Forced path: runs only when compareVersions of the current version against
                    // update_ver is negative and force_update_dialog is not yet set. It then sets
                    // force_update_dialog, which blocks both this branch and the non-forced branch
                    // on later update orders.
                    if (updateForce && AppUtils.compareVersions(application.getAppVersion(), updateVer) < 0 && !SpUtils.getBoolean2("force_update_dialog")) {
                        Log.d(logTag, "update_force is true");
                        SpUtils.putBoolean2("update_force", true);
                        SpUtils.putBoolean2("force_update_dialog", true);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an Activity from the
                        // application context instead of from an Activity.
                        Intent startIntent = new Intent(application, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startIntent.putExtra("dialogType", "force_update");
                        startIntent.putExtra("forceUpdate", true);
                        application.startActivity(startIntent);
                    } else if (AppUtils.compareVersions(application.getAppVersion(), updateVer) < 0 && !SpUtils.getBoolean2("force_update_dialog")) {
                        Log.d(logTag, "update_force is false");
                        Intent startIntent = new Intent(application, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startIntent.putExtra("dialogType", "force_update");
                        startIntent.putExtra("forceUpdate", false);
                        application.startActivity(startIntent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain http host taken from the log_server string resource, not from stored preferences.
     */
    public static String getLogServerUrl() {
        return "http://" + application.getString(R.string.log_server) + "/";
    }

    public static void postMapNoCallback(String url, Map<String, String> params) {
        sendLogRequest(1, url, params, null, null);
    }

    public static void postLog(String url, Map<String, String> params, Response.Listener<String> finished) {
        sendLogRequest(1, url, params, finished, null);
    }

    /**
     * Log-server variant: only os_type is added, with no hashkey, and replies skip the 4003 and
     * orders handling. The params map is modified in place.
     */
    public static void sendLogRequest(int method, String url, Map<String, String> params, Response.Listener<String> finished, Response.ErrorListener errorListener) {
        String domain = getLogServerUrl();
        params.put("os_type", "ANDROID");
        final String url1 = (url.contains("http://") || url.contains("https://")) ? url : domain + url;
        final Map<String, String> params1 = params;

        Response.Listener<String> finished1 = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (VolleyLog.DEBUG) {
                    Log.d("Volley", "===============[RESPONSE]\nurl:" + url1 + "\nbody:" + response + "\n===============");
                }
                try {
                    // the callback only runs for a response carrying a result code
                    new JSONObject(response).getInt("result");
                    if (finished != null) {
                        finished.onResponse(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };
        }
        StringRequest request = new StringRequest(method, url1, finished1, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params1;
            }

        };
        // Longer 20 s timeout with one retry; with multiplier 1 the retry waits up to 40 s.
        int socketTimeout = 20000;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        if (VolleyLog.DEBUG) {
            try {
                Log.d("Volley", "===============[REQUEST]\nurl:" + url1 + "\nbody:" + new String(request.getBody()) + "\n===============");
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
        }
        application.addToRequestQueue(request);
    }

    /**
     * Sends one call record to the call_log endpoint. Nothing is sent unless the call is encrypted
     * or outgoing, so a null info or an incoming unencrypted call returns here.
     */
    public static void httpGet(CallInfo info) {
        if (info == null) {
            return;
        }

        if (!info.isEncrypted && !info.isOutgoing) {
            return;
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("phone", info.registeredPhone);
        map.put("other", info.peerAddress);
        // startTime is treated as epoch milliseconds. The three duration fields below are divided
        // by 1000 and sent as the *_second values.
        map.put("start", AppUtils.formatDate(new Date(info.startTime)));
        map.put("connecting_second", info.connectingTime / 1000 + "");
        map.put("ringing_second", info.ringingTime / 1000 + "");
        map.put("second", (info.connectDuration / 1000) + "");
        map.put("freecall", info.isOutgoing + "");
        map.put("mobile_on", info.isVideoCapable + "");
        map.put("wifi_on", info.isMicReady + "");
        // Encrypted calls always report type 9 instead of info.state; other calls send state as it
        // is.
        map.put("type", info.isEncrypted ? 9 + "" : info.state + "");
        map.put("fail_type", info.failCode + "");

        // Optional keys are left out when their source is null, rather than sent as the text
        // "null".
        if (info.domain != null) {
            map.put("sip_server", info.domain + "");
        }

        if (info.peerNotificyTag != null) {
            map.put("final_state", info.peerNotificyTag + "");
        }

        // Upload and download rates are reported only for outgoing calls.
        if (info.isOutgoing) {
            map.put("upstream", info.sentPerSecond + "");
            map.put("downstream", info.receivedPerSecond + "");
        }

        Log.d(logTag, "num : " + info.registeredPhone + " otehr : " + info.peerAddress + " start : " + AppUtils.formatDate(new Date(info.startTime)) + " duration : " + (info.connectDuration / 1000));
        // The endpoint path comes from a string resource and sendLogRequest resolves it against
        // the log server. The listener only logs the result code.
        postLog(application.getString(R.string.call_log), map, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.getInt("result");
                    Log.d(logTag, "sendCallLog result : " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * type chooses both the placeholder drawable and, through cropToShape, the shape of the
     * downloaded picture. Types 2 and 4 become circles, type 3 keeps the bitmap's own shape, and
     * all other values get 15 px rounded corners. Every value not listed falls to the square
     * placeholder.
     */
    public static void loadProfileImage(String profileUrl, final ImageView view, int type) {
        if (type == 2) {
            loadImageView(profileUrl, view, type, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        } else if (type == 1) {
            loadImageView(profileUrl, view, type, R.drawable.friend_profile_old_image, R.drawable.friend_profile_old_image);
        } else if (type == 0) {
            loadImageView(profileUrl, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 4) {
            loadImageView(profileUrl, view, type, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
        } else {
            loadImageView(profileUrl, view, type, R.drawable.ic_profile_square, R.drawable.ic_profile_square);
        }
    }

    /**
     * A defaultRes or errorRes of 0 means the listener leaves the view as it is. A null profileUrl
     * shows the default and returns. "default" and "" also show the default but still request the
     * base URL plus that value. For "default" the URL ends in "default", so onResponse keeps the
     * placeholder whatever the server sends.
     */
    public static void loadImageView(String profileUrl, final ImageView view, final int type, final int defaultRes, final int errorRes) {
        ImageLoader imageLoader = application.getVolleyImageLoader();
        if ("default".equals(profileUrl) || "".equals(profileUrl) || profileUrl == null) {
            view.setImageResource(defaultRes);
        }
        if (profileUrl == null) {
            return;
        }
        String url = BaseApi2.getImageBaseUrl();
        // contains, not startsWith, decides whether the value is already absolute. Relative paths
        // are appended to BaseApi2.getImageBaseUrl().
        if (profileUrl.contains("http://") || profileUrl.contains("https://")) {
            url = profileUrl;
        } else {
            url += profileUrl;
        }
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorRes != 0) {
                    view.setImageResource(errorRes);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                // Volley's ImageLoader can call onResponse first with a null bitmap while the
                // download runs (isImmediate true), which shows the default. A later call carrying
                // the bitmap replaces it.
                if (response.getBitmap() != null && !response.getRequestUrl().endsWith("default")) {
                    Log.d(logTag, "url : " + response.getRequestUrl());
                    view.setImageBitmap(cropToShape(response.getBitmap(), type));
                } else {
                    if (defaultRes != 0) {
                        view.setImageResource(defaultRes);
                    }
                }
            }
        };
        // get without size arguments requests the image at full size; Volley delivers the
        // callbacks on the main thread, so the view is updated directly.
        imageLoader.get(url, listener);
    }

    /**
     * Same type mapping as loadProfileImage, except that type 1 uses ic_profile_n.
     */
    public static void loadNetworkProfile(String profileUrl, final BridgeNetworkImageView view, int type) {
        if (type == 2) {
            loadNetworkImage(profileUrl, view, type, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        } else if (type == 1) {
            loadNetworkImage(profileUrl, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 0) {
            loadNetworkImage(profileUrl, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 4) {
            loadNetworkImage(profileUrl, view, type, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
        } else {
            loadNetworkImage(profileUrl, view, type, R.drawable.ic_profile_square, R.drawable.ic_profile_square);
        }
    }

    /**
     * Sets the placeholders, then calls setImageUrlRounded with a null URL and loader before
     * giving it the resolved one. Null, "" and "default" pass a null URL. Relative paths are
     * appended to the image_url resource, not to BaseApi2.getImageBaseUrl() as loadImageView does.
     */
    public static void loadNetworkImage(String profileUrl, final BridgeNetworkImageView view, int type, final int defaultRes, int errorRes) {
        view.setDefaultImageResId(defaultRes);
        view.setErrorImageResId(errorRes);
        view.setImageUrlRounded(null, null, type);

        String url = null;
        if (profileUrl == null || "default".equals(profileUrl) || "".equals(profileUrl)) {
            url = null;
        } else {
            url = application.getString(R.string.image_url);
            if (profileUrl.contains("http://") || profileUrl.contains("https://")) {
                url = profileUrl;
            } else {
                url += profileUrl;
            }
        }

        view.setImageUrlRounded(url, application.getVolleyImageLoader(), type);
    }

    /**
     * Cache-only lookup run on the calling thread. It finds the contact by number and reads the
     * bitmap stored under "#W0#H0" plus the image_url base plus the contact's ringtone field,
     * which holds the image path here. Returns null when the contact is unknown or nothing is
     * cached under that exact key; no network request is made.
     */
    public static Bitmap getCachedBitmap(final String phone) {
        CallRecord contact = ContactCache.getInstance().findContactByNumber(phone);
        Bitmap bm = null;
        if (contact != null) {
            String image = contact.ringtone;
            String url = application.getString(R.string.image_url);
            bm = application.getVolleyImageCache().getBitmap("#W0#H0" + url + image);
            Log.d(logTag, phone + ", image : " + image + ", bm : " + bm);
            return bm;
        }
        return bm;
    }

    /**
     * Chooses placeholders by type with the same mapping as loadNetworkProfile, then resolves the
     * picture from the user name.
     */
    public static void loadUserImage(String userName, BridgeNetworkImageView view, int type) {
        if (type == 2) {
            loadUserImageNetwork(userName, view, type, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        } else if (type == 1) {
            loadUserImageNetwork(userName, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 0) {
            loadUserImageNetwork(userName, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 4) {
            loadUserImageNetwork(userName, view, type, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
        } else {
            loadUserImageNetwork(userName, view, type, R.drawable.ic_profile_square, R.drawable.ic_profile_square);
        }
    }

    /**
     * Same mapping again, for a picture URL or content URI that is already known.
     */
    public static void loadProfileByUrl(String profileUrl, BridgeNetworkImageView view, int type) {
        if (type == 2) {
            loadUrlImage(profileUrl, view, type, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        } else if (type == 1) {
            loadUrlImage(profileUrl, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 0) {
            loadUrlImage(profileUrl, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else if (type == 4) {
            loadUrlImage(profileUrl, view, type, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
        } else {
            loadUrlImage(profileUrl, view, type, R.drawable.ic_profile_square, R.drawable.ic_profile_square);
        }
    }

    /**
     * Resolves a user's picture in three steps. The user's own registered number uses the stored
     * own image URLs. A cached contact uses its stored image. Any other number is looked up on the
     * server, and the picture loads once the reply arrives.
     */
    public static void loadUserImageNetwork(String userName, final BridgeNetworkImageView view, int type, final int defaultRes, int errorRes) {
        view.setDefaultImageResId(defaultRes);
        view.setErrorImageResId(errorRes);
        view.setImageUrlRounded(null, null, type);

        // The normalised number is compared with the stored registered_phone; equals is called on
        // the result of normalizeForUserOrEmpty directly.
        String phone1 = PhoneNumberTools.normalizeForUserOrEmpty(userName);
        if (phone1.equals(SpUtils.getString2("registered_phone"))) {
            // Types 1 and 4 use the stored image_icon_url, other types the stored image_url.
            if (type == 1 || type == 4) {
                loadNetworkImage(SpUtils.getString2("image_icon_url"), view, type, defaultRes, errorRes);
            } else {
                loadNetworkImage(SpUtils.getString2("image_url"), view, type, defaultRes, errorRes);
            }
            return;
        }
        CallRecord info = ContactCache.getInstance().findContact(userName);

        if (info != null) {
            String image = info.ringtone;
            if ("default".equals(image) || "".equals(image) || image == null) {
                view.setImageResource(defaultRes);
            } else {
                // content URIs are decoded through MediaStore on the calling thread and handed
                // over with setDeferredBitmap. A decode failure is only logged.
                if (image.startsWith("content://")) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(application.getContentResolver(), Uri.parse(image));
                        if (bm != null) {
                            view.setDeferredBitmap(bm, type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Relative paths get the image_url resource prepended; absolute http or https
                    // URLs go through unchanged.
                    String url = application.getString(R.string.image_url);
                    if (image != null && !image.startsWith("http://") && !image.startsWith("https://")) {
                        image = url + image;
                    }
                    view.setImageUrlRounded(image, application.getVolleyImageLoader(), type);
                }
            }
            return;
        }
        // Unknown number: asks find_user_info with the normalised phone. Only result 1000 loads
        // row.image, through loadProfileByUrl, which chooses placeholders from type again instead
        // of reusing defaultRes. Any other reply leaves the view as it was set above.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone1);
        postParamsWithListener(application.getString(R.string.find_user_info), params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String profileUrl;
                try {
                    JSONObject object = new JSONObject(response);
                    int result = object.getInt("result");
                    if (result == 1000) {
                        profileUrl = object.getJSONObject("row").getString("image");
                        loadProfileByUrl(profileUrl, view, type);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * A null profileUrl only sets the placeholders. Relative paths are prefixed with
     * BaseApi2.getImageBaseUrl(). startsWith is used here, so a scheme that appears later in the
     * string does not make it absolute.
     */
    public static void loadUrlImage(String profileUrl, final BridgeNetworkImageView view, int type, final int defaultRes, int errorRes) {
        view.setDefaultImageResId(defaultRes);
        view.setErrorImageResId(errorRes);
        view.setImageUrlRounded(null, null, type);

        if (profileUrl != null) {
            if ("default".equals(profileUrl) || "".equals(profileUrl) || profileUrl == null) {
                view.setImageResource(defaultRes);
            } else {
                if (profileUrl.startsWith("content://")) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(application.getContentResolver(), Uri.parse(profileUrl));
                        if (bm != null) {
                            view.setDeferredBitmap(bm, type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String url = BaseApi2.getImageBaseUrl();
                    if (profileUrl != null && !profileUrl.startsWith("http://") && !profileUrl.startsWith("https://")) {
                        profileUrl = url + profileUrl;
                    }
                    view.setImageUrlRounded(profileUrl, application.getVolleyImageLoader(), type);
                }
            }
        }
    }

    /**
     * Like loadUrlImage, but always uses the circle placeholder whatever type is, and prefixes
     * relative paths with the image_url resource.
     */
    public static void loadCircleImage(String profileUrl, BridgeNetworkImageView view, int type) {
        view.setDefaultImageResId(R.drawable.ic_profile_circle);
        view.setErrorImageResId(R.drawable.ic_profile_circle);
        view.setImageUrlRounded(null, null, type);

        if (profileUrl != null) {
            if ("default".equals(profileUrl) || "".equals(profileUrl) || profileUrl == null) {
                view.setImageResource(R.drawable.ic_profile_circle);
            } else {
                if (profileUrl.startsWith("content://")) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(application.getContentResolver(), Uri.parse(profileUrl));
                        if (bm != null) {
                            view.setDeferredBitmap(bm, type);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String url = application.getString(R.string.image_url);

                    if (profileUrl != null && !profileUrl.startsWith("http://") && !profileUrl.startsWith("https://")) {
                        profileUrl = url + profileUrl;
                    }
                    view.setImageUrlRounded(profileUrl, application.getVolleyImageLoader(), type);
                }
            }
        }
    }

    public static void setDefaultImage(BridgeNetworkImageView view, int defaultResId) {
        view.setDefaultImageResId(defaultResId);
    }

    /**
     * Same placeholders as loadProfileImage, including friend_profile_old_image for type 1.
     */
    public static void loadUserImageView(String userName, final ImageView view, int type) {
        if (type == 2) {
            loadUserImageViewWithDefaults(userName, view, type, R.drawable.ic_profile_circle, R.drawable.ic_profile_circle);
        } else if (type == 1) {
            loadUserImageViewWithDefaults(userName, view, type, R.drawable.friend_profile_old_image, R.drawable.friend_profile_old_image);
        } else if (type == 4) {
            loadUserImageViewWithDefaults(userName, view, type, R.drawable.ic_profile_list_n, R.drawable.ic_profile_list_n);
        } else if (type == 0) {
            loadUserImageViewWithDefaults(userName, view, type, R.drawable.ic_profile_n, R.drawable.ic_profile_n);
        } else {
            loadUserImageViewWithDefaults(userName, view, type, R.drawable.ic_profile_square, R.drawable.ic_profile_square);
        }
    }

    /**
     * ImageView version of loadUserImageNetwork without the server lookup. An uncached contact
     * just gets defaultRes, and a contact with no stored image falls back to setContactImage.
     */
    public static void loadUserImageViewWithDefaults(String userName, final ImageView view, int type, final int defaultRes, final int errorRes) {
        // normalizeForUser is used here, not the OrEmpty variant. Its result must be non-null
        // because equals is called on it.
        String phone1 = PhoneNumberTools.normalizeForUser(userName);
        if (phone1.equals(SpUtils.getString2("registered_phone"))) {
            if (type == 1 || type == 4) {
                loadImageView(SpUtils.getString2("image_icon_url"), view, type, defaultRes, errorRes);
            } else {
                loadImageView(SpUtils.getString2("image_url"), view, type, defaultRes, errorRes);
            }
            return;
        }

        CallRecord info = ContactCache.getInstance().findContact(userName);

        if (info == null) {
            view.setImageResource(defaultRes);
        } else {
            String image = info.ringtone;
            Log.d(logTag, "image url : " + image);
            if ("default".equals(image) || "".equals(image) || image == null) {
                setContactImage(userName, view, type, defaultRes);
            } else {
                ImageLoader imageLoader = application.getVolleyImageLoader();
                String url = BaseApi2.getImageBaseUrl();
                // A decoded content URI is cropped and shown, then the method returns. If decoding
                // throws, control falls through and the unchanged content URI is passed to the
                // image loader, because the prefixing branch is an else-if.
                if (image.startsWith("content://")) {
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(application.getContentResolver(), Uri.parse(image));
                        if (bm != null) {
                            view.setImageBitmap(cropToShape(bm, type));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (!image.contains("http://") && !image.contains("https://")) {
                    image = url + image;
                }
                Log.d(logTag, "image url 2222 : " + image);
                ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorRes != 0) {
                            view.setImageResource(errorRes);
                        }
                    }

                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                        // Unlike loadImageView, a reply URL ending in "default" is not treated
                        // specially here. A null bitmap, including the immediate call before the
                        // download finishes, shows defaultRes.
                        if (response.getBitmap() != null) {
                            view.setImageBitmap(cropToShape(response.getBitmap(), type));
                        } else {
                            view.setImageResource(defaultRes);
                        }
                    }
                };
                imageLoader.get(image, listener);
            }
        }
    }

    /**
     * Only type 2 looks for a picture of the matching device contact, wrapping userName into an
     * address with an empty display name for LinphoneUtils. A failed decode or a missing picture
     * shows defaultRes.
     */
    public static void setContactImage(String userName, ImageView view, int type, int defaultRes) {
        if (type != 2) {
            view.setImageResource(defaultRes);
        } else {
            Uri uri = LinphoneUtils.findUriPictureOfContactAndSetDisplayName(LinphoneCoreFactoryImpl.instance().createLinphoneAddress(userName, "", null), application.getContentResolver());
            Bitmap bm = null;
            if (uri != null) {
                try {
                    bm = MediaStore.Images.Media.getBitmap(application.getContentResolver(), uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bm != null) {
                view.setImageBitmap(cropToShape(bm, type));
            } else {
                view.setImageResource(defaultRes);
            }
        }
    }

    /**
     * Cuts the centred square out of bm, then rounds it: types 2 and 4 get half the side as
     * radius, which makes a circle, and other types get 15 px. Type 3 skips the crop; below
     * Honeycomb it returns bm itself, otherwise a same-size copy with radius 0. Example: 300x200
     * gives x = 150 - 100 = 50, a 200x200 square starting at column 50, and for type 2 a radius of
     * 100.
     */
    public static Bitmap cropToShape(Bitmap bm, int type) {
        Bitmap cropedBm = bm;
        if (type == 3) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return bm;
            }
        } else if (bm.getWidth() >= bm.getHeight()) {
            cropedBm = Bitmap.createBitmap(bm, bm.getWidth() / 2 - bm.getHeight() / 2, 0, bm.getHeight(), bm.getHeight());
        } else {
            // Portrait case: the same centring along the height, so 200x300 starts at row 150 -
            // 100 = 50.
            cropedBm = Bitmap.createBitmap(bm, 0, bm.getHeight() / 2 - bm.getWidth() / 2, bm.getWidth(), bm.getWidth());
        }
        int r = 0;
        if (type == 2 || type == 4) {
            r = cropedBm.getWidth() / 2;
        } else if (type != 3) {
            r = 15;
        }
        cropedBm = roundCorners(cropedBm, r);
        return cropedBm;
    }

    /**
     * Draws an opaque rounded rectangle as a mask on a transparent ARGB_8888 canvas, then draws
     * the bitmap with SRC_IN so only pixels inside the mask remain and the corners turn
     * transparent. Returns a new bitmap of the same size without changing the input; radius 0
     * gives a plain rectangular copy.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        int color = Color.BLACK;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        // Anti-aliasing softens the mask edge. Only the mask's alpha matters, because SRC_IN keeps
        // the colours of the source bitmap.
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
