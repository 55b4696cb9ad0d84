/*
 * Shows one web page inside an activity, loading an asset page named by an intent extra, else
 * restored WebView state, else a default URL from resources. A WebChromeClient subclass raises
 * database quota and turns page geolocation prompts into runtime location permission requests,
 * keeping the pending callback and origin in fields until onRequestPermissionsResult answers them.
 * A WebViewClient subclass sends each navigation through handleUrlLoading, which passes app links
 * and several non-web schemes to other apps and lets ordinary web URIs load in place. Page start
 * and finish callbacks keep currentUrl and the loading flag, which drive the refresh item's
 * progress view, the refresh action and the retry dialog on load errors.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage280048 extends MivorioActivity
{

	WebView webView;
	/**
	 * Last URL whose load started, other than about:blank; refresh reloads it and showRetryDialog
	 * reacts only to errors for this URL.
	 */
	private String currentUrl;
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
	 */
	int analyticsId = -1;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while it is true.
	 */
	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * Picks which branch of handleUrlLoading handles URIs that are not app links or one of the
	 * fixed schemes.
	 */
	private boolean useNativeHandlers = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * still gets the progress view.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * False here, so the WebView geolocation setting stays off and every page prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Pending geolocation answer, held while the permission request or rationale dialog is open;
	 * cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// Calls a WebView lifecycle method by reflection, ignoring it when unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public method with no parameters; if it is missing or the call fails,
				// the exception is swallowed and nothing happens.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh item for the progress layout; onPageFinished sets the action view back to
	 * null.
	 */
	protected final void updateRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280048_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Up navigation to a parent is allowed only when themeChecker matches the string
		// "material" for this activity.
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (analyticsId == -1) {
			analyticsId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage280048_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeViewClient());

		if (geolocationEnabled) {
			WebSettings settings = webView.getSettings();
			settings.setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings only exist from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives all five zoom settings; on-screen zoom buttons stay hidden even when
		// pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to another app by URL and MIME type, falling back to openUrl when no app
		// takes that type.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException anf) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Custompage280048" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage280048_webview_content));
		}

		// The same ad placement is loaded again when onDelayedAdLoad fires.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept in a field so the page callbacks can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with no history left does the activity handle
		// the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					// currentUrl is null until a non-blank page has started, so the WebView's own
					// reload is used instead.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume, so cookie syncing runs only while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only code 1 with a pending geolocation prompt; anything else goes to the
		// superclass.
		if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
			// An empty result array counts as denied. Example: [GRANTED, DENIED] gives false, and
			// [GRANTED, GRANTED] gives true.
			boolean bool = grantResults.length > 0;
			if (bool) {
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						bool = false;
						break;
					}
				}
			}

			// The last argument false means the answer isn't retained for the origin, so later
			// pages ask again.
			this.geoCallback.invoke(this.geoOrigin, bool, false);
			this.geoCallback = null;
			this.geoOrigin = null;
			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no page extra is given.
		webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeViewClient extends WebChromeClient {
		private ChromeViewClient() {
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // Grants twice the estimated size; for an estimate of 5 MB, the new quota is 10 MB.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled, the else branch denies the prompt at once.
			if (geolocationEnabled) {
				boolean fineGranted = ContextCompat.checkSelfPermission(Custompage280048.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean coarseGranted = ContextCompat.checkSelfPermission(Custompage280048.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				if (fineGranted && coarseGranted) {
					callback.invoke(origin, true, false);
					return;
				}

				// Stored before any request, so onRequestPermissionsResult or the dialog buttons
				// can answer the page later.
				geoCallback = callback;
				geoOrigin = origin;
				boolean fineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage280048.this, Manifest.permission.ACCESS_FINE_LOCATION);
				boolean coarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage280048.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// With no rationale due for either permission, the system request is made
				// directly; otherwise a dialog explains first, where OK requests, and Cancel or
				// dismissing denies.
				if ((!fineRationale) && (!coarseRationale))
				{
					ActivityCompat.requestPermissions(Custompage280048.this, locationPermissions, 1);
					return;
				}

				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Custompage280048.this, locationPermissions, 1);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}

					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280048.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						geoCallback.invoke(geoOrigin, false, false);
					}
				});
				builder.create().show();
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageViewClient extends WebViewClient {
		String lastLoadedUrl = "";

		private PageViewClient() {
		}

		// Replaces a failed page with a blank one and offers to retry.
		private void showRetryDialog(final WebView view, String url) {
			// Errors for other URLs, such as a failed image on the current page, give no dialog,
			// because only the URL in currentUrl counts.
			if ((Custompage280048.this.currentUrl == null) || (!Custompage280048.this.currentUrl.equals(url)))
			{
				return;
			}

			// Loading about:blank does not overwrite currentUrl, so Retry still reloads the page
			// that failed.
			view.loadUrl("about:blank");

			// The dialog is skipped when the activity is paused or finishing; the blank page still
			// replaces the failed one.
			if ((resumed) && (!isFinishing())) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280048.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Custompage280048.this.currentUrl != null) {
							view.loadUrl(Custompage280048.this.currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		private boolean launchIntentForUri(Uri uri, String urlScheme) {
			// Recorded before launching, so an about:blank load later can replay this URI.
			lastLoadedUrl = uri.toString();

			try {
				Intent i = IntentHelper.createIntent(uri, urlScheme);
				startActivity(i);
				return true;
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the URI is handled here and the WebView must not load it, and false to
		 * let the WebView load it. The checks run in order, so app links and the fixed schemes are
		 * taken before the useNativeHandlers branch.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String urlScheme = uri.getScheme();

			String url = uri.toString();
			String newurl = null;

			// Returning true stops the WebView from loading internal URIs itself, whether or not
			// openAppLink succeeded.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280048.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastLoadedUrl = uri.toString();
				return true;
			}

			Uri uCall = null;

			// Phone links are turned into a dial URI and opened with ACTION_DIAL, not called
			// directly.
			if ("tel".equals(urlScheme)) {
				uCall = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
				launchActionForUri(Intent.ACTION_DIAL, uCall, R.string.dialer_not_available);
				return true;
			}

			// The sms and smsto schemes are handled here only when native handlers are off;
			// otherwise they fall into the branch below.
			if (!useNativeHandlers && (("sms".equals(urlScheme)) || ("smsto".equals(urlScheme)))) {
				uCall = UriConverter.convert(uri, 5432);
				launchIntentForUri(uCall, urlScheme);
				return true;
			}

			if ("mailto".equals(urlScheme)) {
				launchActionForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(urlScheme)) {
				uCall = UriConverter.convert(uri, 5418);
				launchActionForUri(Intent.ACTION_VIEW, uCall, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(urlScheme)) {
				Uri u = UriConverter.convert(uri, 5432);
				launchActionForUri(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(urlScheme)) {
				Uri u = UriConverter.convert(uri, 5383);
				launchActionForUri(Intent.ACTION_VIEW, u, R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs load in the WebView, and other URIs are converted and opened outside. Any
			// exception skips to the fallbacks below, each of which shows a toast and returns
			// true.
			if (useNativeHandlers) {
				try {
					if (UriChecks.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					}

					uCall = UriConverter.toExternalUri(uri);
					newurl = uCall.toString();

					try {
						IntentHelper.openUrl(view.getContext(), newurl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastLoadedUrl = newurl;
					return true;
				}
				catch (Exception e) {
				}

				// Reached only after an exception; uCall is non-null only when the conversion
				// succeeded before the failure.
				if (UriChecks.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
					return true;
				}

				if (uCall != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uCall)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = newurl;
					return true;
				}

				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = url;
				return true;
			}

			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank page after an app link: handle that link again, otherwise reload the last URL.
			if ("about:blank".equalsIgnoreCase(url)) {
				// Only the schemes listed below are replayed through handleUrlLoading; any other
				// last URL is loaded again directly.
				Uri u = Uri.parse(lastLoadedUrl);
				boolean isApp = false;
				if (u != null) {
					String scheme = u.getScheme();
					isApp = ("mivorio".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) || ("sms".equals(scheme)) || ("smsto".equals(scheme));
				}

				if (isApp) {
					handleUrlLoading(view, u);
				}
				else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}

			// Any other URL is recorded and left to the WebView to load.
			lastLoadedUrl = url;
			return false;
		}

		/**
		 * A message id of 0 means no toast is shown when no app takes the intent.
		 */
		private boolean launchActionForUri(String type, Uri uri, int noAppMsgId) {
			lastLoadedUrl = uri.toString();

			try {
				Intent intent = new Intent(type, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (noAppMsgId != 0) {
					Toast.makeText(getApplicationContext(), noAppMsgId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the load flag and the progress view, then flushes cookies to storage.
			Custompage280048.this.loading = false;
			if (Custompage280048.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Custompage280048.this.refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// History is cleared on the blank placeholder, so Back does not step through pages
				// from before the failure.
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out so currentUrl keeps pointing at the real page for refresh
			// and retry.
			if (!url.equals("about:blank")) {
				Custompage280048.this.currentUrl = url;
			}

			Custompage280048.this.loading = true;
			updateRefreshItem();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			boolean res = handleUrlLoading(view, request.getUrl());
			return res;
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed, and it is also stored as lastLoadedUrl.
			if ((url == null) || (url.equals(""))) {
				lastLoadedUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}
	}
}
