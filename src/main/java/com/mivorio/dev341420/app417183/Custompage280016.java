/*
 * Hosts a WebView that shows a bundled asset page named by the launching intent, or a saved state,
 * or a configured start URL, and routes links that are not plain web pages to other apps.
 * CustomWebViewClient sets currentUrl when a page starts and keeps its own lastUrl, so refresh,
 * retry and about:blank handling can return to the right address. When a connection error hits the
 * current page, it swaps in about:blank and offers a retry dialog. CustomChromeClient handles page
 * geolocation prompts: the pending callback waits in geoCallback/geoOrigin until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and the resumed flag limits when dialogs may appear.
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
import java.lang.reflect.Method;

public class Custompage280016 extends MivorioActivity {

	/**
	 * Set in onCreate. onDestroy, onKeyDown and onSaveInstanceState use it without a null check.
	 */
	WebView webView;
    MenuItem refreshItem;
	
	/**
	 * Resolved through ThemeResolver only while it still holds -1.
	 */
	int configId = -1;
	private int index = -1;
	/**
	 * When true, handleUrl loads web URIs in place and sends every other unmatched scheme to an
	 * outside app. When false, sms/smsto links go out through startExternalIntent, and the
	 * remaining URLs reach the asset and about:blank checks.
	 */
	private boolean openExternally = true;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built during a load can show the
	 * spinner at once.
	 */
	private boolean loading;
	private boolean geolocationEnabled;
	private boolean zoomEnabled = true;
	/**
	 * Holds a page's geolocation request while the rationale dialog or the runtime permission
	 * request is open. onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause. showConnectionError opens its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	/**
	 * Last URL whose load started, with about:blank left out. Refresh and retry reload it, and
	 * error handling compares failures against it.
	 */
	private String currentUrl;
	/**
	 * Requested together under request code 1, the code that onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions =
    {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Swaps the refresh action for a progress layout, and onPageFinished puts the action back.
     * Does nothing before the menu exists, so onCreateOptionsMenu calls it again if a load is
     * already running.
     */
    protected final void updateRefreshItem() {
    	if (refreshItem != null)
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
	
	/**
	 * Call a method on WebView class if it exists.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView == null)
			return;
		try {
			final Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			return;
		} catch (IllegalAccessException e) {
			return;
		} catch (InvocationTargetException e) {
			return;
		}
	}
	
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280016_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        if (configId == -1) 
        {
        	configId = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Custompage280016_activity_title);

        // The CookieSyncManager instance is created here because onResume, onPause and
        // onPageFinished call getInstance on it.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomChromeClient());
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new CustomWebViewClient());
        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Web SQL databases are stored in the app's own databases folder, built from the package
        // name.
        String databasePath = "/data/data/" + getPackageName() +"/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // From API 21 on, mixed HTTP/HTTPS content runs in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
 
        // Enable plugins
        if (Build.VERSION.SDK_INT > 7)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON); 

        // zoomEnabled drives the zoom, overview and wide-viewport settings together. On-screen
        // zoom buttons are always hidden, while pinch zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);   		    
        webView.getSettings().setSupportZoom(zoomEnabled);   		    
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);   		    
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are not saved by the WebView. They go to an ACTION_VIEW intent carrying the
        // URL and MIME type, and if no app takes that intent, the URL alone goes to
        // IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url,
					final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

        String activityPage = "";
        
        final Intent intent = getIntent();
        if (intent != null)
        {
        	activityPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        // All set, load the content
        if (activityPage != null && !activityPage.equals("")
                && isAssetPageUrl("file:///android_asset/Custompage280016" + activityPage))
        {
            final String url = "file:///android_asset/Custompage280016" + activityPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // The saved WebView state is used only when no asset page was requested.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Custompage280016_webview_content));
        }
        // The same content ad is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Accepts a URL only if its parsed path starts with the asset prefix and none of its segments,
	 * split on "/" or "\", is "..". Example: "/android_asset/Custompage280016/a/../b" has a ".."
	 * segment, so it returns false.
	 */
	private static boolean isAssetPageUrl(final String url) {
		final String path = Uri.parse(url).getPath();
		if (path == null || !path.startsWith("/android_asset/Custompage280016"))
			return false;
		for (final String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu (android.view.Menu menu)
	{
	    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept for the spinner. If onPageStarted ran before the menu existed, the
        // spinner is shown here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) updateRefreshItem();
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Refresh loads currentUrl instead of calling reload(). After a connection error the view
		// shows about:blank, and reload() would only reload that blank page.
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
	        {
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
	protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView pauses and cookie sync stops. Clearing resumed stops showConnectionError
		// from opening dialogs while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Grants location only when at least one result came back and every result is
		// PERMISSION_GRANTED, so an empty result array counts as a denial. The answer is not
		// retained, and the pending fields are then cleared. Other request codes go to the
		// superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allowed = grantResults.length > 0;
			if (grantResults.length > 0)
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
	
	private final class CustomChromeClient extends WebChromeClient {
		/**
		 * Any page that exceeds its quota gets twice its estimated size. Example: an estimate of 5
		 * MB sets a 10 MB quota. The current and total quotas are not checked.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
			    long currentQuota, long estimatedSize, 
			    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
		    // Grant twice the estimated size as the new quota
		    quotaUpdater.updateQuota(2 * estimatedSize);
		}
		
		/**
		 * If geolocation is disabled, every prompt is denied at once. If both location permissions
		 * are held, the origin is allowed without retaining the choice. Otherwise the request is
		 * stored and either a rationale dialog or the system request follows.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280016.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280016.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else {
					// Stored before any dialog or request, so the permission result or the dialog
					// buttons can answer the page later.
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Custompage280016.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat
									.shouldShowRequestPermissionRationale(
											Custompage280016.this,
											Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						// OK starts the system request with code 1. Cancel, like dismissing the
						// dialog, denies the stored origin directly.
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Custompage280016.this,
													locationPermissions,
													1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false,
											false);
									break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage280016.this).setMessage(
								message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(
								Custompage280016.this,
								locationPermissions, 1);
					}

				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Mirrors onPause: the WebView resumes, cookie sync restarts, and dialogs are allowed
		// again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The history saved here is restored in onCreate only when the intent names no asset page.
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
	
    /**
     * Routes navigations, tracks load progress and handles errors. lastUrl records the last
     * address handled, so a later about:blank request can redo that navigation.
     */
    private final class CustomWebViewClient extends WebViewClient
    {
    	String lastUrl = "";
    	
    	/**
    	 * Acts only when the failing URL is currentUrl, so a failed image or script does not blank
    	 * the page. The view shows about:blank, which clears history when loaded. Retry reloads
    	 * currentUrl, which still holds the failed page because onPageStarted skips about:blank.
    	 */
    	private void showConnectionError(final WebView view,
				final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Custompage280016.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
    	
    	/**
    	 * lastUrl is set before trying, so it records the URI even if no app opens it. Any
    	 * exception shows a toast and returns false.
    	 */
    	private boolean startExternalIntent(final Uri uri, final String errorUrlPlaceholder) {
    		lastUrl = uri.toString();
    		try {
    			final Intent intent = IntentHelper.createIntent(uri, errorUrlPlaceholder);
    			startActivity(intent);
    			return true;
    		} catch (final Exception e) {
    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
    		}
    	}

    	/**
    	 * An errorMessageId of 0 means no toast on failure. lastUrl is updated whether or not the
    	 * launch works.
    	 */
    	private boolean launchIntent(final String action, final Uri uri, final int errorMessageId) {
    		lastUrl = uri.toString();

			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (final Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
    		return true;
    	}
    	
    	/**
    	 * Returns true when the WebView must not load the URI itself. Checks run in this order:
    	 * app links, tel, sms/smsto (only when openExternally is false), mailto, geo, market,
    	 * vnd.youtube, the openExternally branch, the webkit asset URL, then about:blank.
    	 */
    	private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			
			final String urlString = uri.toString();
			
			// An app link is always consumed, even when opening it fails. A failure shows a toast
			// with the display URL.
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280016.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
				
			if ("tel".equals(scheme)) {
    			// Open telephone links in phone app
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
    		
    		if (!openExternally)
    		{
    			if ("sms".equals(scheme) || "smsto".equals(scheme)) {
	    			startExternalIntent(UriConverter.convert(uri, 5432), scheme);
	    			return true;
    			}
    		}
    		
    		// Open mailto links in email application
    		if ("mailto".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
    			return true;
    		}

    		// Open geo links in a map application
    		if ("geo".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
    			return true;
    		}

    		// Open Market links externally
    		if ("market".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		}
    		
    		// Open YouTube video links externally
    		if ("vnd.youtube".equals(scheme)) {
    			launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		}
    		
			// Web URIs load in place. Other URIs are converted and opened outside. On an exception
			// a toast shows, and the navigation is still consumed: lastUrl gets the converted URI
			// if conversion worked, otherwise the original.
			if (openExternally)
			{
				Uri mivorioUri = null;
				try {
					if (UriChecks.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}
    				
    				mivorioUri = UriConverter.toExternalUri(uri);
    				final String url = mivorioUri.toString();
    				try {
    					// A missing handler only shows a toast. The link still counts as handled
    					// and is recorded in lastUrl.
    					IntentHelper.openUrl(view.getContext(), url);
    				} catch (final ActivityNotFoundException e) {
    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    				}
    				
    				lastUrl = url;
    				return true;
    			} catch (final Exception e) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (mivorioUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(mivorioUri)), Toast.LENGTH_SHORT).show();
							lastUrl = mivorioUri.toString();
							return true;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
	    			return true;
    			}
			}
			
    		// Reached only when openExternally is false, since every path of the branch above
    		// returns. This exact asset URL loads without changing lastUrl.
    		if ("file:///android_asset/webkit/".equals(urlString))
    		{
    			return false;
    		}
    		
    		if ("about:blank".equalsIgnoreCase(urlString))
    		{
    			final Uri lastUri = Uri.parse(lastUrl);
    			
    			boolean handleMivorioUri = false;
    			if (lastUri != null)
    			{
    				final String lastScheme = lastUri.getScheme();
    				if ("mivorio".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("tel".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("mailto".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("geo".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("market".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("vnd.youtube".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("sms".equals(lastScheme))
    					handleMivorioUri = true;
    				else if ("smsto".equals(lastScheme))
    					handleMivorioUri = true;
    			}
    			
    			if (handleMivorioUri)
    			{
    				handleUrl(view, lastUri);
    				return true;
    			}
    				
    			view.loadUrl(lastUrl);
    			return true;
    		}
			
			// Any other URL is recorded and left for the WebView to load.
			lastUrl = urlString;
			
			return false;
    	}
    	
		@SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
			// A null or empty URL is consumed, and lastUrl takes that value.
			if (urlString == null || urlString.equals(""))
			{
				lastUrl = urlString;
				return true;
			}
			
			return handleUrl(view, Uri.parse(urlString));
		}
		
		/**
		 * The request-based overload routes through handleUrl exactly as the string overload does.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry keep pointing at the real page.
			// The spinner shows for every load.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			updateRefreshItem();
        }
		
		@Override
		public void onPageFinished(WebView view, String urlString) {
			// Removes the spinner and flushes cookies. When the blank error page finishes, history
			// is cleared, so Back has no earlier page to return to from the blank page.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			
			// Clear the history once the blank page has loaded
    		if (urlString.equals("about:blank"))
    			view.clearHistory();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		 
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		/**
		 * This overload is also called for failed subresources. The currentUrl check in
		 * showConnectionError ignores those.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}
    }
    
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	/**
	 * One checker is shared by all instances of the activity. isParentReachable passes it the
	 * activity and "material".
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
}
