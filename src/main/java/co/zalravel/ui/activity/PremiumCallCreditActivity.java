/*
 * Shows the user's call credit balance with links to usage, purchase, coupon, price and support
 * pages, and refreshes the balance from the server each time the screen is created. loadCredit
 * requests /credit/, parses the body into Credit and posts it on the main thread through the bus.
 * onCreditDataChanged receives it because onCreate registers before initLayout starts the request.
 * It formats the balance into the credit row and caches the text under the credit preference,
 * which initLayout shows until the next reply arrives. Most menu taps check connectivity first and
 * show a no-internet dialog instead of opening a page.
 */
package co.zalravel.ui.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.zalravel.R;
import co.zalravel.api.ApiClient2;
import co.zalravel.app.BridgeApplication;
import co.zalravel.bus.BusHelper;
import co.zalravel.bus.event.RefreshInitDrawerEvent;
import co.zalravel.data.model.Credit;
import co.zalravel.premium.PremiumCallManager;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.FormatUtils;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.TelephonyAudioHelper;
import co.zalravel.ui.component.ChildButtonRow;
import co.zalravel.ui.component.ChildMenuRow;
import co.zalravel.ui.component.GroupTitleRow;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.otto.Subscribe;

/**
 * Activity for credit page.
 */
public class PremiumCallCreditActivity extends BaseActionBarActivity implements View.OnClickListener {
    public static final String TAG = PremiumCallCreditActivity.class.getSimpleName();
    /**
     * Kept as a field because onClick matches its row id and onCreditDataChanged updates its title
     * after the asynchronous reply.
     */
    private ChildButtonRow creditMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeApplication.getInstance().getTracker(BridgeApplication.TrackerId.APP_TRACKER);
        // The order matters: initLayout calls loadCredit, so this subscriber must already be on
        // the bus when the parsed Credit is posted.
        BusHelper.register(this);
        initLayout();
    }

    private void initLayout() {
        setContentView(R.layout.activity_premium_call_credit);

        setActionBarTitle(getString(R.string.premium_call_credit));

        GroupTitleRow creditTitle = (GroupTitleRow) findViewById(R.id.credit_title);
        creditTitle.setTitle(getString(R.string.credit_payment));

        creditMenu = (ChildButtonRow) findViewById(R.id.credit_menu);
        creditMenu.setRow(this);
        // Shows the last balance text saved by onCreditDataChanged until the fresh reply replaces
        // it.
        creditMenu.setTitle(SpUtils.getString2("credit"));
        creditMenu.setDivVisibility(false);
        creditMenu.setSubTitle(getString(R.string.credit_purchase));

        // 크레딧 사용내역
        GroupTitleRow detail_info_title = (GroupTitleRow) findViewById(R.id.info_title);
        detail_info_title.setTitle(getString(R.string.premium_call_detail_info));

        // 통화 내역
        ChildMenuRow call_record_menu = (ChildMenuRow) findViewById(R.id.call_record_menu);
        call_record_menu.setTitle(getString(R.string.premium_call_currency_history));
        call_record_menu.setOnClickListener(this);

        // 결재 내역
        ChildMenuRow pay_record_menu = (ChildMenuRow) findViewById(R.id.pay_record_menu);
        pay_record_menu.setOnClickListener(this);
        pay_record_menu.setTitle(getString(R.string.premium_call_purchase_history));

        // 프로모션 코드 사용
        ChildMenuRow promotion_code_menu = (ChildMenuRow) findViewById(R.id.promotion_code_menu);
        promotion_code_menu.setOnClickListener(this);
        promotion_code_menu.setTitle(getString(R.string.premium_call_promotion_code_use));

        // 카카오톡 상담하기
        ChildMenuRow kakao_support_menu = (ChildMenuRow) findViewById(R.id.kakao_support_menu);
        kakao_support_menu.setOnClickListener(this);
        kakao_support_menu.setTitle(getString(R.string.fragment_setting_kakao_support));

        // 전화 금액 정보
        ChildMenuRow premiumcall_rate = (ChildMenuRow) findViewById(R.id.premiumcall_rate);
        premiumcall_rate.setOnClickListener(this);
        premiumcall_rate.setTitle(getString(R.string.credit_price_info));
        premiumcall_rate.setDivVisibility(false);

        TextView guide_btn = (TextView) findViewById(R.id.guide_btn);
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the existing paint flags and adds the underline.
        guide_btn.setPaintFlags(guide_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        guide_btn.setOnClickListener(this);

        loadCredit();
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

    /**
     * Load Current Remain Credit.
     * 가지고 있는 크레딧
     */
    private void loadCredit() {
        Log.d(TAG, "load() API_PREMIUM_CREDIT");
        ApiClient2.getInstance().request(
                "/credit/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Parsing runs inside the Volley listener, and the result is handed to the
                        // bus with postOnMainThread, so the subscriber can update views.
                        Credit credit = new Gson().fromJson(response, Credit.class);
                        BusHelper.postOnMainThread(credit);
                    }
                });
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The credit row is matched by creditMenu.getRowId() rather than by a layout id constant.
        if (viewId == creditMenu.getRowId()) {
            // The purchase row only tells the user that sales are not available; it opens no
            // purchase flow.
            DialogHelper.showSimpleMessage(this, null, getString(R.string.premium_call_no_sale));

        } else if (viewId == R.id.call_record_menu) {
            // 전화 내역 - 통화 사용 내역
            if (TelephonyAudioHelper.isNetworkConnected()) {
                startActivity(WebviewActivity.createIntent(this, getString(R.string.premium_call_currency_history), ApiClient2.getInstance().buildUrl("/webview/call_history/")));
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        } else if (viewId == R.id.pay_record_menu) {
            //  결재 내역
            if (TelephonyAudioHelper.isNetworkConnected()) {
                startActivity(WebviewActivity.createIntent(this, getString(R.string.premium_call_purchase_history), ApiClient2.getInstance().buildUrl("/webview/credit_history/")));
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        } else if (viewId == R.id.promotion_code_menu) {
            // 프로모션 코드 사용
            if (TelephonyAudioHelper.isNetworkConnected()) {
                startActivity(WebviewActivity.createIntent(this, getString(R.string.premium_call_promotion_code_use), ApiClient2.getInstance().buildUrl("/webview/coupon/")));
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        } else if (viewId == R.id.kakao_support_menu) {
            // 카카오톡 상담하기
            if (TelephonyAudioHelper.isNetworkConnected()) {
                // Opens the fixed support page in whatever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://plus.kakao.com/home/exampleid"));
                startActivity(intent);
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        } else if (viewId == R.id.guide_btn) {
            // 크레딧 충전 안내
            Intent intent = new Intent(this, CreditMenualActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.premiumcall_rate) {
            // 전화 요금 안내 보기
            if (TelephonyAudioHelper.isNetworkConnected()) {
                startActivity(WebviewActivity.createIntent(this, getString(R.string.credit_price_info), ApiClient2.getInstance().buildUrl("/webview/price_info/")));
            } else {
                PremiumCallManager.showNoInternetDialog(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so a reply that arrives after destruction is
        // not delivered to this activity.
        BusHelper.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onCreditDataChanged(Credit credit) {
        // A reply without row carries no balance, so both the cache and the title stay unchanged.
        if (credit == null || credit.row == null) {
            return;
        }

        String currentCredit;
        // A positive balance is formatted with the reply's credit_unit by
        // FormatUtils.formatCurrency. Zero or a negative value shows the credit_none text instead
        // and posts RefreshInitDrawerEvent so the drawer refreshes.
        if (credit.row.credit > 0) {
            currentCredit = FormatUtils.formatCurrency(credit.row.credit, credit.row.credit_unit);
        } else {
            currentCredit = getString(R.string.credit_none);
            BusHelper.postOnMainThread(new RefreshInitDrawerEvent());
        }
        // The cached text is what initLayout puts on the row the next time the screen is built.
        SpUtils.putString2("credit", currentCredit);
        // creditMenu is assigned in initLayout; the check covers a delivery that comes before that
        // assignment.
        if (creditMenu != null) {
            creditMenu.setTitle(currentCredit);
        }
    }
}
