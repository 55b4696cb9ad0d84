/*
 * Hosts one web page in a toolbar activity, loading an asset path from the launching intent, the
 * saved WebView state, or a default URL from resources, in that order of preference.
 * PageWebViewClient tracks lastUrl and the loading flag on each page load; these drive the refresh
 * spinner, the refresh action and a retry dialog for failures of the current page. It also sends
 * special-scheme links to other apps through intents. PageChromeClient grants database quota and
 * answers geolocation prompts, parking the callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult replies to request code 1. onCreate assigns webView, so it must
 * run before the other lifecycle methods use it.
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

public class Custompage280049 extends MivorioActivity {
	WebView webView;
	/**
	 * -1 marks the theme color as not yet resolved; onCreate fills it in only while it still holds
	 * -1.
	 */
	int themeColor = -1;
	
	private int lastRequestCode = -1;
	/**
	 * When true, non-web URLs without a dedicated scheme branch are converted and opened outside
	 * the app, and the sms/smsto branch is skipped. When false, sms/smsto get their own branch and
	 * the about:blank replay branch of handleUrl applies.
	 */
	private boolean openExternally = true;
	MenuItem refreshItem;
	/**
	 * Holds true from onPageStarted until onPageFinished, so a menu built mid-load can still show
	 * the spinner.
	 */
	private boolean loading = false;
	/**
	 * Most recent non-blank URL that started loading. Refresh reloads it, and showConnectionError
	 * reacts only to failures of this URL.
	 */
	private String lastUrl;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set in onResume and cleared in onPause, so the error dialog appears only while the activity
	 * is in the foreground.
	 */
	private boolean resumed;
	private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();
	
	/**
	 * Geolocation answer waiting on the runtime permission result; it is set together with
	 * pendingGeoOrigin and cleared after onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Save the theme color
		if (themeColor == -1) {
			themeColor = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage280049_activity_title);

		// The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		PageChromeClient chromeClient = new PageChromeClient();
		webView.setWebChromeClient(chromeClient);
		
		// PageChromeClient checks the same flag, so with it off every geolocation prompt is
		// refused.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Have links open in this webview and not in browser
		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		
		// The database path is built from the package name, e.g. "/data/data/" + package +
		// "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// From API 21, compatibility mode lets HTTPS pages load some HTTP resources, and this
		// WebView accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// zoomEnabled switches pinch zoom, zoom support, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are not saved by the WebView. The URL and MIME type go out as an ACTION_VIEW
		// intent, and IntentHelper.openUrl is used when no app matches.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException ex) {
					// Couldn't find app to open, so just open the URL
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// getStringExtra returns null when the extra is absent, so the check below covers both
		// null and empty.
		String pageUrl = "";
		
		// Read page from intent
		Intent intent = this.getIntent();
		
		if (intent != null) {
			pageUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
		if (pageUrl != null && !pageUrl.equals("")) {
			String startUrl = "file:///android_asset/Custompage280049" + pageUrl;
			webView.loadUrl(startUrl);
		}
		else
		{
			// Without the extra, saved state brings back the WebView history after recreation, and
			// only a fresh start loads the default content URL.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Custompage280049_webview_content));
			}
		}
		
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.check(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280049_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Save for later reference so we can show progress spinner while loading
		refreshItem = menu.findItem(R.id.refresh);
		
		// onPageStarted may have run while refreshItem was still null, so the spinner is applied
		// here for a load already in progress.
		if (this.loading) {
			this.showRefreshProgress();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the activity handles the key only when there is no
		// page to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The WebView's onPause is called by name through reflection, so a missing or failing
		// method does not stop the activity from pausing.
		invokeWebViewMethod("onPause");
		
		// Pairs with startSync in onResume, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();
		
		this.resumed = false;
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. It does
	 * nothing when webView is null and swallows lookup, access and invocation failures, so callers
	 * never see them.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				java.lang.reflect.Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 is the location request issued from PageChromeClient; other codes go to the
		// superclass.
		switch (requestCode) {
		// Location permission request
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				// Permission counts as granted only if the result array is non-empty and every
				// entry is PERMISSION_GRANTED. For example, {GRANTED, DENIED} gives false, and a
				// cancelled request with an empty array also gives false.
				boolean granted = false;
				
				if (grantResults.length > 0) {
					granted  = true;
					
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}

				// The origin gets the answer without it being retained, then both pending fields
				// are reset so a later result cannot reuse them.
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			}
			else {
				// Code 1 with nothing pending is passed on unchanged.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	/**
	 * Swaps the refresh item's view for the progress layout and does nothing until the menu
	 * exists. onPageFinished restores the icon by setting the action view to null.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Refresh prefers lastUrl, which is never about:blank. After an error has blanked the
		// page, this reloads the failed page instead of the blank one.
		case R.id.refresh:
			if (webView != null) {
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				}
				else {
					webView.reload();
				}
			}

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate later passes to
		// restoreState.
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
		// The WebView is destroyed before the activity tears down.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decides per navigation whether the WebView loads a URL or another app handles it, and keeps
	 * loading state, lastUrl and the error dialog in step with page events.
	 */
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * URL most recently passed through handleUrl or the intent helpers. The about:blank branch
		 * of handleUrl replays it.
		 */
		String lastOverrideUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed by returning true, so the WebView loads nothing, and
			// that value is stored as lastOverrideUrl.
			if (url == null || url.equals("")) {
				lastOverrideUrl = url;
				return true;
			}
			
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The API 24+ overload sends the request URI through the same handleUrl logic.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so after showConnectionError blanks the view, lastUrl
			// still names the failed page for Retry and refresh.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			
			loading = true;
			
			showRefreshProgress();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			// Sync cookies with persistent store
			CookieSyncManager.getInstance().sync();
			
			// Clearing history once about:blank finishes drops the back list, so Back does not
			// return to the blank placeholder or step through it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older overload for main-frame errors; both overloads end in showConnectionError.
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			
			showConnectionError(view, failingUrl);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Acts only when the failing URL equals lastUrl. It loads about:blank to hide the
		 * WebView's own error page, then shows a Retry/Cancel dialog whose Retry reloads lastUrl.
		 */
		private void showConnectionError(WebView view, String failingUrl) {
			if (!(lastUrl != null && lastUrl.equals(failingUrl))) {
				return;
			}
			
			// Clear view to hide the UI provided by WebView
			final WebView viewCopy = view;
			viewCopy.loadUrl("about:blank");
			
			// The view is blanked even in the background; only the dialog is skipped while the
			// activity is paused or finishing.
			if (!Custompage280049.this.resumed || Custompage280049.this.isFinishing()) {
				return;
			}
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280049.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (lastUrl != null) {
						viewCopy.loadUrl(lastUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		/**
		 * Starts an intent with the given action and URI and records the URI first, so it is set
		 * even when launching fails. Any exception is caught, and a toast shows only for a nonzero
		 * message id. handleUrl ignores the returned flag.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResourceId) {
			this.lastOverrideUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				
				return true;
			} catch (Exception ex) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}
		
		/**
		 * Like launchIntent, but IntentHelper.createIntent builds the intent from the URI and
		 * scheme, and any failure shows the generic no-app toast.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			this.lastOverrideUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
		
		/**
		 * Returns false to let the WebView load the URI and true when the URI was handled
		 * elsewhere or blocked. The branches are tested in order: app links, fixed schemes, then
		 * openExternally.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage280049.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				this.lastOverrideUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// tel links become dial URIs opened with ACTION_DIAL, which shows the dialer
				// without placing a call.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
				Uri convertedUri = null;
				String convertedUrl = null;
				
				try {
					// Let the WebView load this URL itself
					if (UriChecks.isWebUri(uri)) {
						lastOverrideUrl = url;
						return false;
					}
					
					convertedUri = UriConverter.toExternalUri(uri);
					
					try {
						convertedUrl = convertedUri.toString();

						IntentHelper.openUrl(view.getContext(), convertedUrl);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastOverrideUrl = convertedUrl;
					return true;

				} catch (Exception ex) {
					// The toast is chosen by how far handling got: the original web URI, the
					// converted URI once it exists, or else the original URI.
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastOverrideUrl = url;
						return true;
					}
					
					if (convertedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
						
						lastOverrideUrl = convertedUrl;
						return true;
					}
					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

					lastOverrideUrl = url;
					return true;
				}
			}
			else {
				// This asset URL is left for the WebView to load itself.
				if ("file:///android_asset/webkit/".equals(url)) {
					// Do nothing and let the WebView take care of it
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url)) {
					// Loading about:blank replays lastOverrideUrl. Schemes in the list go back
					// through handleUrl to their app, and anything else is loaded in the WebView.
					boolean handled = false;
					
					Uri overrideUri = Uri.parse(lastOverrideUrl);
					
					if (overrideUri != null) {
						String overrideScheme = overrideUri.getScheme();
						
						// Re-dispatch URLs whose scheme is handled outside the WebView
						if ("mivorio".equals(overrideScheme) || "tel".equals(overrideScheme) || "mailto".equals(overrideScheme) 
								|| "geo".equals(overrideScheme) || "market".equals(overrideScheme) || "vnd.youtube".equals(overrideScheme)
								|| "sms".equals(overrideScheme) || "smsto".equals(overrideScheme)) {
							handled = true;
						}
					}
					
					if (handled) {
						handleUrl(view, overrideUri);
						return true;
					}
					
					view.loadUrl(lastOverrideUrl);
					return true;
				}

				// Ordinary URLs are recorded and left for the WebView to load.
				this.lastOverrideUrl = url;
				return false;
			}
		}
	}

	/**
	 * Supplies storage quota and runs the geolocation permission flow, handing callbacks to
	 * onRequestPermissionsResult when the system has to ask.
	 */
	private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	    	// Each quota request is granted twice the estimated size, e.g. an estimate of 5 MB
	    	// yields 10 MB.
	    	quotaUpdater.updateQuota(estimatedSize * 2);
	    }
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (Custompage280049.this.geolocationEnabled) {
				int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280049.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280049.this, Manifest.permission.ACCESS_COARSE_LOCATION);

				// If either permission is missing, the callback is parked until the system
				// replies. Otherwise the origin is allowed at once without being retained.
				if (fineLocationPermission != PackageManager.PERMISSION_GRANTED
						|| coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
					Custompage280049.this.pendingGeoCallback = callback;
					Custompage280049.this.pendingGeoOrigin = origin;
					
					boolean showDialog = false;
					
					// If either permission has been disabled by the user then we need to show a dialog to make the request on their behalf
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280049.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage280049.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						showDialog = true;
					}
					
					// OK on the rationale dialog requests both permissions, with the answer
					// arriving in onRequestPermissionsResult. Cancel or dismissing the dialog
					// denies the origin at once.
					if (showDialog) {
						String rationale = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            switch (which){
					            case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage280049.this,
											locationPermissions,
											1);

					                break;
					            case DialogInterface.BUTTON_NEGATIVE:
									Custompage280049.this.pendingGeoCallback.invoke(Custompage280049.this.pendingGeoOrigin, false, false);

					                break;
					            }
					        }
					    };
					    
					    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Custompage280049.this.pendingGeoCallback.invoke(Custompage280049.this.pendingGeoOrigin, false, false);
							}
						};
						
						new android.support.v7.app.AlertDialog.Builder(Custompage280049.this).setMessage(rationale)
					            .setPositiveButton(android.R.string.ok, dialogOnClickListener)
					            .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
					            .setOnCancelListener(onCancelListener)
					            .create().show();
					}
					else {
						// No rationale is needed, so the permissions are requested directly with
						// code 1.
						ActivityCompat.requestPermissions(Custompage280049.this,
								locationPermissions,
								1);
					}
				}
				else {
					callback.invoke(origin, true, false);
				}
			}
			else {
				// With geolocation off, every origin is refused and the refusal is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}
}
