/*
 * Hosts one WebView that opens a bundled asset page named by an intent extra, a restored session,
 * or configured content, and sends link navigations through a per-scheme handling chain.
 * NavigationWebViewClient decides whether the WebView loads a link itself or an Intent hands it to
 * another app. It tracks currentUrl and lastUrl so that a failed load can offer a retry and an
 * about:blank load can jump back. It also toggles the refresh menu spinner through the shared
 * loading flag. PermissionChromeClient answers page geolocation prompts, parking the callback and
 * origin in fields until onRequestPermissionsResult resolves request code 1, while the lifecycle
 * methods pause and resume the WebView and cookie sync and set the resumed flag that gates the
 * error dialog.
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

public class Custompage279989 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult grants the
	 * page access only when every returned result is granted.
	 */
	private static String[]				locationPermissions	= { Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION								};

	private static MivorioActivity.ThemeChecker	themeHelper			= new MivorioActivity.ThemeChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only when it still holds -1.
	 */
	int									adSlot				= -1;
	/**
	 * Last non-blank URL whose load started; it is matched against failing URLs, reloaded by Retry
	 * and by the refresh menu item.
	 */
	private String						currentUrl;
	MenuItem							refreshItem;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while it is
	 * true and the activity is not finishing.
	 */
	private boolean						resumed;
	private int							pendingRequestCode	= -1;
	WebView								webView;

	/**
	 * When true, non-web URIs that match no earlier scheme are converted and opened outside the
	 * WebView, and sms/smsto links skip the package-based branch; when false, a navigation to
	 * about:blank returns to lastUrl instead.
	 */
	private boolean						handleExternally	= true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already started.
	 */
	private boolean						loading				= false;

	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is answered with
	 * a denial.
	 */
	private boolean						geolocationEnabled	= false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
	 * the on-screen zoom buttons are hidden either way.
	 */
	private boolean						zoomEnabled			= true;

	/**
	 * Filled when a geolocation prompt needs a runtime permission request;
	 * onRequestPermissionsResult invokes it with the outcome and then clears both fields.
	 */
	private GeolocationPermissions.Callback	pendingGeoCallback	= null;
	private String						pendingGeoOrigin	= null;

	// Calls a WebView method by reflection so that the app won't crash if the method doesn't exist.
	private void callWebViewMethod(String methodName)
	{
		// With no WebView nothing happens, and a missing method or a failed call is swallowed, so
		// the caller gets no signal either way.
		if (webView != null)
		{
			try
			{
				// Looks up a public method with no parameters, so "onPause" resolves to
				// WebView.onPause().
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Returns true from shouldOverrideUrlLoading when the link was handled here, or false to let
	 * the WebView load it, and keeps page state in the activity fields.
	 */
	private final class NavigationWebViewClient extends WebViewClient
	{
		/**
		 * Updated whenever a URL is handed off, allowed or skipped, including hand-offs that fail;
		 * read when about:blank is intercepted.
		 */
		String	lastUrl	= "";

		// Shows a connection error dialog for the last page attempted
		private void showConnectionError(final WebView view, String url)
		{
			// Show dialog relating to last page attempted
			if (currentUrl == null || !currentUrl.equals(url))
			{
				// Errors for other URLs, such as a failing image on the current page, are ignored;
				// because currentUrl never holds about:blank, the blank page loaded below never
				// triggers a second dialog.
				return;
			}

			// Replaces the error page; onPageStarted does not store about:blank, so currentUrl
			// still holds the failed URL for Retry, and onPageFinished clears history once the
			// blank page loads.
			view.loadUrl("about:blank");

			// Only show the dialog while the activity is resumed and not finishing
			if (resumed && !isFinishing())
			{
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279989.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (currentUrl != null)
						{
							// Reads currentUrl when the button is pressed, not when the dialog was
							// built.
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
			{
				// Clearing the action view removes the progress spinner installed by
				// showRefreshIndicator.
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			// Flushes cookies after each finished page so they persist.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Clear the page history
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps the failed URL in currentUrl after showConnectionError
			// blanks the page.
			if (!url.equals("about:blank"))
			{
				// Remember the current URL so that we can recover if the connection fails
				currentUrl = url;
			}
			loading = true;
			showRefreshIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description,
				String failingUrl)
		{
			// Older callback variant; both error callbacks funnel into showConnectionError.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request,
				WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			// The request URL is compared with currentUrl, so subresource failures do not raise
			// the dialog.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Checks run in a fixed order: app link, tel, sms/smsto (only when handleExternally is
		 * false), mailto, geo, market, vnd.youtube, then the general branch. For example,
		 * "tel:123" goes to launchIntent with ACTION_DIAL, and the method returns true whether or
		 * not a dialer exists.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			WebView webView = view;
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriChecks.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Custompage279989.this, uri))
				{
					// If opening the URL fails, show an error
					Toast
							.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url,
											UriChecks.getDisplayUrl(uri)),
									Toast.LENGTH_SHORT)
							.show();
				}

				// Recorded even when opening failed, so an about:blank return targets this link.
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				launchIntent(Intent.ACTION_DIAL,
						UriConverter.convert(UriChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if (!handleExternally
					&& ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// The scheme string is passed as the package argument to
				// IntentHelper.createIntent.
				openWithPackage(UriConverter.convert(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW,
						UriConverter.convert(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else
			{
				if (handleExternally)
				{
					// When handling navigation externally, the navigation is completed here in every case

					Uri convertedUri = null;
					String convertedUrl = null;
					try
					{
						// For example, an https link returns false here and the WebView loads it
						// itself.
						if (UriChecks.isWebUri(uri))
						{
							// Let the WebView load this URL itself
							lastUrl = url;
							return false;
						}

						// Any exception from conversion or opening, other than
						// ActivityNotFoundException caught just below, lands in the outer catch.
						convertedUri = UriConverter.toExternalUri(uri);
						convertedUrl = convertedUri.toString();

						try
						{
							IntentHelper.openUrl(view.getContext(), convertedUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = convertedUrl;
						return true;
					}
					catch (Exception ex)
					{
						// The message is chosen by how far the work got: a web URI shows its
						// formatted display URL, a non-null convertedUri means conversion
						// succeeded, and otherwise the raw URI is shown.
						if (UriChecks.isWebUri(uri))
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url,
											UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
									Toast.LENGTH_SHORT).show();
						}
						else if (convertedUri != null)
						{
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url,
											UriChecks.getDisplayUrl(convertedUri)),
									Toast.LENGTH_SHORT).show();
							lastUrl = convertedUrl;
							return true;
						}
						else
						{
							Toast
									.makeText(
											getApplicationContext(),
											getString(R.string.failed_to_open_url,
													UriChecks.getDisplayUrl(uri)),
											Toast.LENGTH_SHORT)
									.show();
						}

						lastUrl = url;
						return true;
					}
				}
				else
				{
					// The asset webkit URL is always left to the WebView.
					if (!"file:///android_asset/webkit/".equals(url))
					{
						if ("about:blank".equalsIgnoreCase(url))
						{
							// Attempt to return to previous view
							Uri lastUri = Uri.parse(lastUrl);
							boolean lastUriHandled = false;
							if (lastUri != null)
							{
								String lastUriScheme = lastUri.getScheme();
								// These schemes are only ever dispatched by this method, so
								// loading one straight into the WebView would not reopen it; they
								// are re-dispatched instead.
								if ("mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme)
										|| "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme)
										|| "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
										|| "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
								{
									// This last URI is not handled by WebView so just reopen it
									lastUriHandled = true;
								}
							}
							if (lastUriHandled)
							{
								// Recursion with the previous URI reopens it externally; returning
								// true keeps the WebView from loading about:blank.
								handleUrlLoading(webView, lastUri);
								return true;
							}
							else
							{
								// Other last URLs are reloaded in the WebView, replacing the blank
								// navigation.
								webView.loadUrl(lastUrl);
								return true;
							}
						}
						else
						{
							lastUrl = url;
							return false;
						}
					}
					else
					{
						// Within webview, let it handle this
						return false;
					}
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer callback variant; both overloads converge on handleUrlLoading.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true cancels the navigation.
			if (url == null || url.equals(""))
			{
				// Don't attempt to load empty URLs
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}

		// Launch url with an intent
		private boolean launchIntent(String action, Uri helperUri, int errorMessage)
		{
			// Set before the attempt, so lastUrl reflects the link even when no app can handle it;
			// the callers in handleUrlLoading return true regardless of the result here.
			lastUrl = helperUri.toString();
			try
			{
				Intent intent = new Intent(action, helperUri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				// No message is shown when errorMessage is 0
				if (errorMessage != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean openWithPackage(Uri helperUri, String helperPackage)
		{
			lastUrl = helperUri.toString();
			try
			{
				// Failure to build or start the Intent shows the generic no-app toast rather than
				// a scheme-specific one.
				Intent intent = IntentHelper.createIntent(helperUri, helperPackage);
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

	/**
	 * Grants storage quota and mediates page geolocation prompts against Android runtime
	 * permissions.
	 */
	private final class PermissionChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279989.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat
								.checkSelfPermission(
										Custompage279989.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)
				{
					// Permissions have already been granted
					callback.invoke(origin, true, false);
				}
				else
				{
					// We need to ask for permission

					String message = getString(R.string.location_permission_request);
					// Kept in fields because the permission result arrives later in
					// onRequestPermissionsResult, outside this callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// The support library returns true here when the user denied a permission
					// earlier without choosing not to be asked again.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279989.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage279989.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Show an explanation to the user asynchronously; after the user
						// sees the explanation, request the permission again.

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									// Request code 1 must match the check in
									// onRequestPermissionsResult, or the pending callback is never
									// answered.
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission
										ActivityCompat.requestPermissions(
												Custompage279989.this,
												locationPermissions,
												1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Do not request permission
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog with Back or an outside tap denies the
								// page access.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						// OK and Cancel share one click listener, which switches on the button id.
						new android.support.v7.app.AlertDialog.Builder(Custompage279989.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					}
					else
					{
						// Ask for permission immediately
						ActivityCompat.requestPermissions(Custompage279989.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation is disabled for this page
				callback.invoke(origin, false, false);
			}
		}
	}

	// Implementation of MivorioActivity

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage279989_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the theme check for "material" passes.
		return themeHelper
				.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * refreshItem is null until the menu is created; onCreateOptionsMenu calls this again when a
	 * load is already in progress.
	 */
	protected final void showRefreshIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resolved once per instance; the result is not used elsewhere in this class.
		if (adSlot == -1)
		{
			adSlot = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage279989_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PermissionChromeClient());

		if (geolocationEnabled)
		{
			// Enable geolocation
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Apply storage settings
		webView.getSettings().setDatabaseEnabled(true);
		// Points web databases at the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Allow mixed content
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow cookies from third party domains
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if (android.os.Build.VERSION.SDK_INT > 7)
		{
			// Plugin state is set only when the SDK level is above 7.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom settings
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength)
			{
				// Hand the download to another app, falling back to opening the URL
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Setting the MIME type lets apps registered for that content type accept the
				// download; if none exists, the URL is opened through IntentHelper instead.
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		Intent intent = getIntent();
		String pageName = "";
		if (intent != null)
		{
			// Read the page we are trying to load
			pageName = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (pageName != null && !pageName.equals(""))
		{
			String url = "file:///android_asset/Custompage279989" + pageName;
			webView.loadUrl(url);
		}
		else
		{
			if (savedInstanceState != null)
			{
				// Pairs with saveState in onSaveInstanceState to bring back history after
				// recreation.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				// Load the configured content
				webView.loadUrl(getString(R.string.Custompage279989_webview_content));
			}
		}

		// Create the ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad into the layout from webview_main; onDelayedAdLoad repeats the same
		// call.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Captured for showRefreshIndicator and onPageFinished, which swap its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			// Show the loading indicator if necessary
			showRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before the superclass teardown runs.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		// Other request codes, or a result arriving with no pending prompt, go to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			// If request is cancelled, the result arrays are empty.
			boolean result = false;
			if (grantResults.length > 0)
			{
				result = true;
				// Every entry must be granted; for example, [GRANTED, DENIED] gives false.
				for (int child : grantResults)
				{
					if (child != PackageManager.PERMISSION_GRANTED)
					{
						result = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
			// Clearing the fields lets a later prompt start fresh.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			// Back navigates WebView history first; the activity only handles Back once history is
			// empty.
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// After a connection error the WebView shows about:blank, so reload() would
					// only reload the blank page; loading currentUrl retries the page that failed.
					if (currentUrl != null)
					{
						// Reload the last started page
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				// The refresh item is consumed even when there is no WebView.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pause the webview
		callWebViewMethod("onPause");

		// Cookie sync stops while paused, and onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
		// From here on, connection errors no longer raise a dialog.
		resumed = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Resume the webview
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores WebView history for restoreState in onCreate, used only when no page extra is
		// present.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// Inflates the layout that holds webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
