/*
 * Hosts one WebView page screen. onCreate configures the WebView, installs PageViewClient and
 * PageChromeClient, then loads an asset page named by an intent extra, saved state, or a URL from
 * a string resource. PageViewClient routes each navigation: listed schemes become external
 * intents, web URIs stay in the WebView, and other URIs are converted and handed to another app;
 * lastUrl lets an about:blank navigation replay the previous target. Page start and finish events
 * drive pageUrl, the loading flag and the refresh item's spinner, and a failure of the current
 * page blanks the view and offers a retry dialog. Geolocation prompts park their callback and
 * origin in fields until onRequestPermissionsResult answers them.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage279992 extends MivorioActivity
{
	/**
	 * Static, so one instance serves every instance of this activity; only isParentReachable uses
	 * it, passing this activity and "material".
	 */
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	/**
	 * URL of the most recently started page other than about:blank; the refresh item and the retry
	 * button reload it, and showConnectionError compares failing URLs against it.
	 */
	private String pageUrl;
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1.
	 */
	int adLoadState = -1;
	/**
	 * True between onResume and onPause; showConnectionError builds its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	private int pendingCode = -1;
	/**
	 * When true, sms and smsto fall into the conversion branch of handleUrl instead of
	 * startUriIntent, and that branch takes every URI the earlier checks left, so the asset and
	 * about:blank branches run only when this is false.
	 */
	private boolean handleSchemesInternally = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * created mid-load still shows the spinner.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; when false,
	 * each prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Held from the moment permissions are requested until onRequestPermissionsResult or the
	 * rationale dialog answers the WebView.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	private final class PageViewClient extends WebViewClient
	{
		/**
		 * Last navigation target this client handled or let through; the about:blank branch of
		 * handleUrl re-routes to it.
		 */
		String lastUrl = "";

		/**
		 * API 24+ overload; passes the request's Uri straight to handleUrl, without the null or
		 * empty check of the String overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView does not try to load it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it.
		 * Branch order matters: app links first, then fixed schemes, then the catch-all conversion
		 * branch.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String urlScheme = uri.getScheme();
			String url = uri.toString();
			if (UriChecks.isAppLink(uri))
			{
				// A failed app link only shows a toast; the navigation is still consumed.
				if (!IntentHelper.openAppLink(Custompage279992.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(urlScheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in rather than placing a
				// call.
				startActionIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!handleSchemesInternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme)))
			{
				startUriIntent(UriConverter.convert(uri, 5432), urlScheme);
				return true;
			}
			else if ("mailto".equals(urlScheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(urlScheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(urlScheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(urlScheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (handleSchemesInternally)
			{
				Uri targetUri = null;
				String targetUrl = null;
				try
				{
					// Web URIs return false here so the WebView loads them itself.
					if (UriChecks.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}
					// Other URIs are converted and opened in another app; a missing handler only
					// shows a toast, and lastUrl becomes the converted URL.
					targetUri = UriConverter.toExternalUri(uri);
					targetUrl = targetUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), targetUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = targetUrl;
					return true;
				}
				catch (Exception e)
				{
					// Any other failure picks its message by what is known: a formatted display
					// URL for web URIs, the converted URI when conversion succeeded, else the
					// original URI.
					if (UriChecks.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else if (targetUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
				return false;
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// Re-routes to the previous target. For example, with lastUrl "geo:0,0" the scheme
				// is geo, so handleUrl runs again and fires the map intent; a URL with an unlisted
				// scheme is loaded into the WebView instead.
				Uri previousUri = Uri.parse(lastUrl);
				boolean isHandledInternally = false;
				if (previousUri != null)
				{
					String lastScheme = previousUri.getScheme();
					isHandledInternally = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||  "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||  "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
				}
				if (isHandledInternally)
				{
					handleUrl(view, previousUri);
					return true;
				}
				else
				{
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else
			{
				lastUrl = url;
				return false;
			}
		}


		/**
		 * lastUrl is set before launching, so it records the target even when no app can open it.
		 */
		private boolean startUriIntent(Uri uri, String urlScheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, urlScheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Passing 0 as errorMessageResId suppresses the toast when no activity accepts the intent.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorMessageResId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessageResId != 0)
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the spinner set by startRefreshAnimation and flushes cookies from the
			// instance created in onCreate.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// Reaching about:blank clears the whole back history, so the back key cannot return to
			// the blanked page.
			if(url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so pageUrl keeps the real page, which refresh and retry
			// reload after an error.
			if (!url.equals("about:blank")) pageUrl = url;
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Only a failure of the current page reacts; failures of other URLs are ignored. The view
		 * is blanked before the dialog, and the dialog is skipped when paused or finishing.
		 */
		private void showConnectionError(final WebView view, String failingUrl)
		{
			if (pageUrl != null && pageUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279992.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (pageUrl != null) view.loadUrl(pageUrl);
							}
						});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					builder.create().show();

				}
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{

		}
	}

	private final class PageChromeClient extends WebChromeClient
	{
		/**
		 * With geolocation disabled the origin is denied; with both permissions granted it is
		 * allowed; otherwise the request is parked in fields and permissions are asked for. The
		 * third argument false means the answer is not retained for later prompts.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Custompage279992.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Custompage279992.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					// we already have permission, so handle the permission request
					callback.invoke(origin, true, false);
				}
				else
				{
					//request location permission
					geolocationCallback = callback;
					geolocationOrigin = origin;

					// When a rationale is due, a dialog explains it first: OK asks for
					// permissions, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279992.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage279992.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Custompage279992 should provide an explanation of why the permissions is required.
						String prompt = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										//request permission
										ActivityCompat.requestPermissions(Custompage279992.this,
											locationPermissions,
											1 /*GEOLOCATION_PERMISSION_REQUEST_CODE*/);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279992.this);
						builder.setMessage(prompt);
						builder.setPositiveButton(android.R.string.ok, dialogClick);
						builder.setNegativeButton(android.R.string.cancel, dialogClick);
						builder.setOnCancelListener(onCancel);
						builder.create().show();
					}
					else
					{
						// no explanation needed, request the permissions directly
						ActivityCompat.requestPermissions(Custompage279992.this,
							locationPermissions,
							1 /*GEOLOCATION_PERMISSION_REQUEST_CODE*/);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	}

	MenuItem refreshItem;

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing or throws, the exception is swallowed and nothing happens.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (this.webView != null)
		{
			try
			{
				android.webkit.WebView.class.getMethod(methodName).invoke(this.webView);
			}
			catch (NoSuchMethodException e){}
			catch (IllegalAccessException e){}
			catch (InvocationTargetException e){}
		}
	}

	/**
	 * Order matters: the cookie sync instance is created before onResume, onPause and
	 * onPageFinished call getInstance on it.
	 */
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (adLoadState == -1) adLoadState = ThemeResolver.resolve(this);
		setToolbarTitle(R.string.Custompage279992_activity_title);
		CookieSyncManager.createInstance(this);
		this.webView = (android.webkit.WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) this.webView.getSettings().setGeolocationEnabled(true);
		this.webView.setWebViewClient(new PageViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Database path built from the package name, e.g. "/data/data/<package>/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies exist only from API 21.
		if(Build.VERSION.SDK_INT >= 21) {
			this.webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if(Build.VERSION.SDK_INT > 7)
			this.webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads are handed to an app for the MIME type; if none exists, the URL is opened
		// through IntentHelper instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// View the downloaded content with an app that handles its MIME type.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(android.net.Uri.parse(url), mimetype);

				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					// No app handles the content, so open the URL instead.
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String homePage = "";
		Intent intent = getIntent();
		if (intent != null)
			homePage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		if (homePage != null && !homePage.equals(""))
		{
			String navigationUrl = "file:///android_asset/Custompage279992" + homePage;
			this.webView.loadUrl(navigationUrl);
		}
		else
		{
			if (savedInstanceState != null)
				this.webView.restoreState(savedInstanceState);
			else
				this.webView.loadUrl(getString(R.string.Custompage279992_webview_content));
		}
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
	}

	public void onSaveInstanceState(android.os.Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no page extra was given.
		this.webView.saveState(outState);
	}

	protected void onResume()
	{
		super.onResume();
		// The WebView's own onResume and onPause are called by name through invokeWebViewMethod,
		// and cookie syncing follows the activity's visible period.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage279992_activity_title);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	protected void onDestroy()
	{
		// The WebView is destroyed before the superclass tears down the activity.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page events can swap its action view between the spinner and the normal icon.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Replaces the item's icon with a progress layout until onPageFinished sets the action
			// view back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (this.webView != null)
			{
				// Loads pageUrl rather than reloading, so refresh after an error leaves the blank
				// page for the real one.
				if (pageUrl != null) this.webView.loadUrl(pageUrl);
				else this.webView.reload();
			}
			return true;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView's history first and leaves the screen only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
    	// Loads the content ad again into the same layout as onCreate.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 1 /*GEOLOCATION_PERMISSION_REQUEST_CODE*/ &&
			geolocationCallback != null && geolocationOrigin != null)
		{
			// Granted only when the result list is non-empty and every entry is granted, so a
			// cancelled request with no results denies the origin.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults)
				if (result != PackageManager.PERMISSION_GRANTED)
					granted = false;
			geolocationCallback.invoke(geolocationOrigin, granted, false);
			// Clearing the pair means a later result with code 1 and no parked prompt goes to the
			// superclass.
			geolocationCallback = null;
			geolocationOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
