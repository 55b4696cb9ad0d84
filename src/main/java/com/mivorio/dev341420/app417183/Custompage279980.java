/*
 * Shows one web page in a WebView inside a toolbar activity. The page comes from a bundled asset
 * path passed in the launching Intent, from saved WebView state, or from a URL string resource. A
 * custom WebViewClient routes each navigation: web URLs stay in the view, while dial, mail, map,
 * store, video and other non-web links are converted and handed to other apps through Intents,
 * with a toast when that fails. A custom WebChromeClient answers geolocation prompts, asking for
 * runtime location permission and answering the stored callback later in
 * onRequestPermissionsResult. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and the refresh menu item shows a progress view while pageLoading is true.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage279980 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until the options menu is inflated; until then startRefreshAnimation and onPageFinished
	 * skip it.
	 */
	MenuItem refreshItem;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
	 * -1.
	 */
	int adLayoutId = -1;

	/**
	 * Last non-blank URL whose load started; refresh and the connection-error Retry reload it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String pageUrl;
	
	private int initialState = -1;
	
	/**
	 * When true, handleUrl sends unknown non-web schemes to other apps; when false, sms and smsto
	 * go through openUriWithPackage and other unknown schemes load in the WebView.
	 */
	private boolean customSchemeHandling = true;
	/**
	 * True from onPageStarted until onPageFinished.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, every geolocation prompt is denied and onCreate leaves WebView geolocation off.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * True between onResume and onPause; the connection-error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	private boolean zoomEnabled = true;
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ThemeChecker sharedUtils = new MivorioActivity.ThemeChecker();
	
	/**
	 * Held while a permission request or rationale dialog is open, and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches on.
	 */
	private final static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing, inaccessible
	 * or throwing method is caught and nothing happens.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {

			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}
	
	private final class CustomWebChromeClient extends WebChromeClient {
		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String, java.lang.String, long, long, long, android.webkit.WebStorage.QuotaUpdater)
		 */
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current quota; an estimate of 5 MB
			// yields a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(java.lang.String, android.webkit.GeolocationPermissions.Callback)
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Denies without asking and without retaining, so the page can ask again on a later
			// prompt.
			if( Custompage279980.this.geolocationEnabled == false ) {
				callback.invoke(origin, false, false );
				return;
			}
			
			// Both permissions already granted: allows this origin for the request only, since
			// retain is false.
			if( android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279980.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279980.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
				callback.invoke(origin, true, false );
				return;
			}
			
			// A newer prompt overwrites an earlier unanswered one here.
			pendingLocationCallback = callback;
			pendingLocationOrigin = origin;
			
			// No rationale needed for either permission, so the system request is made directly;
			// otherwise the dialog below explains first.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279980.this, Manifest.permission.ACCESS_FINE_LOCATION) == false &&
			    ActivityCompat.shouldShowRequestPermissionRationale(Custompage279980.this, Manifest.permission.ACCESS_COARSE_LOCATION) == false ) {
				ActivityCompat.requestPermissions( Custompage279980.this, locationPermissions, 1 );
				return;
			}
			
			String appName = getString(R.string.location_permission_request);
			
			// OK starts the system request, whose answer arrives in onRequestPermissionsResult;
			// Cancel denies the stored callback at once.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch( which ) {
					case Dialog.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions( Custompage279980.this, locationPermissions, 1 );
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						break;				
					}					
				}
				
			};

			// Dismissing the dialog counts as a denial, so the page's request still gets an
			// answer.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
				}
				
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder( Custompage279980.this );
			builder.setMessage(appName);
			builder.setPositiveButton(android.R.string.ok, clickListener);
			builder.setNegativeButton(android.R.string.cancel, clickListener);
			builder.setOnCancelListener(cancelListener);
			builder.create().show();
		}
		
	}
	
	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL that handleUrl routed, in the view or to another app; the about:blank branch
		 * replays it.
		 */
		String lastRequestedUrl = "";
		
		/**
		 * Both error callbacks pass the failing URL to showConnectionError.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		/**
		 * Clears the loading flag, removes the spinner and flushes cookies to storage.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			
			// about:blank is what showConnectionError loads over a failed page; clearing history
			// here stops Back from walking into it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {				
			// Skipping about:blank keeps pageUrl on the real page so refresh and Retry fetch it
			// again.
			if (url.equals("about:blank") == false) {
				pageUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}
		
		/**
		 * Records the URI, then starts an Intent with the given action and data; on any exception
		 * it toasts the given message unless the id is 0 and returns false.
		 */
		private boolean startIntentAction(String action, Uri lastUri, int errorResourceId) {
			lastRequestedUrl = lastUri.toString();
			try {
				Intent intent = new Intent(action, lastUri);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				if(errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Like startIntentAction, but the Intent is built by IntentHelper from the URI and scheme
		 * and the toast text is fixed.
		 */
		private boolean openUriWithPackage(Uri uri, String scheme) {
			lastRequestedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}			
		}

		private void showConnectionError(final WebView view, String url) {
			if (pageUrl != null && pageUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !Custompage279980.this.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage279980.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null)
								view.loadUrl(pageUrl);
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing loads.
			if (url == null || url.equals("")) {
				lastRequestedUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		
		/**
		 * Branches are tried in order and the first match wins; true means the link was handled
		 * outside the view, false lets the WebView load it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();

			String url = uri.toString();
		
			if (UriChecks.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Custompage279980.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastRequestedUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// tel links open the dialer with the number filled in rather than placing a call.
				startIntentAction(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if ( customSchemeHandling == false && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
				openUriWithPackage(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			// Each earlier branch returns, so these plain ifs behave like the else-if chain.
			if("geo".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if("market".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (customSchemeHandling == true) {
				// Web URIs stay in the view; anything else is converted to an external URI and
				// opened, and a missing app only produces a toast while the link still counts as
				// handled.
				Uri marketUri = null;
				try {
					if(UriChecks.isWebUri(uri) == true) {
						lastRequestedUrl = url;
						return false;								
					}
					
					marketUri = UriConverter.toExternalUri(uri);
					url = marketUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), url );
					}
					catch(android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastRequestedUrl = url;
					return true;
				}
				catch(Exception ex) {
					// Chooses the URL shown in the toast: the original for web URIs, the converted
					// one if conversion finished, otherwise the original.
					if(UriChecks.isWebUri(uri) == true) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();	
					}
					else if(marketUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(marketUri)), Toast.LENGTH_SHORT).show();
						lastRequestedUrl = url;
						return true;
					} 
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();	
					}

					lastRequestedUrl = uri.toString();
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(url)) {
				// Reached only when customSchemeHandling is false; this asset folder URL loads in
				// the view.
				return false;
			}
			else if ( "about:blank".equalsIgnoreCase(url) ) {
				// Reloading about:blank replays the last routed URL; with lastRequestedUrl
				// "tel:123" the dialer opens again.
				Uri lastUri = Uri.parse(lastRequestedUrl);
				boolean lastUrlIsSharpcast = false; 
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					lastUrlIsSharpcast = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}						

				// Hand the last externally handled link to the scheme handling again
				if (lastUrlIsSharpcast == true) {
					handleUrl(view, lastUri);
					return true;
				}
				// Any other last URL is reloaded in the view, and the blank navigation is consumed
				// by the final return true.
				view.loadUrl(lastRequestedUrl);
			}
			else {
				// Every other URL, including http and https when custom handling is off, loads in
				// the WebView.
				lastRequestedUrl = url;

				return false;
			}
			
			return true;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String [] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279980_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Result comes from the shared checker for the "material" key.
		return sharedUtils.check(this, "material");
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
		
		if( adLayoutId == -1 ) {
			adLayoutId = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage279980_activity_title);
		
		@SuppressWarnings("deprecation")
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Clients are set before any loadUrl, so the first navigation is already routed.
		webView.setWebChromeClient(new CustomWebChromeClient());
		if(geolocationEnabled == true)
			webView.getSettings().setGeolocationEnabled(true);	
		webView.setWebViewClient(new CustomWebViewClient());

		// Enable javascript functions
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		// Enable HTML5 support
		webView.getSettings().setDomStorageEnabled(true);
		
		// These calls exist only from API 21, so older devices keep the defaults.
		if( Build.VERSION.SDK_INT >= 21 ) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);			
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom and viewport settings, while on-screen zoom buttons
		// stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to an app that can view the URL with its MIME type; when none exists the
		// URL is opened through IntentHelper.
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
					IntentHelper.openUrl( webView.getContext(), url );
				}
			}
		});
		
		String urlPath = "";
		
		// Get the intent that kicked off this activity
		Intent intent = getIntent();
		if(intent != null) {
			// Get the data stored in the Intent
			urlPath = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
		if( urlPath != null && !urlPath.equals("")) {
			String fullPathToContent = "file:///android_asset/Custompage279980" + urlPath;
			webView.loadUrl(fullPathToContent);
		}
		else if(savedInstanceState != null) {
			// Restores the history saved by onSaveInstanceState when no extra was given.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Custompage279980_webview_content));
		}

		// Fills the content ad container declared in the webview_main layout.
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// If a load started before the menu existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Reload the ads.
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		// Reloads the ad into the same container used in onCreate.
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first and only leaves the activity when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading pageUrl instead of reload() fetches the real page even when the view
				// shows about:blank after an error.
				if (pageUrl != null)
					webView.loadUrl(pageUrl);
				else
					webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause(){
		super.onPause();

		// Pauses the WebView and stops cookie syncing; clearing resumed suppresses error dialogs
		// while hidden.
		callWebViewMethod("onPause");
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		cookieSyncManager.stopSync();
		resumed = false;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Allowed only if every result is granted: [GRANTED, DENIED] denies, and an empty result
		// array also denies. The pending pair is then cleared.
		if( requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null ) {
			boolean allowed = true;
			if( grantResults.length > 0 ) {
			    for (int result : grantResults) {
		            if (result != PackageManager.PERMISSION_GRANTED) {
		            	allowed = false;
		            	break;
		            }
		        }
			}
			else {
				allowed = false;
			}
			
			pendingLocationCallback.invoke(pendingLocationOrigin, allowed, false );
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);			
		}
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the WebView and cookie syncing, undoing onPause.
		callWebViewMethod("onResume");
		CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
		cookieSyncManager.startSync();
		resumed = true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle that onCreate passes to restoreState.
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
	 * Replaces the refresh item with a progress view; onPageFinished puts the icon back by
	 * clearing the action view.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected void setContentView() {
		// This layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
