/*
 * Hosts one WebView screen inside the app's toolbar activity. It configures the WebView for
 * JavaScript, storage, zoom and downloads, then loads one of three things: a bundled asset page
 * named by an intent extra, restored saved state, or a default URL from resources. A WebViewClient
 * subclass tracks the current and last URLs and shows a refresh spinner on the menu item while
 * pages load. It also sends special schemes such as tel, mailto, geo and market to other apps, and
 * swaps a failed load of the current page for a blank page plus a retry dialog. A WebChromeClient
 * subclass answers geolocation prompts, keeping the callback and origin in activity fields until
 * onRequestPermissionsResult with request code 1 settles them. Lifecycle methods pause, resume and
 * destroy the WebView and start or stop cookie syncing along with the activity.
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

public class Custompage279991 extends MivorioActivity
{
	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu is built, which is why every spinner
	 * update checks it first.
	 */
	MenuItem refreshItem;

    /**
     * True between onResume and onPause; the no-connection dialog is shown only while this is true
     * and the activity is not finishing.
     */
    private boolean resumed;

    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color from ThemeResolver only
     * in that case.
     */
    int customWindowColor = -1;
    private int pageIndex = -1;
    /**
     * When true, handleUrlLoading opens non-web URIs outside the app and skips its own sms/smsto
     * branch; the asset and about:blank branches are reached only when it is false.
     */
    private boolean handleUrlsExternally = true;

    /**
     * Both location permissions are asked for together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static ThemeChecker helper = new ThemeChecker();
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load still gets the
     * spinner.
     */
    private boolean pageLoading = false;
    /**
     * Replaces the refresh item's icon with the refresh_progress layout as a spinner;
     * onPageFinished clears the action view to bring the icon back. Does nothing before the menu
     * exists.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location request from a page is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's callback while a permission request or rationale dialog is open;
     * onRequestPermissionsResult invokes it and clears it together with the origin below.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	/**
	 * Last non-blank URL whose load started. Refresh and the retry dialog reload it, and failing
	 * URLs are compared with it to decide whether to show the error dialog.
	 */
	private String currentUrl;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Custom Page"; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage279991_activity_title);
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	protected boolean isParentReachable() {
		return helper.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only an unset color is resolved, so a value already held by the field is kept.
		if (customWindowColor == -1) {
			customWindowColor = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Custompage279991_activity_title);

        // Must run before onResume, which calls CookieSyncManager.getInstance(); that call throws
        // if no instance has been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new CustomWebViewClient());


		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package com.example gives
        // /data/data/com.example/databases/.
        final String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content for Lollipop
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // API 21+ only: HTTPS pages may load some HTTP subresources, and third-party cookies
            // are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available when zoomEnabled is
        // true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads
        webView.setDownloadListener(new DownloadListener() {
            // Hands the download to any app that can view the URL with its MIME type; if none
            // exists, IntentHelper.openUrl gets the plain URL instead.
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

		// getStringExtra returns null when the extra is absent, so both null and empty mean no
		// asset page was requested.
		String navPage = "";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			navPage = activityIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
		}
		if (navPage == null || navPage.equals("")) {
			// A recreated activity gets back the history saved by onSaveInstanceState; a fresh one
			// loads the default URL string resource.
			if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
				webView.loadUrl(getString(R.string.Custompage279991_webview_content));
			}
		} else {
			final String locationToLoad = "file:///android_asset/Custompage279991" + navPage;
			webView.loadUrl(locationToLoad);
		}

        // Add content ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method,
     * denied access or an exception thrown inside the method is swallowed, so the lifecycle step
     * carries on.
     */
    private void callWebViewMethod(final String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (final NoSuchMethodException ignored) {
            } catch (final IllegalAccessException ignored) {
            } catch (final InvocationTargetException ignored) {
            }
        }
    }

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onStop() { super.onStop(); }

    protected void onDestroy() {
        // The WebView is torn down before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history; only when there is nothing to go back to does
		// the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the WebView history into the same bundle that onCreate passes to restoreState
        // when no asset page is requested.
        webView.saveState(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Handles only code 1 with a prompt still pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {

            boolean granted = false;
            // An empty result, as from an interrupted request, counts as denial, and every entry
            // must be granted: {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int current : grantResults) {
                    if (current != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The third argument false tells the WebView not to remember the answer, so the next
            // page prompt asks again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields means a later code-1 result with no open prompt falls through
            // to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * React to user selection on menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// Reloads currentUrl rather than calling reload(), so after an error swapped in
				// about:blank the real page is fetched again; reload() is used only before any
				// page has started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

	/**
	 * Routes navigation, tracks the current and last URLs, drives the refresh spinner and turns
	 * load errors on the current page into a retry dialog.
	 */
	private final class CustomWebViewClient extends WebViewClient {

		/**
		 * Last URL this client routed, whether launched elsewhere or let through; the about:blank
		 * branch retries it.
		 */
		String lastUrl = "";

        private void showNoConnectionDialog(final WebView view, final String url) {
            // Only a failure of the current page URL blanks the view; failures of any other URL
            // are ignored.
            if (Custompage279991.this.currentUrl != null && Custompage279991.this.currentUrl.equals(url)) {
                // about:blank hides the error page; onPageStarted does not record it, so
                // currentUrl still names the failed page for Retry.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279991.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (Custompage279991.this.currentUrl != null) {
                                view.loadUrl(Custompage279991.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

		@Override
        public void onLoadResource(final WebView view, final String url) {

		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap icon)
		{
			// Skipping about:blank keeps currentUrl pointing at the real page after an error.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
            Custompage279991.this.pageLoading = true;
            updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
            Custompage279991.this.pageLoading = false;
			if (refreshItem != null) {
			    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

			// Clear history to prevent goBack returning to about_blank
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url)
		{
			// A null or empty URL is blocked and only recorded in lastUrl.
			if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
			}
			else {
				lastUrl = url;
				return true;
			}
		}

        /**
         * Returns true when it dealt with the URI itself, so the WebView must not load it, and
         * false to let the WebView load it. App links, tel, mailto, geo, market and vnd.youtube
         * are checked before the handleUrlsExternally branch, so they always go through their own
         * intents.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            // Allow for special uri/activity handling
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // A failed app-link launch shows a toast, but the URI still counts as handled.
                if (!IntentHelper.openAppLink(Custompage279991.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Handle without confirmation
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if ((!handleUrlsExternally) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleUrlsExternally) {
                // May fail
                String launchUrl = null;
                Uri basicUri = null;
                try {
                    // Web URIs, as judged by UriChecks.isWebUri, still load inside the WebView in
                    // external mode.
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Any other URI is converted and handed to another app; a missing handler
                    // shows a toast, yet the URI counts as handled.
                    basicUri = UriConverter.toExternalUri(uri);
                    launchUrl = basicUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), launchUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = launchUrl;
                    return true;
                } catch (Exception ex) {
                    // Fall through to the error message below
                }

                // Reached only when the try block threw; the toast shows the most readable form
                // available. When conversion had succeeded, the converted URL is recorded and the
                // URI counts as handled.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (basicUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(basicUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = launchUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the asset URL load in the WebView
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the last URL: special URIs are handled again, others are reloaded

                Uri lastUri = Uri.parse(lastUrl);
                // When a page navigates to about:blank, lastUrl is retried: a listed special
                // scheme goes through handleUrlLoading again (a lastUrl of tel:123 opens the
                // dialer again), anything else reloads in the WebView.
                boolean androidLirAllowed = false;
                if (lastUri != null) {
                    String initialScheme = lastUri.getScheme();
                    if ("mivorio".equals(initialScheme) ||
                            "tel".equals(initialScheme) ||
                            "mailto".equals(initialScheme) ||
                            "geo".equals(initialScheme) ||
                            "market".equals(initialScheme) ||
                            "vnd.youtube".equals(initialScheme) ||
                            "sms".equals(initialScheme) || "smsto".equals(initialScheme)) {
                        androidLirAllowed = true;
                    }
                }

                if (androidLirAllowed) {
                    // User last requested a special URI - retry that URI
                    handleUrlLoading(view, lastUri);
                    return true;
                } else {
                    // Returning true keeps about:blank itself from loading in place of the
                    // reloaded URL.
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL loads in the WebView and is remembered for the about:blank retry.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records lastUrl before trying, so an about:blank retry repeats even a failed launch;
         * failure shows a toast and returns false, though handleUrlLoading returns true either
         * way.
         */
        private boolean startActivityForUri(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Custompage279991.this.startActivity(intent);
            }
            catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern with an explicit action; an errorMessageId of 0 fails without a toast.
         */
        private boolean startIntentWithFallback(final String action, final Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Custompage279991.this.startActivity(intent);
            }
            catch (final Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            // Both error overloads pass the failing URL to showNoConnectionDialog, which decides
            // whether it matters.
            showNoConnectionDialog(view, req.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }
	}

	/**
	 * Answers database quota requests and geolocation prompts on behalf of pages.
	 */
	private final class CustomWebChromeClient extends WebChromeClient {
        /**
         * Grants twice the page's estimated size: an estimate of 5 MB gives a 10 MB quota.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // increase quota 2x exceeded
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, the prompt is denied at once and the answer is not retained.
            if (!Custompage279991.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions already held means the origin is allowed without asking.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279991.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279991.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }
            else {
                // Parked before any request, so onRequestPermissionsResult or the dialog below can
                // answer later.
                Custompage279991.this.pendingGeoCallback = callback;
                Custompage279991.this.pendingGeoOrigin = origin;

                // When no rationale is needed the system request goes out directly; otherwise the
                // app's own dialog explains first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279991.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279991.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // They've said no before, or never been asked
                    ActivityCompat.requestPermissions(Custompage279991.this, locationPermissions, 1);
                }
                else {
                    final String message = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface di, final int which) {

                            // Cancel denies at once; OK leaves the answer to
                            // onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage279991.this.pendingGeoCallback.invoke(Custompage279991.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279991.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };

                    // Dismissing with back or an outside tap is treated the same as Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(final DialogInterface dialogInterface) {
                            Custompage279991.this.pendingGeoCallback.invoke(Custompage279991.this.pendingGeoOrigin, false, false);
                        }
                    };

                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279991.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                }
            }
        }
    }
}
