/*
 * Shows one page in a WebView inside the activity. onCreate configures the WebView (JavaScript,
 * storage, cookies, zoom, downloads) and loads a page chosen from an intent extra, saved state or
 * a string resource. Every navigation goes through CustomWebViewClient, which keeps known non-web
 * schemes out of the WebView and hands them to other apps by intent. CustomWebChromeClient answers
 * storage-quota and geolocation prompts. Both clients share activity fields: currentUrl and
 * loading drive the refresh item and error retries, resumed gates the error dialog, and the
 * pending geolocation fields carry one prompt across the runtime permission request to
 * onRequestPermissionsResult.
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
import java.lang.reflect.Method;

public class Custompage280019 extends MivorioActivity {
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from ThemeResolver only while it is
	 * still -1, so any other value set before onCreate is kept.
	 */
	int adUnitId = -1; 
	WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the last URL whose load started, except about:blank. The refresh item and the Retry
     * button reload it, and showConnectionErrorDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * Set in onResume and cleared in onPause. The connection error dialog is built only while it
     * is true, so no dialog is shown for an activity that is not in the foreground.
     */
    private boolean resumed;
    private int cachedNavigationId = -1;
    /**
     * When true, URLs with unrecognised schemes are converted and sent to IntentHelper. When
     * false, sms and smsto get their own branch, and other URLs fall through to the asset and
     * about:blank checks in handleUrlOverride.
     */
    private boolean customSchemeHandling = true;
    // this is needed to avoid showing 'reload' icon on the first pageload
    private boolean loading = false;
    // this is needed to understand whether geolocation is enabled for this activity 
    private boolean geolocationEnabled = false;
    // this is needed to understand whether zoom is enabled for this activity
    private boolean zoomEnabled = true;
    // we have to store pending geolocation request between onGeolocationPermissionsShowPrompt and 
    // user granting this permission, because now the permission should be granted by user dynamically
    private GeolocationPermissions.Callback pendingGeolocationCallback = null;
    /**
     * Set together with pendingGeolocationCallback. onRequestPermissionsResult acts only when both
     * fields are non-null.
     */
    private String pendingGeolocationOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the same code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of the activity.
     */
    private static ThemeChecker helper = new ThemeChecker();

    protected boolean isParentReachable() {
        // Whether the parent activity can be reached depends on ThemeChecker's "material" check
        // for this activity.
        return helper.check(this, "material");
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280019_activity_title);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Optional override to skip setting action bar backgrounds from AndroidManifest attributes.
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Optional override to enable/disable action bar
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }



    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(adUnitId == -1)
			adUnitId = ThemeResolver.resolve(this);
		
		setToolbarTitle(R.string.Custompage280019_activity_title);

		//COOKIES
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new CustomWebChromeClient());
        // Geolocation is turned on in WebView settings only when the field allows it. The chrome
        // client checks the same field again before it grants anything.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath(
				"/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie settings exist only from Lollipop (API 21)
        // onward, so they are applied only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions above Eclair MR1.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// The four zoom-related settings all follow zoomEnabled. The on-screen zoom buttons stay
		// hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// The WebView does not save downloads itself. The URL and MIME type go to an ACTION_VIEW
		// intent, and IntentHelper.openUrl is the fallback when no activity can handle that
		// intent.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// If we can't view it, try opening the URL instead
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// navPage stays empty when there is no intent. getStringExtra can also return null, which
		// is why the check below tests for both null and empty.
		String navPage="";
		Intent intent = getIntent();
		if(intent!=null){
			navPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
		if(navPage!=null && !navPage.equals(""))
			webView.loadUrl("file:///android_asset/"+"Custompage280019"+navPage);
		else if(savedInstanceState!=null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Custompage280019_webview_content));
        
        // Loads the content ad into contentAdLayout. onDelayedAdLoad repeats this same call.
        AdLoader.loadAd(this, 
				   (LinearLayout)findViewById(R.id.contentAdLayout),
				   AdConfig.AdPlacement.CONTENT);
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so that page callbacks can swap its action view. If a page
        // started loading before the menu was first inflated, the spinner is applied here from the
        // loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
	}

    // We cannot always have the menu item since the menu is inflated the first time only when the users open it.
    // If the menu is opened later, refreshItem saved to the field using onCreateOptionsMenu, otherwise begin loading can
    // be called earlier and we cannot find the refresh menu item, so saving current state as well and using on onCreateOptionsMenu
    protected final void refreshMenuItem() {
        // refreshItem is null until the menu is inflated. In that case the call does nothing, and
        // onCreateOptionsMenu applies the spinner later from the loading flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.refresh:
	        // Refresh reloads currentUrl rather than the WebView's current entry, so after the
	        // error page (about:blank) it returns to the page that failed. reload() is used only
	        // when no page has started loading yet.
	        if(webView!=null){
	        	if(currentUrl!=null)
	        		webView.loadUrl(currentUrl);
	        	else
	        		webView.reload();
	        }
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first steps through WebView history. Only when there is no history left does the
	    // activity handle the key.
	    if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    private void invokeWebViewMethod(String methodName) {
        // this is kind working around if onPause / onResume methods are missing in the minimum SDK
        // for this purpose we are looking for these methods and invoking using reflection
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name and invokes it. Each of the
                // three reflective failures is caught and ignored, so a missing method leaves the
                // WebView unchanged.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            /* ignore since this is not critical */
            } catch (IllegalAccessException e) {
            /* ignore since this is not critical */
            } catch (InvocationTargetException e) {
            /* ignore since this is not critical */
            }
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This method handles only request code 1, and only while a geolocation prompt is pending.
        // Every other result goes to the superclass.
        if (requestCode != 1 || pendingGeolocationCallback == null || pendingGeolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // the location is allowed only if every requested permission was granted
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The answer is given with retain set to false, so the WebView does not remember the
        // decision for the origin. Both fields are then cleared, so a later result with code 1
        // goes to the superclass.
        pendingGeolocationCallback.invoke(pendingGeolocationOrigin, granted, false);
        pendingGeolocationCallback = null;
        pendingGeolocationOrigin = null;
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
		// The WebView's back/forward state goes into the same bundle that onCreate passes to
		// restoreState when no navigation extra is present.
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
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdLoader.loadAd(this, 
				   (LinearLayout)findViewById(R.id.contentAdLayout),
				   AdConfig.AdPlacement.CONTENT);
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, final long currentQuota, final long estimatedSize,
                final long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated size, no matter what the current quota or
            // total usage is. For example, an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // While geolocation is off for this activity, every prompt is denied at once.
            if (geolocationEnabled) {
                // The prompt is granted at once only when both fine and coarse location are
                // already granted.
                if (ContextCompat.checkSelfPermission(Custompage280019.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage280019.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are saved before asking, so the dialog buttons and
                    // onRequestPermissionsResult can answer this same prompt later.
                    pendingGeolocationCallback = callback;
                    pendingGeolocationOrigin = origin;
                    // If the system asks for a rationale for either permission, an OK/Cancel
                    // dialog explains first. OK sends the permission request; Cancel or dismissing
                    // the dialog denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280019.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage280019.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage280019.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage280019.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, onClickListener).
                                setNegativeButton(android.R.string.cancel, onClickListener).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeolocationCallback.invoke(pendingGeolocationOrigin, false, false);
                                    }
                                }).create().show();
                    } else {
                        // When no rationale is needed, the permissions are requested directly, and
                        // the answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Custompage280019.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class CustomWebViewClient extends WebViewClient {
    	/**
    	 * Holds the URL most recently routed through this client. The about:blank branch uses it
    	 * to replay or reload the previous target.
    	 */
    	String lastUrl = "";
    	/**
    	 * Stores uri in lastUrl before launching, so even a failed launch is remembered. On any
    	 * exception it shows the given message unless the resource id is 0, then returns false.
    	 * The callers shown here ignore the result.
    	 */
    	private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageRes) {
    		lastUrl = uri.toString();
            	try {
                    Intent intent = new Intent(action, uri);
            		startActivity(intent);
            	} catch (Exception e) {
            		if (fallbackMessageRes != 0) {
            			Toast.makeText(getApplicationContext(), fallbackMessageRes, Toast.LENGTH_SHORT).show();
            		}
            		return false;
            	}
           	return true;
    	}
    	
    	/**
    	 * Works like launchIntentWithFallback, but IntentHelper builds the intent from the URI and
    	 * scheme, and any failure shows the generic no-app message.
    	 */
    	private boolean launchExternalUri(Uri uri, String scheme){
    		lastUrl = uri.toString();
            	try {
            		Intent intent = IntentHelper.createIntent(uri, scheme);
                	startActivity(intent);
            	} catch (Exception e) {
                	Toast.makeText(getApplicationContext(), 
                			R.string.no_app_found_to_open_url, 
                			Toast.LENGTH_SHORT).show();
            		return false;
            	}
           	return true;
    	}
    	
    	/**
    	 * Returns true when the WebView must not load the URL itself, because it was handled
    	 * outside or redirected, and false to let it load. Branches are checked in order: app
    	 * links, tel, sms/smsto (only when customSchemeHandling is off), mailto, geo, market,
    	 * vnd.youtube, then the general case.
    	 */
    	private boolean handleUrlOverride(final WebView webView, Uri uri) {
    		String scheme = uri.getScheme();
    		String urlString = uri.toString();            	
    		if(UriChecks.isAppLink(uri)){
    			// App links are opened by IntentHelper. If that fails, only a toast is shown, and
    			// the WebView still does not load the link.
    			boolean success = IntentHelper.openAppLink(Custompage280019.this, uri);
                if (!success) {
                	Toast.makeText(getApplicationContext(), 
                			getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), 
                			Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
    			return true;
    		} else if ("tel".equals(scheme)) {
    			// A tel URI is converted to a dial URI and opened with ACTION_DIAL, which fills in
    			// the number in the dialer without placing a call.
    			launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
    			return true;
    		} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			launchExternalUri(UriConverter.convert(uri, 5432), scheme);
    			return true;
    		} else if ("mailto".equals(scheme)) {
    			launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
    			return true;
    		} else if ("geo".equals(scheme)) {
    			launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
    			return true;
    		} else if ("market".equals(scheme)) {
    			launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		} else if ("vnd.youtube".equals(scheme)) {
    			launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		} else {       			
    			// In this mode, web URIs stay in the WebView, and every other scheme is converted
    			// to an external URI and passed to IntentHelper.openUrl.
    			if (customSchemeHandling) {
    				Uri externalUri = null;
    				try {
    					if (UriChecks.isWebUri(uri)) {
    						// let the WebView load it
    						lastUrl = urlString;
    						return false;
    					} else {
    						// If the conversion throws, externalUri stays null, and the catch
    						// block uses that to choose which URI to show in the message.
    						externalUri = UriConverter.toExternalUri(uri);
    						urlString = externalUri.toString();
                            try {
                                IntentHelper.openUrl(webView.getContext(), urlString);
                            } catch (ActivityNotFoundException e) {
                            // no application can handle this intent
                                Toast.makeText(getApplicationContext(), 
                                               R.string.no_app_found_to_open_url, 
                                               Toast.LENGTH_SHORT).show();
                            }
    					}
                        lastUrl = urlString;
    					return true;
    				} catch (Exception e) {
    					// Any exception from the checks or the conversion ends up here. Every exit
    					// from this block returns true, so the WebView never loads the URL after a
    					// failure.
    					if (UriChecks.isWebUri(uri)) {
        		    		Toast.makeText(getApplicationContext(), 
        		    				getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), 
        		    				Toast.LENGTH_SHORT).show();       		
    					} else { 
	    		    		// externalUri is set only if conversion succeeded, so the message shows the
	    		    		// converted form when there is one and the original otherwise.
	    		    		if (externalUri != null) {
	        		    		Toast.makeText(getApplicationContext(), 
	        		    				getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)),
	        		    				Toast.LENGTH_SHORT).show();		    			
	        		    		lastUrl = urlString;
	    		    			return true;
	    		    		} else {
	        		    		Toast.makeText(getApplicationContext(), 
	        		    				getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), 
	        		    				Toast.LENGTH_SHORT).show();       		    			
	    		    		}
    					}
	    		    	lastUrl = urlString;
    		    		return true;
    				}
    			} else if ("file:///android_asset/webkit/".equals(urlString)) {
    				// weird url that may be started by plugins
    				return false;
    			} else if ("about:blank".equalsIgnoreCase(urlString)){
    				// about:blank is answered from the previous URL. If that URL used one of the
    				// listed schemes, it is routed through handleUrlOverride again; otherwise it
    				// is reloaded in the WebView. For example, a previous "tel:123" opens the
    				// dialer again, while a previous web page is simply reloaded.
    				Uri lasturi = Uri.parse(lastUrl);
    				String lastScheme = null;
    				boolean lastAppScheme = false;
    				if (lasturi!=null){
    					lastScheme = lasturi.getScheme();
    					lastAppScheme = "mivorio".equals(lastScheme) ||
    							"tel".equals(lastScheme)  ||
    							"mailto".equals(lastScheme) ||
    							"geo".equals(lastScheme) ||
    							"market".equals(lastScheme) ||
    							"vnd.youtube".equals(lastScheme) ||
    							"sms".equals(lastScheme) ||
    							"smsto".equals(lastScheme);   						
    				}
    				    				
    				if(lastAppScheme){
    					handleUrlOverride(webView, lasturi);
    					return true;
    				}else{
    					webView.loadUrl(lastUrl);
    					return true;
    				}

    			} else {
    				// Any other URL loads normally in the WebView and becomes lastUrl.
    				lastUrl = urlString;
    				return false;
    	        }
    		}         
    	}
    	
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        	// A null or empty URL is consumed: returning true means nothing is loaded.
        	if (url == null || url.equals("")){
        		lastUrl = url;
                    return true;
        	}
        	
    		// This is the older string-based callback. Both overrides send the parsed URI to
    		// handleUrlOverride.
    		Uri uri = Uri.parse(url);
    	    return handleUrlOverride(view, uri);	
        }
        
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // The request-based callback, used from API 24 onward, passes the request URI straight
            // through.
            Uri url = request.getUrl();
            return handleUrlOverride(view, url);
        }
		
		  @Override
		  public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			  return super.shouldInterceptRequest(view, url);
		  }
        
    	@Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
    		//don't cache about:blank
    		if (!url.equals("about:blank")){
    			currentUrl = url;
    		}
            // loading is set before refreshMenuItem, so a menu inflated later still shows the
            // spinner.
            loading = true;
            refreshMenuItem();
	   }

	    @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing the flag and removing the action view takes the spinner off the refresh
                // item.
                loading = false;
                if (refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
                }
                // Cookies are flushed to storage after every finished page.
                CookieSyncManager.getInstance().sync();
				//don't cache about:blank
				if(url.equals("about:blank")){
					// The blank error page is removed from history, so Back does not land on it.
					view.clearHistory();
				}
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy error callback. Both error callbacks pass the failing URL to the same
            // dialog logic.
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Only the request URL is passed on to the dialog.
            String requestedUrl = request.getUrl().toString();
            showConnectionErrorDialog(view, requestedUrl);
        }

        private void showConnectionErrorDialog(final WebView view, final String requestedUrl) {
            // if the user clicks on links while the initial page is loading, we will receive server not found error for the blank page and for the requested URL
            // in this case we ignore error for the blank page and showing alert for requested page
            if ((currentUrl != null && currentUrl.equals(requestedUrl))) {
                // The failed page is replaced with about:blank. onPageStarted does not store that
                // URL in currentUrl, so Retry still targets the failed address.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing.
                // Otherwise the error is handled by showing the blank page alone.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280019.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // currentUrl still holds the URL that failed, so Retry loads it
                                // again.
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }
	}
}
