/*
 * Shows one WebView screen that starts from a bundled asset page named in the launch intent, from
 * saved state, or from a start URL kept in resources, and keeps that WebView in step with the
 * activity lifecycle. For each navigation, PageViewClient decides whether the URL loads inside the
 * WebView or goes to another app through an intent. It records the last handled address in lastUrl
 * so that a later about:blank navigation can replay it. When the main page fails to load,
 * about:blank replaces it and a retry dialog appears. PageChromeClient answers geolocation prompts
 * and holds the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * delivers the outcome of request code 1.
 */
package com.mivorio.dev341420.app417183;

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
import java.lang.reflect.Method;

public class Custompage280015 extends MivorioActivity {
	
	/**
	 * Static and shared by every instance of this screen; only isParentReachable uses it.
	 */
	private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();
	
	/**
	 * The value -1 means not yet resolved, and onCreate fills it from ThemeResolver the first
	 * time.
	 */
	int adCode = -1;
	/**
	 * resumed is true between onResume and onPause and keeps the error dialog from showing in the
	 * background. pageLoading runs from onPageStarted to onPageFinished, and onCreateOptionsMenu
	 * reads it to restart the spinner when the menu is built during a load.
	 */
	private boolean resumed, pageLoading;
	private int lastKey = -1;
	/**
	 * When true, handleUrl sends non-web schemes to other apps through the generic branch and lets
	 * web URIs load inline.
	 */
	private boolean handleExternalLinks = true;
	/**
	 * Turns on WebView geolocation in onCreate and makes the prompt path ask for runtime
	 * permissions instead of denying.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all of the zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * The last non-blank URL that started loading; refresh, retry and error matching all target
	 * it.
	 */
	private String pageUrl;
	
	/**
	 * Held from the moment a permission request starts until its answer is delivered;
	 * onRequestPermissionsResult clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	WebView webView;

	/**
	 * Passed with request code 1, which onRequestPermissionsResult checks for.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota( estimatedSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, control falls through to the denial at the end.
			if (geolocationEnabled) {
				int fine = ContextCompat.checkSelfPermission(Custompage280015.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
				int coarse = ContextCompat.checkSelfPermission(Custompage280015.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
				// Both permissions are already granted, so access is allowed at once; the final
				// false asks WebView not to remember the decision.
				if (fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}

				// Stored so that the dialog listeners and onRequestPermissionsResult can answer
				// the prompt later.
				geoCallback = callback;
				geoOrigin = origin;
				// A rationale dialog is shown first when the system suggests it for either
				// permission, as after an earlier denial.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280015.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage280015.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The system result arrives in onRequestPermissionsResult with
								// code 1.
								ActivityCompat.requestPermissions(Custompage280015.this, LOCATION_PERMISSIONS, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					};

					// Dismissing the dialog with Back or an outside tap counts as a denial.
					DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);							
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280015.this);
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, dialogClick);
					builder.setNegativeButton(android.R.string.cancel, dialogClick);
					builder.setOnCancelListener(dialogCancel);
					builder.create().show();
				} else
					ActivityCompat.requestPermissions(Custompage280015.this, LOCATION_PERMISSIONS, 1);

				// Returning here keeps the prompt from being denied while the request is still
				// pending.
				return;
			}
			callback.invoke(origin, false, false);
		}
	};
	
	private final class PageViewClient extends WebViewClient {
		
		/**
		 * The address most recently handled or handed off; the about:blank branch of handleUrl
		 * replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL equals pageUrl, so a failed image or script does not
		 * blank the page. Loading about:blank then leads onPageFinished to clear the history.
		 */
		private void forceLoadBlank(final WebView view, String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				final String blank = "about:blank";
				view.loadUrl(blank);
				// The dialog appears only while the activity is in the foreground and not
				// finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280015.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// pageUrl still holds the failed address because onPageStarted never
							// stores about:blank.
							if (pageUrl != null)
								view.loadUrl(pageUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			forceLoadBlank(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			// This callback also reports sub-resource failures; forceLoadBlank filters them by
			// comparing with pageUrl.
			forceLoadBlank(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// A null action view restores the refresh icon that animateRefresh replaced with a
			// progress layout.
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			// Drop the history when the blank error page has been loaded
			if (url.equals("about:blank")) {
				// After this, webView.canGoBack() is false, so the Back key leaves the activity
				// instead of returning to the failed address.
				view.clearHistory();
			}
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps pageUrl on the real address so that refresh and retry target it, not the error
			// page.
			if (!url.equals("about:blank"))
				pageUrl = url;
			pageLoading = true;
			// Has no effect until the menu exists; onCreateOptionsMenu restarts the spinner in
			// that case.
			animateRefresh();
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());			
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true stops the WebView from loading it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;

				return true;
			}

			return handleUrl(view, Uri.parse(url));			
		}
		
		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load. The
		 * order of checks matters: app links come first, then tel, sms (only when
		 * handleExternalLinks is off), mailto, geo, market and vnd.youtube, then the generic
		 * external branch.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			boolean external;
			String scheme = url.getScheme();
			String urlString = url.toString();

			// App links are always consumed, and a failure to open one only shows a toast.
			if (UriChecks.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Custompage280015.this, url))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();

				lastUrl = url.toString();
				return true;
			}

			// Consumed whether or not a dialer opened, because the result of launchIntent is not
			// checked.
			if ("tel".equals(scheme)) {
				launchIntent("android.intent.action.DIAL",
						UriConverter.convert(UriChecks.toDialUri(url), 0x1538),
						R.string.dialer_not_available);
				external = true;
			}
			else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri intentUri = UriConverter.convert(url, 0x1538);
				launchUriIntent(intentUri, scheme);
				external = true;
			}
			else if ("mailto".equals(scheme)) {
				Uri intentUri = UriConverter.convert(url, 0x152A);
				launchIntent("android.intent.action.VIEW",
						intentUri,
						R.string.no_email_clients_configured);
				external = true;
			}
			else if ("geo".equals(scheme)) {
				Uri intentUri = UriConverter.convert(url, 0x152A);
				launchIntent("android.intent.action.VIEW",
						intentUri,
						R.string.no_app_found_to_open_map_location);
				external = true;

			}
			else if ("market".equals(scheme)) {
				Uri intentUri = UriConverter.convert(url, 0x1538);
				launchIntent("android.intent.action.VIEW",
						intentUri,
						R.string.no_app_found_to_open_market_link);
				external = true;

			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri intentUri = UriConverter.convert(url, 0x1507);
				launchIntent("android.intent.action.VIEW",
						intentUri,
						R.string.no_app_found_to_open_url);
				external = true;

			}
			else if (handleExternalLinks) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriChecks.isWebUri(url))
					{
						lastUrl = urlString;
						return false;
					}

					// Any exception other than ActivityNotFoundException, whether from conversion
					// or from opening, lands in the catch below, which picks the address to show.
					intentUri = UriConverter.toExternalUri(url);
					intentUrl = intentUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					}
					catch (ActivityNotFoundException ex)
					{
						// Fall back on generic handler
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					external = true;
				} catch (Exception e) {
					// The toast shows the web display URL if there is one, otherwise the converted
					// URI if conversion succeeded, otherwise the original.
					if (UriChecks.isWebUri(url))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						external = true;
					}
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						external = true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(url)), Toast.LENGTH_SHORT).show();
						external = true;
					}
				}

				// Remembers the converted address when conversion got that far, otherwise the
				// original.
				lastUrl = intentUrl != null ? intentUrl : url.toString();
			}
			else if ("file:///android_asset/webkit/".equals(url.toString())) {
				external = false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean appUrl = false;
				Uri last = Uri.parse(lastUrl);
				if (last != null) {
					String lastScheme = last.getScheme();
					appUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (appUrl) {
					external = true;
					handleUrl(view, last);
				}
				else {
					external = true;
					view.loadUrl(lastUrl);
				}
			}
			else {
				// Any other URL loads inline when external-link handling is off.
				external = false;
				lastUrl = urlString;
			}

			return external;
		}
		
		/**
		 * lastUrl is set before the attempt, so a failed launch still updates it. A message id of
		 * 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			boolean external = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				external = true;
			}
			catch (Exception ex)
			{
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			
			return external;
		}

		/**
		 * The intent is built by IntentHelper from the URI and its scheme; any failure shows the
		 * generic no-app toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			boolean external = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				external = true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return external;
		}
	}
	
	/**
	 * Looks up and calls the named no-argument WebView method by reflection. Missing, inaccessible
	 * or throwing methods are ignored, and nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			Method m;
			try {
				m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		// Cookie syncing follows the lifecycle: it stops here and restarts in onResume.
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280015_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes, read from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}	

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.check(this, "material");
	}
	
	/**
	 * Null until the menu is inflated, which is why animateRefresh and onPageFinished check it
	 * first.
	 */
	MenuItem refreshItem;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The page began loading before the menu existed, so the spinner is started now.
		if (pageLoading)
			animateRefresh();
	    return super.onCreateOptionsMenu(menu);
	}

	protected final void animateRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad into the same layout that onCreate uses.
		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, content, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Consumes Back while the WebView has history; otherwise the activity handles the key.
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
			if (webView != null) {
				// Loads pageUrl rather than reloading, so that after the blank error page refresh
				// returns to the failed address instead of about:blank.
				if (pageUrl != null)
					webView.loadUrl(pageUrl);
				else
					webView.reload();
			}
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// An empty result array, as from a cancelled request, counts as denied.
			boolean allGranted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			
			// Delivers the outcome and then clears the pending state, so a later result cannot
			// reach a stale callback.
			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else {
			// Results for other request codes, or those with no pending prompt, go to the
			// superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Written into the same bundle that onCreate passes to restoreState when no navigation
		// page is given.
		webView.saveState(bundle);
	}

	/**
	 * Returns false when any path segment, split on backslashes, contains a ".." part. For
	 * example, "a\.." splits into "a" and "..", so the result is false; a path with no ".."
	 * returns true.
	 */
	private static boolean isAssetPage(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			for (String part : segment.split("\\\\")) {
				if (part.equals(".."))
					return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void setContentView()
	{
		// The layout must provide webView1 and contentAdLayout, because onCreate looks up both.
		setContentView(R.layout.webview_main);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (adCode == -1)
			adCode = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Custompage280015_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		
		// Configure the WebView to enable JavaScript and set the web client.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// Settings are applied before the first load at the end of this method.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the database path from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content and third-party cookies are configured only from Lollipop on, where
			// these APIs exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// With zoomEnabled, pinch zoom and wide viewport are on, while
		// setDisplayZoomControls(false) hides the on-screen zoom buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to an app that can view the MIME type, with IntentHelper.openUrl
		// used when no such activity is found.
		webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                	IntentHelper.openUrl(webView.getContext(), url);
                }
            }
		});
		
		// Get the activity's parameters, if any
		Intent intent = getIntent();
		String navPage = "";
		if (null != intent) 
			navPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");

		// The asset page loads only when the extra is non-empty and passes isAssetPage; otherwise
		// saved state or the start URL is used.
		if (navPage != null && !navPage.equals("") && isAssetPage("file:///android_asset/Custompage280015" + navPage)) {
			navPage = "file:///android_asset/Custompage280015" + navPage;
			webView.loadUrl(navPage);
		}
		else {
			// If this activity has been recreated after the app being purged from memory, 
			// use the saved bundle to load the webpage.
			if (null != savedInstanceState)
				webView.restoreState(savedInstanceState);
			else {
				// Otherwise the activity was freshly launched (start of session), so load the start page.
				final String startUrl = getString(R.string.Custompage280015_webview_content);
				webView.loadUrl(startUrl);
			}
		}

		LinearLayout content = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Requests the content ad after the page load has been started.
		AdLoader.loadAd(this, content, AdConfig.AdPlacement.CONTENT);
	}
}
