/*
 * Shows a web page in a WebView with JavaScript enabled and a "bridge" object that lets the page
 * share text, refresh credit or close the screen. The URL, title and optional type come from
 * intent extras; when no type is given, the stored hash key, OS type and device language are
 * appended as query parameters. ViewClient shows a loading dialog per page load, sends market,
 * YouTube, tel and mailto links to other apps, and shows the empty view on load errors.
 * ChromeClient replaces JavaScript alert and confirm dialogs with app dialogs.
 */
package co.zalravel.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import co.zalravel.R;
import co.zalravel.app.BridgeApplication;
import co.zalravel.api.ApiClient2;
import co.zalravel.bus.BusHelper;
import co.zalravel.data.model.Credit;
import co.zalravel.tool.DialogHelper;
import co.zalravel.tool.SpUtils;
import co.zalravel.tool.StringUtils;
import co.zalravel.tool.TelephonyAudioHelper;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Locale;

public class WebviewActivity extends BaseActionBarActivity {

	private static final String TAG = WebviewActivity.class.getSimpleName();
	private String url;
	private String title = "";

	private WebView webView;
	private String type;
	private ProgressDialog loadingDialog;
	private LinearLayout emptyView;
	/**
	 * Without a "type" extra, loadPage appends the hash key and locale parameters to the URL.
	 */
	public static Intent createIntent(Context c, String title, String url) {
		Intent intent = new Intent(c, WebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		return intent;
	}

	/**
	 * Any non-null type makes loadPage load the URL exactly as given, with no parameters added.
	 */
	public static Intent createTypedIntent(Context c, String title, String url, String type) {
		Intent intent = new Intent(c, WebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BridgeApplication.getInstance().getTracker(
				BridgeApplication.TrackerId.APP_TRACKER);

		readIntentExtras();
		
		setupWebView();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			title = intent.getStringExtra("title");
			url = intent.getStringExtra("url");
			// Type is only overwritten when the extra exists, so it otherwise stays null and the
			// parameters are appended.
			if (intent.getStringExtra("type") != null)
			type = intent.getStringExtra("type");
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setupWebView() {
		// View setting
		setContentView(R.layout.activity_webview);
		setActionBarTitle(title);

		emptyView = (LinearLayout)findViewById(R.id.empty_view);
		
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.WHITE);
		webView.setWebViewClient(new ViewClient());
		webView.setWebChromeClient(new ChromeClient());
		// Page scripts reach the JsBridge methods under the name "bridge".
		webView.addJavascriptInterface(new JsBridge(), "bridge");
		webView.clearCache(true);

		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		loadPage(type);
	}
	
	/** ************************************************************************
	 * Content loading
	 **************************************************************************/
	private void loadPage(String type) {
		// With no network or an empty URL, nothing is loaded and the empty view is shown instead.
		// When type is null, a base URL U is loaded as U?hashkey=<stored
		// key>&os_type=ANDROID&lang=en on an English-language device.
		if (TelephonyAudioHelper.isNetworkConnected() && !StringUtils.isEmptyOrNull(url)) {
			StringBuffer paramBuf = new StringBuffer(url);

			Log.d(TAG, "type: " + type);
			if (type == null) {
				paramBuf.append("?");
				paramBuf.append("hashkey=" + SpUtils.getString2("hashkey"));
				paramBuf.append("&");
				paramBuf.append("os_type=ANDROID");
				paramBuf.append("&");
				paramBuf.append("lang=" + Locale.getDefault().getLanguage());
			}

			// The built URL carries the hash key, so only the base URL is logged
			Log.d(TAG, "loadUrl : " + url);
			webView.loadUrl(paramBuf.toString());

			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/** ************************************************************************
	 * Activity lifecycle & state change
	 **************************************************************************/

	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity start and stop are reported in matching onStart and onStop calls.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** ************************************************************************
	 * Sub classes
	 **************************************************************************/

	// Handling about JavaScript
	public final class JsBridge {

		JsBridge() {
		}
		
		@JavascriptInterface
		public void sendMsg(String message) {
			// Opens the system share chooser with the page-supplied text and an empty subject.
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
	        startActivity(Intent.createChooser(sendIntent, getString(R.string.fragment_setting_invite_title)));
		}

		@JavascriptInterface
		public void refreshCredit() {
			// Fetches "/credit/", parses the response into a Credit and posts it on the main
			// thread so subscribers can update their UI.
			ApiClient2.getInstance().get("/credit/", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					BusHelper.postOnMainThread((Credit) new Gson().fromJson(response, Credit.class));
				}
			});
		}

		@JavascriptInterface
		public void closeWebview() {
			finish();
		}
	}

	// Handling about Page
	private class ViewClient extends WebViewClient  {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted url: " + url);
			// The null check keeps redirects, which fire onPageStarted again, from stacking
			// dialogs; onPageFinished clears the field so the next load shows one again.
			if (loadingDialog == null) {
				loadingDialog = DialogHelper.showProgress(WebviewActivity.this, getString(R.string.settings_aboutus_loading));
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished url: " + url);
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
			boolean isOverride;
			// These schemes are handed to other apps through ACTION_VIEW, and returning true stops
			// the WebView from trying to load them itself. If no app can open the link, the
			// failure is logged and the page stays as it is.
			if (url.startsWith("market://")
				|| url.startsWith("vnd:youtube") || url.startsWith("tel:")
				|| url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity to handle url scheme", e);
				}
				isOverride = true;
			} else {
				// Other URLs use the default handling, so the WebView loads them itself.
				isOverride = super.shouldOverrideUrlLoading(view, url);
			}
			return isOverride;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError errorCode: " + errorCode);
			Log.d(TAG, "onReceivedError description: " + description);
			Log.d(TAG, "onReceivedError failingUrl: " + failingUrl);
			//빈화면출력.
			emptyView.setVisibility(View.VISIBLE);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onReceivedSslError error: " + error.toString());
			// Cancelling the handler stops the load of a page whose certificate fails.
			handler.cancel();
			super.onReceivedSslError(view, handler, error);
		}
	}

	// Handling about Opening a web window
	private class ChromeClient extends WebChromeClient {

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			Log.d(TAG, "onCreateWindow dialog: " + dialog);

			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Log.d(TAG, "onJsAlert url: " + url);
			Log.d(TAG, "onJsAlert message: " + message);

			// Returning true means the app owns the alert; result.confirm must be called when the
			// dialog is dismissed, or the page's script keeps waiting.
			DialogHelper.showAlertWithListener(WebviewActivity.this, null, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});

			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

			Log.d(TAG, "onJsConfirm url: " + url);
			Log.d(TAG, "onJsConfirm message: " + message);

			// The positive button makes the page's confirm() return true, and the negative button
			// makes it return false.
			DialogHelper.showConfirmDialog(WebviewActivity.this, null, message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});

			return true;
		}
	}
}
