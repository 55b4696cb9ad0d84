/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a URL from a string resource, and keeps the refresh menu item, cookie syncing
 * and WebView lifecycle in step with page loading. The chrome client answers storage-quota and
 * geolocation prompts, linking the WebView's geolocation callback to the runtime permission
 * request through two pending fields that onRequestPermissionsResult consumes. The view client
 * sends each navigation through handleUrl, which hands special schemes and non-web links to other
 * apps and lets ordinary web URLs load in place. A load error on the current page replaces it with
 * about:blank and, while the screen is resumed, offers a retry dialog.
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

public class Custompage280001 extends MivorioActivity {
	/**
	 * Requested together with request code 1, the only code onRequestPermissionsResult handles
	 * itself.
	 */
	private static String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_COARSE_LOCATION};  

	/**
	 * -1 means not yet resolved; onCreate resolves it only in that case, so a value already set is
	 * kept.
	 */
	int themeId = -1;
	/**
	 * Last non-blank URL the WebView started; refresh and retry reload it, and errors count only
	 * when they concern this URL.
	 */
	private String currentUrl;
	private int pendingRequestCode = -1;
	/**
	 * When true, handleUrl sends any non-web URI it has no dedicated branch for to an external
	 * app; sms and smsto get their own branch only when this is false.
	 */
	private boolean externalSchemes = true;
    /**
     * Tracked from page start to finish so a menu created mid-load can still show the progress
     * view.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;    
    /**
     * Held between the geolocation prompt and the permission result; both this and the origin must
     * be non-null for the result to be delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True only between onResume and onPause; gates the no-connection dialog.
     */
    private boolean resumed;
    
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	MenuItem refreshItem;
    WebView webView;

    // Calls a no-argument WebView method by name; failures are ignored.
    private void invokeWebViewMethod(String methodName) {
        // Lifecycle calls made before onCreate has found the WebView do nothing.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
    	// Reachability of the parent is delegated to the shared ThemeChecker with the "material"
    	// key.
    	return helper.check(this, "material");
    }
    
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Custompage280001_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
    	return "Custom Page";
    }
    
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        if (themeId==-1) themeId = ThemeResolver.resolve(this);
        setToolbarTitle(R.string.Custompage280001_activity_title);   
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is enabled in the settings only under the same flag the chrome client checks
        // before prompting.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT>7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// Downloads go to whatever app can view the URL with its MIME type; if none
				// exists, the URL is opened through IntentHelper.openUrl instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri downloadUri = Uri.parse(url);
				i.setDataAndType(downloadUri, mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
    		// A missing extra yields null, which the check below treats like an empty page.
    		page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
    	if (page!=null && !page.equals("")) {    		
            String url = "file:///android_asset/" + "Custompage280001" + page;
            webView.loadUrl(url);            
    	} else {
	        if (savedInstanceState!=null) {
	        	// Restores the back/forward list that onSaveInstanceState wrote into the bundle.
	        	webView.restoreState(savedInstanceState);
	        } else {
	        	webView.loadUrl(getString(R.string.Custompage280001_webview_content));
	        }      
		}  
		// onDelayedAdLoad repeats this same load into the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);		
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	refreshItem = menu.findItem(R.id.refresh);
    	// If a page load began before the menu existed, the spinner is applied now.
    	if (loading) startRefreshAnimation();
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();    	
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when no earlier page remains does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView!=null) {
				// Reloading currentUrl rather than the shown page means that after an error has
				// replaced the page with about:blank, refresh retries the failed page; reload is
				// used only when no page has started yet.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			break;

        default:
        	return super.onOptionsItemSelected(item);
		}
		return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection, cookie sync stops, and clearing resumed keeps error
        // dialogs from appearing while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	boolean granted = false;
        // Only request code 1 with a parked geolocation callback is handled here; everything else
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback!=null && pendingGeoOrigin!=null) {
        	// An empty result array counts as denied, and a single denied permission denies the
        	// whole request.
        	if (grantResults.length > 0) {  
        		granted = true;
        		for (int i : grantResults) {
        			if (i!=PackageManager.PERMISSION_GRANTED) {
        				granted = false;
        				break;
        			}
        		}
        	}
            // Answered with retain false, so the WebView asks again next time; clearing both
            // fields keeps a later result from answering the same callback twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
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
    
    protected final void startRefreshAnimation() {
        // The spinner layout replaces the refresh icon until onPageFinished sets the action view
        // back to null.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
    
	private final class PageChromeClient extends WebChromeClient {
		public PageChromeClient() {
			super();
		}

		@Override
		public void onExceededDatabaseQuota(
				String url, 
				String databaseIdentifier, 
				long quota, 
				long estimatedDatabaseSize,
				long totalQuota, 
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}  
		
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	// When geolocation is off, every origin is refused at once and the refusal is not
	    	// remembered.
	    	if (!geolocationEnabled) {
	    		callback.invoke(origin, false, false);
	    	} else {
		        // The origin is allowed at once only when fine and coarse location are both
		        // already granted; otherwise the callback and origin are parked until the user
		        // answers.
		        if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280001.this,  
		                Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
		                || android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280001.this,  
		                        Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
		        	pendingGeoCallback = callback;
		        	pendingGeoOrigin = origin;
		            // If either permission needs a rationale, a dialog explains first: OK requests
		            // the permissions, while Cancel or dismissing the dialog denies the origin.
		            if (ActivityCompat.shouldShowRequestPermissionRationale(
		                    Custompage280001.this,
		                    Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
		                            Custompage280001.this,
		                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
		            	String msg = getString(R.string.location_permission_request);
		    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					switch (which){
		    					case DialogInterface.BUTTON_POSITIVE:
					            	ActivityCompat.requestPermissions(Custompage280001.this, PERMISSIONS_LOCATION, 
					            			1);					            	
		    						break;

		    					case DialogInterface.BUTTON_NEGATIVE:
					            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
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

		    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280001.this)
		    				.setMessage(msg)
		    				.setPositiveButton(android.R.string.ok, dialogClickListener)
		    				.setNegativeButton(android.R.string.cancel, dialogClickListener)
		    				.setOnCancelListener(cancelListener);
		    			builder.create().show();
		            } else {
		            	// Without a rationale the permissions are requested directly, and the
		            	// answer arrives in onRequestPermissionsResult.
		            	ActivityCompat.requestPermissions(Custompage280001.this, PERMISSIONS_LOCATION, 
			            	1);
		            }
		        } else {
		            callback.invoke(origin, true, false);
		        }
	    	}
	    }
	}
	
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or left to load; when the WebView navigates to about:blank, handleUrl
		 * replays it.
		 */
		String lastUrl = ""; 
		
		public PageWebViewClient() {			
		}
		
		/**
		 * Records the URI before trying, returns true only when an activity started, and shows a
		 * generic toast on any failure.
		 */
		private boolean launchIntent(Uri uri, String type) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, type);
				startActivity(i);
				result = true;
			} catch (Exception e) {
		    	Toast.makeText(
		    			getApplicationContext(), 
		    			R.string.no_app_found_to_open_url, 
		    			Toast.LENGTH_SHORT
		    	).show();
			}
			return result;
		}
		

		/**
		 * Same pattern with a plain action intent; the failure toast appears only when a nonzero
		 * string resource is given.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackR) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				result = true;
			} catch (Exception e) {
				if (fallbackR!=0) {
			    	Toast.makeText(
			    			getApplicationContext(), 
			    			fallbackR, 
			    			Toast.LENGTH_SHORT
			    	).show();
				}
			}
			return result;
		}
		
		/**
		 * Returns true when the URI is consumed and the WebView must not load it, false to let the
		 * WebView load it; branches are tried in order and the first match wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {			
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			// App links are always consumed, whether or not IntentHelper managed to open them; a
			// failure shows the display URL in a toast.
			if (UriChecks.isAppLink(uri)) {
				boolean opened = IntentHelper.openAppLink(Custompage280001.this, uri);							
				if (!opened) {
			    	Toast.makeText(
			    			getApplicationContext(), 
			    			getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), 
			    			Toast.LENGTH_SHORT
			    	).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String action = Intent.ACTION_DIAL;
				// The dial action opens the dialer with the number filled in.
				Uri phoneUri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
				launchIntentWithFallback(action, phoneUri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriConverter.convert(uri, 5432);
				launchIntent(smsUri, scheme);
				return true;					
			} else if ("mailto".equals(scheme)) {
				String action = Intent.ACTION_VIEW;
				Uri mailUri = UriConverter.convert(uri, 5418);
				launchIntentWithFallback(action, mailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				String action = Intent.ACTION_VIEW;
				Uri geoUri = UriConverter.convert(uri, 5418);
				launchIntentWithFallback(action, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				String action = Intent.ACTION_VIEW;
				Uri marketUri = UriConverter.convert(uri, 5432);
				launchIntentWithFallback(action, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}  else if ("vnd.youtube".equals(scheme)) {
				String action = Intent.ACTION_VIEW;
				Uri ytUri = UriConverter.convert(uri, 5383);
				launchIntentWithFallback(action, ytUri, R.string.no_app_found_to_open_url);
				return true;				
			} else if (externalSchemes) {				
				Uri customUri = null;
				String customUriString = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}					
					customUri = UriConverter.toExternalUri(uri);
					customUriString = customUri.toString();
					try {
				        try {
							// A missing handler only shows a toast; the URI still counts as
							// consumed.
							IntentHelper.openUrl(view.getContext(), customUriString);						
						} catch (ActivityNotFoundException e) {
					    	Toast.makeText(
					    			getApplicationContext(), 
					    			R.string.no_app_found_to_open_url, 
					    			Toast.LENGTH_SHORT
					    	).show();
						}
						lastUrl = customUriString;
						return true;
					} catch (Exception e) {
					}					
				} catch (Exception e) {
				} 
				// Reached only when conversion or opening threw.
				if (UriChecks.isWebUri(uri)) {
			    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else {
		        	if (customUri!=null) {
				    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(customUri)), Toast.LENGTH_SHORT).show();
		        		lastUrl = customUriString;
		        		return true;
		        	} else {
				    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
		        	}
		        	// not launched, so we fall through to lastUrl = uriString
				}
				lastUrl = uriString;
				return true;				
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;				
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// A blank page replays lastUrl: a URI with one of the listed schemes goes back
				// through handleUrl (a mailto link through the mailto branch, for example), and
				// anything else is loaded into the WebView.
				uri = Uri.parse(lastUrl);
				String lastScheme = null;				
				boolean isCustom = false;
				if (uri!=null) {
					lastScheme = uri.getScheme();
					isCustom = 
							"mivorio".equals(lastScheme) 
							|| "tel".equals(lastScheme) 
							|| "mailto".equals(lastScheme) 
							|| "geo".equals(lastScheme) 
							|| "market".equals(lastScheme) 
							|| "vnd.youtube".equals(lastScheme) 
							|| "sms".equals(lastScheme) 
							|| "smsto".equals(lastScheme);
				}			
				if (isCustom) {
					handleUrl(view, uri);
				} else {
			   		view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URI loads in the WebView and is remembered.
				lastUrl = uriString;
				return false;
			}
		}
		
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
        	// Errors for sub-resources or other URLs are ignored; only a failure of the page in
        	// currentUrl stops loading and offers the dialog.
        	if (currentUrl!=null && currentUrl.equals(failingUrl)) {
	            view.loadUrl("about:blank");                // stop loading
	            // first check that we haven't been deactivated

				if (resumed && !Custompage280001.this.isFinishing()) {
		            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280001.this);
		            builder.setTitle("No Internet connection");
		            builder.setMessage("Please check your connection and try again.");
		            DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
	                        // currentUrl still holds the failed page because onPageStarted never
	                        // records about:blank.
	                        if (currentUrl != null) view.loadUrl(currentUrl);
						}
		            };
		            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		            };
		            builder.setPositiveButton("Retry", retry);
		            builder.setNegativeButton("Cancel", cancel);
		            android.support.v7.app.AlertDialog alert = builder.create();
		            alert.show();
				}
			}
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, removes the spinner and pushes cookies to storage.
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            CookieSyncManager.getInstance().sync();
            // Landing on the blank page empties the history, so Back then leaves the screen
            // instead of returning to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }            
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// about:blank is never recorded, so refresh and retry keep the page that failed.
        	if (!url.equals("about:blank")) currentUrl = url;
            loading = true;
            startRefreshAnimation();
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	showNoConnectionDialog(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        	int errorCode = error.getErrorCode();
	    	// The newer error callback reaches the same dialog, using the request's URL as the
	    	// failing URL.
	    	showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// Both overrides of shouldOverrideUrlLoading send the URI through handleUrl.
        	Uri uri = request.getUrl();
        	return handleUrl(view, uri);
        }
        
        @SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
        	if (url==null || url.equals("")) {
                lastUrl = url;
                return true;
        	} else {
        		Uri uri = Uri.parse(url);
        		return handleUrl(view, uri);
        	}
        }
	}
}
