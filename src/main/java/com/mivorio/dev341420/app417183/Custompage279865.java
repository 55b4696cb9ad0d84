/*
 * A WebView screen that picks its first page from an intent extra naming a bundled asset, then
 * from saved state, then from a URL string resource. It sets up JavaScript, storage, zoom and
 * cookies, and adds a chrome client and a page client. The page client decides, link by link,
 * whether the WebView loads a URL itself or hands it to another app. The outer activity and the
 * two inner clients share some state. pageUrl, set as each page starts, drives refresh and the
 * retry dialog. The loading flag and refreshItem let the menu spinner follow page progress
 * whichever of them comes first. geoCallback and geoOrigin carry a geolocation prompt across the
 * runtime permission request until onRequestPermissionsResult answers it.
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

public class Custompage279865 extends MivorioActivity {
    /**
     * Request code for the location permission request; onRequestPermissionsResult answers a
     * pending WebView prompt only for results carrying this code.
     */
    private static final int LOCATION_REQUEST = 1;

    /**
     * Both permissions are requested together, and the prompt is granted only if every entry in
     * grantResults comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" check passes for
     * this activity.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the theme as not yet resolved; onCreate resolves it once.
     */
    int themeId = -1;
    /**
     * Last URL other than about:blank that started loading; refresh reloads it, and the error
     * dialog compares failing URLs against it.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause, so the no-connection dialog is shown only while the
     * activity is in the foreground.
     */
    private boolean resumed;
    private int requestCode = -1;
    private boolean intentHandlingEnabled = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in mid-load can still
     * start the spinner.
     */
    private boolean loading = false;
    /**
     * Starts false, so the geolocation setting stays off and every page prompt is refused at once
     * unless this is changed before onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation prompt waiting on the runtime permission result; both fields are cleared once
     * it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279865_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String name) {
        // Does nothing if called before onCreate has found the view.
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included, so "onPause" and
                // "onResume" resolve to the WebView methods of those names.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolve the theme only if no earlier step has set it.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279865_activity_title);

        // The cookie sync instance must exist before onResume, onPause and onPageFinished call
        // getInstance, and onCreate runs before all of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Opt into allowing HTTPS content to include HTTP content if necessary.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // From API 21 the WebView refuses third-party cookies by default; this lets content
            // embedded from other sites set them.
            CookieManager mgr = CookieManager.getInstance();
            mgr.setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins (Flash, etc).
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport make the page zoom out to fit its width; both follow
        // the same zoomEnabled flag.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to another app as ACTION_VIEW with the server's MIME type; if no app
        // matches, the bare URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Order of precedence: a non-empty extra, then saved state, then the default URL from
        // resources.
        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            String file = "file:///android_asset/Custompage279865" + startPage;
            webView.loadUrl(file);
        } else if (savedInstanceState != null) {
            // Saved history is restored only when no extra is given, so an extra always wins over
            // it.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage279865_webview_content));
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap the item's action view for a spinner and back.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may have started before the menu existed, when onPageStarted found refreshItem
        // still null; this catches up.
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate into the same layout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown and must not be used after this.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and falls through to the default
        // behaviour only when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh) {
            if (webView != null) {
                // pageUrl is null until a page other than about:blank has started; in that case
                // the current page is reloaded instead.
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Cookie syncing pauses with the activity, and clearing resumed stops the error dialog
        // from appearing while paused.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results arriving with no pending prompt, go to the superclass.
        if ((requestCode != LOCATION_REQUEST) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean fullyGranted = true;
        // An empty result array comes from an interrupted request and counts as a denial.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    fullyGranted = false;
                    break;
                }
            }
        } else {
            fullyGranted = false;
        }
        // retain is false, so the decision is not remembered for the origin and the page asks
        // again next time; clearing the fields keeps it to one answer per prompt.
        geoCallback.invoke(geoOrigin, fullyGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        // Cookie syncing restarts, and resumed lets the error dialog show again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's back/forward list goes into the bundle, and onCreate reads it back with
        // restoreState.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the refresh action with a progress layout; it does nothing before the menu has been
     * created.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page asked for, so an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is refused without any dialog.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // The prompt is answered at once only if both fine and coarse location are already
            // granted.
            if ((ContextCompat.checkSelfPermission(Custompage279865.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Custompage279865.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
            } else {
                // Stored so that onRequestPermissionsResult can answer the page once the system
                // dialog returns.
                geoCallback = callback;
                geoOrigin = origin;

                // If the user has denied either permission before, an explanation dialog comes
                // first. OK then makes the request, while Cancel or dismissing the dialog refuses
                // the page.
                if ((ActivityCompat.shouldShowRequestPermissionRationale(Custompage279865.this, Manifest.permission.ACCESS_FINE_LOCATION))
                        || (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279865.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279865.this, locationPermissions, LOCATION_REQUEST);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage279865.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage279865.this, locationPermissions, LOCATION_REQUEST);
                }
            }
        }

    }

    private final class PageClient extends WebViewClient {
        /**
         * Last URL opened elsewhere or left to the WebView; the about:blank case replays it.
         * Starts empty.
         */
        String lastUrl = "";

        private void showNoConnectionDialog(final WebView view, String url) {
            // Only failures of the main page URL count, and subresources with other URLs are
            // ignored. The blank page replaces the error page, and pageUrl keeps the failing URL
            // for Retry because onPageStarted skips about:blank.
            if ((pageUrl != null) && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog is built when the activity is paused or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279865.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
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

        /**
         * Returns true if an app was started; any exception while building or starting the intent
         * gives a toast and false.
         */
        private boolean startExternalActivity(Uri uri, String defaultScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, defaultScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMsgId of 0 makes a failure silent, with no toast.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the link is consumed (opened in another app, or refused with a toast)
         * and false to let the WebView load it. Fixed schemes are checked before generic intent
         * handling. When intentHandlingEnabled is true, every URI left over ends in its branch, so
         * the asset and about:blank branches run only when it is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // App links are consumed even when opening fails; in that case the user gets a toast
            // naming the display URL.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279865.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                startActivityForUri(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startExternalActivity(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (intentHandlingEnabled) {
                Uri appUri = null;
                String appUriStr = null;
                try {
                    // Web URIs return false, so the WebView loads them itself; any other URI is
                    // converted and offered to other apps.
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = uriStr;
                        return false;
                    }
                    appUri = UriConverter.toExternalUri(uri);
                    appUriStr = appUri.toString();

                    // A missing handler app gives a toast, but the link still counts as consumed.
                    try {
                        IntentHelper.openUrl(view.getContext(), appUriStr);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appUriStr;
                    return true;
                } catch (Exception e) {
                }

                // Reached only when an exception escaped the try block. The toast names the web
                // URL first, then the converted URI if conversion succeeded, and otherwise the
                // original URI.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriStr;
                    return true;
                } else if (appUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(appUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = appUriStr;
                    return true;
                }

                Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uriStr;
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriStr)) {
                // A blank page replays the previous link. If it used one of the app schemes listed
                // it goes back through this method, so an earlier "mailto:" link reopens the mail
                // app; any other link is loaded again in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handled = ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme));
                }

                if (handled) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // With intent handling off, any other URL loads in the WebView and is recorded.
                lastUrl = uriStr;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Devices on API 24 and above call this overload; both overloads share
            // handleUrlOverride.
            Uri uri = request.getUrl();

            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Null or empty URLs are blocked but still recorded as the last URL.
            if ((urlString == null) || urlString.equals("")) { // URL is null or empty
                lastUrl = urlString;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(urlString));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the real page after
            // an error swaps in the blank page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads pass the failing URL to the same dialog logic.
            String url = request.getUrl().toString();
            showNoConnectionDialog(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the spinner that onPageStarted or onCreateOptionsMenu started.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes the cookies collected during the load to storage.
            CookieSyncManager.getInstance().sync();
            // When the blank page finishes, all back history is cleared, so the back key then
            // leaves the activity instead of stepping back through earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

}
