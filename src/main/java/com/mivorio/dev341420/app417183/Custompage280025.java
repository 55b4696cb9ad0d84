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

public class Custompage280025 extends MivorioActivity
{
	// -- Activity header customizations --
	int adMode = -1;

	// -- Navigation parameters --
	private int unusedCode = -1;

	// -- Page customizations --

	// Whether to open URLs in the browser.
	private boolean handleExternally = true;

	// Whether to show loading indicator.
	private boolean loading = false;
	// Whether geolocation is enabled.
	private boolean geolocationEnabled = false;
	// Whether zoom controls are enabled.
	private boolean zoomEnabled = true;

	// Pending geolocation callback if user has not granted it yet.
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * The origin is stored with the callback, because the callback must be invoked with it once
	 * the permission result arrives.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * Fine and coarse location are requested together, and onRequestPermissionsResult requires
	 * every entry to be granted.
	 */
	private static String[] locationPermissions;
	static {
		locationPermissions = new String[2];
		locationPermissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
		locationPermissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
	}

	/** Whether the activity is currently resumed or not. */
	private boolean isResumed;

	/** Checker used by isParentReachable(). */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
	/** Indicates whether parent is reachable. */
	@Override protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}
	/** Indicates whether this activity is a detail activity. */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage280025_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}	
		
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// -- Custom web settings and layout --
	
	// Instance variable references the our activity widgets
	WebView webView;
	// Menu refresh item.
	MenuItem refreshItem;
	// Currently displayed page URL.
	private String pageUrl;
		
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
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
	protected void onDestroy()
	{
        webView.destroy();
        super.onDestroy();
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{ 
        super.onCreate(savedInstanceState);

		// -1 means the ad mode has not been resolved yet.
		if (adMode == -1)
			adMode = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Custompage280025_activity_title);

		// Set up sync manager.
		CookieSyncManager.createInstance(this);
		
		// Find web view.
		webView = (WebView)findViewById(R.id.webView1);
		
		// Set the chrome client to ours.
		webView.setWebChromeClient(new CustomChromeClient());
				
		// Enable Geolocation permission requests if page requested that.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		// Set the web client to ours.
		webView.setWebViewClient(new CustomWebViewClient());
		
		// Now configure for javascript and plugins.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable html5 features.
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps HTML5 database files under this package's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and per-WebView third-party cookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Configure zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{	
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				
				// If no app handles the download's MIME type, the URL is opened through
				// IntentHelper instead.
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{					
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// Load configured web view contents.
		String webviewData = "";

				
		// Check custom page constant for this navigation instance and replace the data accordingly.
		Intent intent = getIntent();
		
		// First check if intent provides any overrides.
		if (intent != null)
			webviewData = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
				
		if (webviewData != null && !webviewData.equals(""))
		{
	        String webUrl = "file:///android_asset/Custompage280025" + webviewData;
	        webView.loadUrl(webUrl);
		}
		// Finally, check for a previous state.
		else if (savedInstanceState != null)
		{
			// Restores the history written by onSaveInstanceState, so the last page comes back
			// without reloading the default content.
			webView.restoreState(savedInstanceState);
		}
		// Load default otherwise.
		else
		{
			webviewData = getString(R.string.Custompage280025_webview_content);
			webView.loadUrl(webviewData);
		}
	 
		// Load the ad.		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);				
		// The ad is loaded here and loaded again when onDelayedAdLoad runs.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

	/** Attempt to invoke virtual method 'methodName()' on the supplied object. */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// Looks up a public no-argument WebView method by name. A method missing on this
				// platform, or one that throws, is silently ignored.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// No such method exists, just ignore.
			}
			catch (IllegalAccessException e)
			{
				// Could not access method, ignore.
			}
			catch (InvocationTargetException e)
			{
				// Invocation of the method raised an exception, ignore.
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		callWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is resumed and is stopped in onPause.
		CookieSyncManager.getInstance().startSync();

		// Set page resumed.
		isResumed = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		// Set page paused.
		isResumed = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first steps through the WebView history. It leaves the activity only when there is
	    // no page to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the WebView history that onCreate restores when no navigation extra is present.
		webView.saveState(outState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu from xml.
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

	    // Assign menu items;
	    refreshItem = menu.findItem(R.id.refresh);

	    // The menu may be created after a page has started loading, while refreshItem was still
	    // null. This replays the loading indicator in that case.
	    if (loading)	
	    	showLoadingIndicator();

	    return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Reload currently loaded page.
                if (webView != null)
                {
                    // Refresh prefers pageUrl because, after a load error, the view shows
                    // about:blank, and reload() would only reload the blank page.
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
	
	/** Shows the loading indicator. */
	protected final void showLoadingIndicator()
	{
		// Show the loading indicator on the refresh item, if it is available.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	/** Called when the delayed ad is to be loaded. */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);				
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults)
	{
		// Request code 1 is the one passed at every location request in this class. The result is
		// used only while a geolocation callback and origin are both pending. An empty result
		// array means the request was interrupted and counts as a denial. Otherwise every entry,
		// fine and coarse, must be granted.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = false;
			
			if (grantResults.length > 0)
			{
				granted = true;
				
				for (int permissionResult : grantResults)
				{
					if (permissionResult != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			
			// Invoke the pending callback
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

			// Clearing the pair after the single invoke means a later result with code 1 and
			// nothing pending falls through to the superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, grantPermissions, grantResults);
	}

	// Custom chrome client to capture database quota and geolocation requests.
	private final class CustomChromeClient extends WebChromeClient
	{
		/**
		 * The new quota is twice the estimated size, e.g. an estimate of 5 MB yields 10 MB.
		 */
		@SuppressWarnings("deprecation")
		@Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
	        // Double the quota
			quotaUpdater.updateQuota(estimatedSize * 2);
	    }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Determine if geolocation is enabled in app level.
			if (!geolocationEnabled)
			{
				// The third argument false stops the WebView from retaining the decision, so the
				// origin is asked again next time.
				callback.invoke(origin, false, false);
				
				return;
			}

			// Both permissions must already be held, matching the two entries always requested
			// through locationPermissions.
			if (ContextCompat.checkSelfPermission(Custompage280025.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Custompage280025.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
			}
			else
			{
				// The answer arrives later, in onRequestPermissionsResult or in the dialog
				// handlers, so the WebView callback is kept until then. A second prompt before the
				// first is answered replaces the stored pair.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280025.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage280025.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					// Need to ask for permission and explain why.
					String message = getString(R.string.location_permission_request);
	
					DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int buttonClicked)
						{
							switch (buttonClicked)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the same request code 1 that onRequestPermissionsResult
									// checks.
									ActivityCompat.requestPermissions(Custompage280025.this, locationPermissions, 1);
									break;
								
								case DialogInterface.BUTTON_NEGATIVE:
									// A negative answer denies the pending origin without
									// retaining the decision.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					
					DialogInterface.OnCancelListener onCancelHandler = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Dismissing the rationale dialog counts as a denial.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					
					new android.support.v7.app.AlertDialog.Builder(Custompage280025.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, handler)
						.setNegativeButton(android.R.string.cancel, handler)
						.setOnCancelListener(onCancelHandler)
						.create()
						.show();
				}
				else
				{
					// Request permission from user.
					ActivityCompat.requestPermissions(Custompage280025.this, locationPermissions, 1);
				}
			}	        
	    }
	}

	// Our custom web client implementation overriding url loading.
	private final class CustomWebViewClient extends WebViewClient
	{

		/** Last loaded url string. */
		String lastLoadedUrl = "";

		/** Shows a connection error dialog if the failed url is the current page. */
		private void showConnectionError(final WebView view, final String pageUrlToLoad)
		{
			// Only handle errors of the current page.
			if (pageUrl != null && pageUrl.equals(pageUrlToLoad))
			{
				// Prevent navigation to url that failed to load before reporting the error.
				view.loadUrl("about:blank");

				// Show a dialog only if the page is resumed.
				if (isResumed && !isFinishing())
            	{
            		// The dialog is built only while the activity is resumed and not finishing.
            		// The blank page has been loaded either way.
            		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280025.this);
    		        builder.setTitle("No Internet connection");
    		        builder.setMessage("Please check your connection and try again.");
    		        // Retry reads pageUrl when the button is clicked, so it uses the latest page
    		        // started by then.
    		        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    		        	@Override
    		        	public void onClick(DialogInterface dialog, int which) {
    		        		// Retry loading the current page.
    		        		if (pageUrl != null)
    		        			view.loadUrl(pageUrl);
    		        	}
    		        });
    		        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		        	@Override
    		        	public void onClick(DialogInterface dialog, int which) {
    		        		dialog.dismiss();
					}				});
    		        builder.create().show();
            	}
    		}
		}

		/** Opens intent with the specified action and url, shows generic error message upon failure. */
		private boolean openIntent(String action, Uri uri, int errorMessageId)
		{
			// The URL is recorded before the attempt, so it is remembered even when no activity
			// can handle the intent.
			lastLoadedUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);

				return true;
			}
			catch (Exception exception)
			{
				// An errorMessageId of 0 suppresses the toast.
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/** Opens intent to handle URL, shows generic error message upon failure. */
		private boolean openUriWithApp(Uri uri, String appScheme)
		{
			lastLoadedUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, appScheme);
				startActivity(intent);

				return true;
			}
			catch (Exception exception)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
		
		/**
		 * about:blank is never recorded as pageUrl, so pageUrl keeps the page whose load failed
		 * and can be retried.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Set page url.
			if (!url.equals("about:blank"))
				pageUrl = url;
			
			// This flag lets onCreateOptionsMenu show the indicator again if the menu is built
			// during loading.
			loading = true;

			// Show loading indicator.
			showLoadingIndicator();
		}
		
		/** Handles all URLs loaded on the WebView by intercepting app URLs. */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlCandidate = uri.toString();

			// Open all external URIs in external apps.
			if (UriChecks.isAppLink(uri))
			{
				// External URIs are checked before any scheme test, so they never reach the
				// scheme-specific branches below.
				if (!IntentHelper.openAppLink(Custompage280025.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastLoadedUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// Open the dialer with the number we found.
				Uri telUri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
				// The dialer is opened even when handleExternally is true. The return value is
				// ignored because openIntent already reports the failure.
				openIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);

				return true;
			}
			else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// SMS links take this branch only when handleExternally is false. Otherwise they
				// fall to the handleExternally branch below.
				Uri convertedUri = UriConverter.convert(uri, 5432);
				openUriWithApp(convertedUri, scheme);

				return true;
			}
			else if ("mailto".equals(scheme))
			{
				// Open mail with the mail address we found.
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);

				return true;
			}
			else if ("geo".equals(scheme))
			{
				// Open any installed app that can handle this location.
                openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);

				return true;
			}
			else if ("market".equals(scheme))
			{
				// Open the market link.
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);

				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				openIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);

				return true;
			}
			// Open other URLs externally.
			else if (handleExternally)
			{
				// While handleExternally is true, every URL not matched above ends in this branch.
				// The asset and about:blank branches below are then reached only when it is false.
				Uri appUri = null;
				String appUrl = null;

				try
				{
					// Let the WebView itself load URLs the app does not convert.
					if (UriChecks.isWebUri(uri))
					{
						// Returning false lets the WebView load the URL itself.
						lastLoadedUrl = urlCandidate;
						return false;
					}

					// Convert Mivorio intent to app intent.
					appUri = UriConverter.toExternalUri(uri);

					appUrl = appUri.toString();

					try
					{
						// A missing handler is reported here and still counts as handled. Any
						// other exception from the conversion or the call skips to the messages
						// below.
						IntentHelper.openUrl(view.getContext(), appUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Set current url to the loaded candidate.
					lastLoadedUrl = appUrl;
					return true;
				}
				catch (Exception e)
				{
					// Reported below.
				}

				// Show a different message in case of an unhandled uri.
				if (UriChecks.isWebUri(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				else
				{
					// For converted URIs, show the display name of the converted URI.
					if (appUri != null)
					{
						// The conversion succeeded but opening failed, so the converted URI is
						// named and the load is still cancelled.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();

						lastLoadedUrl = appUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				// Every path through this branch except the unhandled case cancels the WebView
				// load.
				lastLoadedUrl = urlCandidate;
				return true;
			}
			// Let the WebView load the local webkit asset folder.
			else if ("file:///android_asset/webkit/".equals(urlCandidate))
			{
				// Do not cancel local file URLs.
				return false;
			}
			// Replay the last URL on about:blank.
			else if ("about:blank".equalsIgnoreCase(urlCandidate))
			{
				// Replays lastLoadedUrl when about:blank is requested. Special schemes go through
				// handleUrl again, and anything else is reloaded in the view.
				Uri loadedUri = Uri.parse(lastLoadedUrl);

				// If the last loaded URL used a special scheme, handle it again.
				String lastUrlScheme = loadedUri == null ? null : loadedUri.getScheme();

				// These are the schemes handleUrl dispatches itself, plus "mivorio".
				if ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) ||
						"market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme))
				{
					handleUrl(view, loadedUri);
					return true;
				}

				view.loadUrl(lastLoadedUrl);
				return true;
			}

			// Any other URL is recorded and left to the WebView.
			lastLoadedUrl = urlCandidate;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is always cancelled and recorded as the last URL.
			boolean overriding = true;

			if (url != null && !url.equals(""))
				overriding = handleUrl(view, Uri.parse(url));
			else
				lastLoadedUrl = url;

			return overriding;
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// From API 24 this overload is the one called. It delegates to the same handleUrl
			// logic as the string overload.
			boolean overriding = false;

			Uri uri = request.getUrl();

			// Handle special URLs.
			overriding = handleUrl(view, uri);

			return overriding;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Cleared so a menu created later does not show the indicator for a finished page.
			loading = false;

			// Remove loading indicator if refresh item is available.
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			// Sync cookies on page finished.
			CookieSyncManager.getInstance().sync();

			// Clear webhistory on about:blank.
			if (url.equals("about:blank")) {
				// Dropping the history once the blank page has loaded keeps Back from stepping
				// into pages from before the error.
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			// Intentionally does nothing.
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			final Uri uri = request.getUrl();
			showConnectionError(view, uri.toString());
		}
	}

}
