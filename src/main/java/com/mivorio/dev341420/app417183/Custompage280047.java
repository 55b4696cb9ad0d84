/*
 * Hosts a WebView page that loads a bundled asset page named by an intent extra, a saved
 * back/forward state, or a URL from string resources. PageWebViewClient decides per link whether
 * the WebView loads it or an intent sends it to another app, and replaces a failed main page with
 * a retry dialog. PageChromeClient runs the location permission flow, which ends in
 * onRequestPermissionsResult. The clients and the activity share currentUrl, pageLoading and
 * resumed, which drive retry, refresh and the progress indicator in the options menu.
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

public class Custompage280047 extends MivorioActivity {
	/**
	 * Both location permissions are requested together with request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Pending WebView geolocation callback and its origin, kept while a runtime permission request
	 * is outstanding and cleared once the answer is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	WebView webView;
    /**
     * -1 marks the key as not yet resolved, so onCreate resolves it only once per instance.
     */
    int cacheKey = -1;
    /**
     * Main page most recently started, other than about:blank; used to match load errors, to retry
     * and to refresh.
     */
    private String currentUrl;
    private int unusedIndex = -1;
    /**
     * While true, the sms/smsto branch of handleUrlOverride is skipped and the generic
     * external-URI branch handles every remaining URI.
     */
    private boolean handleExternalSchemes = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; decides whether the refresh item shows a
	 * progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	/**
	 * Null until onCreateOptionsMenu runs, so updateRefreshItem must tolerate its absence.
	 */
	MenuItem refreshMenuItem;
	
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	
	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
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

	/**
	 * Looks up a public no-argument WebView method by name and calls it reflectively; a missing
	 * method or an exception from the call is swallowed, so lifecycle hooks carry on either way.
	 */
	private void invokeWebViewMethod(String name) {
		try {
			if (webView != null) {
				WebView.class.getMethod(name).invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
	/**
	 * Swaps the refresh item's action view to the progress layout while a page loads and back to
	 * the plain item afterwards; does nothing before the menu exists.
	 */
	protected final void updateRefreshItem() {
		final MenuItem refreshMenuItem = this.refreshMenuItem;
		if (refreshMenuItem != null) {
			if (pageLoading) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			} else {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
		}
	}

    protected boolean isToolbarEnabled ()
    {
        return true;
    }

	@Override
	protected void setContentView () {
        this.setContentView(R.layout.webview_main);
    }

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown runs.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView and cookie syncing; clearing resumed stops load errors from opening
		// dialogs while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only answers a pending geolocation prompt; other request codes, or code 1 with nothing
		// pending, go to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;
			// An empty result array, as on an interrupted request, counts as denied; any single
			// denial also denies, e.g. [GRANTED, DENIED] gives false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			} else {
				allGranted = false;
			}
			// Passes retain=false so the WebView asks again next time; the pair is then cleared so
			// the same callback is not answered twice.
			geoCallback.invoke(geoOrigin, allGranted, false);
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
		
		resumed = true;
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (cacheKey == -1) {
			cacheKey = ThemeResolver.resolve(this);
		}
	
		setToolbarTitle(R.string.Custompage280047_activity_title);
		// The CookieSyncManager instance must exist before onResume and onPause call getInstance,
		// which both run after onCreate.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places WebView databases under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21+ mixed HTTP/HTTPS content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are offered to another app as ACTION_VIEW with the server's MIME type; if no
		// app matches, the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Custompage280047.this.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

        String pageName = "";
        Intent intent = this.getIntent();
        if (intent != null) pageName = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        
		if (pageName != null && !pageName.equals("")) {
			webView.loadUrl("file:///android_asset/Custompage280047" + pageName);
		} else {
			// Without a page extra, a recreated activity restores WebView history saved in
			// onSaveInstanceState, and a fresh one loads the configured URL.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(this.getString(R.string.Custompage280047_webview_content));
			}
		}
		
        // The content ad is requested here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280047_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history for onCreate, which uses it only when no page extra is present.
		webView.saveState(outState);
	}

	/**
	 * Routes navigations through handleUrlOverride, tracks the current page and loading state, and
	 * turns a failed main-page load into about:blank plus a retry dialog.
	 */
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL seen by handleUrlOverride; replayed when the WebView is sent to about:blank.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed by returning true, so the WebView loads
			// nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(view, uri);
			}
			
			return true;
		}
		
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24+ overload goes through the same handler as the string overload.
            return handleUrlOverride(view, request.getUrl());
        }
		
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads share handleLoadError so old and new WebView versions behave
            // alike.
            handleLoadError(view, request.getUrl().toString());
        }
        
        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }
        
        private void handleLoadError(final WebView view, String failingUrl)
        {
			// Only a failure of the main page in currentUrl is handled; failed sub-resources with
			// other URLs are ignored.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");

				// Skips the dialog when the activity is in the background or finishing, since a
				// dialog needs a live window.
				if (resumed && !Custompage280047.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage280047.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 // Retry works because onPageStarted never stores about:blank, so
							 // currentUrl still names the page that failed.
							 if (currentUrl != null) {
								 view.loadUrl(currentUrl);
							 }
						 }
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
					});
					
					alertBuilder.create().show();
				}
			}
        }
		
		/**
		 * Returns true when it handled the URI itself (another app, a toast, or a replay) and
		 * false to let the WebView load it. Branch order matters: app links, then specific
		 * schemes, then the generic branch, which returns on every path when handleExternalSchemes
		 * is true, so the asset and about:blank checks are reached only when it is false.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {
			Intent intent;
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280047.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in; any failure to start it
				// shows a toast and the URI is still consumed.
				Uri callUri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
				lastUrl = callUri.toString();
				try {
					intent = new Intent(Intent.ACTION_DIAL, callUri);
					startActivity(intent);
				} catch (Exception ex) {
					if (R.string.dialer_not_available != 0) {
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			} else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriConverter.convert(uri, 5432);
				lastUrl = smsUri.toString();
				try {
					startActivity(IntentHelper.createIntent(smsUri, scheme));
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri emailUri = UriConverter.convert(uri, 5418);
				lastUrl = emailUri.toString();
				try {
					intent = new Intent(Intent.ACTION_VIEW, emailUri);
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			} else if ("geo".equals(scheme)) {
				Uri geoUri = UriConverter.convert(uri, 5418);
				lastUrl = geoUri.toString();
				try {
					intent = new Intent(Intent.ACTION_VIEW, geoUri);
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_map_location, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			} else if ("market".equals(scheme)) {
				Uri marketUri = UriConverter.convert(uri, 5432);
				lastUrl = marketUri.toString();
				try {
					intent = new Intent(Intent.ACTION_VIEW, marketUri);
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri youtubeUri = UriConverter.convert(uri, 5383);
				lastUrl = youtubeUri.toString();
				try {
					intent = new Intent(Intent.ACTION_VIEW, youtubeUri);
					startActivity(intent);
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				
				return true;
			} else if (handleExternalSchemes) {
				Uri externalUri = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					externalUri = UriConverter.toExternalUri(uri);
					lastUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUri.toString());
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					return true;
				} catch (Exception ex) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastTriedUri = Uri.parse(lastUrl);
				if ((lastTriedUri != null) && ("mivorio".equals(lastTriedUri.getScheme()) || "tel".equals(lastTriedUri.getScheme()) || "mailto".equals(lastTriedUri.getScheme()) || "geo".equals(lastTriedUri.getScheme())
							|| "market".equals(lastTriedUri.getScheme()) || "vnd.youtube".equals(lastTriedUri.getScheme())  || "sms".equals(lastTriedUri.getScheme()) || "smsto".equals(lastTriedUri.getScheme()))) {
					handleUrlOverride(view, lastTriedUri);
				} else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			}
			
			// Unmatched URIs are recorded and loaded by the WebView.
			lastUrl = uriString;
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and flushes cookies; after about:blank the history is
			// cleared so back navigation cannot step onto the blank error page.
			pageLoading = false;
			updateRefreshItem();
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not stored so retry and refresh still target the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			pageLoading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
		
	/**
	 * Answers WebView geolocation prompts: denied when geolocation is off, allowed when both
	 * permissions are held, otherwise deferred until the runtime permission request returns.
	 */
	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280047.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280047.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					// When Android asks for a rationale, a dialog explains first; OK requests the
					// permissions and Cancel or dismissal denies.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280047.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage280047.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// The answer arrives in onRequestPermissionsResult
											// under request code 1.
											ActivityCompat.requestPermissions(Custompage280047.this, locationPermissions, 1);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											geoCallback.invoke(geoOrigin, false, false);
											break;
										}
									}
								};
						new android.support.v7.app.AlertDialog.Builder(Custompage280047.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										geoCallback.invoke(geoOrigin, false, false);
									}
								}).create().show();
					} else {
						ActivityCompat.requestPermissions(Custompage280047.this, locationPermissions, 1);
					}
				} else {
					// Granted with retain=false, so later prompts are checked again.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			long suggestedQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(suggestedQuota);
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and falls through to the activity only when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
        refreshMenuItem = menu.findItem(R.id.refresh);
        
		// A page that began loading before the menu existed gets its progress view now.
		if (pageLoading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.refresh:
			{
				// Reload the current URL
				if (webView != null) {
					// Loads currentUrl rather than calling reload, because after an error the
					// WebView is showing about:blank; reload is used only when no page has started
					// yet.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			}

            default:
			{
				return super.onOptionsItemSelected(item);
			}
        }
	}
}
