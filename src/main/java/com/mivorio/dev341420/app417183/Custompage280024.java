/*
 * Shows one screen built around a WebView. onCreate sets up a chrome client and a page client,
 * then loads one of three things: a bundled asset page named by the launching intent, the saved
 * WebView state, or a configured URL. PageWebViewClient sends every navigation through handleUrl.
 * App links and the tel, mailto, geo, market and vnd.youtube schemes go to external activities,
 * and web URIs load in place. Along the way it records currentUrl and lastUrl, which the refresh
 * item, the error dialog and the about:blank branch use to reload. ChromeClient answers
 * geolocation prompts by parking the callback in the pending fields until
 * onRequestPermissionsResult completes it under request code 1. The loading flag and refreshItem
 * keep the spinner right when the menu is built after a load has already started.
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

public class Custompage280024 extends MivorioActivity {
	
	/**
	 * Stays -1 until onCreate resolves it, so a value already set before onCreate is kept.
	 */
	int adType = -1;
	
	WebView webView;
	MenuItem refreshItem;
	private int lastRequestCode = -1;
	/**
	 * True as written, so handleUrl's custom-scheme branch catches every URL not matched by an
	 * earlier scheme check; the sms/smsto branch and the later webkit and about:blank branches are
	 * only reached when it is false.
	 */
	private boolean handleCustomSchemes = true;
	/**
	 * True between onResume and onPause; showErrorDialog checks it so no dialog is built while the
	 * activity is not in the foreground.
	 */
	private boolean resumed;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Last URL a page load started on, other than about:blank. Refresh and the error dialog's
	 * Retry reload it, and showErrorDialog only acts when the failing URL equals it.
	 */
	private String currentUrl;
	
	//webview settings
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static ThemeChecker parentChecker = new ThemeChecker();

	/**
	 * Held only while a runtime location request or its explanation dialog is open.
	 * onRequestPermissionsResult invokes and clears it, while the dialog's cancel paths invoke it
	 * without clearing.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Fine and coarse location are always requested together, under request code 1.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280024_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		if ( adType == -1 ) {
			// ThemeResolver picks the value from this activity's context.
			adType = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage280024_activity_title);

		//setup cookie manager
		CookieSyncManager.createInstance(Custompage280024.this);
		
		//setup web view to use our custom client
		webView = (WebView) findViewById(R.id.webView1);			
		webView.setWebChromeClient(new ChromeClient());
		// ChromeClient checks the same flag again, so prompts are denied whenever it is false.
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled( true );
		}
		webView.setWebViewClient(new PageWebViewClient());
		
		//setup web view settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under this app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setMixedContentMode and setAcceptThirdPartyCookies only exist from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if( android.os.Build.VERSION.SDK_INT > 7 ) {
			//All builds API 8 and later will check setting
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom, when enabled, still works.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom( zoomEnabled );			
		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );

		// download handling...
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Offers the download to any app that views this MIME type; if none exists, the
				// plain URL is handed to IntentHelper.openUrl instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);								
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl( webView.getContext(), url );
				}						
			}					
		});
		
		String pageName="";		
		Intent intent = getIntent();
		if (intent != null) pageName = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		// With no page extra, the saved WebView state wins over the configured start URL, so
		// rotation keeps history and position.
		if(pageName == null || pageName.equals("")){
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage280024_webview_content));
			}
		}else{
			String fullFilePath="file:///android_asset/Custompage280024"+pageName; 
    		webView.loadUrl(fullFilePath);	
		}
		
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}


	@Override
	protected void setContentView() {
		setContentView( R.layout.webview_main );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {		
		getMenuInflater().inflate( R.menu.webview_options_menu, menu );

		// Kept so startRefreshing and onPageFinished can swap its action view once the menu
		// exists.
		refreshItem = menu.findItem( R.id.refresh );
		if (loading) {
			startRefreshing();
		}

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		if ( itemId == R.id.refresh ) {
			if (webView != null) {
				// Reloads currentUrl rather than calling reload, so after an error has replaced
				// the page with about:blank, refresh returns to the page that failed.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected( item );
		}
	}

	@TargetApi(5)
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first; only when there is no history does default
	    // handling run.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called by name through reflection, so a platform without the method simply skips it.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops the periodic cookie sync until the next onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;		
	}		
		
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy, while the view is still attached.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle. onCreate only restores it when the intent
		// carries no page name.
		webView.saveState(outState);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it. A missing method, a
	 * denied access or an exception thrown inside it is swallowed, so the call never fails the
	 * lifecycle method.
	 */
	private void invokeWebViewMethod(String methodName)
    {
    	if ( webView != null ) {
    		try
        	{
        	    Method method = WebView.class.getMethod(methodName);
        	    method.invoke(webView);        	}
        	catch (NoSuchMethodException e) {}
        	catch (IllegalAccessException e) {}
        	catch (InvocationTargetException e) {}	
    	}    	
    }


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );

		AdLoader.loadAd( this, layout, AdConfig.AdPlacement.CONTENT );
	}

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if ( geolocationEnabled ) {
				// Both permissions are already granted, so the origin is allowed at once; the
				// false third argument means WebView does not remember the answer.
				if ( ( ContextCompat.checkSelfPermission(Custompage280024.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) &&
						( ContextCompat.checkSelfPermission(Custompage280024.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) ) {
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					boolean requested = false;

					// The request goes out immediately only when neither permission needs a
					// rationale; otherwise an explanation dialog comes first and its OK button
					// sends the same request.
					if ( !ActivityCompat.shouldShowRequestPermissionRationale( Custompage280024.this, Manifest.permission.ACCESS_FINE_LOCATION ) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280024.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions( Custompage280024.this, LOCATION_PERMISSIONS, 1 );
						requested = true;
					}

					if ( !requested ) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage280024.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and back-dismiss deny the origin, so the page's
										// location call still gets an answer.
										pendingLocationCallback.invoke( pendingLocationOrigin, false, false );
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke( pendingLocationOrigin, false, false );
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280024.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cListener)
								.create().show();
					}
				}
					
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here; everything else
		// goes to the superclass.
		if ( ( requestCode != 1 ) || ( pendingLocationCallback == null ) || ( pendingLocationOrigin == null ) ) {
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		} else {
			boolean permissionResult = false;

			// An empty result array, as when the request is interrupted, counts as denied.
			if ( grantResults.length > 0 ) {
				permissionResult = true;

				// Every result must be granted: [GRANTED, DENIED] gives false.
				for ( int r : grantResults ) {
					if ( r != PackageManager.PERMISSION_GRANTED ) {
						permissionResult = false;
						break;
					}
				}
			}

			pendingLocationCallback.invoke( pendingLocationOrigin, permissionResult, false );
			// Cleared so a later unrelated result with code 1 falls through to super.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
	}

	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL that was loaded or handed to another app; the about:blank branch dispatches or
		 * reloads it.
		 */
		String lastUrl = "";

		@TargetApi(11)
		private boolean handleUrl( WebView webView, Uri url ) {
			String urlScheme = url.getScheme();
			String urlString = url.toString();
			// App links are checked before any scheme test, so they never load inside the WebView;
			// a failed open shows a toast and is still consumed.
			if ( UriChecks.isAppLink( url ) ) {
				boolean handled = IntentHelper.openAppLink( Custompage280024.this, url );

				if ( !handled ) {
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriChecks.getDisplayUrl( url ) ), Toast.LENGTH_SHORT ).show();
				}

				lastUrl = url.toString();
				return true;
			} else if("tel".equals(urlScheme)){
				// Opens the dialer with the number prefilled rather than calling directly; the
				// UriConverter result is what the intent receives.
				launchActionIntent(Intent.ACTION_DIAL, UriConverter.convert( UriChecks.toDialUri( url ), 5432 ), R.string.dialer_not_available);
				return true;
			} else if ( !handleCustomSchemes && ( "sms".equals( urlScheme ) || "smsto".equals( urlScheme ) ) ) {
				url = UriConverter.convert( url, 5432 );
				launchUriIntent( url, urlScheme );
				return true;
			} else if("mailto".equals(urlScheme)){
				url = UriConverter.convert( url, 5418);
				launchActionIntent( Intent.ACTION_VIEW, url, R.string.no_email_clients_configured );
				return true;							
			} else if("geo".equals(urlScheme)){
				url = UriConverter.convert( url, 5418);
				launchActionIntent( Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_map_location );
				return true;							
			} else if("market".equals(urlScheme)){
				url = UriConverter.convert( url, 5432);
				launchActionIntent( Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_market_link );
				return true;							
			} else if("vnd.youtube".equals(urlScheme)) {
				url = UriConverter.convert( url, 5383);
				launchActionIntent( Intent.ACTION_VIEW, url, R.string.no_app_found_to_open_url );
				return true;							
			} else if (handleCustomSchemes) {
				Uri converted = null;
				String convertedUrl = null;
				// Web URIs return false so WebView loads them itself; anything else is converted
				// to an external URI and opened in another app.
				try{
					if(UriChecks.isWebUri(url)) {
						//load inside the webview
						lastUrl = urlString;
						return false;
					} else {						
						converted = UriConverter.toExternalUri(url);
						convertedUrl = converted.toString();
						//open the url outside of the webview
						try {
							IntentHelper.openUrl(webView.getContext(), convertedUrl);
						} catch( ActivityNotFoundException e ) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						} catch( Exception e ) {
							// Rethrowing sends any failure other than a missing activity to the
							// outer catch, which shows a failure toast.
							throw e;
						}
						lastUrl = convertedUrl;
						return true;
					}
				} catch (Exception ex) {
					// The toast shows the best URL available: the original web URL, the converted
					// URI if conversion succeeded, or else the raw URL.
					if(UriChecks.isWebUri(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(url))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					} else if (converted != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl( converted )), Toast.LENGTH_SHORT).show();
						lastUrl = convertedUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl( url )), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					return true;
				}
			} else if ( "file:///android_asset/webkit/".equals( urlString ) ) {
				return false;
			} else if ( "about:blank".equalsIgnoreCase( urlString ) ) {
				// Blank pages are replaced by the previous URL. If its scheme belongs to another
				// app, it is dispatched again; otherwise it is reloaded in the WebView.
				String previous = lastUrl;
				Uri previousUri = Uri.parse(previous);
				if ( previousUri != null ) {
					String scheme = previousUri.getScheme();
					boolean handled = "mivorio".equals( scheme ) || "tel".equals( scheme ) || "mailto".equals( scheme ) ||
							"geo".equals( scheme ) || "market".equals( scheme ) || "vnd.youtube".equals( scheme ) || 
							"sms".equals( scheme ) || "smsto".equals( scheme );

					if ( handled ) {
						handleUrl( webView, previousUri );
						return true;
					}
				}
				
				//resume what we were previously doing
				webView.loadUrl( previous );
				return true;
			} else {
				lastUrl = urlString;
				return false;
			}		
		}
		
		private boolean launchUriIntent(Uri uri, String uriScheme){
			// Recorded before the launch, so lastUrl is updated even when no app can open the URI.
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, uriScheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}						
		}
		
		/**
		 * A messageId of 0 makes a failed launch silent.
		 */
		private boolean launchActionIntent(String action, Uri uri, int messageId){
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent( action, uri ); 
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(messageId != 0) Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				return false;
			}						
		}

		@Override
		public void onLoadResource(WebView view, String url){
		}
		
		@Override
		public void onPageFinished(WebView view, String url){										
			loading = false;
			if (refreshItem != null) {				
				// Clearing the action view removes the spinner and restores the refresh icon.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			
			// History is cleared on about:blank so Back cannot land on the blank page shown after
			// an error.
			if(url.equals("about:blank")){
				//clear all webview history if we are on the blank page
				view.clearHistory();				
			}

		}

		/**
		 * Only a failure of the main page, whose URL equals currentUrl, gets the dialog; failing
		 * subresources have other URLs and are ignored.
		 */
		private void showErrorDialog(final WebView webView, String url) {
			if(currentUrl!=null){
				if(currentUrl.equals(url)){
					//clear page
					webView.loadUrl("about:blank");					
					// No dialog is shown while paused or finishing, since showing one then could
					// fail on a window that is going away.
					if (resumed && !isFinishing()){
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280024.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						    	//load the current url
								if(currentUrl!=null) webView.loadUrl(currentUrl);
						    }
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int which) {
						        dialog.dismiss();
						    }
						});	
						Dialog dialog = builder.create();
						dialog.show();	
					}
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){

			// Skipping about:blank keeps currentUrl pointing at the real page after an error
			// blanks the view.
			if(!url.equals("about:blank")){
				// only set the currentUrl if we are not on the blank page
				// so that onNoConnection error will reload the currentUrl.
				currentUrl = url;
			}
			loading = true;
			startRefreshing();			
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {					
			return super.shouldInterceptRequest(view, url);
		}
					
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl){									
			// Path used by platforms before API 23; the failing URL arrives as a string.
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
            Uri url = request.getUrl();
            return handleUrl( view, url );
        }

		@TargetApi(24)
		@Override
		public void onReceivedError( final WebView view, final WebResourceRequest req, final WebResourceError rerr ) {
			final int errorCode = rerr.getErrorCode();
			// Same handling as the older overload, using the request's URL string.
			showErrorDialog( view, req.getUrl().toString() );
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so WebView does not try to load it.
			if(url == null || url.equals(""))
			{
		    	lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);
				return handleUrl( view, uri );
			}			
		}
	}

	protected final void startRefreshing() {
		// Does nothing until onCreateOptionsMenu has captured the item; that method calls this
		// again if a load is already running.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem , R.layout.refresh_progress);
		}
	}
}
