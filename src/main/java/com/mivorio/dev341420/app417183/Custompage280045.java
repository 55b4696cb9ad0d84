/*
 * Hosts one WebView screen that loads an asset page named by an intent extra, a restored saved
 * state, or a default URL from resources. A WebViewClient subclass routes each navigation. App
 * links and dial, mail, map, store and video URIs go to other activities, as do SMS URIs when
 * external handling is off, while web URIs stay in the view. It records the last routed URL in
 * lastUrl so a later about:blank navigation can replay it. A WebChromeClient subclass answers
 * geolocation prompts, parking the callback and origin in activity fields until the permission
 * result or rationale dialog answers them. Page callbacks share pageLoading and refreshItem with
 * the options menu to show or clear a progress spinner.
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

public class Custompage280045 extends MivorioActivity {
	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
	 * -1.
	 */
	int adUnitId = -1;
	/**
	 * Set together with pendingGeoOrigin while a geolocation prompt waits on the rationale dialog
	 * or the runtime permission request, and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static final int LOCATION_PERMISSIONS_REQUEST = 1;
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * When true, non-web URIs are converted and opened in other apps; when false, sms/smsto go
	 * through launchExternalIntent and other unmatched URLs fall through to the view.
	 */
	private boolean handleExternalLinks = true;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while this
	 * holds.
	 */
	private boolean resumed;
	/**
	 * Last non-blank URL whose load started; refresh and the error dialog's retry load it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	
	/**
	 * Looks the no-argument WebView method up by name and calls it reflectively; a missing method
	 * or a throwing call is swallowed, and nothing happens before webView is assigned.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (this.webView == null) return;
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}		
	}
	
	private final class CustomPageChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation is off unless geolocationEnabled is set, so every origin is refused; the
            // last argument false keeps the WebView from remembering the answer.
            if (!Custompage280045.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if (ContextCompat.checkSelfPermission(Custompage280045.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
                        ContextCompat.checkSelfPermission(Custompage280045.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
					// Stored before asking so the dialog buttons or onRequestPermissionsResult can
					// answer this same prompt later.
					Custompage280045.this.pendingGeoCallback = callback;
					Custompage280045.this.pendingGeoOrigin = origin;                
					// Rationale path: OK starts the permission request, while Cancel or dismissing
					// the dialog denies the origin at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280045.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage280045.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener handler =
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Custompage280045.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											Custompage280045.this.pendingGeoCallback.invoke(Custompage280045.this.pendingGeoOrigin, false, false);
											break;
										}
									}
								};
						DialogInterface.OnCancelListener cancelHandler =
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										Custompage280045.this.pendingGeoCallback.invoke(Custompage280045.this.pendingGeoOrigin, false, false);
									}
								};
						new android.support.v7.app.AlertDialog.Builder(Custompage280045.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, handler)
								.setNegativeButton(android.R.string.cancel, handler)
								.setOnCancelListener(cancelHandler)
								.create()
								.show();
					} else {
						// No rationale needed, so the system request starts directly and its
						// answer arrives in onRequestPermissionsResult with request code 1.
						ActivityCompat.requestPermissions(Custompage280045.this, locationPermissions, LOCATION_PERMISSIONS_REQUEST);
					}
                }
            }

        }

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, so an estimated 5 MB database gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}		
		
	}

	private final class CustomPageWebViewClient extends WebViewClient {
		/**
		 * Last URL routed or let through; starts empty and is read when an about:blank navigation
		 * arrives.
		 */
		String lastUrl = "";
		/**
		 * Newer overload: hands the request's Uri to the same routing as the string overload.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked by returning true, so the WebView loads
			// nothing.
			if (url != null && !url.equals("")) {
				return handleUrlOverride(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, false to
		 * let the view load it. The checks run in order: app links, fixed schemes, external-link
		 * handling, then the asset directory and about:blank.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280045.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();				
				}
				lastUrl = uri.toString();
				return true;
			}
			// A dial URI is always consumed, even when no dialer exists; launchIntentWithFallback
			// then shows a toast.
			if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// When handleExternalLinks is true, SMS links skip this and are converted in the
			// external branch below.
			if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}			
			// Web URIs stay in the view. Any other URI is converted by toExternalUri and opened in
			// another app, and the navigation is consumed whether or not an app is found.
			if (handleExternalLinks) {
				String newUrl = null;
				Uri newUri = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = UriConverter.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), newUrl);					
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch(Exception e) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						if (newUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
					}
				}
			}
			// Only this exact directory URL matches; other asset URLs reach the final
			// fall-through, which also returns false.
			if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load this asset itself
				return false;
			}
			if ("about:blank".equalsIgnoreCase(url)) {
				// Replay the last link that was handed to an external app, otherwise reload it
				Uri lastUrixx = Uri.parse(lastUrl);
				boolean useHandler = false;
				// Only these schemes are re-dispatched through routing; any other last URL, such
				// as a web page, is loaded straight into the view.
				if (lastUrixx != null) {
					final String lastUrlScheme = lastUrixx.getScheme();
					useHandler = "mivorio".equals(lastUrlScheme) ||
							"tel".equals(lastUrlScheme) ||
							"mailto".equals(lastUrlScheme) ||
							"geo".equals(lastUrlScheme) ||
							"market".equals(lastUrlScheme) ||
							"vnd.youtube".equals(lastUrlScheme) ||
							"sms".equals(lastUrlScheme) ||
							"smsto".equals(lastUrlScheme);
				}
				if (useHandler) {
					// lastUrixx has one of the schemes above, so its string cannot equal
					// about:blank and this call does not come back into this branch.
					handleUrlOverride(view, lastUrixx);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary URL: recorded and left for the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the target before launching, so an about:blank replay re-dispatches it even
		 * after a failed launch. Any exception shows the toast unless the resource id is 0. The
		 * boolean result is not used by the callers in this class.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int failureMessageResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);				
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (failureMessageResource != 0) {
					Toast.makeText(getApplicationContext(), failureMessageResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}		
		
		/**
		 * Builds the intent through IntentHelper with the URI scheme as its second argument, and
		 * shows a generic toast if starting it fails.
		 */
		private boolean launchExternalIntent(Uri uri, String action) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, action);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Custompage280045.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		
		@Override
		public void onLoadResource(WebView view, String url) {}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and replaces the spinner action view with the plain menu
			// icon.
			Custompage280045.this.pageLoading = false;
			if (Custompage280045.this.refreshItem != null) {	 
				android.support.v4.view.MenuItemCompat.setActionView(Custompage280045.this.refreshItem, null);
			}
			// Pushes cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
			// Drops back history once the blank page shown after an error has loaded, so
			// onKeyDown's canGoBack finds no earlier entries.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the failed page for retry and refresh.
			if (!url.equals("about:blank")) {
				Custompage280045.this.currentUrl = url;
			}
			Custompage280045.this.pageLoading = true;
			// Has no effect until the menu exists; onCreateOptionsMenu applies the spinner later
			// if pageLoading is still true.
			Custompage280045.this.startRefreshIndicator();
		}

		/**
		 * Reacts only when the failing URL is the page being loaded, so failed subresources with
		 * other URLs are ignored. The view is blanked, and the dialog appears only while the
		 * activity is resumed and not finishing. Retry reloads currentUrl.
		 */
		private void showConnectionError(final WebView view, String failedUrl) {
			if (Custompage280045.this.currentUrl != null && Custompage280045.this.currentUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				if (Custompage280045.this.resumed && !Custompage280045.this.isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280045.this);			
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Custompage280045.this.currentUrl != null) {
								view.loadUrl(Custompage280045.this.currentUrl);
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

		/**
		 * Both error overloads reduce the failure to its URL string and share showConnectionError;
		 * the error code is not used.
		 */
		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			final int errorCode = rerr.getErrorCode();
			String failedUrl = req.getUrl().toString();
			showConnectionError(view, failedUrl);
		}
		
		@SuppressWarnings("deprecation")
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
			showConnectionError(view, failedUrl);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}

	WebView webView;
	private int pendingRequestCode = -1;
	private boolean zoomEnabled = true;
	private boolean geolocationEnabled = false;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Custompage280045_activity_title);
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

	/**
	 * One checker shared by all instances of this activity.
	 */
	private static ThemeChecker parentHelper = new ThemeChecker();
	
	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be navigated to depends on the checker's answer for the
		// "material" argument.
		return parentHelper.check(this, "material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (adUnitId == -1) {
			adUnitId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(com.mivorio.dev341420.app417183.R.string.Custompage280045_activity_title);

		// Must exist before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client is installed whether or not geolocation is enabled; with it disabled,
		// prompts are refused in onGeolocationPermissionsShowPrompt.
		webView.setWebChromeClient(new CustomPageChromeClient());
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomPageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage path is built from the package name, for example
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later: allows mixed HTTP/HTTPS content in compatibility mode and accepts
		// third-party cookies for this view.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// zoomEnabled drives pinch zoom, overview mode and the wide viewport together, while
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);		
		
		// Downloads are handed to an app that views the MIME type; if none exists, the URL is
		// opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(Custompage280045.this.webView.getContext(), url);
				}
			}
		});

		String url = "";
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Custompage280045" + url;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage280045_webview_content));
			}			
		}
		
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BOTTOM_BANNER);		
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept for the page callbacks; if a page is already loading when the menu is built, the
		// spinner is applied now.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass tears down the activity.
		webView.destroy();
		super.onDestroy();
	}

	protected final void startRefreshIndicator() {
		if(this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first, and only closes the screen when there is nothing
		// to go back to.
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
				// Loads currentUrl rather than reload(), so after an error, when the view shows
				// about:blank, the failed page is fetched again.
				if (this.currentUrl != null) {
					webView.loadUrl(this.currentUrl);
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
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused, and clearing resumed suppresses the connection error
		// dialog.
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] Permissions, int[] grantResults) {
		// Other request codes, or a result with no pending prompt, go to the superclass.
		if (requestCode != LOCATION_PERMISSIONS_REQUEST || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, Permissions, grantResults);
			return;
		}
		
		boolean allowed = false;
		// An empty result array counts as denied, and both permissions must be granted, e.g. fine
		// granted but coarse denied gives allowed = false.
		if (grantResults.length > 0) {
			allowed = true;
			for (int r : grantResults) {
				if (r != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}	
        }
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
		// Cleared so a later result cannot answer the same prompt twice.
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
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
		// Saves the WebView's history into the bundle that onCreate restores when no page extra is
		// given.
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
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the bottom-banner load from onCreate into the same container.
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BOTTOM_BANNER);		
	}
	
}
