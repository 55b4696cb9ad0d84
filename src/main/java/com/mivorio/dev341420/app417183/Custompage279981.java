/*
 * Shows one in-app page in a WebView, with a toolbar, a content ad slot and a refresh menu item.
 * onCreate configures the WebView and picks what to load: an asset page named in the launch
 * intent, then any saved WebView state, then the URL held in a string resource. The page client
 * keeps the activity's currentUrl and isPageLoading up to date. These fields drive the refresh
 * spinner, the refresh action and the retry dialog, and the page client also sends non-web schemes
 * to other apps. The chrome client parks geolocation prompts in pendingGeoCallback and
 * pendingGeoOrigin, and onRequestPermissionsResult later answers and clears them.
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

public class Custompage279981 extends MivorioActivity {

	private static String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();

	WebView webView;
	int adType = -1;
	MenuItem refreshItem;
	private String currentUrl;
	private int lastState = -1;
	private boolean handleExternalSchemes = true;
	private boolean isPageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean isResumed;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * URL-decodes the page and strips tabs and line breaks before testing. It then splits on both
	 * slash kinds and rejects any segment that is exactly "..". For example, "/a/..%2Fb" decodes
	 * to "/a/../b", gives the segments "", "a", "..", "b" and returns false, while
	 * "/help/index.html" returns true.
	 */
	private static boolean isAssetPagePath(final String page) {
		final String path = Uri.decode(page).replaceAll("[\\t\\n\\r]", "");
		for (final String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls the named public no-argument WebView method by reflection. It does nothing when
	 * webView is null, and a missing method or a failed call is ignored silently.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			final Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (final NoSuchMethodException unused) {
		} catch (final IllegalAccessException unused) {
		} catch (final InvocationTargetException unused) {
		}
	}

	protected final void startRefreshing() {
		if (refreshItem == null) {
			return;
		}
		// Swaps the refresh icon for a progress view; onPageFinished restores the icon by setting
		// the action view back to null.
		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279981_activity_title);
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
		return reachabilityChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// adType starts at -1, so it is resolved only once per instance.
		if (adType == -1) {
			adType = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage279981_activity_title);
		// Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// geolocationEnabled is also checked by the chrome client, which denies every prompt while
		// it is false.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen
		// zoom buttons hidden.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app as a VIEW intent with the server's MIME type. If no
		// activity accepts that type, IntentHelper.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.parse(url);
				intent.setDataAndType(data, mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// A navigation page passed in the intent selects a bundled asset page.
		String page = "";
		final Intent startIntent = getIntent();
		if (startIntent != null) {
			page = startIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("") && isAssetPagePath(page)) {
			page = "file:///android_asset/Custompage279981" + page;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			page = getString(R.string.Custompage279981_webview_content);
			webView.loadUrl(page);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a page has already started loading, so the spinner state is
		// replayed here from isPageLoading.
		refreshItem = menu.findItem(R.id.refresh);
		if (isPageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass teardown runs.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Pass on to the web view so it can go back
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		if (menuItem.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(menuItem);
		}
		if (webView != null) {
			// currentUrl never holds about:blank. After a load failure has swapped in the blank
			// page, refresh therefore reloads the real page instead of the blank one.
			if (currentUrl != null) {
				webView.loadUrl(currentUrl);
			} else {
				webView.reload();
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView, and stops cookie syncing while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// handleLoadFailure reads isResumed and shows its dialog only while the activity is in the
		// foreground.
		isResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request code 1 matches both requestPermissions calls in PageChromeClient. Location is
		// allowed only if every result is granted. An empty result array, which means the request
		// was interrupted, counts as denied. The pending pair is cleared so a later result cannot
		// answer the same prompt twice.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;
			if (grantResults.length > 0) {
				allowed = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView back/forward state, which onCreate restores only when the intent
		// names no page.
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

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota,
												  final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both fine and coarse location must already be granted to allow the prompt at once.
			// Otherwise the callback waits in the pending fields until the permission flow ends.
			final boolean locationPermitted = ContextCompat.checkSelfPermission(Custompage279981.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage279981.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (locationPermitted) {
				callback.invoke(origin, true, false);
				return;
			}
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// The system dialog is requested directly unless rationale should be shown for either
			// permission. In that case an explanation dialog comes first, and Cancel or dismissing
			// it denies the pending origin.
			final boolean permissionRequestNeeded = !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279981.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279981.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (permissionRequestNeeded) {
				ActivityCompat.requestPermissions(Custompage279981.this, LOCATION_PERMISSIONS, 1);
			} else {
				final String permissionMessage = getString(R.string.location_permission_request);
				final DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage279981.this, LOCATION_PERMISSIONS, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Custompage279981.this)
						.setMessage(permissionMessage)
						.setPositiveButton(android.R.string.ok, permissionListener)
						.setNegativeButton(android.R.string.cancel, permissionListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the last URL this client routed, whether loaded or launched externally. The
		 * about:blank branch of handleUrlScheme replays it.
		 */
		String lastLoadedUrl = "";

		private void handleLoadFailure(final WebView webView, final String url) {
			// Acts only when the failing URL equals currentUrl, the main page. Failures of other
			// resources, such as images, leave the page as it is. The page is replaced by
			// about:blank, whose load onPageStarted does not copy into currentUrl, so Retry
			// reloads the real address.
			if (currentUrl != null && currentUrl.equals(url)) {
				webView.loadUrl("about:blank");
				if (isResumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage279981.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		private boolean launchExternalIntent(final Uri uri, final String scheme) {
			// The target is recorded before launching so an about:blank load can re-dispatch it
			// later.
			lastLoadedUrl = uri.toString();
			try {
				Intent geoIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(geoIntent);
				return true;
			} catch (final Exception ignored) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true keeps the WebView from loading the URI, and false lets it load. The
		 * checks run in order: app links, tel, sms/smsto (only when external schemes are not
		 * handled), mailto, geo, market and vnd.youtube. Each of these is consumed whether or not
		 * an app was found.
		 */
		private boolean handleUrlScheme(final WebView webView, final Uri uri) {
			final String scheme = uri.getScheme();
			final String urlStr = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage279981.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// When external schemes are handled, web URIs load in the WebView and every other URI
			// is converted and opened outside. If no activity is found, a toast is shown and the
			// URL is still consumed. Any other failure falls through to the toasts below.
			if (handleExternalSchemes) {
				String externalUrl = null;
				Uri externalUri = null;
				boolean converted = false;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastLoadedUrl = urlStr;
						return false;
					}
					externalUri = UriConverter.toExternalUri(uri);
					externalUrl = externalUri.toString();
					converted = true;
				} catch (final Exception ignored) {
				}
				if (converted) {
					try {
						try {
							IntentHelper.openUrl(webView.getContext(), externalUrl);
						} catch (final ActivityNotFoundException ignored) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastLoadedUrl = externalUrl;
						return true;
					} catch (final Exception ignored) {
					}
				}
				// The URL could not be opened externally; report it to the user.
				if (UriChecks.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = urlStr;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlStr)) {
				// Let the WebView load its own webkit asset URL.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlStr)) {
				// Re-dispatches the recorded URL. If its scheme is one of the fixed schemes
				// handled above, it is routed again through this method; otherwise it is loaded
				// into the WebView.
				final Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean isUriValid = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					isUriValid = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isUriValid) {
					handleUrlScheme(webView, lastUri);
				} else {
					webView.loadUrl(lastLoadedUrl);
				}
				return true;
			}
			lastLoadedUrl = urlStr;
			return false;
		}

		/**
		 * A message id of 0 suppresses the toast. handleUrlScheme returns true whether or not the
		 * launch succeeds.
		 */
		private boolean launchIntentWithFallback(final String action, final Uri uri, final int noAppFallbackMessage) {
			lastLoadedUrl = uri.toString();
			try {
				final Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (final Exception ignored) {
				if (noAppFallbackMessage != 0) {
					Toast.makeText(getApplicationContext(), noAppFallbackMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(final WebView webView, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView webView, final String url) {
			isPageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank page loads leaves canGoBack false, so onKeyDown
			// passes the back key on to the activity.
			if (url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
			// about:blank is left out so currentUrl keeps the last real page for refresh and
			// retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			isPageLoading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String url) {
			handleLoadFailure(webView, url);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError webResourceError) {
			webResourceError.getErrorCode();
			// Routes through the same check as the older callback, so only a failure of currentUrl
			// blanks the page.
			handleLoadFailure(webView, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
			// This overload and the String one below both route through handleUrlScheme.
			return handleUrlScheme(webView, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
			// Null or empty URLs are consumed without loading, and that value is recorded as the
			// last URL.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			final Uri data = Uri.parse(url);
			return handleUrlScheme(webView, data);
		}
	}
}
