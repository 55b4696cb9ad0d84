/*
 * An activity that shows one page in a WebView, with a toolbar, a refresh menu item and a content
 * ad. onCreate sets up the WebView and attaches two clients. ChromeClient handles storage quota
 * and geolocation prompts. PageViewClient decides which URLs load in the view and which go to
 * other apps through intents, and it shows a retry dialog when the current page fails to load. A
 * geolocation prompt waiting on a runtime permission is parked in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it, and pageUrl, loading and resumed are shared between the
 * client callbacks and the lifecycle and menu methods.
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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

public class Custompage279863 extends MivorioActivity {
    /**
     * -1 marks the id as unresolved, so onCreate fills it from ThemeResolver only when no other
     * value was set.
     */
    int parentId = -1;

	private final class ChromeClient extends WebChromeClient {
        
        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
			long currentQuota, long estimatedSize, long totalUsedQuota, 
			WebStorage.QuotaUpdater quotaUpdater) {
			  
			// The new quota is twice the page's estimate, for example an estimate of 5 MB grants
			// 10 MB; the current and total quotas are ignored.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {            
			// With geolocation turned off the origin is denied at once, and the false retain flag
			// means the page may ask again later.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);					
			} else {
				// Both fine and coarse location must already be granted to allow the origin
				// without asking the user.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279863.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					 android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279863.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {    
					// The callback and origin are stored because the answer arrives later, from
					// the dialog listeners or onRequestPermissionsResult; only one pending prompt
					// is held, and a newer one overwrites it.
					geoCallback = callback;
					geoOrigin = origin;
					
					// The explanatory dialog is shown only when the system reports that a
					// rationale is due for either permission; otherwise the request goes straight
					// out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279863.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						 ActivityCompat.shouldShowRequestPermissionRationale(Custompage279863.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = Custompage279863.this.getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the code onRequestPermissionsResult
										// checks before answering the stored callback.
										ActivityCompat.requestPermissions(Custompage279863.this, locationPermissions, 1);
										break;
								}
							}
						};
						
						// Dismissing the dialog without a button denies the origin, so the page is
						// not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279863.this);
						builder.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							// Create the AlertDialog
							.create().show();
					} else {
						 ActivityCompat.requestPermissions(Custompage279863.this, locationPermissions, 1);
					}
				}
			};      
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a stored callback and origin is handled here; every other result goes
		// to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean success = false;
			
			// An empty result array counts as a denial, and any single non-granted entry fails the
			// whole request, for example [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				success = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}
			
			geoCallback.invoke(geoOrigin, success, false);
			// Clearing the stored pair stops a later result from answering a prompt that has
			// already been answered.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Fine then coarse; the same array is used by both permission requests in ChromeClient.
	 */
	private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
    private final class PageViewClient extends WebViewClient {
		
		/**
		 * Holds the last URL routed by handleUrl, startIntent or openIntentForUri; an about:blank
		 * navigation uses it to replay the previous target.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true when the navigation is consumed, so the WebView does not load it, and false
		 * to let the WebView load it. The checks run in order: app links, tel, sms, mailto, geo,
		 * market and vnd.youtube, then external-link mode, then the asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage279863.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is recorded even when opening the app link failed.
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				if (!startIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available)) {
				}
				return true;
			}
			
			// When handleExternalLinks is true, sms and smsto skip this branch and reach the
			// external-link block below.
			if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				if (!startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured)) {
				}
				return true; 
			} 
			
			if ("geo".equals(scheme)) {
				if (!startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location)) {
				}
				return true;
			} 
			
			if ("market".equals(scheme)) { 
				if (!startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link)) {
				}
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) { 
				// View youtube link in youtube app
				if (!startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url)) {
				}
				return true;
			}
		
			// In this mode web URIs stay in the WebView and other URIs are converted with
			// UriConverter.toExternalUri and opened elsewhere. Every path in this block returns,
			// so the asset and about:blank checks below run only when handleExternalLinks is
			// false.
			if (handleExternalLinks) {
				// Try to convert a normal url to an app url
				String appUriString = null;
				Uri appUri = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					appUri = UriConverter.toExternalUri(uri);
					appUriString = appUri.toString();
					
					try {
						// A missing target app is caught here, so the URL still counts as handled
						// and is recorded as lastUrl.
						IntentHelper.openUrl(view.getContext(), appUriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = appUriString;
					return true;
				} catch (Exception ex) {
					// Fall through to the fallback code below
				}
				// Reached when the conversion or the open throws anything other than
				// ActivityNotFoundException. A non-null appUri means the conversion worked, so the
				// toast names the converted URI instead of the original.
				if (UriChecks.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else {
					if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUriString;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriString;
				return true;
			}

			// The asset webkit folder itself is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			}
			
			// about:blank replays lastUrl. If its scheme is one routed to an external app, it goes
			// through handleUrl again, for example a stored mailto URI starts the mail intent once
			// more; any other URL is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean processed;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					processed = "mivorio".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);
				} else {
					processed = false;
				}
				
				if (processed) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			lastUrl = uriString;
			return false;
		}
		
		/**
		 * Builds the intent with IntentHelper.createIntent; any exception, not only a missing
		 * activity, becomes a toast and a false result.
		 */
		private boolean openIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try{
				 Intent intent = IntentHelper.createIntent(uri, scheme);
				 startActivity(intent);
				 return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Errors for URLs other than the current pageUrl are ignored, for example a failed
		 * sub-resource. The page is blanked, and the dialog is shown only while the activity is
		 * resumed and not finishing.
		 */
		private void showConnectionError(final WebView view, final String url) {
			if (pageUrl == null || !pageUrl.equals(url)) return;
			// onPageStarted does not store about:blank in pageUrl, so Retry and refresh still have
			// the failed URL.
			view.loadUrl("about:blank");
			if (!resumed || isFinishing()) return;
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279863.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					if (pageUrl != null) view.loadUrl(pageUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		            dialog.dismiss();
		        }
		    });
			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();
		}
	
        @Override
        public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and removes the spinner that updateRefreshItem put on the
			// refresh item.
			loading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// Clearing the history once the blank page finishes means onKeyDown's canGoBack no
			// longer steps back through the WebView from it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

        }
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out of pageUrl so that the real page survives the error
			// blanking.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}			
			loading = true;
			updateRefreshItem();
        }
		
		/**
		 * Records lastUrl before starting the activity; a failureMsg of 0 suppresses the toast on
		 * failure.
		 */
		private boolean startIntent(String intentName, Uri uri, int failureMsg) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentName, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMsg != 0)
					Toast.makeText(getApplicationContext(), failureMsg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
        
        /**
         * Used on API 24 and later; the string overload below does the same after its empty check.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * Pre-API 23 error callback; both overloads leave filtering by URL to showConnectionError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			rerr.getErrorCode();
			showConnectionError(view, req.getUrl().toString());
		}
    }
	
	/**
	 * Shared by every instance; it only backs isParentReachable.
	 */
	private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last non-blank URL whose load started; used by refresh and by the retry dialog.
	 */
	private String pageUrl;
	/**
	 * True between onResume and onPause; it gates the connection error dialog.
	 */
	private boolean resumed;
	private int pendingRequestCode = -1;
	/**
	 * true by default, which sends the handleUrl routing through the external-link block.
	 */
	private boolean handleExternalLinks = true;
	private boolean loading = false;
	/**
	 * false by default, so setGeolocationEnabled is not called and geolocation prompts are denied
	 * unless this changes.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives zoom support, the built-in zoom controls, overview mode and the wide viewport
	 * together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return themeHelper.check(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (parentId == -1) {
			parentId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Custompage279863_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl, so the first navigation is already routed
		// and reported.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that can view its MIME type; if none exists, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new android.webkit.DownloadListener() {
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException e) {
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}
			});

		String pagePart = "";
		Intent intent = getIntent(); 
		if (intent != null) {
			pagePart = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if (pagePart == null || pagePart.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String url = getString(R.string.Custompage279863_webview_content);
				webView.loadUrl(url);
			}
		} else {
			String target = "file:///android_asset/Custompage279863" + pagePart; 			
			webView.loadUrl(target);
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// WebView.onResume is called by name through reflection; a missing method or a failed call
		// is silently ignored.
		invokeWebViewMethod("onResume");
		
        CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass teardown.
		webView.destroy();
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		
		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved state is read back in onCreate only when no navigation extra is present.
		webView.saveState(outState);
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be created after a load has begun, so the spinner is set here if the
		// loading flag is already up.
		if (loading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected final void updateRefreshItem() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem  item) {
		switch (item.getItemId()) {
            case R.id.refresh:
				if (webView != null) {
					if (pageUrl != null) {
						// pageUrl is loaded rather than calling reload, so after an error has
						// blanked the view the failed page is requested again.
						webView.loadUrl (pageUrl);
					} else {
						webView.reload();
					}
				}
				return true;
            default:
				return super.onOptionsItemSelected(item);
        }
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and falls back to the activity's default handling
        // only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads into the same ad container that onCreate filled.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279863_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
}
