/*
 * Shows one web page inside a WebView, loaded from an asset path passed in the launch intent, from
 * saved state, or from a default URL in resources. UrlClient follows page loads, keeps the current
 * and last URLs, and shows a retry dialog when the current page fails. For links, it lets web URIs
 * load in place and hands tel, mailto, geo, market and other schemes to outside apps through
 * intents. ChromeClient answers geolocation prompts, keeping the callback and origin in fields
 * until a dialog or onRequestPermissionsResult answers them. Lifecycle methods pause and resume
 * the WebView and cookie syncing, and the refresh menu item shows a progress view while a page
 * loads.
 */
package com.mivorio.dev341420.app417183;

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
import android.support.v7.app.AlertDialog;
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

public class Custompage280014 extends MivorioActivity {

	/**
	 * Set in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null check,
	 * so they depend on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; onPageFinished and startRefreshAnimation check it, so
	 * page events before the menu exists change nothing.
	 */
	MenuItem refreshItem;
	/**
	 * Last URL, other than about:blank, that started loading; refresh and retry reload it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;

	/**
	 * Starts at -1 so onCreate resolves it only once.
	 */
	int configCode = -1;
	private int initialState = -1;
	
	/**
	 * When true, every URI not caught by an earlier scheme check goes through the in-app branch of
	 * handleUrlLoading, including sms and smsto.
	 */
	private boolean openLinksInApp = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
	 * animation for a load that began before the menu existed.
	 */
	private boolean pageLoading = false;
	
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation answer, set together with geoOrigin while a permission request or
	 * rationale dialog is open, and cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both are requested together with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION"
	};
	
	private static MivorioActivity.ThemeChecker sharedHelper = new MivorioActivity.ThemeChecker();

	private final class UrlClient extends WebViewClient {
		/**
		 * Most recent URL the client handled, opened or let load; when the WebView navigates to
		 * about:blank, handleUrlLoading dispatches or loads this instead.
		 */
		String lastUrl = "";

		/**
		 *  If the failing URL is the current page, blank the view and offer
		 *  to retry loading it.
		 */
		private void showConnectionError(final WebView view, String failUrl) {
			// Failures for any URL other than the current page are ignored. The blank page does
			// not overwrite currentUrl, because onPageStarted skips about:blank, so Retry still
			// targets the failed page.
			if (currentUrl != null && currentUrl.equals(failUrl)) {
				view.loadUrl("about:blank");
				// When the activity is paused or finishing, the page is still blanked but no
				// dialog is shown.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage280014.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl is read when the button is clicked, not when the
								// dialog was built.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Cleared here so a menu created after the load ends does not restart the animation.
			pageLoading = false;

			if (refreshItem != null) {
				// Removes the progress view that startRefreshAnimation set, bringing back the
				// plain refresh item.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			
			CookieSyncManager.getInstance().sync();
			
			// If the page being reloaded is about:blank clear history.
			if (url.equals("about:blank")) {
				// Clearing history at the blank page means the back key in onKeyDown cannot return
				// to pages from before the error.
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page after showConnectionError
			// blanks the view.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
			error.getErrorCode();
			// The request's URL goes through the same currentUrl check as the older overload.
			showConnectionError(view, req.getUrl().toString());
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			// Both overloads lead to handleUrlLoading; returning true tells the WebView not to
			// load the URL itself.
			return handleUrlLoading(view, req.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Null or empty URLs are recorded as lastUrl and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			
			return handleUrlLoading(view, Uri.parse(url));
		}

		/**
		 * Handle telephone numbers, emails, and geo locations by launching an intent
		 * to allow touching to call, notify, and open maps.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links are checked before any scheme; on failure only a toast is shown, and true
			// is still returned.
			if (UriChecks.isAppLink(uri)) {
				boolean success = IntentHelper.openAppLink(Custompage280014.this, uri);
				if (!success) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, 
									UriChecks.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				// Return true to direct the WebView to ignore the URI 
				return true;
			}
			
			// ACTION_DIAL opens the dialer with the number filled in but places no call. True is
			// returned even when launchIntent fails, so the WebView never tries to load the tel
			// URI.
			if ("tel".equals(scheme)) {
				launchIntent("android.intent.action.DIAL", 
						UriConverter.convert(UriChecks.toDialUri(uri), 5432), 
						R.string.dialer_not_available);
				return true;
			} 
			else if (!openLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri convertedUri = UriConverter.convert(uri, 5432);
				launchExternalApp(convertedUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", 
						UriConverter.convert(uri, 5418), 
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchIntent("android.intent.action.VIEW", 
						UriConverter.convert(uri, 5418), 
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				
				launchIntent("android.intent.action.VIEW", 
						UriConverter.convert(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
				return true;
				
			} else if ("vnd.youtube".equals(scheme)) {
				
				launchIntent("android.intent.action.VIEW", 
						UriConverter.convert(uri, 5383), 
						R.string.no_app_found_to_open_url);
				return true;
				
			} else if (openLinksInApp) {
				
				/** This is our main section to handle special links */		
				
				String newUrl = null;
				Uri newUri = null;
				
				try {

					/** Let the WebView load these links itself */
					if (UriChecks.isWebUri(uri)) {
						// Web URIs are left to the WebView, which loads them in place.
						lastUrl = url;
						return false;
						
					}
					// Other URIs are converted and opened outside. An ActivityNotFoundException
					// from openUrl only shows a toast, and the link is still reported as handled.
					newUri = UriConverter.toExternalUri(uri);
					newUrl = newUri.toString();
					
					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), 
								R.string.no_app_found_to_open_url, 
								Toast.LENGTH_SHORT).show();						
					}

					lastUrl = newUrl;
					return true;
				} catch (Exception ex) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, 
										UriChecks.formatForDisplay(
												UriChecks.getDisplayUrl(uri))), 
								Toast.LENGTH_SHORT).show();						
					}
					else if (newUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, 
										UriChecks.getDisplayUrl(newUri)), 
								Toast.LENGTH_SHORT).show();						
						lastUrl = newUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, 
										UriChecks.getDisplayUrl(uri)), 
								Toast.LENGTH_SHORT).show();						
					}
					
					lastUrl = url;
					// Returning true from shouldOverrideUrlLoading signals to the WebView
					// that the URI has already been handled, otherwise, false returned
					// (which happens at the end of the function)), indicates to the
					// WebView that the URL should be handled by the WebView.
					return true;
				}

			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// If lastUrl has one of the listed schemes, it is dispatched again through
				// handleUrlLoading; any other lastUrl is loaded into the WebView in place of the
				// blank page.
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					boolean isScheme = "mivorio".equals(scheme) || 
							"tel".equals(scheme) ||
							"mailto".equals(scheme) ||
							"geo".equals(scheme) ||
							"market".equals(scheme) ||
							"vnd.youtube".equals(scheme) ||
							"sms".equals(scheme) ||
							"smsto".equals(scheme);
					if (isScheme) {
						handleUrlLoading(view, uri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}

			// Default case: the WebView loads the URL, and it becomes lastUrl.
			lastUrl = url;
			return false;
		}
		
		private boolean launchExternalApp(Uri uri, String scheme) {
			// Recorded before the launch, so lastUrl is updated even if no app can open the URI.
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} 
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		private boolean launchIntent(String action, Uri uri, int errMsgResId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				
				return true;
			} catch (Exception ex) {
				// A resource id of 0 means the failure stays silent.
				if (errMsgResId != 0) {
					Toast.makeText(getApplicationContext(), errMsgResId, 
						Toast.LENGTH_SHORT).show();
				}				
			}
			
			return false;
		}
	}
		
	private final class ChromeClient extends WebChromeClient {
		
		/**
		 * Raises the database quota to twice the estimated size.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The current quota is ignored; for example, an estimated size of 5 MB always yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(2*estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin,
				final GeolocationPermissions.Callback geoCallback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage280014.this,
						"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(Custompage280014.this,
						"android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					// With both permissions already granted, access is allowed without persisting,
					// so the WebView will ask again for later requests from this origin.
					geoCallback.invoke(origin, true, false /*persist*/);	
				}
				else {
					// Kept on the activity so the dialog buttons or onRequestPermissionsResult can
					// answer the prompt later.
					Custompage280014.this.geoCallback = geoCallback;
					Custompage280014.this.geoOrigin = origin;
					
					// When the system suggests explaining either permission, a dialog shows the
					// explanation first: OK requests the permissions, and Cancel denies the origin
					// at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280014.this,
							"android.permission.ACCESS_FINE_LOCATION") ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage280014.this,
							"android.permission.ACCESS_COARSE_LOCATION")) {

						final String prompt = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener promptListener = 
							new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int buttonId) {
							switch (buttonId) {
							case DialogInterface.BUTTON_NEGATIVE: // DENY case
								Custompage280014.this.geoCallback.invoke(Custompage280014.this.geoOrigin, 
									false, false /*persist*/);	
								break;
							case DialogInterface.BUTTON_POSITIVE: // OK case 
								  ActivityCompat.requestPermissions(Custompage280014.this, 
									  locationPermissions, 1);
								break;
							}
						  }
						};						
						// Dismissing the dialog without a button also denies, so the pending
						// callback is still answered.
						final DialogInterface.OnCancelListener cancelListener = 
								new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Custompage280014.this.geoCallback.invoke(Custompage280014.this.geoOrigin, 
										false, false /*persist*/);
							}
						};
						
				        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage280014.this);
				        builder
				        	.setMessage(prompt)
				        	.setPositiveButton(android.R.string.ok, promptListener)
				        	.setNegativeButton(android.R.string.cancel, promptListener)
				        	.setOnCancelListener(cancelListener);
				        AlertDialog dialog = builder.create();
				        dialog.show();
				        
					}
					else {
						// With no explanation needed, the permissions are requested at once, and
						// the answer arrives in onRequestPermissionsResult under code 1.
						ActivityCompat.requestPermissions(Custompage280014.this, 
								locationPermissions, 1);
					}
				}
			}
			else {
				geoCallback.invoke(origin, false, false /*persist*/);	
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			Method method;
			try {
				// Looks up a public no-argument WebView method by name and calls it; if the lookup
				// or the call fails, the method does nothing.
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Swallow silently
			} catch (IllegalAccessException e) {
				// Swallow silently
			} catch (InvocationTargetException e) {
				// Swallow silently
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolved only while still at its initial -1.
		if (configCode == -1) {
			configCode = ThemeResolver.resolve(this);
		}
		int titleId = R.string.Custompage280014_activity_title;
		setToolbarTitle(titleId);
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);  // enable javascript
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true); 

		// Local storage support for the web app.
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's own data directory, named from the package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third-party cookies
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One zoomEnabled flag switches pinch zoom, overview mode and wide viewport together,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			
		    public final void onDownloadStart( String url, 
		    		String userAgent, 
		    		String contentDisposition, 
		    		String mimetype, 
		    		long contentLength ) {
		    	// Downloads are offered to an app that can view the URL with the reported MIME
		    	// type; if none exists, the URL is opened through IntentHelper.
		    	Intent intent = new Intent(Intent.ACTION_VIEW);
		    	intent.setDataAndType(Uri.parse(url), mimetype);
		    	
		    	try {
		    	    startActivity(intent);
		    	} catch(ActivityNotFoundException e) {
		    		IntentHelper.openUrl(webView.getContext(), url);
		    	}
		    }
		});
		
		String initialUrlString = null;
		
		Intent intent = getIntent();
		if (intent != null) {
			initialUrlString = intent.getStringExtra(
					"com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
		if (initialUrlString != null && !initialUrlString.equals("")
				&& isInsideAssetFolder(initialUrlString)) {
			String initialUrlStringFull = 
					"file:///android_asset/Custompage280014" + 
					initialUrlString;
			webView.loadUrl(initialUrlStringFull);
		} 
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} 
		else {
			webView.loadUrl(getString(R.string.Custompage280014_webview_content));
		}
		
		//Add a Content Ad        
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	private static boolean isInsideAssetFolder(String relativePath) {
		// Decoding before splitting also catches encoded dots, and both slash kinds count as
		// separators. For example, "a/%2E%2E/b" decodes to "a/../b" and gives false, while "a/..b"
		// passes because only whole ".." segments are rejected.
		String decoded = Uri.decode(relativePath);
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// Replaces the refresh item with the progress layout until onPageFinished removes it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.webview_options_menu;
		inflater.inflate(menuId, menu);

		// Kept so the page callbacks can switch the item between icon and progress view.
		refreshItem = menu.findItem(R.id.refresh);
		// Start the refresh animation now if a page load occurs after the option menu is created.
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}		
	

	@Override
	public void onDelayedAdLoad() {		
		super.onDelayedAdLoad();
		
		//Add a Content Ad
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads the content ad into the same layout that onCreate uses.
		AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Custompage280014_activity_title);
		return title;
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
		int id = R.array.activity_000_classes;
		String[] strings = getResources().getStringArray(id);
		return strings;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does the activity
		// handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// Loading currentUrl instead of calling reload() means a refresh after an error
				// reloads the failed page, not the blank one shown in its place.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing; resumed turns false, so error dialogs are held
		// back until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a code 1 result with a pending geolocation prompt is handled here; every other
		// result goes to the superclass.
		if (requestCode == 1 && 
			geoCallback != null && geoOrigin != null) {
			boolean granted = false;
            // Access is granted only if every result is granted: [GRANTED, DENIED] gives false,
            // and an empty array gives false.
            if (grantResults.length > 0) {
            	granted = true;
            	for (int result : grantResults)  {
            		if (result != PackageManager.PERMISSION_GRANTED) {
            			granted = false;
            			break;
            		}
            	}
            }
			geoCallback.invoke(geoOrigin, granted, false /*persist*/);
			// Cleared so the same prompt is never answered twice.
			geoCallback = null;
			geoOrigin = null;
		}
		else {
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
		// Saves WebView history, which onCreate restores only when the intent brings no asset
		// path.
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
