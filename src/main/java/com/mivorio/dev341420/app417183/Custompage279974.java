/*
 * Shows one WebView screen and decides which links stay in it and which go to other apps. The page
 * loaded is chosen in order: a bundled asset page named in the launching intent, then a saved
 * back/forward state, then a start URL from resources. A chrome client answers storage quota and
 * geolocation prompts, and a page client tracks loading, shows a retry dialog for failed main
 * pages and routes URLs through handleUrl. The fields currentUrl, loading, resumed, geoCallback
 * and geoOrigin are shared by these clients and by the activity's lifecycle, menu and permission
 * callbacks.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Custompage279974 extends MivorioActivity {
	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is inflated, so every spinner update checks it first.
	 */
	MenuItem refreshItem;
	/**
	 * The last URL whose load started, except about:blank; refresh and the error dialog's Retry
	 * reload it, and showConnectionError compares against it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the connection error dialog is shown only while it
	 * is set.
	 */
	private boolean resumed;
	/**
	 * -1 means the theme has not been resolved yet.
	 */
	int themeStyle = -1;
	private int pendingIndex = -1;
	/**
	 * When true, handleUrl sends any URL that is not a web URL to another app; when false, sms and
	 * smsto links get their own branch instead.
	 */
	private boolean openExternally = true;
	private boolean loading = false;
	/**
	 * Nothing in this class sets it to true, so the geolocation setting in onCreate is skipped and
	 * every site's location request is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * A location prompt waits here while the runtime permission is requested;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Fine and coarse location are requested together under request code 1, and
	 * onRequestPermissionsResult checks for that code.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };
	
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is swallowed, so the call does nothing in that case.
	 */
	private void callWebViewMethod(String name)
	{
		if (webView!= null)
		{
		try {
			  WebView.class.getMethod(name).invoke(webView);
			 } catch(NoSuchMethodException it) {
			} catch (IllegalAccessException e) {
			
			} catch (InvocationTargetException e) {
	
			}
		}
	}
	
	protected final void showLoadingIndicator()
	{
		// Swaps the refresh action for a progress layout; onPageFinished puts the plain action
		// back by setting a null action view.
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279974_activity_title);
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
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The Up navigation is offered only when the theme check for "material" passes.
		return themeChecker.check(this, "material");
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
		
		// Resolves the theme only once, while the field still holds its -1 default.
		if (themeStyle == -1)
		{
			themeStyle = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Custompage279974_activity_title);
		
		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		
		
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		
		

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name, for example a package a.b gives
    // "/data/data/a.b/databases/".
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);
    
    // Mixed-content mode and third-party cookies are set only on API 21 and above.
    if (android.os.Build.VERSION.SDK_INT >= 21)
    {
    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    	CookieManager mgr = CookieManager.getInstance();
    	mgr.setAcceptThirdPartyCookies(webView, true);
    }
		
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an app through ACTION_VIEW with the server's MIME type; if no
		// app matches, the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try
				{
				startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(Custompage279974.this.webView.getContext(), url);
				}
				
			}
		});
		
		
		// An intent extra takes precedence over saved state, which takes precedence over the
		// resource start URL.
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals(""))
		{
			String uri = "file:///android_asset/Custompage279974" + page;
			webView.loadUrl(uri);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			String uri = getString(R.string.Custompage279974_webview_content);
			webView.loadUrl(uri);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page started loading before the menu existed, the spinner is shown now so it
		// matches the loading flag.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
		
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity finishes tearing down.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);

	
	}

	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
		        long quota, long estimatedDatabaseSize, 
		        long totalQuota, WebStorage.QuotaUpdater quotaUpdater) { 
		   // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
		   quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(
			      final String origin,
			      final GeolocationPermissions.Callback callback) {
			// If either location permission is missing, the prompt is stored and the permission is
			// requested, first through a rationale dialog when the system asks for one; otherwise
			// it is answered at once.
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(
						Custompage279974.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat
								.checkSelfPermission(Custompage279974.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					geoCallback = callback;
					geoOrigin = origin;
					
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							Custompage279974.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(
									Custompage279974.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel denies the site right away, and OK starts the system
								// permission request, whose result later arrives in
								// onRequestPermissionsResult.
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Custompage279974.this, LOCATION_PERMISSIONS,
											1);
									break;
								}
								
							}
						};
						
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
								Custompage279974.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() 
										{
											// Dismissing the dialog with the back key denies the
											// site, so the stored prompt still gets an answer.
											@Override
											public void onCancel(DialogInterface dialog) {
												geoCallback.invoke(geoOrigin, false, false);
												
											}
										}).create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(
								Custompage279974.this, LOCATION_PERMISSIONS,
								1);
					}
				}
				else
				{
					// Both permissions are already granted, so the origin is allowed; the false
					// third argument means the choice is not remembered.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
			
		}
	
		
	}
	
	private final class PageClient extends WebViewClient {
		/**
		 * The URL most recently handled or handed off; when about:blank is loaded, handleUrl
		 * replays it.
		 */
		String lastUrl = "";

		

		@Override
		public void onLoadResource(WebView view, String url) {
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Clears the loading flag and spinner, then flushes cookies to storage.
			loading  = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		
			CookieSyncManager.getInstance().sync();
			// The blank page stands in for a failed page, so history is cleared so that Back does
			// not return to it.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so Refresh and Retry still target the page that failed.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
		
			loading  = true;
			showLoadingIndicator();
			

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Both error overloads go through showConnectionError with the failing URL.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
			
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Both overloads defer to handleUrl; returning true stops the WebView from loading the URL
		 * itself.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			
			Uri uri = request.getUrl();
			boolean handled = handleUrl(view, uri);
			return handled;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
			
			// A null or empty URL is consumed without loading anything.
			if (sUrl != null && !sUrl.equals("")) {

				Uri uri = Uri.parse(sUrl);
				boolean handled = handleUrl(view, uri);
				return handled;

			} else {
				lastUrl = sUrl;
				return true;
			}
		}

		private void showConnectionError(final WebView view, final String url) {
			// Only a failure of the main page, matched against currentUrl, replaces the view with
			// about:blank; failures of other resources are ignored here.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				// The dialog is skipped while the activity is paused or finishing.
				if (resumed && !isFinishing()) {

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
							Custompage279974.this);
					builder.setTitle("No Internet connection")
							.setMessage("Please check your connection and try again.")
							.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									} 
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();

								}
							}).create().show();

				}
			}
		}
		
		/**
		 * Returns true when the URL was consumed here (opened in another app, replayed, or
		 * reported by a toast) and false when the WebView should load it. The checks run in order:
		 * app links, tel, sms (only when openExternally is false), mailto, geo, market,
		 * vnd.youtube, the external branch, the asset webkit URL, about:blank, and finally
		 * everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			
		    String scheme = uri.getScheme();
		    
		    String originalUrl = uri.toString();
			
			boolean internal = UriChecks.isAppLink(uri);
			if (internal)
			{
				boolean opened = IntentHelper.openAppLink(Custompage279974.this, uri);
				if (!opened)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
		    else if ("tel".equals(scheme)) {
				
				
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				Uri dialUri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
		    
				launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			
			}
		    else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
		    {
		    	Uri smsUri = UriConverter.convert(uri, 5432);
		    	launchUriWithAction(smsUri, scheme);
		    	return true;
		    	
		    }
		    else if ("mailto".equals(scheme)) 
			{
				Uri emailUri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;

			}
			else if ("geo".equals(scheme))
			{
				Uri emailUri = UriConverter.convert(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				Uri marketUri = UriConverter.convert(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				Uri youtubeUri = UriConverter.convert(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally)
			{
				Uri childUri = null;
				String childUrl = null;
				try
				{
				// Web URLs return false here and load in the WebView; any other URL is converted
				// and opened outside.
				boolean urlTypeMismatch = UriChecks.isWebUri(uri);
				if (urlTypeMismatch)
				{
					lastUrl = originalUrl;
					return false;
				}
				
				childUri = UriConverter.toExternalUri(uri);
				
				childUrl = childUri.toString();
				
				
				try
				{
					IntentHelper.openUrl(view.getContext(), childUrl);
				
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = childUrl;
				return true;
				}
				catch (Exception ex)
				{
					if (UriChecks.isWebUri(uri))
					{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = originalUrl;
					}
					else if (childUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(childUri)), Toast.LENGTH_SHORT).show();
						lastUrl = childUrl;
						
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = originalUrl;
						
					}
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(originalUrl))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(originalUrl))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleable = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
				
					handleable = "mivorio".equals(lastScheme) ||  ("tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}
				
				if (handleable)
				{
					handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			else
			{
				lastUrl = originalUrl;
				return false;
				
			}
		}
		
		/**
		 * Records the URI in lastUrl before trying, so a later about:blank replay can retry it; an
		 * errorId of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (errorId != 0)
				{
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Passes the URL scheme to IntentHelper.createIntent as the action argument and shows a
		 * generic toast if starting the activity fails.
		 */
		private boolean launchUriWithAction(Uri uri, String action)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, action);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through WebView history first and leaves the screen only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Reloads currentUrl rather than the current page, so after an error has shown
		// about:blank, Refresh goes back to the failed page.
		if (menuItem.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);

				} else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie sync and clears resumed, reversing the steps in
		// onResume.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) 
	{
		// Handles only request code 1 while a location prompt is pending; other results go to the
		// superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// An empty result array counts as denied, and any single denial denies the origin.
			boolean grantedPermissions = grantResults.length > 0;
			if (grantedPermissions)
			{
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						grantedPermissions = false;
						break;
					}
				}
			}
			
			geoCallback.invoke(geoOrigin, grantedPermissions, false);
			// Cleared after answering, so a stray later result cannot call the same callback
			// again.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions,  grantResults);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// Writes WebView history into the bundle that onCreate restores when no page extra is
		// present.
		webView.saveState(outBundle);
	}

	@Override
	protected void onStart() {
		super.onStart();

		
	}

	@Override
	protected void onStop() {
		super.onStop();

		
	}
}
