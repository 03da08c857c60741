/*
 * Lists credit products fetched from the server as rows. Each row is tagged with its product id,
 * so a tap starts that purchase through BillingManager. The content stays hidden until a response
 * with a non-null item list arrives. The billing helper is created before the request, gets first
 * refusal on activity results and is destroyed in onDestroy. The info button opens the price-info
 * web page unless clicks are locked.
 */
package co.zalravel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.billing.BillingManager;
import co.zalravel.data.model.CreditItems;
import co.zalravel.tool.FormatUtils;
import co.zalravel.ui.component.ChildButtonRow;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;

public class CreditPurchaseActivity extends BaseActionBarActivity implements View.OnClickListener {
    private Context context;
    private BillingManager billingHelper;
    private LinearLayout purchaseList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        context = this;
        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_credit_purchase);
        setActionBarTitle(getString(R.string.credit_purchase));
        // Hidden here and shown only by the item callback, so a failed or empty-bodied response
        // leaves the screen blank.
        setContentVisible(false);

        purchaseList = (LinearLayout) findViewById(R.id.purchase_list);
        RelativeLayout purchaseInfoBtn = (RelativeLayout) findViewById(R.id.purchase_info_btn);
        purchaseInfoBtn.setOnClickListener(this);

        // The helper exists before any row can be tapped, because rows are only added after the
        // request started on the next line returns.
        billingHelper = new BillingManager(this, 0);
        loadCreditItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the product_id set through setRowWithTag; a missing tag or helper makes
            // the tap do nothing.
            String productId = (String) view.getTag();
            if (productId != null && billingHelper != null) {
                billingHelper.launchPurchase(productId);
            }
        }
    };

    private void loadCreditItems() {
        ApiClient2.getInstance().requestItems("/credit/items/iab/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CreditItems items = new Gson().fromJson(response, CreditItems.class);

                // If any level of the parsed response is null, no rows are added and the content
                // stays hidden. An empty list still shows the content, with no rows.
                if (items != null && items.row != null && items.row.items != null) {
                    for (int i = 0; i < items.row.items.size(); i++) {
                        CreditItems.Item item = items.row.items.get(i);
                        if (item != null) {
                            ChildButtonRow itemView = new ChildButtonRow(CreditPurchaseActivity.this);
                            // The title is the item's price formatted with its own price unit.
                            itemView.setTitle(FormatUtils.formatCurrency(item.price, item.price_unit));
                            itemView.setSubTitle(getString(R.string.premium_call_credit_charge));
                            itemView.setRowWithTag(item.product_id, itemClickListener);
                            // The first row's divider is hidden, so dividers appear only between
                            // rows.
                            if (i == 0) {
                                itemView.setDivVisibility(false);
                            }
                            purchaseList.addView(itemView);
                        }
                    }
                    setContentVisible(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.destroyHelper();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper handles the result first, and only results it does not handle reach
        // the superclass.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchase_info_btn:
                // isClickLocked from the base activity decides whether this tap is ignored.
                if (!isClickLocked()) {
                    startActivity(WebviewActivity.createIntent(this, getString(R.string.credit_price_info), ApiClient2.getInstance().buildUrl("/webview/price_info/")));
                }
                break;
        }
    }
}
