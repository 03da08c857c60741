/*
 * Loads an FAQ page into a WebView with JavaScript enabled and keeps a loading layout in place
 * until the page finishes. The URL is the server base, then the path from R.string.faq, then a
 * query with the device language, an Android os_type and a fixed category.
 */
package co.zalravel.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.AppUtils;

import java.util.Locale;

public class CreditFaqFragment extends Fragment {

    static final BridgeApplication app = BridgeApplication.getInstance();
    private WebView faqWebView;
    private RelativeLayout loadingLayout;
    private boolean pageLoaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_credit_faq, container, false);

        // Reset for each new view, so setupWebViewClient installs the client and the loading
        // layout is hidden only after this view's page loads.
        pageLoaded = false;

        faqWebView = (WebView) view.findViewById(R.id.faq_webview);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.faq_loading_layout_begin);

        String lang = Locale.getDefault().getLanguage();
        String target = buildFaqUrl() + getString(R.string.faq) +
                "?lang=" + lang + "&os_type=ANDROID&category=bridge";
        faqWebView.getSettings().setJavaScriptEnabled(true);
        faqWebView.loadUrl(target);

        setupWebViewClient();

        return view;
    }

    private void setupWebViewClient() {
        if (!pageLoaded) {
            faqWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    faqWebView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                    pageLoaded = true;
                }
            });
        }
    }

    private String buildFaqUrl() {
        String url = "http://" + app.getStringValue("api_server") + "/";

        if (!app.hasValue("api_server")) {
            url = AppUtils.getHostUrl();
        }
        return url;
    }
}
