/*
 * Shows a FAQ page in a JavaScript-enabled WebView. The page URL is built from a server base, the
 * faq path string and the device language. A progress dialog stays up until the page reports that
 * it has finished loading.
 */
package co.zalravel.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AppUtils;
import co.zalravel.tool.DialogHelper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

public class SettingsFaqActivity extends BaseActionBarActivity {
    public static final String TAG = SettingsFaqActivity.class.getSimpleName();

    static final BridgeApplication app = BridgeApplication.getInstance();

    private WebView webView;
    private boolean pageLoaded;

    int pageNumber = 1;
    int pageSize = 1;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

        setContentView(R.layout.activity_settings_faq);
        setActionBarTitle(getString(R.string.setting_help_qna));

        pageLoaded = false;

        webView = (WebView) findViewById(R.id.faq_webview);

        String lang = Locale.getDefault().getLanguage();
        String url = getFaqUrl() + getString(R.string.faq) + "?lang=" + lang + "&os_type=ANDROID";

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        initLayout();
    }

    @Override public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override public void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void initLayout() {
        webView.setVisibility(View.VISIBLE);
        // pageLoaded is reset to false in every onCreate, so the dialog appears each time the
        // screen opens. onPageFinished closes the dialog and sets the flag.
        if (!pageLoaded) {
            final ProgressDialog progressDialog =
                    DialogHelper.showProgress(this, getString(R.string.please_wait));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                    pageLoaded = true;
                }
            });
        }
    }

    private String getFaqUrl() {
        String url;
        if (app.hasValue("api_server")) {
            url = "http://" + app.getStringValue("api_server") + "/";
        } else {
            url = AppUtils.getHostUrl();
        }

        return url;
    }
}
