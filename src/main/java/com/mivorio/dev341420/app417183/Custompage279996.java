/*
 * Hosts one WebView that shows a page chosen at launch: an asset path from an intent extra, saved
 * state, or a default URL from string resources. A WebViewClient subclass routes each navigation.
 * Web URLs load in place, while tel, mailto, geo, market, video and app-link URIs go to other apps
 * as intents. A load error swaps the page for a blank one plus a retry dialog. A WebChromeClient
 * subclass answers geolocation prompts, possibly after a runtime permission request whose answer
 * arrives in onRequestPermissionsResult through the stored callback and origin. currentUrl,
 * pageLoading, resumed and refreshItem are shared by the clients, the menu and the lifecycle
 * methods.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.MenuInflater;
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

public class Custompage279996 extends MivorioActivity {

	WebView webView;

	/**
	 * -1 means not yet resolved; onCreate fills it only while it still holds -1.
	 */
	int adSlot = -1;

	private int pendingRequestCode = -1;
	/**
	 * When true, sms and smsto links skip launchExternalIntent and reach the generic branch of
	 * handleUrl, which opens any non-web scheme externally.
	 */
	private boolean handleSchemesInternally = true;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner when the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, every geolocation prompt is denied and WebView geolocation is never switched on
	 * in onCreate.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while it holds.
	 */
	private boolean resumed;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; used to match errors to the main page, and by Retry
	 * and the refresh item.
	 */
	private String currentUrl;

	/**
	 * The callback and origin are held while a permission request or rationale dialog is open, so
	 * the answer can be delivered later.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Both are requested together under request code 1, the code onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] locationPermissions = {
	    Manifest.permission.ACCESS_FINE_LOCATION,
	    Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods. An exception thrown by the method itself
				// arrives as InvocationTargetException and is dropped like the lookup failures.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Replaces the refresh icon with a progress layout; onPageFinished clears the action view
	 * again. The null check covers calls made before the menu is inflated.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL routed through this client. A later request for about:blank re-dispatches or
		 * reloads it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals currentUrl, so failures of other URLs reported
		 * through onReceivedError are ignored. Loading about:blank hides the failed page.
		 * onPageStarted does not overwrite currentUrl for about:blank, so Retry reloads the page
		 * that failed.
		 */
		private void showConnectionError(final WebView view, String aUrl) {
			if (currentUrl != null && currentUrl.equals(aUrl)) {
				view.loadUrl("about:blank");
				// No dialog is built for an activity that is paused or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279996.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface aDialog, int aWhich) {
							aDialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Flushes cookies set during the page load to storage.
			CookieSyncManager.getInstance().sync();
			// Clearing history after the error blank page means canGoBack is false, so the back
			// key leaves the activity instead of stepping back through the failed load.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl still names the real page after an error blanks
			// the view.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * Records lastUrl before trying. Any exception, including a missing handler, ends in a
		 * toast and a false result.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			Intent intent;
			try {

				intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Like launchExternalIntent but with an explicit action; passing 0 as failErrorMessageId
		 * suppresses the toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int failErrorMessageId) {
			lastUrl = uri.toString();
			try {

				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {

				if (failErrorMessageId != 0) {
					Toast.makeText(getApplicationContext(), failErrorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both error callbacks reduce to the failing URL; the error code itself is not
			// consulted.
			int errorCode = error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		// Returns true when the URL was handled outside the WebView.
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();

			String displayUrl = uri.toString();

			if (com.mivorio.dev341420.app417183.UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage279996.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev341420.app417183.UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String phoneNumber = com.mivorio.dev341420.app417183.UriChecks.getPhoneNumber(uri);
				// The extracted number is rebuilt into a dial URI; ACTION_DIAL opens the dialer
				// without placing a call.
				Uri dialUri = com.mivorio.dev341420.app417183.UriConverter.convert(phoneNumber, 5432);

				launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!handleSchemesInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(com.mivorio.dev341420.app417183.UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = com.mivorio.dev341420.app417183.UriConverter.convert(uri, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {

				Uri geoUri = com.mivorio.dev341420.app417183.UriConverter.convert(uri, 5418);

				launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {

				Uri geoUri = com.mivorio.dev341420.app417183.UriConverter.convert(uri, 5432);

				launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {

				Uri geoUri = com.mivorio.dev341420.app417183.UriConverter.convert(uri, 5383);

				launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (handleSchemesInternally) {

				Uri modifiedUri = null;
				String modifiedUrl = null;
				try {
					// Web URIs return false so the WebView loads them itself.
					if (com.mivorio.dev341420.app417183.UriChecks.isWebUri(uri)) {
						lastUrl = displayUrl;
						return false;
					}

					// Any other scheme is converted and handed to another app. A missing handler
					// shows a toast, but the method still returns true, so the WebView never tries
					// to load the scheme.
					modifiedUri = com.mivorio.dev341420.app417183.UriConverter.toExternalUri(uri);
					modifiedUrl = modifiedUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), modifiedUrl);
					} catch (android.content.ActivityNotFoundException e) {

						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = modifiedUrl;
					return true;
				} catch (Exception e) {
					if (com.mivorio.dev341420.app417183.UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev341420.app417183.UriChecks.formatForDisplay(com.mivorio.dev341420.app417183.UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (modifiedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev341420.app417183.UriChecks.getDisplayUrl(modifiedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = modifiedUrl;
							return true;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev341420.app417183.UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = displayUrl;
				}
			} else if ("file:///android_asset/webkit/".equals(displayUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(displayUrl)) {
				Uri oldUri = Uri.parse(lastUrl);

				boolean isExternal = false;
				if (oldUri != null) {
					String oldScheme = oldUri.getScheme();
					isExternal = "mivorio".equals(oldScheme) || "tel".equals(oldScheme) || "mailto".equals(oldScheme) || "geo".equals(oldScheme) || "market".equals(oldScheme) || "vnd.youtube".equals(oldScheme) || "sms".equals(oldScheme) || "smsto".equals(oldScheme);
				}

				if (isExternal) {
					handleUrl(view, oldUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = displayUrl;
				return false;
			}
			return true;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is cancelled, and lastUrl takes that value.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			lastUrl = url;
			return true;
		}

		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 path; it passes the request URI straight to handleUrl, with no empty check.
			return handleUrl(view, request.getUrl());
		}
	}

	private final class CustomChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow doubles the estimate; for example, an estimated 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279996.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279996.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				pendingLocationCallback = callback;
				pendingLocationOrigin = origin;
				// With no rationale needed for either permission, the system request goes out at
				// once. Otherwise a dialog explains it first, and only its positive button
				// requests.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279996.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279996.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Custompage279996.this, locationPermissions, 1);
				} else {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Custompage279996.this, locationPermissions, 1);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE: {
									// Cancel, or dismissing the dialog, denies the origin without
									// asking the system.
									pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
									break;
								}
							}
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Custompage279996.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					}).create().show();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279996_activity_title);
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

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.check(Custompage279996.this, "material");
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

		// Resolved once per instance, before the views are set up.
		if (adSlot == -1) {
		adSlot = com.mivorio.dev341420.app417183.ThemeResolver.resolve(this); }

		setToolbarTitle(R.string.Custompage279996_activity_title);
		// The cookie sync instance must exist before onPageFinished, onResume and onPause call
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());
		if(geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop, http content on https pages is allowed in compatibility mode and
		// third-party cookies are accepted for this view.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
	    {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom settings follow zoomEnabled. On-screen zoom buttons stay hidden, so zoom is by
		// pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to an app that views the URL with its MIME type. If none exists,
		// the URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (android.content.ActivityNotFoundException aNFEx) {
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
			String fileUrl = "file:///android_asset/Custompage279996" + url;

			webView.loadUrl(fileUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage279996_webview_content));
		}

		// The content ad is requested here and again from onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept for the spinner. If a load started before the menu existed, the spinner
		// is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.refresh)
		{
			if (webView != null) {
				// Loading currentUrl rather than calling reload matters after an error, because
				// the view then shows about:blank, which reload would only repeat.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; clearing resumed stops error dialogs while
		// in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; everything else goes to the
		// superclass.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			// Granted only when every requested permission was granted.
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as denied.
			if(grantResults.length > 0){
				granted = true;
				for (int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED){
						granted=false;
					}
				}
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			// Cleared so a later result cannot answer the same prompt twice.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
		// Pairs with restoreState in onCreate, used when no intent extra names a page.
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
		// This layout must hold webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
