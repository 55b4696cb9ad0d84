/*
 * Hosts one WebView screen that opens a bundled asset page named by an intent extra, restored
 * WebView state, or a URL from string resources, then routes each link either into the WebView or
 * out to another app. PageWebViewClient picks a route per URL scheme, records the last routed link
 * in pendingUrl, and keeps currentUrl and pageLoading up to date; the refresh menu item and the
 * connection error dialog read both. PageChromeClient answers geolocation prompts at once, or
 * parks the callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it for
 * request code 1. Pause and resume are forwarded to the WebView and to cookie syncing, and they
 * set the resumed flag that decides whether error dialogs may appear.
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
import java.net.URI;
import java.net.URISyntaxException;

public class Custompage280009 extends MivorioActivity {
	/**
	 * -1 means no theme resolved yet; onCreate fills it in once from ThemeResolver.
	 */
	int themeId = -1;
	/**
	 * Last started URL other than about:blank. Refresh and Retry reload it, and
	 * showConnectionError compares it with the failing URL to tell a main page failure from a
	 * subresource failure.
	 */
	private String currentUrl;
	WebView webView;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	private int fallbackIndex = -1;
	/**
	 * When true, web URIs stay in the WebView and other unknown schemes open externally; when
	 * false, handleUrl's last branch replays links after about:blank.
	 */
	private boolean handleWebLinks = true;
	/**
	 * Lets onCreateOptionsMenu show the spinner when the menu is built after onPageStarted has
	 * already run.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Both are requested together under request code 1, and the result counts as granted only if
	 * every entry is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Holds the pending geolocation answer and its origin while a permission request or rationale
	 * dialog is open; a second prompt before the answer overwrites the first pair.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static boolean isAssetUrl(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null) {
			return false;
		}
		try {
			String normalized = new URI(null, null, path.replace('\\', '/'), null).normalize().getPath();
			return normalized != null && normalized.startsWith("/android_asset/");
		}
		catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing when
	 * webView is null, the method is absent, or the call throws.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long quota, long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, so a 5 MB estimate gives a 10 MB quota, which
			// leaves room to grow before the next request.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With the feature off, the origin is refused without asking. With it on, the origin
			// is allowed only when both location permissions are already held; otherwise the
			// answer is deferred.
			if (Custompage280009.this.geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage280009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Custompage280009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Allows the origin for this request only; the false flag means the decision
					// is not retained.
					callback.invoke(origin, true, false);
				}
				else {
					// Stored so that the dialog buttons or onRequestPermissionsResult can answer
					// the page later.
					Custompage280009.this.geoCallback = callback;
					Custompage280009.this.geoOrigin = origin;
					// A rationale dialog appears only when the system says one is due. OK goes on
					// to the permission request, while Cancel or dismissing the dialog refuses the
					// origin at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280009.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage280009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage280009.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage280009.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							})
							.create().show();
					}
					else {
						// No rationale is needed, so the request goes straight out and the answer
						// arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Custompage280009.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 while a geolocation answer is pending; other results go to
		// super. An empty results array, as from an interrupted request, counts as a denial.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean geoGranted = true;
			if (grantResults.length > 0) {
				// The labeled block lets the loop stop at the first result that is not granted.
				loop:
				{
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							geoGranted = false;
							break loop;
						}
					}
				}
			}
			else {
				geoGranted = false;
			}
			geoCallback.invoke(geoOrigin, geoGranted, false);
			// Clearing the pair stops a later result from answering the same callback twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL that handleUrl routed. After an error swaps in about:blank, the about:blank
		 * branch reads it to reopen that link.
		 */
		String pendingUrl = "";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is the error placeholder, so skipping it keeps currentUrl on the real
			// page for Refresh and Retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
            pageLoading = true;
			startRefreshing();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            pageLoading = false;
			// Removes the spinner that startRefreshing put on the refresh item.
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the placeholder loads makes canGoBack false, so onKeyDown
			// lets Back leave the activity instead of stepping back through the WebView.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Pre-N callback; the request-based overload below covers newer platforms, and both
			// use the same handling.
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}
		
		/**
		 * Reacts only when the failing URL equals currentUrl, so failed subresources are ignored.
		 * The page is replaced by about:blank, and the dialog shows only while the activity is
		 * resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280009.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reloads currentUrl, which loading the placeholder did not
							// overwrite.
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
		
		/**
		 * Records pendingUrl before trying. An intent is built by IntentHelper, and any exception
		 * shows a toast and returns false; handleUrl ignores the result and still consumes the
		 * URL.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			pendingUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Same pattern with an explicit intent action; a message of 0 suppresses the toast on
		 * failure.
		 */
		private boolean launchIntent(String action, Uri uri, int message) {
			pendingUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
			}
			catch (Exception ex) {
				if (message != 0) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Returning true tells the WebView not to load the URI; false lets it load. Checks run in
		 * a fixed order: app links, tel, sms and smsto only when handleWebLinks is false, mailto,
		 * geo, market, vnd.youtube, then web link handling, so an earlier match always wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String finalUrl = null;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            // App links are always consumed, even when opening fails, in which case a toast names
            // the URL.
            if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280009.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				pendingUrl = uri.toString();
				return true;
			}
            else if ("tel".equals(scheme)) {
				uri = UriConverter.convert(UriChecks.getPhoneNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			else if (!handleWebLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = UriConverter.convert(uri, 5432);
				openExternalUri(uri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}
            else if (handleWebLinks) {
				Uri uriToLoad = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						pendingUrl = urlString;
						return false;
					}
					// Any other exception from the conversion or the launch falls through to the
					// toasts below, which report the web URI, then the converted URI, then the
					// original URI.
					uriToLoad = UriConverter.toExternalUri(uri);
					finalUrl = uriToLoad.toString();
					try {
						IntentHelper.openUrl(view.getContext(), finalUrl);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					pendingUrl = finalUrl;
					return true;
				}
				catch (Exception ignored) {
				}
				if (UriChecks.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					pendingUrl = urlString;
					return true;
				}
				else if (uriToLoad != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uriToLoad)), Toast.LENGTH_SHORT).show();
					pendingUrl = finalUrl;
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				pendingUrl = urlString;
				return true;
			}
            else {
				// This exact asset URL is allowed to load in the WebView.
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(urlString)) {
					// A blank page replaced the previous link; handle that link again
					Uri previous = Uri.parse(pendingUrl);
					// These are the schemes that must be routed through handleUrl again rather
					// than loaded directly.
					boolean handle = previous != null && (
							"mivorio".equals(previous.getScheme()) ||
									"tel".equals(previous.getScheme()) ||
									"mailto".equals(previous.getScheme()) ||
									"geo".equals(previous.getScheme()) ||
									"market".equals(previous.getScheme()) ||
									"vnd.youtube".equals(previous.getScheme()) ||
									"sms".equals(previous.getScheme()) ||
									"smsto".equals(previous.getScheme()));
					if (handle) {
						// The recursive call redoes the routing for the earlier link, and its
						// return value is ignored.
						handleUrl(view, previous);
						return true;
					}
					else {
						// Any other earlier link is loaded back into the WebView in place of the
						// blank page.
						view.loadUrl(pendingUrl);
						return true;
					}
				}
			}
            // Reached only when handleWebLinks is false and no scheme matched; the WebView loads
            // the URL itself.
            pendingUrl = urlString;
            return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed without loading, and pendingUrl takes that value.
			if (urlString == null || urlString.equals("")) {
				pendingUrl = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return handleUrl(view, uri);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

    }
	
	/**
	 * Both clients, all settings and the download listener are installed before the first load, so
	 * the first page already uses them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
		setToolbarTitle(R.string.Custompage280009_activity_title);
		// Creates the sync manager that onPageFinished, onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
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
		// Mixed content mode and third-party cookie settings are available only from Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// All zoom settings follow zoomEnabled, and the on-screen buttons stay hidden so only
		// pinch zoom is offered.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view its MIME type; if none can, the URL is
		// passed to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}				
			}
			
		});
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals("")
				&& isAssetUrl("file:///android_asset/Custompage280009" + pageName)) {
			String baseUrl = "file:///android_asset/Custompage280009";
			String url = baseUrl + pageName;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage280009_webview_content));
		}
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280009_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	/**
	 * A single static checker is shared by all instances and is used only by isParentReachable.
	 */
	private static ThemeChecker helper = new ThemeChecker();

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the refresh item for spinner updates; if a load is already running, the spinner is
		// shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Repeats the content ad load into the same layout that onCreate used.
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes its own teardown.
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Does nothing until onCreateOptionsMenu has captured the refresh item.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and falls back to the activity only when there is
		// nowhere to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loading currentUrl rather than calling reload means refreshing after an
					// error leaves the about:blank placeholder. reload is used only before any
					// page has started.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing, and clears resumed so that errors while paused
		// show no dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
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
		// The WebView state is saved so that onCreate can restore it when the intent names no
		// asset page.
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
	
}
