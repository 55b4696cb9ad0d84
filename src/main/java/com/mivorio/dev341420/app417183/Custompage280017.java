/*
 * Shows one web page in a WebView that onCreate sets up with JavaScript, storage, zoom and cookie
 * settings. The first page comes from an intent extra naming an asset path, then from saved state,
 * then from a string resource. Each navigation goes through CustomWebViewClient.handleUrl, which
 * either lets the WebView load it or sends it to another app through an intent. pageUrl, loading
 * and refreshItem are shared by the client callbacks and the options menu, so the refresh action
 * and its spinner follow page loads. Geolocation prompts wait in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult delivers the runtime permission outcome under
 * request code 1.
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
import android.support.annotation.NonNull;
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

public class Custompage280017 extends MivorioActivity
{
	/**
	 * Shared by every instance of the activity and read only by isParentReachable.
	 */
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	/**
	 * -1 means not yet resolved, so onCreate asks ThemeResolver only while it still holds that
	 * value.
	 */
	int adStyle = -1;
	private int savedIndex = -1;
	WebView webView;
	/**
	 * URL of the last page load that started, excluding about:blank. Refresh and the error
	 * dialog's Retry reload it.
	 */
	private String pageUrl;
	/**
	 * Null until onCreateOptionsMenu runs, so each use checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * When true, non-web URIs with no dedicated branch in handleUrl are opened in an external app,
	 * and sms/smsto links also fall into that branch.
	 */
	private boolean useExternalHandler = true;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built in the middle of a load starts
	 * with the spinner showing.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt from a page is refused at once and the WebView setting
	 * stays off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Passed with request code 1, which is the only code onRequestPermissionsResult handles
	 * itself.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the WebView's geolocation callback while a rationale dialog or permission request is
	 * open. It is cleared once a result has been delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name at run time and calls it. A missing
	 * method or a failing call is swallowed, and a null webView is skipped.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method.
			} catch (IllegalAccessException e) {
				// Unsuccessful
			} catch (InvocationTargetException e) {
				// Unsuccessful
			}
		}
	}
	
	/**
	 * Swaps the refresh icon for the refresh_progress layout. onPageFinished undoes this by
	 * setting the action view back to null.
	 */
	protected final void startRefreshIndicator()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280017_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override protected boolean isDetailActivity() {
		return false;
	}

    @Override protected boolean isParentReachable() {
        return helper.check(this, "material");
    }
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		if (adStyle == -1) {
			adStyle = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage280017_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, because getInstance throws IllegalStateException without it.
		CookieSyncManager.createInstance(this);
		webView = ((WebView) findViewById(R.id.webView1));
		
		webView.setWebChromeClient(new CustomWebChromeClient());
		// The chrome client checks the same flag again, so pages get no location while the flag is
		// false.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Fix for loading HTTP images inside HTTPS pages
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			// Stop Android from blocking third party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState exists from API level 8, one above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		if (zoomEnabled) {
			webView.getSettings().setBuiltInZoomControls(true);
		} else {
			webView.getSettings().setBuiltInZoomControls(false);
		}
		// Hides the on-screen zoom buttons; pinch zoom still works when zoomEnabled is true.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are not handled inside the WebView. ACTION_VIEW with the URL and MIME type is
		// tried first; if no activity accepts it, IntentHelper.openUrl gets the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are always handed to an external app.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
	       		} catch (ActivityNotFoundException e) {
	       			IntentHelper.openUrl(webView.getContext(), url);
	       		}
			}
		});
		
		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && (!navigationPage.equals(""))) {

			final String url = "file:///android_asset/Custompage280017" + navigationPage;
			webView.loadUrl(url);

		} else if (savedInstanceState != null) {
			
			webView.restoreState(savedInstanceState);
			
		} else {

			webView.loadUrl(getString(R.string.Custompage280017_webview_content));
			
		}
		
		// onDelayedAdLoad repeats this same call for the content placement.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy runs.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        // Back first steps through WebView history; the activity handles the key only when there
        // is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		// Reloading pageUrl instead of calling reload() matters after an error. showErrorDialog
		// has already replaced the page with about:blank, which onPageStarted does not record, so
		// refresh returns to the page that failed. reload() is used only before any page has
		// started.
		if (id == R.id.refresh) {
			if (webView != null) {
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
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
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Keeps showErrorDialog from opening a dialog while the activity is paused.
		resumed = false;
    }

	private boolean resumed;
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 1 with a pending WebView callback is handled here; anything else goes
		// to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Counts as granted only if there is at least one result and every result is
		// PERMISSION_GRANTED, so an empty array, as for an interrupted request, counts as denied.
		boolean granted = false;
		if (grantResults.length > 0) {
			granted = true;
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		// retain is false, so the WebView asks again on the next location request.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
    protected void onResume() {
        super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list in the same bundle that onCreate later passes to
		// restoreState.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	private final class CustomWebViewClient extends WebViewClient
	{
		/**
		 * Last URL that handleUrl routed or loaded. The about:blank branch uses it to reopen or
		 * re-dispatch that URL.
		 */
		String lastLoadedUrl = "";

		private void showErrorDialog(final WebView view, String url)
		{
			// Only failures for the current page URL count; errors for other URLs are ignored. The
			// page is blanked even when no dialog can be shown, and the dialog appears only while
			// resumed and not finishing.
			if ((pageUrl != null) && (pageUrl.equals(url))) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280017.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI, then returns false with a toast if building or starting the intent
		 * throws anything.
		 */
		private boolean openWithIntent(Uri uri, String defaultAction)
		{
			lastLoadedUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, defaultAction);
				startActivity(intent);
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * The return value follows shouldOverrideUrlLoading: true means handled here, false lets
		 * the WebView load it. Checks run in order, so app links come first, then fixed schemes.
		 * While useExternalHandler is true, its branch catches everything left and the asset and
		 * about:blank branches below are not reached.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String rawUrl = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280017.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String targetUrl = null;
				Uri target = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastLoadedUrl = rawUrl;
						return false;
					}
					target = UriConverter.toExternalUri(uri);
					targetUrl = target.toString();
					try {
						IntentHelper.openUrl(view.getContext(), targetUrl);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = targetUrl;
					return true;
				} catch (final Exception e) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (target != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(target)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = targetUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = rawUrl;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(rawUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(rawUrl)) {
				final Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean interesting = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					interesting = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}
				if (interesting) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}
			// Everything else loads in the WebView and is remembered as the last URL.
			lastLoadedUrl = rawUrl;
			return false;
		}

		/**
		 * Records the URI before launching, so even a failed launch updates lastLoadedUrl. An
		 * errorResource of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorResource)
		{
			lastLoadedUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (final Exception e) {
				if (errorResource != 0) {
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Stops the spinner and flushes cookies. When the blank error page finishes,
			// clearHistory leaves nothing to go back to, so Back then leaves the activity.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so pageUrl keeps the real page for refresh and Retry.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks end in showErrorDialog, which decides by comparing against
			// pageUrl.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			final Uri uri = request.getUrl();
			// Newer callback passes the request URI straight to handleUrl; the string variant
			// below does the same after parsing.
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading anything.
			if ((url != null) && (!url.equals(""))) {
				return handleUrl(view, Uri.parse(url));
			}
			lastLoadedUrl = url;
			return true;
		}
	}

	private final class CustomWebChromeClient extends WebChromeClient {

		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time a quota is exceeded; for example, an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: refuse when geolocation is off, allow when both permissions are
			// already held, otherwise ask at run time.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280017.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280017.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
            } else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When a rationale is due, a dialog explains first. OK requests the permissions,
                // while Cancel or dismissing the dialog denies at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280017.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                		ActivityCompat.shouldShowRequestPermissionRationale(Custompage280017.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    	@Override
                    	public void onClick(DialogInterface dialog, int which) {
                    		switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage280017.this, locationPermissions, 1);
									break;

								default:
									break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
                    new android.support.v7.app.AlertDialog.Builder(Custompage280017.this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    // Without a rationale, the request goes straight to the system, and the answer
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Custompage280017.this, locationPermissions, 1);
                }
			}
		}
	}
}
