/*
 * An activity that shows one WebView page and loads, in order of preference, a bundled asset page
 * named by the launch intent, a saved WebView state, or a default URL from resources. A chrome
 * client raises the storage quota and answers geolocation prompts. When location permission is
 * missing, it stores the prompt's callback and origin in fields that onRequestPermissionsResult
 * later answers and clears. A web view client records the last started page for the refresh item,
 * the error dialog and Retry, and decides for each link scheme whether the WebView loads it or an
 * outside app gets an intent. Lifecycle methods pause and resume the WebView and cookie syncing,
 * and the ad slot is filled both at creation and on a delayed ad load.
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
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

public class Custompage279990 extends MivorioActivity {
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string array resource each time it is called.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing this activity and the "material" key.
		return parentChecker.check(this, "material");
	}

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;

	/**
	 * Swaps the refresh icon for a progress layout, and onPageFinished clears it again. If the
	 * menu does not exist yet, nothing happens here, and onCreateOptionsMenu starts the animation
	 * later when loading is still true.
	 */
	protected final void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource is also set as the toolbar title in onCreate.
		return getString(R.string.Custompage279990_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means the theme has not been resolved yet.
	 */
	int themeId = -1;

	private int cachedTheme = -1;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is resolved only while still -1, so a value that is already set is kept.
		if(themeId == -1) {themeId = ThemeResolver.resolve(this);}

		setToolbarTitle(R.string.Custompage279990_activity_title);

		// CookieSyncManager.getInstance() fails unless createInstance has run, and onPause,
		// onResume and onPageFinished all rely on that instance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
		// Geolocation is turned on in the settings only when the field is true, and the field
		// starts false.
		if(geolocationEnabled) {webView.getSettings().setGeolocationEnabled(true);}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie control only exist from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives pinch zoom, wide viewport and overview mode together, while the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// A download is handed to whatever app views that URL and MIME type. If no app matches,
		// the URL is opened through IntentHelper instead.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(myIntent);
				} catch(ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}});

		String urlPath = "";
		Intent intent = getIntent();
		if(intent != null) {
			urlPath = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if(urlPath != null && !urlPath.equals("")) {
			String currentUrl = "file:///android_asset/Custompage279990" + urlPath;
			webView.loadUrl(currentUrl); 
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage279990_webview_content));
		}


		// The same ad call is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The resumed flag cleared below stops the connection error dialog from showing while the
		// activity is paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view. A
	 * missing method, an access failure or an exception thrown inside the call is ignored, and
	 * nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state goes into the same bundle, and onCreate restores it only when no
		// navigation extra is present.
		webView.saveState(outState);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks back through the WebView history, and default handling runs
		// only when there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both the direct request and the rationale dialog's OK button request this pair with request
	 * code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Covers a page load that began before the menu existed.
		if(loading) {startRefreshAnimation();}
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if(webView != null) {
				// Reloads lastUrl instead of the current page, because after an error the view
				// shows about:blank. If no page has started yet, it falls back to reload().
				if(lastUrl != null) {webView.loadUrl(lastUrl);} else {webView.reload();}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		// The WebView is destroyed before the base class finishes destroying the activity.
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * The URL of the most recently started page other than about:blank. It is used by refresh, by
	 * the error-dialog match and by Retry.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause, and the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	private boolean externalSchemesEnabled = true;
	private boolean loading = false;
	WebView webView;

	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The pending geolocation request waits in these two fields between the prompt and the
	 * permission result, and both are reset to null once it is answered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	private final class CustomWebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url,
				final String dbName, final long currentQuota,
				final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 1 MB yields a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				GeolocationPermissions.Callback callback) {
			// There are three outcomes: with both permissions granted the origin is allowed at
			// once, with geolocation off it is denied, and otherwise the request waits for a
			// runtime permission answer. The third argument false asks WebView not to remember the
			// decision.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279990.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279990.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				} else {
					geolocationCallback = callback;
					geolocationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279990.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage279990.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// In the rationale dialog, OK starts the system request, while Cancel or
						// backing out denies the stored origin. Both buttons share one listener
						// that switches on the button pressed.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage279990.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geolocationCallback.invoke(geolocationOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage279990.this).setMessage(message)
								.setPositiveButton(android.R.string.ok, okListener)
								.setNegativeButton(android.R.string.cancel, okListener)
								.setOnCancelListener(cancelListener).create().show();
						return;
					}
					// When no rationale is needed, the system request starts directly, and its
					// answer arrives in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(Custompage279990.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
				return;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// For code 1 with a pending request, allGranted is true only if at least one result exists
		// and every result is granted, so an empty array (an interrupted request) denies. The
		// fields are then cleared, so a later result with code 1 falls through to the base class.
		switch (requestCode) {
		case 1:
			if (geolocationCallback != null && geolocationOrigin != null) { // we might have dequeued the pending request
				boolean allGranted = false;
				if (grantResults.length > 0) {
					allGranted = true;
					for (int i=0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							allGranted  = false;
							break;
						}
					}
				}
				geolocationCallback.invoke(geolocationOrigin, allGranted, false);
				geolocationCallback = null;
				geolocationOrigin = null;
				break;
			}
			// fall through
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private final class CustomWebViewClient extends WebViewClient {

		/**
		 * The last URL this client handled or handed to another app. In the branch where external
		 * schemes are disabled, handleUrl loads or re-dispatches it when about:blank shows up.
		 */
		String currentUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the refresh animation and flushes cookies. Clearing history on about:blank
			// leaves back navigation with no entries behind the blank page.
			loading = false;
			if(refreshItem != null) {android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);}
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank")) {view.clearHistory();}
		}

		@Override
		public void onPageStarted(final WebView webView, final String url,
				final Bitmap favIcon) {

			// about:blank is not recorded, so the blank page loaded after an error does not
			// replace the URL that refresh and Retry reload.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode,
				String description, String failingUrl) {
			showConnectionErrorDialog(view, failingUrl);
			return;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest req, WebResourceError rerr) {
			// This overload also reports failures of subresources, but showConnectionErrorDialog
			// ignores any URL other than lastUrl.
			rerr.getErrorCode();
			showConnectionErrorDialog(view, req.getUrl().toString());
		}

		private void showConnectionErrorDialog(final WebView view, String failingUrl) {
			// Only a failure of the last started page shows the dialog.
			if (lastUrl != null && lastUrl.equals(failingUrl)) {
				// about:blank is not recorded by onPageStarted, so lastUrl still holds the failing
				// URL when Retry is pressed.
				view.loadUrl("about:blank");
				// The dialog is skipped while the activity is paused or finishing, but the blank
				// page is loaded either way.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279990.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest webRequest) {
			// This overload gets a parsed Uri, and the String overload parses its own URL before
			// both share handleUrl.
			return this.handleUrl(view, webRequest.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing, and it is still stored
			// as currentUrl.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}
			return this.handleUrl(view, Uri.parse(url));
		}

		/**
		 * Any failure to build or start the intent shows a toast and returns false. Every caller
		 * in handleUrl ignores that result and returns true anyway.
		 */
		private boolean launchUriIntent(Uri uri, String actionDescription) {
			currentUrl = uri.toString();
			try {
				Intent email = IntentHelper.createIntent(uri, actionDescription);
				startActivity(email);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessageRes of 0 suppresses the toast on failure.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorMessageRes) {
			currentUrl = uri.toString();
			try {
				Intent email = new Intent(action, uri);
				startActivity(email);
				return true;
			} catch (Exception e) {
				if(errorMessageRes != 0) {
					Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}


		/**
		 * Returns true when the link is consumed here and false to let the WebView load it. The
		 * checks run in order: app links, tel, sms only when external schemes are disabled, then
		 * the mailto, geo, market and vnd.youtube schemes, and finally the branch chosen by
		 * externalSchemesEnabled.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Custompage279990.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// tel links only open the dialer with ACTION_DIAL, so nothing is called without
				// the user acting.
				uri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
				launchActionIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if (!externalSchemesEnabled) {
				// When external schemes are enabled, sms and smsto skip this block and are handled
				// by the generic external branch below.
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					uri = UriConverter.convert(uri, 5432);
					launchUriIntent(uri, scheme);
					return true;
				}
			} 

			if ("mailto".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				uri = UriConverter.convert(uri, 5418);
				launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				uri = UriConverter.convert(uri, 5432);
				launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				uri = UriConverter.convert(uri, 5383);
				launchActionIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Links that the WebView does not load itself are opened in an external app.
			if (externalSchemesEnabled) {
				// Declared outside the try so the catch can tell whether conversion to an external
				// URI had already succeeded, and can name that URI in its toast.
				Uri reUri = null;
				String reUrl = null;
				try {
					// Web URIs return false, so the WebView loads them itself.
					if (UriChecks.isWebUri(uri)) {
						currentUrl = url;
						return false;
					}
					reUri = UriConverter.toExternalUri(uri);
					reUrl = reUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), reUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = reUrl;
					return true;
				} catch (Exception e) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (reUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(reUri)), Toast.LENGTH_SHORT).show();
						currentUrl = reUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					currentUrl = url;
					return true;
				}
			} else {
				// The asset webkit URL is left for the WebView to load.
				if ("file:///android_asset/webkit/".equals(url)) return false;
				if ("about:blank".equalsIgnoreCase(url)) {
					// about:blank re-dispatches the remembered URL. If currentUrl was "geo:0,0",
					// the scheme matches the list and handleUrl sends it to a map app again, while
					// an http URL is loaded into the view.
					uri = Uri.parse(currentUrl);

					if(uri != null) {
						String currentScheme = uri.getScheme();
						scheme = currentScheme;

						boolean bHandleOnAbout = false;
						if ("mivorio".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) ||
								"smsto".equals(scheme)) {
							bHandleOnAbout = true;
						}

						if(bHandleOnAbout) {
							handleUrl(view, uri);
							return true;
						} else {
							view.loadUrl(currentUrl);
							return true;
						}
					} else {
						view.loadUrl(currentUrl);
						return true;
					}
				}
				// Any other URL is recorded and left for the WebView to load.
				currentUrl = url;
				return false;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type label reported to analytics.
		return "Custom Page";
	}
}
