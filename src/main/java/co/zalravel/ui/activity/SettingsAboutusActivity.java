/*
 * Shows the about-us page in a WebView. The URL is built from the API base URL, a string resource
 * path and the device language. A progress dialog appears on the first resource load and is
 * dismissed when a page finishes. A static field points to the live instance and is cleared only
 * by that same instance.
 */
package co.zalravel.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.ApiClient;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

/**
 * About us page of the settings menu
 */
public class SettingsAboutusActivity extends BaseFragmentActivity {
	public static final String TAG = SettingsAboutusActivity.class.getSimpleName();

	/**
	 * Static reference set in onCreate and cleared in onDestroy. It holds the most recently created
	 * instance.
	 */
	public static Activity activity;
	private static BridgeApplication app = BridgeApplication.getInstance();

	private WebView webView;
	ProgressDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app.getTracker(BridgeApplication.TrackerId.APP_TRACKER);

		// Set here and cleared in onDestroy.
		activity = this;

		setContentView(R.layout.activity_settings_aboutus);

		// for using webView
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.WHITE);
		WebSettings tmpWebSettings = webView.getSettings();
		// Wide viewport and built-in zoom let the page use its own width and be pinch-zoomed.
		tmpWebSettings.setUseWideViewPort(true);
		tmpWebSettings.setSupportZoom(true);
		tmpWebSettings.setBuiltInZoomControls(true);

		webView.setWebViewClient(new AboutusWebViewClient());

		// For example, with the device language "en" the URL is the API base, then the aboutus
		// path, then "?lang=en".
		String url = ApiClient.getApiUrl() + getString(R.string.aboutus) + "?lang=" + Locale.getDefault().getLanguage();
		webView.loadUrl(url);
		Log.d(TAG, "lang : " + Locale.getDefault().getLanguage());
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
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Clears the field only when it still points to this instance, so a newer instance created
		// in the meantime keeps its reference.
		if( activity == this ) {
			activity = null;
		}
		super.onDestroy();
	}

	class AboutusWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			// The dialog is created once, on the first resource load, and later loads reuse it.
			if( loadingDialog == null ) {
				loadingDialog = DialogHelper.showProgress(SettingsAboutusActivity.this,
						getString(R.string.settings_aboutus_loading));
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingDialog.dismiss();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link opens inside this WebView instead of an outside browser, and returning
			// true marks the load as handled.
			view.loadUrl(url);

			return true;
		}
	}
}
