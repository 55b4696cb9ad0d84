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
import java.lang.reflect.Method;

public class Custompage279970 extends MivorioActivity {

	/**
	 * onRequestPermissionsResult matches on this code to find the pending geolocation callback.
	 */
	private static final int REQUEST_FINE_LOCATION = 1;

	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	WebView webView;
	MenuItem refreshMenuItem;

	private String currentPageUrl;
	private boolean resumed;
	int appThemeId = -1;
	private boolean handleSchemesInternally = true;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Calls a WebView method having no arguments on the WebView object, if the method exists.
	 * @param methodName The name of the method in the WebView class
	 */
	private void invokeWebViewMethod(String methodName) {
		
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing				
			} catch (InvocationTargetException e) {
				// do nothing
			}
		}
	}

    protected final void startRefreshAnimation() {
    	if (Custompage279970.this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(Custompage279970.this.refreshMenuItem, R.layout.refresh_progress);        		
    	}
    }    
    
    private final class CustomPageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Allow more data to be stored in a database when requested.
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled) {
                int fineLocationCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279970.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279970.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Both fine and coarse location must be granted. If either is missing, both are
                // requested together under REQUEST_FINE_LOCATION.
                if (fineLocationCheck == PackageManager.PERMISSION_GRANTED && coarseLocationCheck == PackageManager.PERMISSION_GRANTED) {
                	// If permissions are already granted, invoke the callback with true
                	callback.invoke(origin, true, false);
                } else {
                    // Store the current callback and request permissions
                    Custompage279970.this.pendingGeoCallback = callback;
                    Custompage279970.this.pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279970.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279970.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // If permissions were previously denied, we are showing a rationale
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Allowed? Request permission
                                        ActivityCompat.requestPermissions(Custompage279970.this, locationPermissions, REQUEST_FINE_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denied? Invoke callback with false
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closed dialog with back button? Invoke callback with false
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage279970.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(onCancel)
                            .create().show();

                    } else {
                        // No previous permission request, request permissions.
                        ActivityCompat.requestPermissions(Custompage279970.this, locationPermissions, REQUEST_FINE_LOCATION);
                    }
                }
            } else {
                // With geolocation disabled, every request is denied without prompting the user.
                callback.invoke(origin, false, false);
            }
        }
    }
	
	private final class CustomPageWebViewClient extends WebViewClient {
        
        /**
         * This holds the last URL handled or opened elsewhere; the about:blank branch later uses
         * it to decide what to redispatch or reload.
         */
        String lastUrl = "";
        
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Custompage279970.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        
        private boolean startIntentActivity(String action, Uri uri, int errorResId) {
        	
        	lastUrl = uri.toString();
        	try {
        		Intent intent = new Intent(action, uri);
        		startActivity(intent);
        	} catch (Exception e) {
        		// An errorResId of 0 makes a failed launch silent.
        		if (errorResId != 0) {
        			Toast.makeText(Custompage279970.this.getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();        			
        		}
        		return false;
        	}
        	
        	return true;
        }
        
        private boolean handleUrlOverride(WebView view, Uri uri) {
            
            String scheme = uri.getScheme();
            String lastUriStr = uri.toString();

            // Deal with all of these tricky schemes
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279970.this, uri)) {
                    Toast.makeText(Custompage279970.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Each scheme branch returns true whether or not an app was found. A failure only
                // shows a toast and the WebView never loads these URIs.
                startIntentActivity(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleSchemesInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri newUri = UriConverter.convert(uri, 5432);
                startActivityForUri(newUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri newUri = UriConverter.convert(uri, 5383);
                startIntentActivity(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
                return true;
            }

            else if (handleSchemesInternally) {
                Uri newUri = null;
                String url = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        // Let the WebView load it
                        lastUrl = lastUriStr;
                        return false;
                    }
                    newUri = UriConverter.toExternalUri(uri);
                    url = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage279970.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                catch (Exception e) {

                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(Custompage279970.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = lastUriStr;
                    }
                    else {
                        if (newUri != null) {
                            Toast.makeText(Custompage279970.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = url;
                        }
                        else {
                            Toast.makeText(Custompage279970.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = lastUriStr;
                        }
                    }
                    return true;
                }
            }

            // Let the WebView load its own webkit assets
            if ("file:///android_asset/webkit/".equals(lastUriStr)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(lastUriStr)) {

                // About:blank is what handleLoadError loads after a failure. Here the previously
                // handled URL is either sent back through handleUrlOverride, for the listed
                // external schemes, or reloaded in the WebView. This cannot recurse on itself,
                // since lastUri never has the about scheme in that call.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);

                // True stops the WebView from loading about:blank itself, because loadUrl above
                // has already replaced it.
                return true;
            }

            lastUrl = lastUriStr;
            return false;
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            // Older platforms call this String overload; API 24 and later call the request
            // overload below. Both go through handleUrlOverride.
            return handleUrlOverride(view, Uri.parse(url));
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Custompage279970.this.pageLoading = false;
	        if (Custompage279970.this.refreshMenuItem != null) {
	            android.support.v4.view.MenuItemCompat.setActionView(Custompage279970.this.refreshMenuItem, null);
	        }
	        CookieSyncManager.getInstance().sync();
	        // ClearHistory drops the whole back list once the blank error page finishes. After a
	        // load error canGoBack is false, so Back leaves the activity instead of walking
	        // through history.
	        if (url.equals("about:blank")) {
	            view.clearHistory();            
            }
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// About:blank is never recorded as the current page. That way Refresh and Retry reload
			// the real page rather than the blank one.
			if (!url.equals("about:blank")) {
				Custompage279970.this.currentPageUrl = url;
			}
			Custompage279970.this.pageLoading = true;
			startRefreshAnimation();
		}

        /**
         * Shows a retry dialog when the current page failed to load.
         * @param view WebView which loads the HTML.
         * @param failingUrl URL that caused the error
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the main page URL blanks the view and asks for a retry. Errors for
            // images, scripts and other subresources carry different URLs and are ignored.
            if (Custompage279970.this.currentPageUrl != null && Custompage279970.this.currentPageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing. Otherwise the page is left blank without a prompt.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279970.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentPageUrl != null) {
                                // The URL is read when Retry is clicked, not when the error
                                // happened, so a page started since then is the one reloaded.
                                view.loadUrl(currentPageUrl);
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

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            handleLoadError(view, failingUrl);
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            handleLoadError(view, failingUrl);
		}

        // This requires API 24
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
        * Tells whether the Parent Activity should be accessible based on the current Theme.
        * @return true - the Action Bar should include an "Up" navigation button, false - no "Up" navigation.
        */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material"); 
    }    

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279970_activity_title);
    }

	private int unusedState = -1;	

    @Override
    protected boolean isDetailActivity() {
        return false;
    }  

    /**
     * Whether this activity sets a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; 
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, etc. 
     * 
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     * then this Bundle contains the data it most recently supplied in onSaveInstanceState. 
     * Note: Otherwise it is null. 
     * 
     * @see #onStart() 
     * @see #onSaveInstanceState(android.os.Bundle) 
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the theme as not yet resolved.
        if(appThemeId == -1) {
            // Resolve the theme for this activity if not set yet
            appThemeId = ThemeResolver.resolve(this);
        }
                
        setToolbarTitle(R.string.Custompage279970_activity_title);
        
    	// This must run before any CookieSyncManager.getInstance call in onPause, onResume or
    	// onPageFinished, which would otherwise throw.
    	CookieSyncManager.createInstance(this);

	    webView = (WebView)findViewById(R.id.webView1);
	    webView.setWebChromeClient(new CustomPageChromeClient());

	    // With the default false, the WebView setting stays off and the chrome client denies every
	    // request.
	    if (geolocationEnabled) {
	    	webView.getSettings().setGeolocationEnabled(true);
	    }
	    webView.setWebViewClient(new CustomPageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);
	    webView.getSettings().setDatabaseEnabled(true);
	    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only on API 21 and later, where both are
        // blocked by default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	           webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }

        // ZoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

	    webView.setDownloadListener(new DownloadListener() {
				
				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimeType,
						long contentLength) {
					
					// A download is handed to an app registered for its MIME type. If none exists,
					// the URL is opened through IntentHelper instead.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimeType);
					try {
						startActivity(i);
					}
					catch (ActivityNotFoundException e) {
						// No app handles the download, open the URL instead
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}
			});

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Custompage279970" + navigationPage;
            webView.loadUrl(pageUrl);
        }
        else {
            // Restore the state of the web view if it has been dehydrated
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                String url = getString(R.string.Custompage279970_webview_content);
                webView.loadUrl(url);
            }
        }

    	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	com.mivorio.dev341420.app417183.AdLoader.loadAd(this, contentAdLayout, com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
        
    }

    @Override
    public void onDelayedAdLoad() {


    	super.onDelayedAdLoad();

    	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	com.mivorio.dev341420.app417183.AdLoader.loadAd(this, contentAdLayout, com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);

    	
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading. In that case
        // onPageStarted found refreshMenuItem still null, so the animation is started here.
        if (pageLoading) {
        	startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back steps through WebView history first and reaches the activity only when there is
    	// nothing to go back to.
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
                        // The stored URL is loaded rather than calling reload, because after a
                        // load error the WebView itself is showing about:blank.
                        if (currentPageUrl != null) {
                            webView.loadUrl(currentPageUrl);
                        }
                        else {
                            webView.reload();
                        }
                    }
            // Refresh is reported as handled even when webView is null.
            return true;
            default:
                    return super.onOptionsItemSelected(item);
            }
    }

    
    @Override
    protected void onDestroy() {

    	webView.destroy();
    	super.onDestroy();
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed. The counterpart to onResume().
     * 
     * When activity B is launched in front of activity A, this callback will be invoked on A.
     * B will not be created until A's onPause() returns, so be sure to not do anything lengthy here.
     *
     * This callback is mostly used for saving any persistent state the activity is editing, 
     * to present a "edit in place" model to the user and making sure nothing is lost if there 
     * are not enough resources to start the new activity without first killing this one. 
     * This is also a good place to do things like stop animations and other things
     * that consume a noticeable mount of CPU in order to make the switch to the next activity
     * as fast as possible, or to close resources that are exclusive access such as the camera. 
     * 
     * In situations where the system needs more memory it may kill paused
     * processes to reclaim resources. Because of this, you should be sure that all of your
     * state is saved by the time you return from this function. 
     * 
     * If an Activity is killed following this callback being invoked, then the next time 
     * it is shown the user will be presented with a "restart" visual state (onCreate(Bundle) 
     * and onStart() will be called in that case) using the state you stored here.
     * 
     * @see #onStop()
     * @see #onSaveInstanceState(Bundle)
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // The WebView and cookie sync are paused. Resumed turns false, which handleLoadError
        // checks before showing its dialog.
        invokeWebViewMethod("onPause");        
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a pending geolocation prompt consumes this result. Other request codes, or a result
        // arriving after the callback was cleared, go to the superclass.
        if (requestCode == REQUEST_FINE_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            // Allow becomes true only if every entry is granted; {GRANTED, DENIED} ends false at
            // the second entry. An empty array, as in an interrupted request, also leaves it
            // false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                    allow = true;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            // Both fields are cleared so a later result with the same code falls through to super
            // instead of answering this callback again.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause() for your activity 
     * to start interacting with the user. This is a good place to begin animations, open exclusive-access devices 
     * (such as the camera), etc. 
     * 
     * Keep in mind that onResume() is not the best indicator that your activity is visible to 
     * the user; a system window such as the keyguard may be in front. Use onWindowFocusChanged(boolean) 
     * to know for certain that your activity is visible to the user (for example, to resume 
     * a game). 
     * 
     * @see #onRestoreInstanceState(android.os.Bundle) 
     * @see #onRestart() 
     * @see #onPause()
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        invokeWebViewMethod("onResume");        
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that 
     * the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle). 
     * 
     * The Bundle will be passed to onCreate(Bundle) and also onRestoreInstanceState(Bundle). 
     * 
     * This method is called before an activity may be killed so that when it comes back some time 
     * in the future it can restore its state. This process of writing down the current per-instance 
     * state of your application is called "dehydration".
     * 
     * For example, if activity B is launched in front of activity A,
     * this callback will be invoked on A a activity A is killed. The next time the user
     * returns to activity A, the state saved here will be
     * given back to onCreate(Bundle) or onRestoreInstanceState(Bundle).
     * 
     * @param outState Bundle in which to place your saved state.
     * @see #onCreate(Bundle)
     * @see #onRestoreInstanceState(Bundle)
     * @see #onPause()
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This bundle is what onCreate passes to restoreState when no navigation page is given.
        webView.saveState(outState);
    }

	/**
	 * Called when the activity is becoming visible to the user. The counterpart to onStop().
	 * 
	 * @see #onResume()
	 * @see #onStop()
	 */
    @Override
    protected void onStart() {
          super.onStart();
    }

	/**
	 * Called when the activity is no longer visible to the user, because another activity has been resumed
	 * on top of this activity or this activity is about to be destroyed.
	 * 
	 * The counterpart to onStart()
	 * 
	 * @see #onResume()
	 * @see #onStart()
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	}

}
