/*
 * Shows one web page in a WebView and decides, for every link the page follows, whether the
 * WebView loads it or another app opens it. onCreate attaches PageChromeClient and PageViewClient
 * before the first load. The start page comes from an asset path in the launching intent, else
 * from saved state, else from a string resource. PageViewClient keeps currentUrl, pageLoading and
 * the refresh spinner in step with page events, and reuses currentUrl for Retry and Refresh. A
 * geolocation prompt parks its callback and origin in fields until a dialog or
 * onRequestPermissionsResult answers it.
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
import java.util.ArrayList;
import java.util.List;

public class Custompage280026 extends MivorioActivity {

	private static String[]				locationPermissions	= new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ThemeChecker	themeHelper			= new MivorioActivity.ThemeChecker();

	int									adLayoutId			= -1;
	private String						currentUrl;
	private GeolocationPermissions.Callback	geoCallback			= null;
	private String						geoOrigin			= null;
	private boolean						geolocationEnabled	= false;
	MenuItem							refreshItem;
	private boolean						resumed;
	private boolean						useInternalSchemes	= true;
	private boolean						zoomEnabled			= true;
	WebView								webView;
	private boolean						pageLoading = false;

	private final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated database size, so an estimate of 5 MB raises the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			// While geolocationEnabled is false, every origin is refused, and the third argument
			// false means the WebView does not remember the refusal.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280026.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280026.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both location permissions are already held, so the origin is allowed at once and
				// no dialog or system request appears.
				callback.invoke(origin, true, false);
				return;
			}

			// The pending prompt is kept in fields so the dialog listeners below and
			// onRequestPermissionsResult (request code 1) can answer it later.
			geoCallback = callback;
			geoOrigin = origin;
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280026.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage280026.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK goes on to the system permission request. Cancel refuses the origin
						// so the page is not left waiting.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Custompage280026.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
						}
					}
				};
				
				// Dismissing the dialog with Back or a tap outside also refuses the origin, like
				// the Cancel button.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280026.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
				builder.create().show();
			}
			else
				ActivityCompat.requestPermissions(Custompage280026.this, locationPermissions, 1);
		}

	}

	private final class PageViewClient extends WebViewClient {

		/**
		 * The last URL this client handled or passed to another app. The about:blank branch of
		 * shouldOpenUri uses it to retry or reload.
		 */
		String	lastUrl	= "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

			error.getErrorCode();
			// Goes to the same dialog as the older overload. Failures of images and scripts are
			// filtered there because their URLs never equal currentUrl.
			showLoadErrorDialog(view, request.getUrl().toString());
		}

		private boolean launchIntent(String action, Uri uri, int toastMessageId) {
			// Recorded before the launch so the about:blank recovery can retry this URI even if
			// the launch fails. A toastMessageId of 0 gives no toast.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				if (toastMessageId != 0)
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchUriIntent(Uri uri, String scheme) {
			// Like launchIntent, but IntentHelper builds the intent for the scheme, and any
			// failure always shows the same toast.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the activity has dealt with the URI and the WebView must not load it,
		 * false when the WebView should load it itself. The checks run in order: app links, tel,
		 * then sms and smsto only when internal schemes are off, then mailto, geo, market and
		 * vnd.youtube, then the internal-scheme block. Because tel is checked first, it never
		 * reaches that block.
		 */
		private boolean shouldOpenUri(final WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriChecks.isAppLink(uri)) {
				boolean result = IntentHelper.openAppLink(Custompage280026.this, uri);
				// Returns true even when opening fails, so the WebView never tries to load the app
				// link itself.
				if (!result)
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL only fills in the dialer, so the user still confirms the call. The
				// method returns true whether or not a dialer was found.
				launchIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With useInternalSchemes at its initial true, this branch is skipped and sms and
			// smsto fall through to the internal-scheme block below.
			if (!useInternalSchemes) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUriIntent(UriConverter.convert(uri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (useInternalSchemes) {
				Uri converted = null;
				try {
					// Web URIs return false and load inside the WebView. Every other scheme is
					// converted and handed to an outside app.
					if (UriChecks.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					converted = UriConverter.toExternalUri(uri);
					url = converted.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				catch (Exception ex) {

					// Any exception in this block ends up here. The toast shows the converted URI
					// when conversion had succeeded, else the original. Returning true keeps the
					// WebView from loading the failed URI.
					if (UriChecks.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else {
						if (converted != null)
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(converted)), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				}
			}

			// Reached only when useInternalSchemes is false, because the block above always
			// returns.
			if ("file:///android_asset/webkit/".equals(url))
				return false;

			// A blank page after an app link: retry that link, otherwise reload the last URL
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean appUriPending = lastUri != null && ("mivorio".equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme()) || "mailto".equals(lastUri.getScheme())
						|| "geo".equals(lastUri.getScheme()) || "market".equals(lastUri.getScheme()) || "vnd.youtube".equals(lastUri.getScheme())
						|| "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme()));
				if (appUriPending)
					shouldOpenUri(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}

			// Just track the new url and load it
			lastUrl = url;

			// Set false to allow the WebView to handle the URL internally
			return false;
		}

		/**
		 * Only the main document counts as a failure, because only its URL equals currentUrl.
		 * Loading about:blank replaces the WebView's own error page. onPageStarted does not record
		 * about:blank, so currentUrl still holds the failing URL for Retry.
		 */
		private void showLoadErrorDialog(final WebView view, String failingUrl) {

			// Filter out resources failing to load
			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;

			// Try to stall further loading
			view.loadUrl("about:blank");

			// The dialog is skipped while the activity is paused or closing, but the blank page
			// has already replaced the failed one.
			if (!resumed)
				return;
			if (isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280026.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state that onPageStarted began and puts the plain refresh icon
			// back.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			
			CookieSyncManager.getInstance().sync();

			// Clearing history on the blank placeholder keeps Back from stepping back onto it or
			// onto pages before it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so Refresh and Retry keep pointing at the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			refreshMenuIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showLoadErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOpenUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is swallowed: it is recorded as lastUrl and never loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return shouldOpenUri(view, Uri.parse(url));
		}

	}

	private static boolean isAssetPageUrl(String url) {
		if (url.indexOf('\\') >= 0)
			return false;
		List<String> resolved = new ArrayList<String>();
		for (String segment : Uri.parse(url).getPathSegments()) {
			if ("..".equals(segment)) {
				if (resolved.isEmpty())
					return false;
				resolved.remove(resolved.size() - 1);
			}
			else if (!".".equals(segment))
				resolved.add(segment);
		}
		return resolved.size() >= 2 && "android_asset".equals(resolved.get(0)) && resolved.get(1).startsWith("Custompage280026");
	}

	/**
	 * Calls a public no-argument WebView method by name. It does nothing when webView is null, and
	 * lookup or invocation errors are ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	protected final void refreshMenuIcon() {
		// Replaces the refresh button with the progress layout. onPageFinished sets the action
		// view back to null.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage280026_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.check(this, "material");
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

		// Resolved only while it still holds the -1 default, so a value already set is kept.
		adLayoutId = adLayoutId == -1 ? ThemeResolver.resolve(this) : adLayoutId;

		setToolbarTitle(R.string.Custompage280026_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are attached before any loadUrl call, so the first navigation already goes
		// through them.
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// On Lollipop and later, mixed-content pages load in compatibility mode and this view
		// accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > 7)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// All the zoom settings follow zoomEnabled, but the on-screen controls stay hidden, so
		// zooming works by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// First tries an app that can view this MIME type. If none exists, the bare URL
				// goes to IntentHelper.openUrl.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String requestedUrl = "";
		Intent intent = getIntent();
		if (intent != null)
			requestedUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		if (requestedUrl != null && !requestedUrl.equals("") && isAssetPageUrl("file:///android_asset/Custompage280026" + requestedUrl))
			webView.loadUrl("file:///android_asset/Custompage280026" + requestedUrl);
		else {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Custompage280026_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// The menu may be built after a page has already started loading, so the spinner is
		// applied here if pageLoading is set.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			refreshMenuIcon();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// View back button
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// Back first steps through the WebView's history. Only when canGoBack is false does
			// the key reach the activity.
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the view shows about:blank, so reload() would only reload
					// the blank page. Loading currentUrl retries the real page. reload() is used
					// only before any page has started.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing. Setting resumed to false
		// stops load-error dialogs until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Grants only when the results are not empty and every entry is granted. For example,
		// [GRANTED, DENIED] refuses, and an empty array from an interrupted request refuses too.
		// The pending callback is then cleared so it is answered once.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean granted = false;
			if(grantResults.length > 0) {
				granted = true;
				for(int access : grantResults) {
					if(access != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// Saves the WebView history into the same bundle that onCreate passes to restoreState when
		// there is no asset-page extra.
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
		setContentView(R.layout.webview_main);
	}
}
