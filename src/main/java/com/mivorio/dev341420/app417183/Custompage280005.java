/*
 * Shows a web page inside an activity and handles the links, downloads, location requests and load
 * errors that come from it. onCreate sets up the WebView and then loads, in order of precedence,
 * an asset page named by an intent extra, the saved WebView state, or a URL from a string
 * resource. A chrome client answers location prompts, keeping the WebView callback and origin in
 * fields until onRequestPermissionsResult settles them. A web client tracks the current URL and a
 * loading flag that drive the toolbar refresh spinner, sends special schemes to other apps through
 * intents, and replaces a failed page with a blank one plus a retry dialog. Lifecycle methods pass
 * pause and resume on to the WebView and cookie sync, and track whether the activity is in the
 * foreground.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Custompage280005 extends MivorioActivity {
	/**
	 * The value -1 means not resolved yet; onCreate fills it from ThemeResolver only while it
	 * still holds -1.
	 */
	int adMode = -1;

    /**
     * The last non-blank URL whose load started. Refresh and the retry dialog reload it, and
     * showConnectionError compares failing URLs against it.
     */
    private String currentUrl;

	private int errorCode = -1;

	/**
	 * While true, non-web URLs that no earlier scheme branch takes are converted and handed to
	 * other apps, and the separate sms branch is skipped.
	 */
	private boolean useExternalHandler = true;
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and every page prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Controls pinch zoom, the overview layout and the wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both permissions are requested together under request code 1, which is the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set while a permission request or rationale dialog is open, so that the answer can reach the
	 * page that asked; onRequestPermissionsResult clears both fields after invoking the callback.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();

	WebView webView;
	MenuItem refreshItem;

	/**
	 * True only between onResume and onPause; used to decide whether an error dialog may be shown.
	 */
	private boolean resumed;

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String name) {
		if(webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included; when the method is
				// missing or throws, the call does nothing.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}

	protected final void startRefreshing() {
		if(refreshItem != null) {
			// Replaces the refresh button with a progress view; onPageFinished sets the action
			// view back to null to restore the button.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280005_activity_title);
	}

	@Override
	protected  String getActivityTypeForAnalytics() { return "Custom Page"; };

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(adMode == -1) {
			adMode = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage280005_activity_title);

		// The sync manager instance must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientHandler());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClientHandler());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

        // Web databases are kept under the app's own data directory, named by its package.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings are applied only on Lollipop and
		// later.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(android.os.Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view its MIME type; when no app matches, the
		// URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		Intent kitkatIntent = getIntent();

		if(kitkatIntent != null) {
			navigationPage = kitkatIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if(navigationPage != null && !navigationPage.equals("")) {
			final String mergedNavigationUrl = "file:///android_asset/" + "Custompage280005" + navigationPage;

			webView.loadUrl(mergedNavigationUrl);
		}
		else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage280005_webview_content));
		}

		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The page may have started loading before the menu existed, so the spinner is shown here
		// when the loading flag is already set.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass finishes tearing down the activity.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first; only when there is no history left does
		// the activity handle it.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if(webView != null) {
					// Loading currentUrl instead of calling reload means a page that an error
					// replaced with about:blank is requested again, instead of the blank page.
					if(currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here; any other result
		// goes to the superclass.
		if(requestCode != 1 || pendingGeoCallback == null ||pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access counts as granted only when there is at least one result and every result is
		// granted, so an empty result array is a denial. The last argument, false, asks the
		// WebView not to remember the decision.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int ix = 0; ix < grantResults.length; ix++) {
				if (grantResults[ix] != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is used by onCreate only when no navigation extra is present.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClientHandler extends WebChromeClient {
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.ECLAIR)
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size, for example 10 MB when a database is estimated at 5
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// The page is granted access at once only when both fine and coarse location are
				// already held.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280005.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280005.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system advises explaining the request, a dialog comes first. OK
					// requests the permissions, while Cancel or dismissing the dialog denies the
					// page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280005.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage280005.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Custompage280005.this, locationPermissions, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280005.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, onClick)
								.setNegativeButton(android.R.string.cancel, onClick)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();

					} else {
						ActivityCompat.requestPermissions(Custompage280005.this, locationPermissions, 1);
					}
				}
			}
			else {
				// Geolocation is turned off for this page, so the prompt is denied without asking
				// the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClientHandler extends WebViewClient {
		/**
		 * The last URL that this client let load or sent to another app; the about:blank branch
		 * uses it to replay that URL.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Once the blank page that showConnectionError loads has finished, all back history is
			// dropped, so the back key then leaves the activity.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry still target the page that failed.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {

			// Both error overloads pass the failing URL on; showConnectionError ignores any URL
			// other than currentUrl, so a failed image or script does not blank the page.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overrides funnel into handleUrlLoading. True means the client took the URL;
			// false lets the WebView load it.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			else {
				return handleUrlLoading(view, Uri.parse(url));
			}
		}

		/**
		 * Checks run in this order: app links, tel, sms (only when useExternalHandler is off),
		 * mailto, geo, market, vnd.youtube, then the external handler. Because the external branch
		 * returns in every case, the asset and about:blank branches run only while
		 * useExternalHandler is false.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriChecks.isAppLink(uri)) {
				boolean launched = IntentHelper.openAppLink(Custompage280005.this, uri);
				if(!launched) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if("tel".equals(scheme)) {
				String number = UriChecks.getPhoneNumber(uri);
				// Only the extracted phone number is passed to the dialer intent. When no dialer
				// exists, a toast is shown.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(number, 5432), R.string.dialer_not_available);
				return true;
			}
			else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startActivityForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(useExternalHandler) {
				boolean handled = false;
				boolean converted = false;
				String intentUrl = null;
				Uri intentUri = null;
				try {
					// Web URLs are left to the WebView to load.
					if(UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
                    intentUri = UriConverter.toExternalUri(uri);
                    intentUrl = intentUri.toString();
					converted = true;
				}
				catch(Exception ex) {
				}
				// Opening is only attempted when the conversion succeeded.
				if(converted) {
					try {
						// A missing target app still counts as handled after its toast, but any
						// other exception leaves handled false.
						try {
							IntentHelper.openUrl(view.getContext(), intentUrl);
						}
						catch(ActivityNotFoundException ex) {
							Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
							toast.show();
						}
						handled = true;
					}
					catch(Exception ex) {
					}
				}
				if(handled) {
					lastUrl = intentUrl;
					return true;
				}
				else {
					// The failure message shows the converted URI when the conversion succeeded,
					// and otherwise shows the original URI.
					String template = null;
					if(UriChecks.isWebUri(uri)) {
						template = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)));
					}
					else if(intentUri != null) {
						template = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri));
						Toast.makeText(getApplicationContext(), template, Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					else {
						template = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
					}
					Toast.makeText(getApplicationContext(), template, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url)) {
				// If the previous URL used one of the listed schemes, it is routed again so that
				// its app launches again; for example, a lastUrl of "tel:123" opens the dialer
				// once more. Any other previous URL is reloaded in the WebView.
				boolean handled = false;
				Uri previous = Uri.parse(lastUrl);
				if(previous != null) {
					String previousScheme = previous.getScheme();
					handled = "mivorio".equals(previousScheme) || "tel".equals(previousScheme)
							|| "mailto".equals(previousScheme) || "geo".equals(previousScheme)
							|| "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}
				if(handled) {
					handleUrlLoading(view, previous);
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// An ordinary URL is recorded and left to the WebView to load.
			lastUrl = url;

			return false;
		}

		private boolean startActivityForUri(Uri uri, String scheme) {
			// lastUrl is recorded before the attempt, so it holds this URI even if launching
			// fails.
			lastUrl = uri.toString();
			Intent intent = null;
			try {
				intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}
		}

		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			Intent intent = null;
			try {
				intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				// Passing 0 as the message id suppresses the toast.
				if(errorMessageId != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT);
					toast.show();
				}
				return false;
			}
		}

		private void showConnectionError(final WebView view, final String failingUrl) {
			// Only a failure of the current page blanks the view. The dialog appears only while
			// the activity is resumed and not finishing, so it is never attached to a window that
			// is not in the foreground.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280005.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// onPageStarted skips about:blank, so currentUrl still names the
							// failed page here.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
	}
}
