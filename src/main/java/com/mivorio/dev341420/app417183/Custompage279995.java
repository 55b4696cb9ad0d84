/*
 * Shows one in-app web page in a WebView and routes the page's links, downloads, errors and
 * location prompts to the right handler. onCreate configures the view and loads one of three
 * things, in this order: an asset page named by an intent extra, a saved state, or a URL from a
 * string resource. PageClient keeps currentUrl and lastUrl up to date, drives the refresh item's
 * spinner, and swaps a failed main page for a blank page with a retry dialog. Its handleUrl keeps
 * web URIs inside the view and sends other schemes out as intents. ChromeClient holds a
 * geolocation callback in the pending fields until onRequestPermissionsResult answers it under
 * request code 1. onPause and onResume forward to the WebView and stop or start cookie syncing.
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

public class Custompage279995 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
	 */
	int adLayoutType = -1;
	/**
	 * Last URL whose load started, never about:blank; the refresh item and the retry dialog reload
	 * this rather than whatever the view currently shows.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; showRetryDialog opens its dialog only while this
	 * holds.
	 */
	private boolean resumed;
	private int fallbackIndex = -1;
	/**
	 * Nothing in this class reassigns it, so handleUrl's external block decides every URI that
	 * reaches it; the sms branch and the asset and about:blank checks after that block run only
	 * when this is false.
	 */
	private boolean handleSchemesExternally = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can show the spinner at once.
	 */
	private boolean pageLoading = false;
	MenuItem refreshMenuItem;
	/**
	 * Requested together under request code 1, the only code onRequestPermissionsResult answers
	 * itself.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * While false, the WebView geolocation setting stays off and every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives pinch zoom, wide viewport and overview mode together in onCreate; the on-screen zoom
	 * buttons are hidden in either case.
	 */
	private boolean zoomControlsEnabled = true;
	/**
	 * Held, together with pendingGeoOrigin, while a runtime permission request or rationale dialog
	 * is outstanding; onRequestPermissionsResult answers the callback and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static ThemeChecker helper = new ThemeChecker();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or an exception thrown inside it is swallowed, and nothing happens if the
	 * view is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if ( webView == null ) return;
		try {
			WebView.class.getMethod(methodName).invoke(webView);
		}
		catch (NoSuchMethodException e) {
			// ignore
		}
		catch (IllegalAccessException e) {
			// ignore
		}
		catch (InvocationTargetException e) {
			// ignore
		}
	}

	/**
	 * Swaps the refresh item's view for the progress layout; onPageFinished puts the plain item
	 * back by setting the action view to null.
	 */
	protected final void updateRefreshItem() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279995_activity_title);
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
		// Delegates to the shared static helper, passing "material".
		return helper.check(this,"material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( adLayoutType == -1 ) {
			adLayoutType = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage279995_activity_title);

		// Creates the CookieSyncManager singleton that onResume, onPause and onPageFinished later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// API 21 and later only: allows mixed HTTP and HTTPS content in compatibility mode and
		// accepts third-party cookies for this view.
		if ( Build.VERSION.SDK_INT >= 21 ) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			final CookieManager cm = CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(webView, true);
		}
		if ( Build.VERSION.SDK_INT > 7 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
		// Passes each download to another app as ACTION_VIEW with the server's mime type; if no
		// activity accepts it, IntentHelper.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		final Intent intent = getIntent();
		String navigationPage = intent == null ? "": intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		if ( navigationPage != null && ( ! navigationPage.equals("") ) ) {
			navigationPage = "file:///android_asset/Custompage279995" + navigationPage;
			webView.loadUrl(navigationPage);
		}
		else if ( savedInstanceState != null ) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage279995_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.CONTENT);
						
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load is already under way when the menu is built, the spinner is shown right away,
		// because onPageStarted found no item to update.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if ( pageLoading ) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.CONTENT);

	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl instead of calling reload, because after an error the view
				// holds about:blank, and reload would only reload the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers only request code 1, and only while a geolocation callback is pending; anything
		// else goes to the superclass.
		if ( requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null ) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Allows only if results exist and every one is granted; an empty array, as from a
		// cancelled request, denies.
		boolean allow = false;
		if ( grantResults.length > 0 ) {
			allow = true;
			for ( int grantResult : grantResults ) {
				if ( grantResult != PackageManager.PERMISSION_GRANTED ) {
					allow = false;
					break;
				}
			}
		}
		// The last argument false tells WebView not to retain the decision, so the page is asked
		// again next time.
		pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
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

	private final class ChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated size: an estimate of 5 MB gets a quota of 10 MB.
				quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if ( geolocationEnabled ) {
				// Both fine and coarse location must be held; either one denied leads to a runtime
				// request.
				final boolean hasPermissions =
					!( ActivityCompat.checkSelfPermission(Custompage279995.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
					   ActivityCompat.checkSelfPermission(Custompage279995.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED );
				if ( hasPermissions ) {
					callback.invoke(origin, true, false);
					return;
				}
				// Stored before any dialog or request, so the rationale listeners and
				// onRequestPermissionsResult can answer the same callback later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If either permission needs a rationale, a dialog asks first. OK requests the
				// permissions, while Cancel or dismissing the dialog denies the origin.
				if ( ActivityCompat.shouldShowRequestPermissionRationale(Custompage279995.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
				     ActivityCompat.shouldShowRequestPermissionRationale(Custompage279995.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
					final String msg = getString(R.string.location_permission_request);
					final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage279995.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};
					final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
                    new android.support.v7.app.AlertDialog.Builder(Custompage279995.this).setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create().show();
					return;
				}
				// No rationale is needed, so the permissions are requested straight away.
				ActivityCompat.requestPermissions(Custompage279995.this, locationPermissions, 1);
				return;
			}
			// Geolocation is turned off for this page, so the origin is denied without asking.
			callback.invoke(origin, false, false);
		}
	}

	private final class PageClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			if ( refreshMenuItem != null ) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Once the blank page left by showRetryDialog has loaded, history is cleared so that
			// Back cannot step onto it.
			if ( url.equals("about:blank") ) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that refresh and retry still point at the real page.
			if ( ! url.equals("about:blank") ) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * Acts only when the failing URL is the main page in currentUrl, so errors on subresources
		 * are ignored. It blanks the view, then offers a dialog whose Retry button reloads
		 * currentUrl, but only while the activity is resumed and not finishing.
		 */
		private void showRetryDialog(final WebView view, final String url) {
			if ( currentUrl == null || ! currentUrl.equals(url) ) {
				return;
			}
			view.loadUrl("about:blank");
			if ( resumed && ! Custompage279995.this.isFinishing() ) {
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Custompage279995.this);
				alertDialog.setTitle("No Internet connection");
				alertDialog.setMessage("Please check your connection and try again.");
				alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				alertDialog.create().show();
			}
		}

		/**
		 * Legacy error callback; it receives the failing URL directly.
		 */
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)		
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed so that the WebView does not try to load it.
			if ( url == null || url.equals("") ) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the URI was handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, then tel, sms, mailto, geo,
		 * market and vnd.youtube, then the external-handling block.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if ( UriChecks.isAppLink(uri) ) {
				if ( ! IntentHelper.openAppLink(Custompage279995.this, uri) ) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ( "tel".equals(scheme) ) {
				// A tel link is first turned into a dial URI and then converted before it is sent
				// to ACTION_DIAL.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
	
			if ( !handleSchemesExternally && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				launchExternalUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}

			if ( "mailto".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
	
			if ( "geo".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ( "market".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ( "vnd.youtube".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// With external handling on, which is the default, every URI not matched above is
			// decided here. A URI that UriChecks.isWebUri reports stays in the WebView. Any other
			// is converted and opened in the browser.
			if ( handleSchemesExternally ) {
				// blockedFallbackUri keeps the original URI. An exception thrown anywhere in the
				// try block skips to the toast branches below, where fallbackUri shows how far the
				// conversion got.
				String fallbackUrl = null;
				final Uri blockedFallbackUri = uri;
				Uri fallbackUri = null;
				try {
					if ( UriChecks.isWebUri(uri) ) {
						lastUrl = url;
						return false;
					}
					fallbackUri = UriConverter.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), 
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				}
				catch (Exception e) {
				}
				// A web URI that threw is reported in its display form and falls through to record
				// the original URL. A converted URI that failed is reported and recorded instead.
				// Otherwise the original URI is reported.
				if ( UriChecks.isWebUri(blockedFallbackUri) ) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(blockedFallbackUri))),
						Toast.LENGTH_SHORT).show();
				}
				else if ( fallbackUri != null ) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(fallbackUri)),
						Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrl;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}
			// The bare webkit asset folder URL is left for the WebView to load.
			if ( "file:///android_asset/webkit/".equals(url) ) {
				return false;
			}
			// about:blank replays lastUrl. For example, if lastUrl is tel:123, its scheme is in
			// the list, so handleUrl runs again and relaunches the dialer. Any other lastUrl is
			// loaded back into the view.
			if ( "about:blank".equalsIgnoreCase(url) ) {
				final Uri lastUri = Uri.parse(lastUrl);
				if ( lastUri != null ) {
					final boolean needsOverride = "mivorio".equals(lastUri.getScheme()) ||
									"tel".equals(lastUri.getScheme()) ||
									"mailto".equals(lastUri.getScheme()) ||
									"geo".equals(lastUri.getScheme()) ||
									"market".equals(lastUri.getScheme()) ||
									"vnd.youtube".equals(lastUri.getScheme()) ||
									"sms".equals(lastUri.getScheme()) ||
									"smsto".equals(lastUri.getScheme());
					if ( needsOverride ) {
						handleUrl(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			lastUrl = url;
			return false;
		}

		/**
		 * Records lastUrl before trying, so the URI is remembered even if no activity accepts it;
		 * returns whether an activity was started.
		 */
		private boolean launchExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Records lastUrl, then starts the intent. A msgId of 0 suppresses the failure toast. The
		 * boolean result is not used by handleUrl, which returns true either way.
		 */
		private boolean launchIntent(String action, Uri uri, int msgId) {
			lastUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if ( msgId != 0 ) {
					Toast.makeText(getApplicationContext(), msgId,
						Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
	}


}
