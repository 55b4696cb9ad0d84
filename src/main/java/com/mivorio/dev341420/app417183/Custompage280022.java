/*
 * Shows a web page in a WebView: a bundled asset page named by an intent extra, the restored
 * back/forward state, or a start URL from resources, with a toolbar refresh item, download
 * hand-off and routing of links to other apps. onCreate sets up the WebView settings, a
 * ChromeClient for storage quota and geolocation prompts, and a WebClient whose handleUrl decides,
 * scheme by scheme, whether a navigation stays in the WebView or goes out as an intent. The outer
 * activity and the inner clients share state: currentUrl feeds refresh and error retry, loading
 * and refreshItem drive the progress spinner, and geoCallback with geoOrigin carries a pending
 * location request until onRequestPermissionsResult answers it. onPause and onResume forward to
 * the WebView and to cookie syncing, and resumed gates the connection error dialog.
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
import java.lang.reflect.Method;

public class Custompage280022 extends MivorioActivity {

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	// MARK: Overrides

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can swap its action view between a progress layout and none.
		refreshItem = menu.findItem(R.id.refresh);
		// If a page began loading before the menu existed, updateRefreshItem found refreshItem
		// null in onPageStarted, so the spinner is applied here instead.
		if (loading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history; the activity's default handling runs
		// only when there is no earlier page.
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
				// currentUrl is used instead of reload() because after a connection error the
				// WebView shows about:blank, which onPageStarted never stores in currentUrl, so
				// reload() would only reload the blank page.
				if (webView != null) {
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView by reflection; a failed lookup or call is swallowed inside
		// callWebViewMethod.
		callWebViewMethod("onPause");

		// Relies on CookieSyncManager.createInstance having run in onCreate, as getInstance throws
		// when no instance was created.
		CookieSyncManager.getInstance().stopSync();

		// showConnectionError reads this flag and shows no dialog while the activity is paused.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// This branch runs only when a geolocation request is pending; a matching request code
			// with no pending callback goes to the superclass.
			case LOCATION_PERMISSIONS: {
				// If request is cancelled, the result arrays are empty.
				if (geoCallback != null && geoOrigin != null) {
					boolean granted = false;
					// Access is granted only if the arrays are non-empty and every entry is
					// granted: [GRANTED, DENIED] gives false, and an empty array from a cancelled
					// request also gives false.
					if (grantResults.length > 0) {
						granted = true;
						for(int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					// Answers the WebView with retain set to false, then clears the pending pair
					// so a later result with the same code is not delivered twice.
					geoCallback.invoke(geoOrigin, granted, false);
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list that onCreate hands to restoreState when no navigation page
		// extra is present.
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
	protected String getActivityTypeForAnalytics() {
		return("Custom Page");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280022_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks an unresolved theme; once set, the value is kept for this instance.
		if (styleId == -1) {
			styleId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Custompage280022_activity_title);

		// Must run before onResume and onPause call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The same flag is checked again in ChromeClient before any permission request, so with it
		// off every prompt is denied.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());

		// Set options
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage sits in the app's own data folder, built from the package name.
		String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are API 21 settings, so older devices keep
		// their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// ECLAIR_MR1 is API level 7, so plugins are turned on from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all zoom and wide-viewport settings together, while the on-screen
		// zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimeType,
										long contentLength) {

				// Let another app handle the download
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Downloads are handed to any app that views this URL and MIME type; with no such
				// app, the URL is passed to IntentHelper.openUrl.
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Try to go to browser
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Load the default page
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is missing, which is why the check below
			// tests for null as well as empty.
			navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && !navigationPage.equals("")) {
			// The activity was opened from a navigation parameter, load the page
			String url = "file:///android_asset/Custompage280022" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Load start page
			webView.loadUrl(getString(R.string.Custompage280022_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// MARK: Fields

	MenuItem refreshItem;
	private String currentUrl;
	private boolean resumed;
	WebView webView;
	int styleId = -1;

	@SuppressWarnings("SameParameterValue")
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps in the progress layout as the refresh item's action view; onPageFinished clears it
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	// MARK: Fields

	private final static String[] locationPermissions =
			{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
			};

	private final static ThemeChecker helper = new ThemeChecker();

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int LOCATION_PERMISSIONS = 1;

	private int pendingIndex = -1;

	/**
	 * When true, sms and smsto links are not sent by openExternalUri but go through the internal
	 * branch of handleUrl, and the asset and about:blank branches after it are never reached.
	 */
	private boolean handleIntentsInternally = true;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; read when the options menu is created.
	 */
	private boolean loading = false;

	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	/**
	 * Hold a WebView geolocation request while the runtime permission dialog is open; both are set
	 * together in onGeolocationPermissionsShowPrompt.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	// MARK: Inner classes

	private final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url,String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With both location permissions held, the origin is allowed at once, with retain
			// false so the next prompt asks again; otherwise the request is stored and permissions
			// are requested, through an explanation dialog first if either permission needs a
			// rationale.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Custompage280022.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage280022.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					// no need to show permissions dialog
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280022.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280022.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
							// Show location permission, no explanation needed
							ActivityCompat.requestPermissions(Custompage280022.this,
									locationPermissions, LOCATION_PERMISSIONS);
						} else {

						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						final String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener =
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										// OK asks for permissions and the answer arrives in
										// onRequestPermissionsResult; Cancel denies the stored
										// origin at once.
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Custompage280022.this,
											locationPermissions,
											LOCATION_PERMISSIONS);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											geoCallback.invoke(geoOrigin, false, false);
											break;
										}
									}
								};

							// Dismissing the dialog without a button also denies the stored
							// origin.
							DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									geoCallback.invoke(geoOrigin, false, false);
								}
							};

							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280022.this);
							builder.setMessage(message).
									setPositiveButton(android.R.string.ok, onClickListener).
									setNegativeButton(android.R.string.cancel, onClickListener).
									setOnCancelListener(onCancelListener).
									create().show();
						}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returns true when the URL was dealt with here, so the WebView does not load it, and
		 * false to let the WebView load it; branches are tested in order, so app links win over
		 * every scheme check, and most branches record lastUrl.
		 */
		private boolean handleUrl(WebView view, final Uri externalUri) {

			String scheme = externalUri.getScheme();
			boolean acceptUrl;

			String url = externalUri.toString();

			// True means the url was handled here, false lets the WebView load it.
			// We handle the url if the user wants to handle intents ourselves or if we detect a special intent url
			// or if the url cannot be opened by the app at all.

			if (UriChecks.isAppLink(externalUri)) {
				// A failed app link shows a toast but still counts as handled, so the WebView
				// never tries to load it.
				if (!IntentHelper.openAppLink(Custompage280022.this, externalUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = externalUri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but places no call.
				startIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(externalUri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleIntentsInternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				openExternalUri(UriConverter.convert(externalUri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(externalUri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(externalUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(externalUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, UriConverter.convert(externalUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleIntentsInternally) {
				// In this branch web URIs load in the WebView, and any other URI is converted and
				// opened outside it.
				boolean opened = false;
				Uri openInBrowserUri = null;
				String openInBrowserUrl = null;
				try {
					if (UriChecks.isWebUri(externalUri)) {
						lastUrl = url;
						return false;
					} else {
						openInBrowserUri = UriConverter.toExternalUri(externalUri);
						openInBrowserUrl = openInBrowserUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), openInBrowserUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						// opened is set even when no app was found and only a toast was shown, so
						// the converted URL becomes lastUrl.
						opened = true;
					}
				} catch (Exception e) {
					// Just try next
				}

				if (opened) {
					lastUrl = openInBrowserUrl;
					return true;
				}

				// Each fallback shows a failure toast and returns true, so the WebView never loads
				// a URI that could not be opened.
				if (UriChecks.isWebUri(externalUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(externalUri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

				if (openInBrowserUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(openInBrowserUri)), Toast.LENGTH_SHORT).show();
					lastUrl = openInBrowserUrl;
					return true;
				}

				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This is the webKit loading the page, never disallow this or nothing else will load
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// If we detect the page as "about:blank" then this means the webKit has tried
				// to do something with an intent url that is not understood.
				// If in this case the URL is one of our special cases then deal with it otherwise
				// open it in the browser.
				Uri lastOpened = Uri.parse(lastUrl);
				if (lastOpened == null) {
					acceptUrl = false;
				} else {
					String lastOpenedScheme = lastOpened.getScheme();
					acceptUrl = "mivorio".equals(lastOpenedScheme) || "tel".equals(lastOpenedScheme) || "mailto".equals(lastOpenedScheme) || "geo".equals(lastOpenedScheme) || "market".equals(lastOpenedScheme) || "vnd.youtube".equals(lastOpenedScheme) || "sms".equals(lastOpenedScheme) || "smsto".equals(lastOpenedScheme);
				}
				if (acceptUrl) {
					handleUrl(view, lastOpened);
					return true;
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// Ends the loading state and removes the spinner from the refresh item.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();

			// After the blank page loaded by showConnectionError finishes, the whole history is
			// cleared, so Back no longer steps through earlier pages.
			if (url.equals("about:blank")) {
				webView.clearHistory();
			}
		}

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is never stored, so refresh and Retry target the last real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshItem();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both onReceivedError overloads lead to showConnectionError with the failing URL.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			// Only a failure of the page in currentUrl triggers this; a failing image at another
			// URL has a different failingUrl and is ignored.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The dialog appears only while the activity is resumed and not finishing; the
				// blank page is loaded in either case.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280022.this);
					builder.setTitle("No Internet connection");

					builder.setMessage("Please check your connection and try again.");
					// Retry reloads currentUrl, which still holds the failed page, since the blank
					// page never replaced it.
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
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

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse resource = super.shouldInterceptRequest(view, url);
			return resource;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri externalUri = request.getUrl();
			return handleUrl(view, externalUri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is reported as handled so the WebView does not load it, and it
			// is still stored as lastUrl.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri externalUri = Uri.parse(url);
			return handleUrl(view, externalUri);
		}

		/**
		 * lastUrl is set before the attempt, so it holds this URI even when no app is found and
		 * the toast is shown.
		 */
		private boolean openExternalUri(Uri externalUri, String scheme) {
			boolean accepted;
			lastUrl = externalUri.toString();
			try {
			    Intent intent;
				intent = IntentHelper.createIntent(externalUri, scheme);
				startActivity(intent);
				accepted = true;
			} catch (Exception ex) {
				// No activity configured
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    accepted = false;
			}
			return accepted;
		}

		/**
		 * Starts an intent with the given action; on failure it shows the given message, where a
		 * resource id of 0 means no toast, and returns false.
		 */
		private boolean startIntent(String action, Uri externalUri, int messageResourceId) {
			boolean accepted;
			lastUrl = externalUri.toString();
			try {
				Intent intent = new Intent(action, externalUri);
				startActivity(intent);
				accepted = true;
			} catch (Exception e) {
				// No app found to open intent
				if (messageResourceId != 0) {
					Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
				}
				accepted = false;
			}
			return accepted;
		}

		/**
		 * Starts empty; holds the last URL handled here or let through to the WebView, and the
		 * about:blank branch replays it.
		 */
		String lastUrl = "";

	}

}
