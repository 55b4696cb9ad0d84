/*
 * An activity that shows one WebView page and keeps navigation out of the WebView when another app
 * should handle it. The page comes from a bundled asset named by an intent extra, otherwise from
 * saved instance state, otherwise from a string-resource URL. The chrome client answers
 * storage-quota and geolocation prompts. For geolocation it parks the callback and origin in
 * fields until onRequestPermissionsResult delivers the user's answer. The URL client keeps
 * currentUrl, lastUri and the loading flag up to date for the refresh item and the error dialog,
 * and it sends schemes such as tel, mailto, geo and market to other apps through intents.
 */
package com.mivorio.dev341420.app417183;

import android.annotation.SuppressLint;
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

public class Custompage279985 extends MivorioActivity
{
	/**
	 * Passed as the second argument to UriConverter.convert by the tel, sms/smsto and market
	 * branches of handleUrl.
	 */
	private final static int NAV_DRAWABLE_INSETS = 5432;
	/**
	 * Passed as the second argument to UriConverter.convert by the mailto and geo branches of
	 * handleUrl.
	 */
	private final static int NAV_INDENT_INSETS = 5418;

	/**
	 * Shared by every instance; isParentReachable asks it about "material" for the current
	 * activity.
	 */
	private static ThemeChecker materialChecker = new ThemeChecker();
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * allows the prompt only if every returned result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * -1 means unresolved, so onCreate asks ThemeResolver only while the field still holds that
	 * value.
	 */
	int adId = -1;
	/**
	 * The last non-blank URL passed to onPageStarted. Refresh and the retry button reload it, and
	 * handleLoadError reacts only to failures of this URL.
	 */
	private String currentUrl;
	private int lastNavigationId = -1;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause, so the error dialog is not shown while the activity is in
	 * the background.
	 */
	private boolean resumed;
	WebView webView;

	/**
	 * When true, handleUrl opens every non-web URI in another app. When false, sms/smsto get their
	 * own intent, and about:blank navigations are redirected back to lastUri.
	 */
	private boolean handleExternalSchemes = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load still shows the spinner.
	 */
	private boolean loadingPage = false;
	/**
	 * Assigned only here, so onCreate skips enabling geolocation and the chrome client denies each
	 * prompt through its else branch.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds a geolocation prompt that is waiting for the runtime permission result;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view.
	 * Nothing happens when webView is null, and lookup, access and invocation failures are
	 * swallowed so the lifecycle callback carries on.
	 */
	@SuppressWarnings("deprecation")
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Class<WebView> wvClass = WebView.class;
				
				Method method = wvClass.getMethod(methodName);
				method.invoke(webView);
			}
			// method not available or not callable; ignore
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
	 * Swaps the refresh item's view for a progress layout; onPageFinished puts it back by setting
	 * the action view to null.
	 */
	protected final void updateRefreshIcon()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Custompage279985_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Custom Page");
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	/**
	 * Parent navigation is offered only when the shared checker accepts "material" for this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (materialChecker.check(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Configures the WebView fully before any load: clients, JavaScript, database and DOM storage,
	 * cookies, plugins, zoom and downloads. It then picks the page source and requests the content
	 * ad.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (adId == -1)
			adId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Custompage279985_activity_title);
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeWebViewClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Builds a path under the app's private data folder; for a package "a.b" it gives
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie setting exist only from API 21, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= 21)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Registers a download listener to start an appropriate intent based on the mime type of the new/download request
		webView.setDownloadListener(new DownloadListener()
		{
			// Asks any app that handles the download's MIME type to view the URL. If no activity
			// matches, it falls back to IntentHelper.openUrl with the bare URL.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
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

		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Custompage279985" + page;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Reached only without a page extra, so a recreated activity restores its WebView
			// history instead of reloading the start URL.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			String url = getString(R.string.Custompage279985_webview_content);
			webView.loadUrl(url);
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks and updateRefreshIcon can toggle the spinner on this
		// item later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loadingPage)
			updateRefreshIcon();
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key first walks WebView history and falls through to the activity only when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return (true);
		}
		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// After an error the view shows about:blank, which onPageStarted never stores,
					// so reloading currentUrl returns to the failed page rather than to the blank
					// one.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return (true);
			default:
				return (super.onOptionsItemSelected(item));
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a parked prompt is handled here; any other result goes to the
		// superclass.
		if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean allow = false;
		// An empty result array counts as a denial, and a single non-granted entry denies the
		// prompt; for example, {GRANTED, DENIED} gives false.
		if (grantResults.length > 0)
		{
			allow = true;
			for (int result : grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allow = false;
					break;
				}
			}
		}
		// The third argument is false, so WebView does not remember the decision and will prompt
		// again for this origin.
		pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the WebView's history into the same bundle that onCreate later passes to
		// restoreState.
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
		setContentView(R.layout.webview_main);
	}

	private final class ChromeWebViewClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; an estimate of 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Denies the prompt when geolocation is off and allows it at once when both location
		 * permissions are held. Otherwise it parks the callback and requests the permissions,
		 * showing an explanation dialog first when either permission calls for one.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if ((ContextCompat.checkSelfPermission(Custompage279985.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage279985.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When neither permission needs an explanation, the system request is made
					// straight away with code 1.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279985.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279985.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Custompage279985.this, LOCATION_PERMISSIONS, 1);
					}
					else
					{
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage279985.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining, or cancelling the dialog below, denies the
										// parked prompt without retaining the decision.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279985.this)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, clickListener)
							.setNegativeButton(android.R.string.cancel, clickListener)
							.setOnCancelListener(cancelListener);
						alertDialogBuilder.create().show();
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlWebViewClient extends WebViewClient
	{
		/**
		 * The URI most recently handled, launched or let through by handleUrl and the launch
		 * helpers; the about:blank branch of handleUrl replays it.
		 */
		String lastUri = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(final WebView view, final String url)
		{
			// Clears the spinner and flushes cookies. History is cleared on about:blank, the
			// placeholder that handleLoadError loads, so back does not return to that placeholder.
			loadingPage = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl pointing at the page that failed, which
			// refresh and retry then reload.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loadingPage = true;
			updateRefreshIcon();
		}

		/**
		 * The older error callback; both overloads reduce to handleLoadError with the failing URL.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@SuppressLint("NewApi")
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return (super.shouldInterceptRequest(view, url));
		}

		@SuppressLint("NewApi")
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return (handleUrl(view, request.getUrl()));
		}

		/**
		 * A null or empty URL is consumed by returning true, so the WebView loads nothing for it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if ((url == null) || url.equals(""))
			{
				lastUri = url;
				return (true);
			}
			Uri uri = Uri.parse(url);

			return (handleUrl(view, uri));
		}

		/**
		 * Acts only when the failing URL is the main page in currentUrl, so subresource failures
		 * are ignored. It blanks the view and shows the retry dialog only while the activity is
		 * resumed and not finishing.
		 */
		private void handleLoadError(final WebView view, String failingUrl)
		{
			if ((currentUrl != null) && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279985.this);
					alertDialogBuilder.setTitle("No Internet connection");
					alertDialogBuilder.setMessage("Please check your connection and try again.");
					alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					alertDialogBuilder.create().show();
				}
			}
		}

		/**
		 * Returning true stops the WebView from loading the URI, and false lets it load. Checks
		 * run in order: app links, then fixed external schemes, then the external-versus-web split
		 * that depends on handleExternalSchemes.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriStr = uri.toString();
			if (UriChecks.isAppLink(uri))
			{
				// A toast reports the failure, but true is still returned so the WebView does not
				// try the link itself.
				if (!IntentHelper.openAppLink(Custompage279985.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUri = uri.toString();
				return true;
			}
			else
			{
				if ("tel".equals(scheme))
				{
					launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), NAV_DRAWABLE_INSETS), R.string.dialer_not_available);
					return (true);
				}
				else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
				{
					launchUriIntent(UriConverter.convert(uri, NAV_DRAWABLE_INSETS), scheme);
					return (true);
				}
				else if ("mailto".equals(scheme))
				{
					launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, NAV_INDENT_INSETS), R.string.no_email_clients_configured);
					return (true);
				}
				else if ("geo".equals(scheme))
				{
					launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, NAV_INDENT_INSETS), R.string.no_app_found_to_open_map_location);
					return (true);
				}
				else if ("market".equals(scheme))
				{
					launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, NAV_DRAWABLE_INSETS), R.string.no_app_found_to_open_market_link);
					return (true);
				}
				else if ("vnd.youtube".equals(scheme))
				{
					launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
					return (true);
				}
				// hand the link to another app unless UriChecks accepts it for the WebView
				if (handleExternalSchemes)
				{
					String newUri = null;
					Uri convertedUri = null;
					try
					{
						if (UriChecks.isWebUri(uri))
						{
							lastUri = uriStr;
							return (false);
						}
						// A non-web URI is converted and handed to another app; a missing handler
						// only shows a toast.
						convertedUri = UriConverter.toExternalUri(uri);
						newUri = convertedUri.toString();
						try
						{
							IntentHelper.openUrl(view.getContext(), newUri);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUri = newUri;
						return (true);
					}
					catch (Exception e)
					{
						// The toast names whichever form of the URI got furthest: the formatted
						// web URL, the converted URI if conversion succeeded, or else the
						// original. Every path returns true so the WebView does not load it.
						if (UriChecks.isWebUri(uri))
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						else if (convertedUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
							lastUri = newUri;
							return (true);
						}
						else
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUri = uriStr;
						return (true);
					}
				}
				else
				{
					// In non-external mode this asset URL is allowed to load in the WebView.
					if ("file:///android_asset/webkit/".equals(uriStr))
						return (false);
					else if ("about:blank".equalsIgnoreCase(uriStr))
					{
						// A blank-page navigation replays lastUri. Listed schemes are dispatched
						// through handleUrl again (for example, "tel:123" reopens the dialer), and
						// anything else is loaded into the view.
						uri = Uri.parse(lastUri);
						boolean redirectHere = false;
						if (uri != null)
						{
							String uriScheme = uri.getScheme();
							if ("mivorio".equals(uriScheme))
								redirectHere = true;
							else if ("tel".equals(uriScheme))
								redirectHere = true;
							else if ("mailto".equals(uriScheme))
								redirectHere = true;
							else if ("geo".equals(uriScheme))
								redirectHere = true;
							else if ("market".equals(uriScheme))
								redirectHere = true;
							else if ("vnd.youtube".equals(uriScheme))
								redirectHere = true;
							else if ("sms".equals(uriScheme))
								redirectHere = true;
							else if ("smsto".equals(uriScheme))
								redirectHere = true;
						}
						if (redirectHere)
						{
							handleUrl(view, uri);
							return (true);
						}
						view.loadUrl(lastUri);
						return (true);
					}
				}
			}
			// Any remaining URI loads in the WebView and becomes lastUri.
			lastUri = uriStr;
			return (false);
		}

		/**
		 * Records the URI before launching so the about:blank branch can replay it. Any exception
		 * shows the given message unless it is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int error)
		{
			lastUri = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e)
			{
				if (error != 0)
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				return (false);
			}
			return (true);
		}

		/**
		 * Builds the intent through IntentHelper.createIntent for the scheme; any failure shows
		 * the generic no-app message and returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme)
		{
			lastUri = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return (false);
			}
			return (true);
		}
	}
}
