/*
 * Shared base for the app's HTTP APIs. Subclasses supply a base URL and call the request helpers,
 * and every helper passes through sendRequestByType. That method resolves the URL, adds the stored
 * hashkey to the form params, queues a GsonRequest on the application's Volley queue and unwraps
 * the parsed reply. Replies with a success code reach the caller's ResponseListener, while other
 * codes and transport failures reach it only if it is also an ErrorListener. Some codes update the
 * account counter and may force a logout, and successful CommonBase replies can carry server
 * orders that toggle a debug popup or open an update dialog.
 */
package co.zalravel.api;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.chat.RandomChatManager;
import co.zalravel.data.BridgeDatabase;
import co.zalravel.data.model.Common;
import co.zalravel.data.model.CommonBase;
import co.zalravel.tool.AccountCounter;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.ui.activity.DialogActivity;
import co.zalravel.ui.activity.NewMainActivity;
import co.zalravel.ui.activity.RegisterIntroActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseApi2 {

    /**
     * Log tag, also used by GsonRequest for its response log.
     */
    public static final String tag = BaseApi2.class.getSimpleName();
    /**
     * Application singleton, resolved once when the class loads and used as the Context for
     * intents, toasts and the request queue.
     */
    protected static final BridgeApplication app = BridgeApplication.getInstance();
    /**
     * Static, so it holds the HTTP status of the latest transport failure from any subclass, or -1
     * when that failure had no network response.
     */
    public static int errorCode = -1;
    /**
     * Overwritten by every call to sendRequestByType, so callbacks must use their own captured
     * copy rather than this field.
     */
    private String url;

    /**
     * Prefix that sendRequestByType puts in front of relative paths.
     */
    public abstract String getBaseUrl();

    /**
     * Chooses the development or production image host from the admin_dev preference.
     */
    public static String getImageBaseUrl() {
        if (SpUtils.getBoolean2("admin_dev")) {
            return "http://dev.img.appservice.example/";
        } else {
            return "http://img.appservice.example/";
        }
    }

    // Hides the hashkey value in text written to the log
    static String maskHashKey(String text) {
        // The value runs up to the next &, comma, closing brace or whitespace, so this covers both
        // query strings and Map.toString output: "a=1&hashkey=abc&b=2" becomes
        // "a=1&hashkey=***&b=2" and "{to=5, hashkey=abc}" becomes "{to=5, hashkey=***}".
        return text.replaceAll("hashkey=[^&,}\\s]*", "hashkey=***");
    }

    /**
     * Sends a POST whose only form field is the hashkey added later, and expects a Common reply.
     */
    protected <T> void getRequest(String path, Class<T> responseType, ResponseListener<T> listener) {
        sendRequestByType(Request.Method.POST, path, new HashMap<>(), responseType, listener, false);
    }

    /**
     * POST with the caller's map, which gets the hashkey put into it, so it must be mutable.
     */
    protected <T> void getRequestWithParams(String path, Map<String, String> params, Class<T> responseType, ResponseListener<T> listener) {
        sendRequestByType(Request.Method.POST, path, params, responseType, listener, false);
    }

    /**
     * isCommonBase decides which reply class and which success code are checked, so responseType
     * must match it.
     */
    protected <T> void getRequestByType(String path, Map<String, String> params, Class<T> responseType, ResponseListener<T> listener, boolean isCommonBase) {
        sendRequestByType(Request.Method.POST, path, params, responseType, listener, isCommonBase);
    }

    protected <T> void sendRequest(int method, String path, Map<String, String> params, Class<T> responseType, ResponseListener<T> listener) {
        sendRequestByType(method, path, params, responseType, listener, false);
    }

    protected <T> void sendRequestByType(int method, String path, Map<String, String> params, Class<T> responseType, ResponseListener<T> listener, boolean isCommonBase) {
        if (!path.contains("http://") && !path.contains("https://")) {
            url = getBaseUrl() + path;
        } else {
            url = path;
        }
        // Captured per call because the shared url field may already hold a later request's URL by
        // the time this request's callbacks run.
        final String requestUrl = url;

        Response.Listener<T> dataListener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // The reply is cast without a check, so responseType must be CommonBase or a
                // subclass when isCommonBase is true, and Common or a subclass otherwise.
                if (isCommonBase) {
                    CommonBase commonBase = (CommonBase) response;
                    // 1000 is the success code for CommonBase replies; the listener is called
                    // before any attached orders are handled.
                    if (commonBase.result == 1000) {
                        if (listener != null) {
                            listener.onResponse(response);
                        }

                        if (commonBase.orders != null) {
                            Log.d(tag, "api orders");
                            handleOrders(commonBase.orders);
                        }
                    } else {  // error handling
                        // 4003 bumps the account counter and clears the login through forceLogout
                        // before the error listener hears of it.
                        if (commonBase.result == 4003) {
                            AccountCounter accountCounter = new AccountCounter();
                            accountCounter.update();
                            forceLogout();
                            Log.d(tag, "account count : " + accountCounter.getCount());
                        }
                        // Only listeners that also implement ErrorListener learn of failures, and
                        // for coded replies the data string is always empty.
                        if (listener != null && listener instanceof ErrorListener) {
                            ((ErrorListener) listener).onError(commonBase.result, "");
                        }
                    }
                } else {
                    Common common = (Common) response;
                    // 20000 is the success code for Common replies.
                    if (common.code == 20000) {
                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    } else {  // error handling
                        // Unlike 4003 on the CommonBase path, 40100 only updates the counter and
                        // does not log out.
                        if (common.code == 40100) {
                            AccountCounter accountCounter = new AccountCounter();
                            accountCounter.update();
                            Log.d(tag, "account count : " + accountCounter.getCount());
                        }

                        if (listener != null && listener instanceof ErrorListener) {
                            ((ErrorListener) listener).onError(common.code, "");
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both strings stay empty when Volley raised the error without a network response,
                // as with a ParseError from GsonRequest.
                String headerString = "";
                String dataString = "";
                // Reset first, so a failure without a response reports -1 rather than the status
                // left by an earlier request.
                errorCode = -1;
                if (error != null && error.networkResponse != null) {
                    errorCode = error.networkResponse.statusCode;
                    headerString = error.networkResponse.headers.toString();
                    // Body bytes are decoded with the platform default charset.
                    dataString = new String(error.networkResponse.data);
                }
                Log.d(tag, "===============[ERROR]\n" +
                        "url: " + maskHashKey(requestUrl) + "\n" +
                        "code: " + errorCode + "\n" +
                        "headers: " + headerString + "\n" +
                        "data: " + dataString + "\n" +
                        "===============");

                // Transport failures reach an ErrorListener with the HTTP status, or -1, and the
                // raw body text.
                if (listener != null && listener instanceof ErrorListener) {
                    ((ErrorListener) listener).onError(errorCode, dataString);
                }
            }
        };
        // Put in after the listeners are built and before queuing, so the hashkey goes in every
        // POST body. A null map, as used by the GET and DELETE calls that carry it in the path,
        // gets nothing.
        if (params != null) {
            params.put("hashkey", SpUtils.getString2("hashkey"));
        }
        // Logs requests only when Volley debug logging is on, with the hashkey masked in both the
        // URL and the body.
        if (VolleyLog.DEBUG) {
            String requestBody = "";
            if (params != null) requestBody = params.toString();
            Log.d(tag, "===============[REQUEST]\n" +
                    "url: " + maskHashKey(requestUrl) + "\n" +
                    "body: " + maskHashKey(requestBody) + "\n" +
                    "===============");
        }
        GsonRequest<T> gsonRequest = new GsonRequest<T>(
                method,
                requestUrl,
                responseType,
                params,
                dataListener, errorListener);
        // 10 s timeout, one retry and a backoff multiplier of 1.0, so the retry also waits up to
        // 10 s.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1.0f));
        // Volley sends the request later and delivers the callbacks asynchronously, so this method
        // returns before any reply.
        app.addToRequestQueue(gsonRequest);
    }

    /**
     * Marks the device unregistered and clears the stored phone and name, then tells the user:
     * through a non-cancelable dialog on the live NewMainActivity, or through a toast when there
     * is none.
     */
    public static void forceLogout() {
        SpUtils.putBoolean2("is_registered", false);
        SpUtils.putString2("registered_phone", "");
        SpUtils.putString2("user_name", "");
        if (NewMainActivity.instance != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewMainActivity.instance);
            builder.setMessage(R.string.common_utils_not_exist_user_info);
            builder.setCancelable(false);
            // The intent is started from the application context, so FLAG_ACTIVITY_NEW_TASK is
            // required. The main activity is read again here because it may be gone since the
            // dialog was shown.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                BridgeDatabase.getInstance(app).getInvitedContactsFlag();
                Intent intent = new Intent(app, RegisterIntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("close", true);
                intent.putExtra("disable_tracking", true);
                app.startActivity(intent);

                NewMainActivity activity = NewMainActivity.instance;
                if (activity != null) {
                    activity.finish();
                }
            });
            // If the dialog fails to show, this is only logged, and the preferences stay cleared.
            try {
                builder.show();
            } catch (Exception e) {
                Log.d(tag, "onHashKeyError. AlertDialog exception : " + e);
            }
        } else {
            Toast.makeText(app, R.string.common_utils_not_exist_user_info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the server orders in list order; null entries and unknown commands are skipped.
     */
    private void handleOrders(ArrayList<CommonBase.Orders> orders) {
        for (int i = 0; i < orders.size(); i++) {
            CommonBase.Orders order = orders.get(i);
            if (order != null) {
                String cmd = order.cmd;
                if ("open_debug".equals(cmd)) {
                    SpUtils.putBoolean2("enable_debug_window", true);
                    RandomChatManager.getInstance().showPopup(true);
                } else if ("close_debug".equals(cmd)) {
                    SpUtils.putBoolean2("enable_debug_window", false);
                    RandomChatManager.getInstance().showPopup(false);
                } else if ("update".equals(cmd)) {
                    // Every update order clears update_confirm and stores the offered version,
                    // whether or not a dialog follows.
                    String version = order.update_ver;
                    SpUtils.putBoolean2("update_confirm", false);
                    SpUtils.putString2("update_ver", version);

                    try {
                        // A forced dialog opens only once, because force_update_dialog is set here
                        // and also blocks the non-forced branch. Example: the installed version
                        // ranks below update_ver, update_force is true and the flag is unset; both
                        // flags get set and a dialog opens with forceUpdate true, and the next
                        // such order does nothing.
                        if (order.update_force
                                && AppUtils.compareVersions(app.getAppVersion(), version) < 0
                                && !SpUtils.getBoolean2("force_update_dialog")) {
                            SpUtils.putBoolean2("update_force", true);
                            SpUtils.putBoolean2("force_update_dialog", true);
                            Intent intent = new Intent(app, DialogActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("dialogType", "force_update");
                            intent.putExtra("forceUpdate", true);
                            app.startActivity(intent);
                        } else if (AppUtils.compareVersions(app.getAppVersion(), version) < 0
                                && !SpUtils.getBoolean2("force_update_dialog")){
                            // The non-forced path leaves force_update_dialog unset, so each later
                            // update order offering a newer version opens the dialog again.
                            Intent intent = new Intent(app, DialogActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("dialogType", "force_update");
                            intent.putExtra("forceUpdate", false);
                            app.startActivity(intent);
                        }
                    } catch (NullPointerException e) {
                        // Any NullPointerException raised during the checks falls back to a
                        // non-forced update dialog.
                        e.printStackTrace();
                        Intent intent = new Intent(app, DialogActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("dialogType", "force_update");
                        intent.putExtra("forceUpdate", false);
                        app.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Extends ResponseListener so one object can receive both outcomes; sendRequestByType tests
     * for this interface before reporting errors.
     */
    public interface ErrorListener<T> extends ResponseListener<T> {
        void onError(int code, String data);
    }

    /**
     * Receives the parsed reply only when its success code matches.
     */
    public interface ResponseListener<T> {
        void onResponse(T response);
    }
}
