/*
 * Shows one page in a WebView and sends links the page cannot handle to other apps. onCreate sets
 * up JavaScript, storage, zoom and cookies, then loads one of three things: an asset page named by
 * an intent extra, the saved WebView state, or the default content URL. PageViewClient tracks the
 * current page URL and the last URL it handled, and shows a spinner on the refresh item while a
 * page loads. When the main page fails to load, it swaps in about:blank and offers a retry dialog.
 * It also hands non-web schemes to other apps through intents. PageChromeClient answers
 * geolocation prompts through a runtime permission request, whose result comes back in
 * onRequestPermissionsResult through the shared geoCallback and geoOrigin fields.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage279984 extends MivorioActivity {
	WebView webView;

	MenuItem refreshItem;


	/**
	 * Holds -1 until onCreate fills it from ThemeResolver; a value set before onCreate is kept.
	 */
	int adSetting = -1;
	private int requestCode = -1;
	/**
	 * Picks which branch of handleUrlOverride runs. When true, sms and smsto skip openWithPackage,
	 * and non-web URIs are converted and opened outside. When false, such URLs fall through to the
	 * about:blank and default handling.
	 */
	private boolean externalAppsEnabled = true;

	/**
	 * onPageStarted sets this and onPageFinished clears it. onCreateOptionsMenu reads it because
	 * the menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView geolocation setting stays off and PageChromeClient denies every
	 * location prompt at once.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * True between onResume and onPause. handleLoadError builds its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * Last URL whose load started, never about:blank. Refresh uses it, the retry button uses it,
	 * and handleLoadError uses it to tell main-page failures from subresource failures.
	 */
	private String pageUrl;


	/**
	 * Drives the four zoom and viewport settings together. The on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;



	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adSetting == -1) {
			adSetting = ThemeResolver.resolve(this);
		}

        setToolbarTitle(R.string.Custompage279984_activity_title);

		// Must run before any CookieSyncManager.getInstance() call, in onResume, onPause and
		// onPageFinished, because getInstance throws IllegalStateException if no instance was
		// created.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
		// are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// these calls use API level 8 methods
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view its URL and MIME type. If none exists,
		// IntentHelper.openUrl gets the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			   @Override
			   public void onDownloadStart(String url, String userAgent,
			                               String contentDisposition, String mimetype,
			                               long contentLength) {
				   Intent intent = new Intent(Intent.ACTION_VIEW);
				   intent.setDataAndType(Uri.parse(url), mimetype);
				   try {
					   startActivity(intent);
				   }
				   catch (ActivityNotFoundException e) {
					   IntentHelper.openUrl(Custompage279984.this.webView.getContext(), url);
				   }
			   }
			});

		String navigationPage = "";
        Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String navigationUrl = "file:///android_asset/" +
					"Custompage279984" + navigationPage;

			webView.loadUrl(navigationUrl);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage279984_webview_content));
		}

		// onDelayedAdLoad repeats this same call into contentAdLayout.
		AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page client can swap the spinner in and out after the menu exists.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing until the menu has been created. onPageFinished undoes it by setting the action
	 * view back to null.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a failed load the WebView shows about:blank while pageUrl still holds
					// the failed URL, so refresh retries the real page instead of reloading the
					// placeholder.
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first; only when none is left does the activity
		// handle the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called by name through invokeWebViewMethod, so a missing method or a failed call is
		// silently skipped.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list that onCreate restores when no navigation extra is given.
		webView.saveState(outState);
	}

	// Invokes a no-argument WebView method by name; failures are ignored.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279984_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * Last URL that the override logic handled or handed off. The about:blank branch replays
		 * it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();

			// Clears history once the placeholder finishes, so canGoBack is false and back leaves
			// the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps pageUrl on the real page for refresh and retry.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}

			loading = true;
			showLoadingIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the pageUrl page counts. A failing image on that page has a
			// different URL and is ignored. The failed page is then replaced by about:blank.
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is resumed and not finishing.
				if (resumed && ! isFinishing()) {
					android.support.v7.app.AlertDialog.Builder errorDialog = new android.support.v7.app.AlertDialog.Builder(Custompage279984.this);
					errorDialog.setTitle("No Internet connection");
					errorDialog.setMessage("Please check your connection and try again.");
					errorDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// pageUrl is read at click time, so Retry loads whatever page last
							// started.
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					errorDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					errorDialog.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and nothing is loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;

				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * Returns true when the URL is consumed here (handed to an app, answered with a toast, or
		 * reloaded) and false to let the WebView load it. The checks run in this order: app links,
		 * tel, sms/smsto, mailto, geo, market, vnd.youtube, then either the external branch or the
		 * about:blank and default handling.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links go through IntentHelper. If that fails, a toast shows the display form of
			// the URL and the link is still consumed.
			if (UriChecks.isAppLink(uri)) {
				if (! IntentHelper.openAppLink(Custompage279984.this, uri)) {
					Custompage279984 ac = Custompage279984.this;
					Toast.makeText(ac.getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchIntent(
						Intent.ACTION_DIAL,
						UriConverter.convert(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithPackage(UriConverter.convert(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs are left to the WebView. Any other URI is converted and opened outside. An
			// exception from the check, the conversion, or openUrl other than
			// ActivityNotFoundException skips to the toasts below.
			if (externalAppsEnabled) {
				Uri conversionResult = null;
				String externalUrl = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					conversionResult = UriConverter.toExternalUri(uri);
					externalUrl = conversionResult.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Custompage279984.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// reported below as a failure to open the URL
				}
				// Picks the URL shown in the failure toast. For a web URI it is the formatted
				// display URL. If the conversion worked, it is the converted URI. Otherwise it is
				// the original one.
				if (UriChecks.isWebUri(uri)) {
					Custompage279984 ac = Custompage279984.this;
					Toast.makeText(ac.getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (conversionResult != null) {
					Custompage279984 ac = Custompage279984.this;
					Toast.makeText(ac.getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(conversionResult)),
							Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					Custompage279984 ac = Custompage279984.this;
					Toast.makeText(ac.getApplicationContext(),
							getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}

			// The WebView loads this asset URL itself.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// When about:blank is requested, a lastUrl with one of the listed schemes is run
			// through this method again. For example, "mailto:a@b" reopens the mail app. Any other
			// lastUrl is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastLoggedUri = Uri.parse(lastUrl);
				boolean isMivorioUri = false;
				if (lastLoggedUri != null) {
					scheme = lastLoggedUri.getScheme();
					if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
							|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme)) {
						isMivorioUri = true;
					}
				}

				if (isMivorioUri) {
					handleUrlOverride(view, lastLoggedUri);
					return true;
				}

				view.loadUrl(lastUrl);
				return true;
			}

			// Any URL that reaches this point is recorded and left to the WebView.
			lastUrl = url;

			return false;
		}

		/**
		 * Records the URI before starting the intent, so the about:blank replay targets it even if
		 * the start fails. An errorMessageId of 0 suppresses the toast, and the method returns
		 * whether the activity started.
		 */
		private boolean launchIntent(String action, Uri data, int errorMessageId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorMessageId != 0) {
					Custompage279984 ac = Custompage279984.this;
					Toast.makeText(ac.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Uses the intent from IntentHelper.createIntent for the scheme. Any failure shows the
		 * generic no-app toast and returns false.
		 */
		private boolean openWithPackage(Uri data, String scheme) {
			lastUrl = data.toString();
			try {
				Intent intent = IntentHelper.createIntent(data, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Custompage279984 ac = Custompage279984.this;
				Toast.makeText(ac.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
	}

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Pending prompt, held from onGeolocationPermissionsShowPrompt until the permission result or
	 * dialog choice answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending prompt is handled here. Access is granted only if every
		// result is granted, and an empty results array counts as denied. The pair is then
		// cleared, so a later result cannot reuse it. Other codes go to super.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The last argument false means the WebView does not remember this decision for the
			// origin.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
		                                    long currentQuota, long estimatedSize,
		                                    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);

		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			if (! geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions are already held, so the origin is allowed without asking.
			if (ContextCompat.checkSelfPermission(Custompage279984.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage279984.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request, because the answer arrives in a later callback.
			Custompage279984.this.geoCallback = callback;
			Custompage279984.this.geoOrigin = origin;

			// When a rationale is due, OK requests the permissions, and Cancel or dismissing the
			// dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279984.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage279984.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage279984.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;

							default:
								break;
						}
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Custompage279984.this).setMessage(message)
						.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				}).create().show();
				return;
			}

			// No rationale is needed, so the system permission request is shown directly.
			ActivityCompat.requestPermissions(Custompage279984.this, locationPermissions, 1);
		}
	}


}
