/*
 * Hosts a WebView page inside a toolbar activity and decides, URL by URL, whether the WebView
 * loads a link or an outside app opens it. The inner WebViewClient tracks the main page in
 * currentUrl, drives the loading flag and the refresh spinner, and shows a retry dialog when that
 * page fails. The inner WebChromeClient answers HTML5 geolocation prompts, holding the callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult delivers the runtime permission
 * answer. onCreate configures the WebView and picks the first page from an intent extra, from
 * saved state or from a string resource. Pause and resume are forwarded to the WebView and to
 * cookie syncing.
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

public class Custompage280012 extends MivorioActivity
{
	/**
	 * Shared by all instances; isParentReachable asks it about the "material" check for this
	 * activity.
	 */
	private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method calls
	 * this again when a load is already running.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	private final class WebPageClient extends WebViewClient
	{
		/**
		 * Most branches of handleUrl update this before returning, and an about:blank navigation
		 * replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is what handleLoadError loads after a failure, so it is kept out of
			// currentUrl; otherwise Refresh and Retry would reload the blank page.
			if (!url.equals("about:blank"))
				currentUrl = url;

			loading = true;
			startRefreshAnimation();
		}

		/**
		 * On any exception it shows fallbackMessage as a toast, unless that is 0, and returns
		 * false; handleUrl ignores the result and reports the URL as handled either way.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				if (fallbackMessage != 0)
					Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
				
				// Ignore exceptions
				return false;
			}
		}

		/**
		 * Works like launchIntentWithFallback, but builds the intent through IntentHelper with the
		 * scheme as prefix and always toasts the generic no-app message on failure.
		 */
		private boolean launchExternalIntent(Uri uri, String prefix)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = IntentHelper.createIntent(uri, prefix);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				// Ignore exceptions
				return false;
			}
		}
		
		/**
		 * Returns true when the URL is dealt with here, so the WebView must not load it, and false
		 * to let the WebView load it. Checks run in a fixed order: app links, tel, sms and smsto
		 * (only while handleSchemes is false), mailto, geo, market, vnd.youtube, then the
		 * handleSchemes branch, then the asset folder URL and about:blank.
		 */
		private boolean handleUrl(final WebView view, final Uri resolvedUrl)
		{
			String scheme = resolvedUrl.getScheme();
			
			String uri = resolvedUrl.toString();
			
			// App links are tested before any scheme, so an app link never reaches the WebView
			// even when its scheme is a web one.
			if (UriChecks.isAppLink(resolvedUrl))
			{
				if (!IntentHelper.openAppLink(Custompage280012.this, resolvedUrl))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(resolvedUrl)), Toast.LENGTH_SHORT).show();
				
				lastUrl = resolvedUrl.toString();
				return true;
			}
			
			if ("tel".equals(scheme))
			{
				// The number is taken out of the URI before conversion, and ACTION_DIAL only opens
				// the dialer, so no call permission is needed.
				String number = UriChecks.getPhoneNumber(resolvedUrl);
				
				Uri phoneUri = UriConverter.convert(number, 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			}
			
			// While handleSchemes is true, sms and smsto skip this and reach the generic
			// outside-app branch below.
			if (!handleSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(UriConverter.convert(resolvedUrl, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(resolvedUrl, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(resolvedUrl, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(resolvedUrl, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(resolvedUrl, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode web URIs return false so the WebView loads them, and every other URI is
			// converted and handed to an outside app.
			if (handleSchemes)
			{
				String uriString = null;
				
				Uri parsedUrl = null;
				
				try
				{
					// Let the WebView load this URL itself
					if (UriChecks.isWebUri(resolvedUrl))
					{
						lastUrl = uri;
						return false;
					}
					
					// Convert the URL and open it outside the WebView
					parsedUrl = UriConverter.toExternalUri(resolvedUrl);
					uriString = parsedUrl.toString();
					
					try
					{
						IntentHelper.openUrl(view.getContext(), uriString);
					}
					catch (android.content.ActivityNotFoundException ex)
					{
						// No app can open the URL
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = uriString;
					return true;
				}
				catch (Exception e)
				{
					// Any failure while converting or opening still returns true, so the WebView
					// never loads the URL; the toast names the converted URL if conversion
					// succeeded and the original one otherwise.
					if (UriChecks.isWebUri(resolvedUrl))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(resolvedUrl))), Toast.LENGTH_SHORT).show();
						lastUrl = uri;
						return true;
					}
					else
					{
						if (parsedUrl != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(parsedUrl)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
							return true;
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(resolvedUrl)), Toast.LENGTH_SHORT).show();
							lastUrl = uri;
							return true;
						}
					}
				}
			}

			// The asset folder URL is left to the WebView without touching lastUrl.
			if ("file:///android_asset/webkit/".equals(uri))
				return false;
			
			// A blank page replays the last URL, handling it again if it used one of the handled schemes
			if ("about:blank".equalsIgnoreCase(uri))
			{
				boolean requiresRedirect = false;
				
				Uri redirectUri = Uri.parse(lastUrl);
				
				if (redirectUri != null)
				{
					String redirectScheme = redirectUri.getScheme();
					// For example, if lastUrl holds a tel: link, a request for about:blank runs
					// that link through handleUrl again and reopens the dialer; if lastUrl is a
					// web page, it is loaded into the WebView instead.
					requiresRedirect = "mivorio".equals(redirectScheme)
						|| "tel".equals(redirectScheme)
						|| "mailto".equals(redirectScheme)
						|| "geo".equals(redirectScheme)
						|| "market".equals(redirectScheme)
						|| "vnd.youtube".equals(redirectScheme)
						|| "sms".equals(redirectScheme)
						|| "smsto".equals(redirectScheme);
				}

				if (requiresRedirect)
				{
					handleUrl(view, redirectUri);
					return true;
				}

				view.loadUrl(lastUrl);
				return true;
			}

			// Not handled
			lastUrl = uri;
			return false;
		}
		
		/**
		 * Path for API 24 and later: the request's URL goes to handleUrl unchanged.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			final Uri resolvedUrl = request.getUrl();
			return handleUrl(view, resolvedUrl);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Older path: a null or empty URL is consumed by returning true, so the WebView loads
			// nothing, and it is still recorded as lastUrl.
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));
			
			lastUrl = url;
			return true;
		}
		
		/**
		 * Both error callbacks pass only the failing URL on to handleLoadError.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			handleLoadError(view, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}
		
		/**
		 * Reacts only when the failing URL equals currentUrl, the page recorded by onPageStarted,
		 * so failed subresources with other URLs are ignored. The page is swapped for about:blank,
		 * and the dialog is built only while the activity is resumed and not finishing.
		 */
		private void handleLoadError(final WebView view, String url)
		{
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage280012.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");

					alert.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// currentUrl still holds the failed URL here, because onPageStarted
							// skips about:blank.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});

					alert.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					android.support.v7.app.AlertDialog dialog = alert.create();
					dialog.show();
				}
			}
		}
		
		/**
		 * Stops the spinner and flushes cookies to storage once a page finishes loading.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			
			CookieSyncManager.getInstance().sync();
			
			// Clearing history after the blank page means canGoBack is false, so Back then leaves
			// the activity instead of stepping through the blank page.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
	}
	
	private final class WebPageChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// When geolocation is off, every prompt falls through to the denial at the end.
			if (geolocationEnabled)
			{
				// Allows the origin at once only when both permissions are already granted; the
				// false third argument asks the WebView not to remember the choice.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280012.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280012.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}

				// Keep the callback until the permission result arrives
				geoCallback = callback;
				geoOrigin = origin;
				
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280012.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280012.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					// Permissions haven't been granted yet, so display the Android request popup
					ActivityCompat.requestPermissions(Custompage280012.this, locationPermissions, 1);
				}
				else
				{
					// Permissions haven't been granted yet, but it's time to explain why it's needed before displaying the Android request popup
					
					String message = getString(R.string.location_permission_request);
					// OK starts the system request, whose answer reaches
					// onRequestPermissionsResult; Cancel and dismissing the dialog both deny the
					// origin directly.
					DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage280012.this, locationPermissions, 1);
									break;
									
								case Dialog.BUTTON_NEGATIVE:
									// Deny the request
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};
					
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Deny the request
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage280012.this);
					alert = alert.setMessage(message);
					alert = alert.setPositiveButton(android.R.string.ok, buttonListener);
					alert = alert.setNegativeButton(android.R.string.cancel, buttonListener);
					alert = alert.setOnCancelListener(onCancelListener);
					android.support.v7.app.AlertDialog dialog = alert.create();
					dialog.show();
				}

				return;
			}
			
			// Geolocation is disabled for this page, so deny the request
			callback.invoke(origin, false, false);
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each time a database outgrows its quota, the quota becomes twice the estimated size;
			// an estimate of 5 MB sets it to 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}
	}
	
	/**
	 * Handles requests from Android's permissions system
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Code 1 is the location request made by the chrome client; with no prompt pending, the
		// result goes to the superclass.
		switch (requestCode)
		{
			// Handle geolocation permissions request (for the JavaScript HTML5 API)
			case 1:
				if (geoCallback != null && geoOrigin != null)
				{
					boolean areGranted = false;
					
					// An empty result counts as denied
					if (grantResults.length > 0)
						areGranted = true;

					// A single denial makes the whole answer false; results of GRANTED and DENIED
					// give false.
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
							areGranted = false;
					}
					
					geoCallback.invoke(geoOrigin, areGranted, false);
					// Clearing the pair after answering keeps a later result from answering the
					// same prompt a second time.
					geoCallback = null;
					geoOrigin = null;
				}
				else
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				
				break;
				
			// Let superclass handle other permission requests
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	/**
	 * -1 marks it as unresolved; onCreate resolves it once.
	 */
	int themeId = -1;
	private int requestCode = -1;
	/**
	 * Chooses which branch of handleUrl deals with sms links and with non-web schemes.
	 */
	private boolean handleSchemes = true;
	private boolean loading = false;
	/**
	 * Read once in onCreate for the WebView setting and again on each geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
	/**
	 * Set in onResume and cleared in onPause; handleLoadError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;
	
	// Retain instances between geolocation permission request and response
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage280012_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.check(this, "material");
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);
		
		setToolbarTitle(R.string.Custompage280012_activity_title);
		
		// The sync manager must exist before onPageFinished, onPause and onResume call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		// The clients are installed before any URL is loaded, so the first page already passes
		// through handleUrl and the geolocation handling.
		webView.setWebChromeClient(new WebPageChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true); // html5
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// Support additional third-party HTTP/HTTPS content
		if (Build.VERSION.SDK_INT >= 21)
		{
			// From API 21, mixed content is allowed in compatibility mode and third-party cookies
			// are accepted for this WebView.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				// The download is handed to any app that can view the URL with its MIME type; if
				// none exists, the URL is opened through IntentHelper instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimeType);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		if (page != null && !page.equals(""))
		{
			String url = "file:///android_asset/Custompage280012" + page;
			webView.loadUrl(url);
		}
		else
		{
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage280012_webview_content));
		}
		
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has already started, so the spinner is restored
		// from the loading flag.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Loading currentUrl rather than calling reload returns to the failed page
					// even after handleLoadError replaced it with about:blank.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; lookup and call
	 * failures are swallowed, and a null webView does nothing.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method invokable = WebView.class.getMethod(name);
				invokable.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
			}
		}
	}
	
	protected void onStart()
	{
		super.onStart();
	}
	
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pausing the WebView and the cookie sync here matches the resume steps in onResume.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	protected void onDestroy()
	{
		webView.destroy();
		super.onDestroy();
	}
	
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView's back list and page are stored next to the activity state and restored in
		// onCreate when no page extra is given.
		webView.saveState(outState);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back walks the WebView history first, and only an empty history reaches the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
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
		// The content ad is loaded again into the same layout and placement that onCreate uses.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
