/*
 * Hosts a configured WebView page that loads one of three things: an asset subpage named by an
 * intent extra, saved WebView state, or a default URL from a string resource. PageWebViewClient
 * sends every navigation through handleUrlOverride. That method hands special schemes and non-web
 * links to other apps through intents, keeps web URLs inside the view, and records each target in
 * lastLoadedUrl so an about:blank navigation can replay it. The client callbacks and the options
 * menu share currentUrl, loading and refreshItem: onPageStarted records the URL and shows the
 * spinner, onPageFinished hides it, and refresh reloads currentUrl. For geolocation, ChromeClient
 * parks the prompt's callback and origin while runtime permission is requested under code 1, and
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

public class Custompage279987 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, and the page gets
	 * location only if every returned result is granted.
	 */
	private static String[]	locationPermissions		= { Manifest.permission.ACCESS_FINE_LOCATION,
															Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one checker serves every instance; isParentReachable uses it to test for the
	 * "material" theme.
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();

	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they depend on onCreate having run.
	 */
	WebView					webView;

	/**
	 * Stays null until the options menu is inflated, which is why both spinner toggles check it
	 * first.
	 */
	MenuItem				refreshItem;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this holds.
	 */
	private boolean			resumed;
	/**
	 * Last URL that started loading other than about:blank; refresh and error handling reload or
	 * compare against it.
	 */
	private String			currentUrl;

	/**
	 * -1 means not yet resolved; onCreate resolves it once and keeps the value afterwards.
	 */
	int themeId = -1;
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it on webView, swallowing
	 * lookup, access and invocation failures. If the method is absent, nothing happens. Used to
	 * forward onPause and onResume.
	 */
	private void callWebViewMethod(String mName) {
		if (webView != null) {
			Method method;
			try {
				method = WebView.class.getMethod(mName);
				method.invoke(webView);
			} catch (final NoSuchMethodException e) {
			} catch (final IllegalAccessException e) {
			} catch (final InvocationTargetException e) {
			}
		}
	}

    /**
     * Swaps the refresh item's view for the progress layout; onPageFinished restores it by setting
     * a null action view.
     */
    protected final void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279987_activity_title);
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
	public String[]	getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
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

		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Custompage279987_activity_title);
		
		// The sync manager must exist before getInstance is called in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed content runs in compatibility mode and this view accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download goes to any app that can VIEW the URL with its MIME type; if no such activity
        // exists, the URL is passed to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
		
		String loadPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			loadPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		
		if (loadPage != null && !loadPage.equals("") && isAssetPagePath("file:///android_asset/Custompage279987" + loadPage)) {
			String url = "file:///android_asset/Custompage279987" + loadPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage279987_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Splits the parsed URI path on forward or back slashes and rejects a missing path or any
     * segment exactly "..". For example, "/a/../b" yields segments "", "a", "..", "b" and returns
     * false.
     */
    private static boolean isAssetPagePath(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

    private int lastState = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// A page may have started loading before the menu existed, so the spinner is shown here if
		// loading is already true.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none left does the activity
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
        // Prefers currentUrl over reload because after a load error the view shows about:blank,
        // and reload would only repeat the blank page.
        if (id == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Cookie syncing runs only while the activity is resumed; onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    /**
     * Default true: web URIs stay in the view and other links open externally. SMS links take
     * their own intent path only when this is false.
     */
    private boolean externalLinksInApp = true;
	private boolean loading = false;
    /**
     * False by default, so geolocation is not enabled in settings and every page prompt is denied.
     */
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	@Override
	public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
		// Handles only request code 1 while a geolocation prompt is pending; other results go to
		// super. An empty grantResults array counts as denied.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = true;
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}
			// The third argument false means the decision is not retained. Clearing the pending
			// fields afterwards keeps a later result from answering the same prompt twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// Paired with restoreState in onCreate, which restores the history only when no asset page
		// was requested.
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
    	setContentView(R.layout.webview_main);
	}
	
	/**
	 * Filled while a runtime permission request is outstanding and read by the rationale dialog
	 * and onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size; for example, an estimate of 1 MB yields a 2 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// When both permissions are already held, the origin is allowed at once without
				// asking.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279987.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279987.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Should we show a rationale?
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279987.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279987.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// When the system advises a rationale, a dialog explains it first: OK
						// triggers the permission request, while Cancel or dismissing the dialog
						// denies the pending origin.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage279987.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279987.this);

						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						});

						builder.create().show();
					} else {
						// No rationale is needed, so the permission request goes straight to the
						// system dialog.
						ActivityCompat.requestPermissions(Custompage279987.this, locationPermissions, 1);
					}
				}
			} else {
				// Feature not enabled
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Target of the most recent override, including links sent out to other apps; an
		 * about:blank navigation replays it.
		 */
		String lastLoadedUrl = "";

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so failing subresources
         * are ignored. The page is replaced with about:blank, and onPageFinished then clears its
         * history. The retry dialog appears only while resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failedUrl) {
			if (currentUrl != null && currentUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279987.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// currentUrl still names the failed page because onPageStarted
								// never records about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		/**
		 * Records the URI, then returns true if an activity started; any exception gives a toast
		 * and false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it. Checks run in order: app links, tel, sms/smsto (only when external links are off),
		 * mailto, geo, market, vnd.youtube, the external-links branch, and finally in-view
		 * handling.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriChecks.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage279987.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Dial a call
				launchActionOrToast(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), com.mivorio.dev341420.app417183.R.string.dialer_not_available);
				return true;
			} else if (!externalLinksInApp && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
				// Send an SMS
				launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Send eMail
				launchActionOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), com.mivorio.dev341420.app417183.R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Geolocation
				launchActionOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), com.mivorio.dev341420.app417183.R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Google Play store
				launchActionOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), com.mivorio.dev341420.app417183.R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Play YouTube video
				launchActionOrToast(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), com.mivorio.dev341420.app417183.R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksInApp) {
				// ...in the default browser
				boolean result = false;
				// Web URIs return false and load in the view. Others are converted and opened
				// through IntentHelper, with a missing handler only toasted. result stays false
				// only when some other exception escapes, and the failure toast then names the
				// most specific URI known.
				Uri uriToUse = null;
				try {
					if (UriChecks.isWebUri(uri)) {
						lastLoadedUrl = url;
						return false;
					} else {
						uriToUse = UriConverter.toExternalUri(uri);
						url = uriToUse.toString();
						try {
							IntentHelper.openUrl(view.getContext(), uriToUse.toString());
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						result = true;
						lastLoadedUrl = url;
					}
				} catch (Exception e) { }

				if (!result) {
					if (UriChecks.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (uriToUse != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uriToUse)), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = url;
				}
				return true;
			}
			else {
				// Loads of this exact asset URL are always left to the WebView.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// For about:blank, if lastLoadedUrl uses one of the listed schemes, the
					// override runs again on it, sending it out once more; otherwise lastLoadedUrl
					// is reloaded in the view.
					boolean knownScheme = false;
					uri = Uri.parse(lastLoadedUrl);
					if (uri != null) {
						scheme = uri.getScheme();
						if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
							knownScheme = true;
						}
					}
					if (knownScheme) {
						handleUrlOverride(view, uri);
						return true;
					} else {
						view.loadUrl(lastLoadedUrl);
						return true;
					}
				} else {
					// Any other URL loads in the view and becomes the replay target.
					lastLoadedUrl = url;
					return false;
				}
			}
		}

		/**
		 * Like launchIntentForUri but builds a plain Intent with the given action; an error id of
		 * 0 suppresses the toast.
		 */
		private boolean launchActionOrToast(String action, Uri uri, int errorMessageResourceId) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {			
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing loading here keeps onCreateOptionsMenu from showing a stale spinner.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Wiping history once about:blank finishes makes canGoBack false, so Back leaves the
			// activity instead of returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so refresh and retry still target the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshSpinner();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }	
		
		@TargetApi(24)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			String failedUrl = request.getUrl().toString();
            handleLoadError(view, failedUrl);
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed without loading and stored as the replay target.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			} else {
				return handleUrlOverride(view, Uri.parse(url));
			}
		}
	}
}
