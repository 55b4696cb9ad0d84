/*
 * Shows one page of bundled or remote web content in a WebView inside a toolbar activity, choosing
 * what to load from an intent extra, saved state or a string resource. WebPageClient keeps the
 * current and last URL, drives the menu's refresh spinner through the shared loading flag, sends
 * special schemes such as tel, mailto, geo and market to other apps, and replaces failed pages
 * with about:blank plus a retry dialog. ChromeClient answers database quota and geolocation
 * prompts. A pending geolocation callback and origin are parked in fields until
 * onRequestPermissionsResult delivers the runtime permission outcome. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and they save or destroy its state.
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

public class Custompage280020 extends MivorioActivity {
	
	/**
	 * Set in onCreate. onDestroy, onKeyDown and onSaveInstanceState use it without a null check,
	 * so they depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every spinner update checks it
	 * first.
	 */
	MenuItem refreshItem;	
	/**
	 * Holds the last URL, other than about:blank, that began loading. Refresh, the error-match
	 * test and the Retry button all reload this URL.
	 */
	private String currentUrl;	
	/**
	 * A value of -1 means not yet resolved; onCreate fills it once through ThemeResolver.
	 */
	int appId = -1;
	
	private int pendingRequestCode = -1;

	/**
	 * True only between onResume and onPause; showConnectionError skips its dialog while this is
	 * false.
	 */
	private boolean resumed;
	
	/**
	 * Chooses which branch handleUrl takes for ordinary schemes. While it is true, the sms/smsto
	 * branch is skipped and those links go through the general external path.
	 */
	private boolean openExternally = true;
	/**
	 * Written by onPageStarted and onPageFinished. onCreateOptionsMenu reads it so the spinner
	 * still appears when the menu is built during a load.
	 */
	private boolean loading = false;	
	/**
	 * While false, WebView geolocation stays off and every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Holds a geolocation prompt that is waiting for the runtime permission result with request
	 * code 1; both fields are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Both location permissions are always requested together under request code 1.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static MivorioActivity.ThemeChecker styleChecker = new MivorioActivity.ThemeChecker();
	
	/**
	 * getMethod finds only public methods, inherited ones included, and only those taking no
	 * arguments; onPause and onResume use this to forward lifecycle calls to the WebView.
	 */
	private void invokeWebViewMethod(String methodName)
	{	
		if (webView != null)
		{
			// Invoke the WebView method by name; missing or failing methods are ignored.
			try
			{						
				Method m = WebView.class.getMethod(methodName, new Class<?>[] { });
				m.invoke(webView, new Object[] { });
			} 
			catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }			
		}		
	}	
	
	/**
	 * Swaps the refresh item's icon for a progress layout; onPageFinished restores it by setting
	 * the action view back to null.
	 */
	protected final void startRefreshIndicator ()	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280020_activity_title);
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
		// The parent is reachable only when the shared theme checker reports "material" for this
		// activity.
		return styleChecker.check(this, "material");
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
	public void onCreate(Bundle savedInstanceState)
	{					
		super.onCreate(savedInstanceState);
		
		// The -1 guard makes the theme lookup run only once per instance.
		if (appId == -1) {
			appId = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage280020_activity_title);
		
		// The sync manager must exist before onPause, onResume and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new WebPageClient());	
        this.webView.getSettings().setJavaScriptEnabled(true);     
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name: package com.example gives
        // "/data/data/com.example/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");        
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility and third-party cookies are set only on API 21 and later;
        // older versions keep their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // Zoom follows the zoomEnabled flag, while the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // A download is offered to any app that can VIEW the URL with its MIME type. If no
        // activity matches, IntentHelper.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
        	@Override
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        		Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
        	}
		});
        
        String newUrl = "";
        
        Intent i = this.getIntent();
		if (i != null) {
			newUrl = i.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
        if (newUrl != null && !newUrl.equals("")) {	
        	newUrl = "file:///android_asset/Custompage280020" + newUrl;
			webView.loadUrl(newUrl);
		} 
		else if (savedInstanceState != null) 
		{					
			webView.restoreState(savedInstanceState);			
		}
		else {
			webView.loadUrl(getString(R.string.Custompage280020_webview_content));
		}	
        
		// onDelayedAdLoad loads into the same ad container again.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);		
		
		// The refresh item is cached so page callbacks can toggle its spinner. If a load began
		// before the menu existed, the spinner starts here.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (this.loading) {
			startRefreshIndicator ();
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
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // key reach the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
			
				// Loading currentUrl brings back the real page after showConnectionError has
				// swapped in about:blank, which reload() would only reload.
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
		
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();		
		
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		
		// Request code 1 matches the requests made in ChromeClient. Without a pending callback and
		// origin, the result goes to the superclass.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			// Granted only if there are results and every one of them was granted
			boolean isGranted = grantResults.length > 0;
			
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					isGranted = false;
					break;
				}
			}
			
			// The final false asks WebView not to retain the decision. Clearing the fields
			// afterwards keeps a later result from reaching this callback a second time.
			geoCallback.invoke(this.geoOrigin, isGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();	
		
		this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved WebView state is what onCreate restores when no page extra is given.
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
	
	/**
	 * Watches page loads to update currentUrl, lastUrl and the spinner, and decides for each
	 * navigation whether the WebView loads it or another app handles it.
	 */
	private final class WebPageClient extends WebViewClient {
		
		/**
		 * Holds the URL most recently handled or launched. When about:blank is requested in
		 * internal mode, handleUrl uses it to repeat or recover that navigation.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
					
			Custompage280020.this.loading = false;
					
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();		
			
			// about:blank is loaded by showConnectionError, and clearing history here means a
			// later back press leaves the activity rather than stepping through the WebView.
			if (url.equals("about:blank"))
			{
				view.clearHistory();				
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// about:blank is not recorded, so currentUrl still names the failed page for Retry and
			// refresh.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			
			Custompage280020.this.loading = true;
			
			startRefreshIndicator ();			
		}
		
		@Override		
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {			
			// Both error callbacks go through showConnectionError, which ignores failures other
			// than those of the current page.
			showConnectionError(view, failingUrl);			
		}
		
		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			
			showConnectionError(view, failingUrl);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}	
		
		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			
			// The API 24 overload hands the parsed request URI to the same handleUrl logic.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null or empty URL is consumed, so the WebView loads nothing, and it is recorded as
			// lastUrl.
			if (url == null || url.equals(""))
			{				
				lastUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));			
		}	
		
		/**
		 * Returns true when the navigation has been dealt with here and the WebView must not load
		 * it, and false to let the WebView load it. App links are checked first, then tel, sms in
		 * internal mode, mailto, geo, market and vnd.youtube, and finally the general handling.
		 */
		private boolean handleUrl(WebView view, Uri parsedUrl)
		{
			
			boolean result = false;
			
			String scheme = parsedUrl.getScheme();
			String url = parsedUrl.toString();
			
			// Handle "internal" URLs before any external URL handling
			if (UriChecks.isAppLink(parsedUrl))
			{				
				if (!IntentHelper.openAppLink(Custompage280020.this, parsedUrl)) {		
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(parsedUrl)), Toast.LENGTH_SHORT).show();
				}					
				lastUrl = parsedUrl.toString();
				return true;
			}
			else if("tel".equals(scheme)) {		
				
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				launchUrlIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(parsedUrl), 5432), R.string.dialer_not_available);
				
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriConverter.convert(parsedUrl, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchUrlIntent(Intent.ACTION_VIEW, UriConverter.convert(parsedUrl, 5418), R.string.no_email_clients_configured);				
				return true;
			} 
			else if ("geo".equals(scheme)) {
				launchUrlIntent(Intent.ACTION_VIEW, UriConverter.convert(parsedUrl, 5418), R.string.no_app_found_to_open_map_location);				
				return true;
			}
			else if ("market".equals(scheme)) {
				launchUrlIntent(Intent.ACTION_VIEW, UriConverter.convert(parsedUrl, 5432), R.string.no_app_found_to_open_market_link);				
				return true;
			} 
			else if ("vnd.youtube".equals(scheme)) {
				launchUrlIntent(Intent.ACTION_VIEW, UriConverter.convert(parsedUrl, 5383), R.string.no_app_found_to_open_url);				
				return true;
			}			
			else {
				
				// In external mode, web URIs stay in the WebView and every other URI is converted
				// and handed to another app.
				if (openExternally) {
					String modifiedUrl = null;
					Uri modifiedUri = null;
					
					try {
						if (UriChecks.isWebUri(parsedUrl)) {
							
							lastUrl = url;
							return false;
						}
						
						modifiedUri = UriConverter.toExternalUri(parsedUrl);
						modifiedUrl = modifiedUri.toString();
						
						try {
							IntentHelper.openUrl(view.getContext(), modifiedUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						
						lastUrl = modifiedUrl;
						return true;
					}
					catch (Exception e) {
						
						if (UriChecks.isWebUri(parsedUrl)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
									UriChecks.formatForDisplay(UriChecks.getDisplayUrl(parsedUrl))), Toast.LENGTH_SHORT).show();
						}
						else if (modifiedUri != null) {							
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(modifiedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = modifiedUrl;
							return true;
						} 
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
								UriChecks.getDisplayUrl(parsedUrl)), Toast.LENGTH_SHORT).show();
						}
						
						lastUrl = url;
						return true;
					}					
				}
				else {
					
					// In internal mode, the bundled asset webkit URL is always loaded by the
					// WebView itself.
					if ("file:///android_asset/webkit/".equals(url)) {							
						return false;
					}
					
					// When about:blank is requested, the last navigation is replayed. A lastUrl of
					// "tel:123" runs through handleUrl again and reopens the dialer, while a plain
					// page URL is loaded into the WebView.
					if ("about:blank".equalsIgnoreCase(url)) {
						
						// Re-handle the last URL if it used one of the special schemes
						Uri lastPushedUri = Uri.parse(lastUrl);
						boolean needRedirect = false;
						
						if (lastPushedUri != null)
						{
							String lastUrlScheme = lastPushedUri.getScheme();
							if ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) ||
									"geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) ||
									"sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme))
							{
								needRedirect = true;
							}							
						}
						
						if (needRedirect)
						{
					        handleUrl(view, lastPushedUri);
					        result = true;
						}
						else
						{
							view.loadUrl(lastUrl);
							result = true;
						}
						
						return result;
						
				    } 
					else {						
						// Any other URL is recorded and then loaded by the WebView.
						lastUrl = url;						
						return false;
					}
				}
			}
		}
		
		/**
		 * lastUrl is set before the launch, so about:blank recovery sees this URI even when
		 * starting the activity fails. Any exception shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri url, String scheme)
		{			
			lastUrl = url.toString();
			try {
				Intent intent = IntentHelper.createIntent(url, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}			
		}		
		
		/**
		 * Records the URI and starts an activity for it; when the launch throws, a toast is shown
		 * only if a non-zero message resource was given.
		 */
		private boolean launchUrlIntent(String intentType, Uri url, int toastTextResourceId) {
			
			lastUrl = url.toString();
			try {
    		    Intent intent = new Intent(intentType, url);        		    
    		    startActivity(intent);	
    		} catch (Exception e) {
    			if (toastTextResourceId != 0) {
    				Toast.makeText(getApplicationContext(), toastTextResourceId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
			return true;			
		}
		
		/**
		 * Only a failure of the page in currentUrl counts as an error, so failing subresources are
		 * ignored. The page is replaced with about:blank, and the dialog appears only while the
		 * activity is resumed and not finishing.
		 */
		private void showConnectionError(WebView view, String failingUrl)
		{
			if (currentUrl != null && currentUrl.equals(failingUrl)) {						
				view.loadUrl("about:blank");
					
				if (!resumed || isFinishing ()) {
					return;
				}
					
				// Show network connection warning popup
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage280020.this);
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				
				dialogBuilder.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Retry reloads currentUrl as it is when the button is pressed, not the
						// URL that failed.
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}						
					}					
				});
				
				dialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}					
				});
				
				dialogBuilder.create().show();							
			}						
		}
	}
	
	/**
	 * Handles database quota requests and geolocation prompts for the WebView.
	 */
	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String databaseIdentifier, String url, long currentQuota, 
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded it is raised to twice the estimated size, so an
			// estimate of 5,000,000 bytes grants 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// If both location permissions are already granted, the prompt is allowed at once.
			// Otherwise the callback is parked and the permissions are requested, either directly
			// or after a rationale dialog; choosing Cancel or dismissing that dialog denies the
			// prompt.
			if (geolocationEnabled) {
				
				// If we've been given permission earlier, allow the request
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280020.this, 
						android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280020.this, 
								android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);

				} else {
					geoCallback = callback;
					geoOrigin = origin;

					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280020.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280020.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// No rationale needed, request the permissions directly
						ActivityCompat.requestPermissions(Custompage280020.this, locationPermissions, 1);
					} else {

						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage280020.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:							
									geoCallback.invoke(geoOrigin, false, false);							
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);                    		
							}};

							new android.support.v7.app.AlertDialog.Builder(Custompage280020.this).setMessage(msg)
							.setPositiveButton(android.R.string.ok, dialogClickListener)
							.setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					}
				}
			} else {

				// With geolocation disabled, every prompt is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}		
	}
}
