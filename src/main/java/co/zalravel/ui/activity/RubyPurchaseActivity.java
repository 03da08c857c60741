/*
 * Shows the user's ruby balance and a list of ruby packs bought through in-app billing. onCreate
 * sets the shared static instance, registers on the event bus and calls initViews. initViews may
 * claim a pending review reward, fetches the balance and builds the BillingManager before calling
 * loadItems. loadItems asks the server for the packs and adds one row per item, and clicking a
 * row's price starts a purchase for that row's product id. The balance is cached under
 * "user_ruby", which getUserInfo, onResume and the onRubyPurchase bus handler all write or read.
 */
package co.zalravel.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.ApiClient;
import co.zalravel.api.BaseApi2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.billing.BillingManager;
import co.zalravel.bus.BusHelper;
import co.zalravel.chat.ChatApi;
import co.zalravel.chat.ChatCallScreen;
import co.zalravel.data.model.CreditItems;
import co.zalravel.data.model.Ruby;
import co.zalravel.data.model.UserInfo;
import co.zalravel.tool.AnalyticsTracker;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.ui.component.ChildButtonRowRuby;
import co.zalravel.ui.fragment.ChatPageFragment;

import com.android.volley.Response;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Buy Ruby activity.
 */
public class RubyPurchaseActivity extends BaseActionBarActivity {

    public static final String TAG = RubyPurchaseActivity.class.getSimpleName();

    // Extra params for an Intent instance.
    private static final String EXTRA_DST_ADDR = "to";

    static final BridgeApplication app = BridgeApplication.getInstance();

    /**
     * Set in onCreate and cleared in onStop, not onDestroy, so getInstance returns null whenever
     * this screen is stopped, even if the activity still exists.
     */
    private static RubyPurchaseActivity instance;

    private ProgressDialog loadingDialog;
    private BillingManager billingHelper;

    private LinearLayout purchaseList;
    private TextView numRubiesView;
    private Button freeRubyButton;

    private String inviteTarget;
    private Context context;

    /**
     * The product id comes from the clicked view's tag. A click does nothing when the tag is null
     * or when billingHelper has not been created yet.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final String productId = (String) v.getTag();
            if (productId != null && billingHelper != null) {
                billingHelper.launchPurchase(productId);
            }
        }
    };

    /**
     * Returns the current instance of RubyPurchaseActivity.
     *
     * @return the current instance
     */
    public static synchronized RubyPurchaseActivity getInstance() {
        return instance;
    }

    /**
     * The two-argument overload passes a null flags array to the varargs overload, which is why
     * the null check there is needed.
     */
    public static Intent createIntent(final Context context, final String dstAddr) {
        return createIntent(context, dstAddr, null);
    }

    public static Intent createIntent(final Context context, final String dstAddr, final int... flags) {
        final Intent intent = new Intent(context, RubyPurchaseActivity.class);
        intent.putExtra(EXTRA_DST_ADDR, dstAddr);
        // Each supplied flag is OR-ed into the intent. For example, passing FLAG_ACTIVITY_NEW_TASK
        // and FLAG_ACTIVITY_CLEAR_TOP sets both.
        if (flags != null && flags.length > 0) {
            for (int flag : flags) {
                intent.addFlags(flag);
            }
        }
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);

        // context is used later by the free-ruby click handler to build its intent.
        instance = this;
        context = this;

        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        // Register to EventBus.
        BusHelper.register(this);

        // inviteTarget is read after initViews, which is safe because the free-ruby button reads
        // it only when clicked.
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            inviteTarget = intent.getStringExtra(EXTRA_DST_ADDR);
            // The invite event is tracked only when a non-empty destination address was supplied.
            if (!StringUtils.isEmptyOrNull(inviteTarget)) {
                AnalyticsTracker.getInstance().trackEvent("invite for ruby", inviteTarget, "ruby purchase");
            }
        }
    }

    /**
     * Initializes UI components.
     */
    public void initViews() {
        setContentView(R.layout.activity_purchase_ruby);

        setActionBarTitle(getString(R.string.fragment_setting_buy_ruby));
        setBackButtonEnabled(true);

        // The content stays hidden behind the progress dialog until loadItems gets an item list.
        // If the response has no items, it stays hidden.
        setContentVisible(false);
        loadingDialog = DialogHelper.showProgress(this, getString(R.string.settings_aboutus_loading));

        numRubiesView = (TextView) findViewById(R.id.num_rubies);

        // request the review reward once at least 10 seconds have passed since the stored start time
        if( SpUtils.contains2("start_time_review")) {
            // For example, a stored time of 100000 and a current time of 112000 give a diff of
            // 12000, which is at least 10000, so the reward is requested.
            long review = SpUtils.getLong2("start_time_review");
            long diff = System.currentTimeMillis() - review;
            if (diff >= 1000 * 10) {
                ChatApi.getInstance().getPlayReview(new BaseApi2.ErrorListener<Ruby>() {
                    @Override
                    public void onResponse(Ruby ruby) {
                        if (ruby.result == 1000) {
                            Log.d(TAG, "Ruby received");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "Error, ruby not received");
                    }
                });
            } else {
                Log.e(TAG, "time not long enough");
            }
            // The key is removed whether or not the request was made, so each stored start time
            // gets only one check.
            SpUtils.remove2("start_time_review");
        }

        ChatApi.getInstance().getUserInfo(new BaseApi2.ErrorListener<UserInfo>() {
            @Override
            public void onResponse(UserInfo userInfo) {
                // The balance is updated only when result is 1000. Any other result leaves the
                // cached value and the view as they were.
                if (userInfo.result == 1000) {
                    // The balance is cast to int and cached under "user_ruby" so that onResume can
                    // show it without a network call.
                    int ruby = (int)userInfo.row.remain_ruby;
                    SpUtils.putInt2("user_ruby", ruby);
                    numRubiesView.setText(String.valueOf(ruby));
                    Log.d(TAG, "Current num rubies: " + ruby);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Cannot load user info");
            }
        });
        freeRubyButton = (Button)findViewById(R.id.free_ruby_btn);
        freeRubyButton.setText(R.string.free_ruby);
        freeRubyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(FreeRubyActivity.createIntent(context, inviteTarget));
            }
        });
        purchaseList = (LinearLayout) findViewById(R.id.ruby_purchase_list);

        // Created after the views exist. onActivityResult forwards to it, and onDestroy releases
        // it.
        billingHelper = new BillingManager(this, 1);

        loadItems();
    }

    @Override
    public void onStart() {
        super.onStart();
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.reportActivityStop(this);

        // Cleared here so that callers of getInstance see no instance while this screen is not
        // visible.
        instance = null;

        // return to the recent chat screen while the chat call screen is searching
        if (ChatCallScreen.getInstance().isSearching() && ChatPageFragment.getInstance() != null) {
            // NEW_TASK is added along with an extra that marks the recent-chat screen as opened in
            // round mode.
            startActivity(new Intent(this, ChatRecentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("extra_is_round", true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the cached count, or 0 if none is stored, until getUserInfo answers.
        numRubiesView.setText(String.valueOf(SpUtils.getIntOrDefault("user_ruby", 0)));
    }

    public void loadItems() {
        final Map<String, String> params = new HashMap<>();
        // The item text is requested in Korean only when the stored country is "KR". Any other
        // value, including a missing one, gets English.
        if ("KR".equals(SpUtils.getString2("user_country"))) {
            params.put("lang", "ko");
        } else {
            params.put("lang", "en");
        }
        ApiClient.getInstance().postParams("/rcall/items/iab/", params, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                final CreditItems creditItems = new Gson().fromJson(response, CreditItems.class);
                if (creditItems != null && creditItems.row != null && creditItems.row.items != null) {
                    // The locale has no language, only the stored country (default "KR"), so
                    // prices are formatted in that country's currency.
                    final Locale locale = new Locale("", SpUtils.getStringOrDefault("user_country", "KR"));
                    for (int row = 0; row < creditItems.row.items.size(); ++row) {
                        final CreditItems.Item item = creditItems.row.items.get(row);
                        if (item != null) {
                            final ChildButtonRowRuby ruby = new ChildButtonRowRuby(RubyPurchaseActivity.this);
                            ruby.setRubyInfo(item.title, item.description);
                            ruby.setPrice(NumberFormat.getCurrencyInstance(locale).format(item.price));
                            ruby.setPriceWithListener(item.product_id, itemClickListener);

                            // Only the first six positions get a pack image. Any later row keeps
                            // whatever image ChildButtonRowRuby shows by default.
                            switch (row) {
                                case 0:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_01);
                                    break;
                                case 1:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_02);
                                    break;
                                case 2:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_03);
                                    break;
                                case 3:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_04);
                                    break;
                                case 4:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_05);
                                    break;
                                case 5:
                                    ruby.setRubyImg(R.drawable.ic_purchase_ruby_06);
                                    break;
                            }

                            // The last position hides its divider. The index counts null items
                            // too, so a null last item means no row hides its divider.
                            if (row == creditItems.row.items.size() - 1) {
                                ruby.setDivVisibility(false);
                            }

                            purchaseList.addView(ruby);
                        }
                    }

                    setContentVisible(true);
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister to EventBus.
        BusHelper.unregister(this);
        if (billingHelper != null) {
            billingHelper.destroyHelper();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first, and the superclass handles it only when billing does not
        // claim it.
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Updates the stored ruby count after a purchase.
     */
    @com.squareup.otto.Subscribe
    public void onRubyPurchase(Ruby ruby) {
        // An Otto subscriber that runs once a purchase has posted a Ruby. It overwrites the cached
        // count and refreshes the view from it.
        Log.d(TAG, "load() API_RUBY_CREDIT");
        SpUtils.putInt2("user_ruby", (int)ruby.row.remain_ruby);
        numRubiesView.setText(String.valueOf(SpUtils.getIntOrDefault("user_ruby", 0)));
    }
}
