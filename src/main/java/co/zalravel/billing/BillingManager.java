package co.zalravel.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import co.zalravel.api.ApiClient;
import co.zalravel.api.ApiClient2;
import co.zalravel.bus.BusHelper;
import co.zalravel.data.model.Credit;
import co.zalravel.data.model.Ruby;
import co.zalravel.tool.SpUtils;

import com.android.vending.billing.InAppBillingService;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases of one purchase screen. A purchase counts only when the store reports it as
 * owned; it is then handed to the server, which adds the item to the user's balance, and consumed
 * once the server has taken it. The new balance is posted on the bus (Ruby or Credit).
 */
public class BillingManager {

    public static final String TAG = BillingManager.class.getSimpleName();

    public static final int TYPE_CREDIT = 0;
    public static final int TYPE_RUBY = 1;

    static final int REQUEST_PURCHASE = 10001;

    private Activity activity;
    private final int type;
    private InAppBillingService service;

    /**
     * @param type TYPE_CREDIT (0) for premium call credit, TYPE_RUBY (1) for rubies
     */
    public BillingManager(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
        this.service = InAppBillingService.getInstance();
    }

    /**
     * Opens the store's purchase screen for productId. The result comes back through the
     * activity's onActivityResult, which hands it to handleActivityResult.
     */
    public void launchPurchase(String productId) {
        if (service == null) {
            return;
        }
        Intent buyIntent = service.getBuyIntent(activity.getPackageName(), productId, getDeveloperPayload());
        activity.startActivityForResult(buyIntent, REQUEST_PURCHASE);
    }

    /**
     * Claims the results of the purchase screen (true), whatever they say; other results are left
     * to the activity (false). A cancelled purchase, one made for another user or one the store
     * does not report as owned changes nothing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) {
            return false;
        }
        if (service == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED) != InAppBillingService.RESULT_OK) {
            Log.d(TAG, "purchase not completed, resultCode : " + resultCode);
            return true;
        }

        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String token = purchase.getString("purchaseToken");
            if (!getDeveloperPayload().equals(purchase.optString("developerPayload"))) {
                Log.d(TAG, "purchase of another user : " + purchase.optString("orderId"));
            } else if (!isOwned(token)) {
                Log.d(TAG, "purchase not owned : " + purchase.optString("orderId"));
            } else {
                reportPurchase(purchase.getString("productId"), purchase.getString("orderId"), token, purchaseData, signature);
            }
        } catch (JSONException e) {
            Log.d(TAG, "unreadable purchase data : " + purchaseData);
        }
        return true;
    }

    public void destroyHelper() {
        service = null;
        activity = null;
    }

    /**
     * Ties a purchase to the registered user.
     */
    private String getDeveloperPayload() {
        return SpUtils.getString2("registered_phone");
    }

    private boolean isOwned(String token) throws JSONException {
        for (String owned : service.getPurchases(activity.getPackageName())) {
            if (token.equals(new JSONObject(owned).getString("purchaseToken"))) {
                return true;
            }
        }
        return false;
    }

    private void reportPurchase(String productId, String orderId, final String token, String purchaseData, String signature) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", productId);
        params.put("order_id", orderId);
        params.put("purchase_token", token);
        params.put("purchase_data", purchaseData);
        params.put("signature", signature == null ? "" : signature);
        final String packageName = activity.getPackageName();
        final InAppBillingService billingService = service;

        if (type == TYPE_RUBY) {
            ApiClient.getInstance().postParams("/rcall/iab/", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Ruby ruby = new Gson().fromJson(response, Ruby.class);
                    if (ruby != null && ruby.result == 1000 && ruby.row != null) {
                        billingService.consumePurchase(packageName, token);
                        BusHelper.postOnMainThread(ruby);
                    }
                }
            });
        } else {
            ApiClient2.getInstance().post("/credit/iab/", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Credit credit = new Gson().fromJson(response, Credit.class);
                    if (credit != null && credit.result == 1000 && credit.row != null) {
                        billingService.consumePurchase(packageName, token);
                        BusHelper.postOnMainThread(credit);
                    }
                }
            });
        }
    }
}
