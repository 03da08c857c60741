/*
 * Sends Volley requests to a server whose base URL each subclass supplies, and checks every
 * successful reply before and after the caller sees it. The form-encoded string path and the JSON
 * path both add the same hashkey and os_type fields, plus the registered phone in debug builds.
 * Each then resolves the URL, wraps the caller's listener, sets a retry policy and queues the
 * request on the application's queue. A reply whose result field is 4003 resets an AccountCounter
 * and calls BaseApi2.forceLogout instead of reaching the caller. Any other reply is passed on, and
 * its orders array, if present, goes to handleOrders, which can re-register GCM, show a toast or
 * open an update dialog.
 */
package co.zalravel.api;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.GCMIntentService;
import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DialogActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseApi {

    /**
     * Application singleton used by every subclass; it supplies the request queue, the build type,
     * the app version and the context for toasts and activity starts.
     */
    protected static final BridgeApplication app = BridgeApplication.getInstance();

    public abstract String getBaseUrl();

    /**
     * No separator is added, so the slash has to come from the base or the path: a base ending in
     * "/api/" plus "login" gives ".../api/login".
     */
    public String buildUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * An empty HashMap is passed because the full overload writes its default fields into the map.
     */
    public void sendStringRequest(String path, Response.Listener<String> listener) {
        sendStringRequest(path, new HashMap<String, String>(), listener);
    }

    public void sendStringRequest(String path, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        sendStringRequest(path, new HashMap<String, String>(), listener, errorListener);
    }

    public void sendStringRequest(String path, final Map<String, String> map, Response.Listener<String> listener) {

        // A null error listener is replaced further down by one that only logs.
        sendStringRequest(Request.Method.POST, path, map, listener, null, false);
    }

    public void sendStringRequest(String path, final Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        sendStringRequest(Request.Method.POST, path, map, listener, errorListener, false);
    }

    public void sendStringRequest(String path, final Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        sendStringRequest(Request.Method.POST, path, map, listener, errorListener, isLongTimeout);
    }

    /**
     * Writes hashkey, os_type and, in debug builds, devmode_phone into the caller's map, replacing
     * any same-named keys. The map must therefore be mutable, and it is changed after the call.
     * Volley form-encodes the map returned by getParams as the body.
     */
    public void sendStringRequest(int method, String path, final Map<String, String> map, final Response.Listener<String> listener, Response.ErrorListener errorListener, boolean isLongTimeout) {
        map.put("hashkey", SpUtils.getString2("hashkey"));
        map.put("os_type", "ANDROID");

        if (app.isDebugBuild()) {
            map.put("devmode_phone", SpUtils.getString2("registered_phone"));
        }
        String requestUrl;
        // A path that contains either scheme anywhere is used as the whole URL, which lets a
        // caller reach another host. Otherwise the path is appended to getBaseUrl, as buildUrl
        // does.
        if (path.contains("http://") || path.contains("https://")) {
            requestUrl = path;
        } else {
            requestUrl = getBaseUrl() + path;
        }

        // Copied to a final local so the anonymous listener can log it.
        final String url = requestUrl;
        Response.Listener<String> resListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (VolleyLog.DEBUG) {
                    Log.d("VolleyApi", "===============[RESPONSE]\nurl:" + url + "\nbody:" + response + "\n===============");
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt yields 0 when result is missing or not numeric, so such replies go to
                    // the caller. On 4003 the caller's listener is skipped and the orders are not
                    // processed.
                    if (jsonObject.optInt("result") == 4003) {
                        AccountCounter accountCounter = new AccountCounter();
                        Log.d("VolleyApi", "account count : " + accountCounter.getCount());
                        accountCounter.reset();//카운터 리셋필요

                        BaseApi2.forceLogout();
                    } else {
                        // The caller handles the reply first, so any toast or dialog raised by
                        // handleOrders comes after the caller's own handling.
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                        if(jsonObject.has("orders")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("orders");
                            handleOrders(jsonArray);
                        }
                    }
                } catch (Exception e) {
                    // A body that is not a JSON object throws at parsing, so the caller's listener
                    // is never called for it. Exceptions thrown inside the caller's listener also
                    // end up here and are only printed.
                    e.printStackTrace();
                }
            }
        };

        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VolleyApi", "onErrorResponse error = " + error);

                }
            };
        }

        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(method, url, resListener,
                errorListener) {
            // Returns the same map object that was filled above.
            @Override
            protected Map<String, String> getParams() {
                return map;
            }
        };

        // Timeouts are in milliseconds, with one retry and a backoff multiplier of 1. On a retry,
        // Volley adds timeout × multiplier, so a 10000 ms request gets 20000 ms on its second try.
        if (isLongTimeout) {
            req.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1));
        } else {
            req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        }
        if (VolleyLog.DEBUG) {
            try {
                // getBody form-encodes the params early, only for logging. It declares
                // AuthFailureError, which is caught here so that logging cannot stop the send.
                Log.d("VolleyApi", "===============[REQUEST]\nurl:" + url + "\nbody:" + new String(req.getBody()) + "\n===============");
            } catch (AuthFailureError authFailureError) {
                authFailureError.printStackTrace();
            }
        }
        app.addToRequestQueue(req);
    }

    /**
     * Fire-and-forget POST: the reply still goes through the 4003 check and handleOrders, but no
     * caller listener is attached.
     */
    public void sendJsonRequest(String path, JSONObject jsonObject) {
        sendJsonRequest(Request.Method.POST, path, jsonObject, null, null);
    }


    /**
     * Writes the default fields straight into the caller's JSONObject, so that object is changed
     * after the call. This path has no long-timeout option, and its default error listener does
     * nothing.
     */
    public void sendJsonRequest(int method, String path, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            jsonObject.put("hashkey", SpUtils.getString2("hashkey"));
            jsonObject.put("os_type", "ANDROID");
            if (app.isDebugBuild()) {
                jsonObject.put("devmode_phone", SpUtils.getString2("registered_phone"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl;
        if (path.contains("http://") || path.contains("https://")) {
            requestUrl = path;
        } else {
            requestUrl = getBaseUrl() + path;
        }

        final String url = requestUrl;
        Response.Listener<JSONObject> resListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (VolleyLog.DEBUG) {
                    Log.d("VolleyApi", "===============[RESPONSE]\nurl:" + url + "\nbody:" + response.toString() + "\n===============");
                }
                try {
                    // Same 4003 handling as the string path. Here Volley has already parsed the
                    // body, so a reply that is not JSON goes to the error listener instead of the
                    // catch below.
                    if (response.optInt("result") == 4003) {
                        AccountCounter accountCounter = new AccountCounter();
                        Log.d("VolleyApi", "account count : " + accountCounter.getCount());
                        accountCounter.reset();//카운터 리셋필요
                        BaseApi2.forceLogout();
                    } else {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                        if(response.has("orders")) {
                            JSONArray jsonArray = response.getJSONArray("orders");
                            handleOrders(jsonArray);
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

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                method, url,
                jsonObject, resListener, errorListener);

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1));
        if (VolleyLog.DEBUG) {
            Log.d("VolleyApi", "===============[REQUEST]\nurl:" + url + "\nbody:" + new String(jsonRequest.getBody()) + "\n===============");
        }
        app.addToRequestQueue(jsonRequest);
    }

    /**
     * Each order is handled on its own: a JSONException on one entry, such as a missing cmd, is
     * printed and the loop moves on. Unknown cmd values are ignored.
     */
    private void handleOrders(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject order = jsonArray.getJSONObject(i);
                String cmd = order.getString("cmd");
                Log.d("VolleyApi", "order cmd : " + cmd);
                if ("gcm_register".equals(cmd)) {
                    GCMIntentService.registerGcm(app, true);
                } else if ("check_sip_server".equals(cmd)) {
                    // nothing to do for this command
                } else if ("update_toast".equals(cmd)) {
                    Toast.makeText(app, app.getString(R.string.common_utils_update_toast), Toast.LENGTH_LONG).show();
                } else if ("update".equals(cmd)) {

                    // update_ver and update_force are both required, and a missing one drops the
                    // order at that point. The version and a cleared update_confirm are stored
                    // before update_force is read or any comparison is made, so they change even
                    // when no dialog opens.
                    String update_ver = order.getString("update_ver");
                    SpUtils.putBoolean2("update_confirm", false);
                    SpUtils.putString2("update_ver", update_ver);

                    boolean update_force = order.getBoolean("update_force");
                    Log.d("VolleyApi", "update_ver : " + update_ver);
                    Log.d("VolleyApi", "update_force : " + update_force);

                    // A dialog opens only when compareVersions returns a negative value for the
                    // installed version against update_ver and force_update_dialog is still unset.
                    // The forced branch sets that flag, so later orders open no dialog. The
                    // optional branch leaves it unset, so every reply carrying the order can open
                    // another dialog.
                    if (update_force && AppUtils.compareVersions(app.getAppVersion(), update_ver) < 0 && !SpUtils.getBoolean2("force_update_dialog")) {
                        Log.d("VolleyApi", "update_force is true" );
                        SpUtils.putBoolean2("update_force", true);
                        SpUtils.putBoolean2("force_update_dialog", true);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                        // application context, not from an Activity.
                        Intent intent = new Intent(app, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("dialogType", "force_update");
                        intent.putExtra("forceUpdate", true);
                        app.startActivity(intent);
                    } else if (AppUtils.compareVersions(app.getAppVersion(), update_ver) < 0 && !SpUtils.getBoolean2("force_update_dialog")) {
                        Log.d("VolleyApi", "update_force is false" );
                        Intent intent = new Intent(app, DialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("dialogType", "force_update");
                        intent.putExtra("forceUpdate", false);
                        app.startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
