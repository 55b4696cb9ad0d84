/*
 * Hosts one WebView page that loads either a bundled asset page named by an intent extra or a
 * default URL string from resources, with JavaScript, DOM storage, web databases and cookies
 * turned on. Each navigation passes through PageWebViewClient.handleUrl, which lets web URIs load
 * in place and turns tel, mailto, geo, market and other schemes into intents for other apps,
 * showing a toast when none can take them. Page start and finish callbacks keep currentUrl,
 * pageLoading and the refresh spinner in step, so the refresh item and the connection-error dialog
 * can reload the last real page. PageChromeClient answers page geolocation prompts, parking the
 * WebView callback in pendingGeoCallback and pendingGeoOrigin until the rationale dialog or
 * onRequestPermissionsResult with request code 1 settles it.
 */
package com.mivorio.dev341420.app417183;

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

public class Custompage279986 extends MivorioActivity {
    /**
     * Both entries are requested together with request code 1, from the rationale dialog's
     * positive button and from the direct request path.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static ThemeChecker themeChecker = new ThemeChecker();
    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 marks a session id not yet resolved, so onCreate asks ThemeResolver only while the field
     * still holds it.
     */
    int sessionId = -1;

    /**
     * URL of the last page load that started, other than about:blank; refresh and the Retry button
     * reload it, so it must survive the blank page shown after an error.
     */
    private String currentUrl;
    private int lastRequestCode = -1;
    /**
     * While true, handleUrl keeps URIs that UriChecks.isWebUri accepts and opens everything else
     * externally; while false, the sms branch and the about:blank replay logic apply instead.
     */
    private boolean handleExternalSchemes = true;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * Set when a page starts and cleared when it finishes, so a menu built mid-load still gets the
     * spinner in onCreateOptionsMenu.
     */
    private boolean pageLoading = false;
    /**
     * Left false, the WebView setting stays off in onCreate and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * A prompt waiting on the user; onRequestPermissionsResult answers it and then clears this
     * field and pendingGeoOrigin together.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebViewMethod(String method) {
        // Class.getMethod finds only public methods, here with no parameters; callers pass
        // "onPause" and "onResume" so the WebView follows the activity lifecycle.
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout; onPageFinished sets the action view
     * back to null to restore the icon.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279986_activity_title);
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
        // The parent can be reached only when themeChecker.check returns true for "material".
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
        if (this.sessionId == -1) {
            this.sessionId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage279986_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // This call and the third-party cookie call need API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in either
        // case.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
        // app claims that pair, IntentHelper.openUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage279986.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Custompage279986.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        // With no usable extra, a recreated activity gets its saved WebView state back and a fresh
        // one loads the default URL.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage279986_webview_content));
            }
        } else if (navigationPage != null) {
            String page = new StringBuilder(String.valueOf("file:///android_asset/Custompage279986")).append(navigationPage).toString();
            // Any ".." path segment, as in "/../x", makes this load the default URL instead of the
            // built asset path.
            if (Uri.parse(page).getPathSegments().contains("..")) {
                this.webView.loadUrl(getString(R.string.Custompage279986_webview_content));
            } else {
                this.webView.loadUrl(page);
            }
        }
        // onDelayedAdLoad repeats this call into the same contentAdLayout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can swap its action view; a load that began
        // before the menu existed gets the spinner here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and reaches the default key handling only
        // when there is no page to go back to.
        if (keyCode != android.view.KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // currentUrl is preferred over reload() because after a failed load the WebView shows
            // about:blank, and reload() would reload that blank page.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebViewMethod("onPause");
        // Paired with startSync in onResume, so cookies are synced only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a prompt still pending is handled here; every other result goes
        // to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise every entry must be PERMISSION_GRANTED.
            boolean allGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int res : grantResults) {
                    // 0 is the value of PERMISSION_GRANTED, so {0, -1} gives false and {0, 0}
                    // gives true.
                    if (res != 0) {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The third argument false tells the WebView not to retain the decision, so the origin
            // will prompt again next time.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the same bundle that onCreate later passes to restoreState when no
        // navigation page is given.
        this.webView.saveState(outState);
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
        setContentView((int) R.layout.webview_main);
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Custompage279986.this.geolocationEnabled) {
                // Both fine and coarse location must already be granted for the origin to be
                // allowed without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279986.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279986.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or system request, since both answer the prompt
                    // later through these fields.
                    Custompage279986.this.pendingGeoCallback = callback;
                    Custompage279986.this.pendingGeoOrigin = origin;
                    // The explanation dialog appears when the system suggests a rationale for
                    // either permission; otherwise the system request starts directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279986.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279986.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        String text = Custompage279986.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Negative denies the origin, and positive starts the system
                                // request with code 1.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage279986.this.pendingGeoCallback.invoke(Custompage279986.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage279986.this, Custompage279986.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Cancelling the dialog by Back or an outside tap denies the origin, just
                        // as the negative button does.
                        new android.support.v7.app.AlertDialog.Builder(Custompage279986.this).setMessage(text).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Custompage279986.this.pendingGeoCallback.invoke(Custompage279986.this.pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage279986.this, Custompage279986.locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, each prompt is denied without retaining the answer.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that handleUrl recorded or handed to another app; the about:blank branch
         * replays it.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only a failure of the current page blanks the view; errors whose URL differs from
            // currentUrl change nothing.
            if (Custompage279986.this.currentUrl != null && Custompage279986.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is resumed and not finishing.
                if (Custompage279986.this.resumed && !Custompage279986.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279986.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (Custompage279986.this.currentUrl != null) {
                                // currentUrl still names the failed page here, because
                                // onPageStarted skips about:blank.
                                view.loadUrl(Custompage279986.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * lastUrl is recorded before the attempt, so it holds this URI even when no app handles it
         * and false is returned after the toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Custompage279986.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage279986.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation was handled or swallowed here and false to let the
         * WebView load it. Checks run in order: app links, tel, sms (only with external handling
         * off), mailto, geo, market, vnd.youtube, then the web-or-external split.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            Uri lastUri;
            // App links are tested before any scheme, so they take priority over the scheme cases
            // below.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279986.this, uri)) {
                    Toast.makeText(Custompage279986.this.getApplicationContext(), Custompage279986.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL, so the user still has to place the
                // call.
                startActivityWithToast("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Custompage279986.this.handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startActivityWithToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    startActivityWithToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startActivityWithToast("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startActivityWithToast("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // URIs that UriChecks.isWebUri reports stay in the WebView. All others are
                // converted and opened outside it.
                if (Custompage279986.this.handleExternalSchemes) {
                    String converted = null;
                    Uri convertedUri = null;
                    try {
                        // A URI that isWebUri accepts, such as an https page, returns false here
                        // and loads inside the WebView.
                        if (UriChecks.isWebUri(uri)) {
                            this.lastUrl = urlString;
                            return false;
                        }
                        convertedUri = UriConverter.toExternalUri(uri);
                        converted = convertedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), converted);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage279986.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = converted;
                        return true;
                    } catch (Exception e) {
                        if (UriChecks.isWebUri(uri)) {
                            Toast.makeText(Custompage279986.this.getApplicationContext(), Custompage279986.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        } else if (convertedUri != null) {
                            Toast.makeText(Custompage279986.this.getApplicationContext(), Custompage279986.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(convertedUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = converted;
                            return true;
                        } else {
                            Toast.makeText(Custompage279986.this.getApplicationContext(), Custompage279986.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else {
                    // A jump to about:blank replays lastUrl: one of the listed schemes goes back
                    // through handleUrl, and anything else is reloaded in the WebView instead of
                    // the blank page.
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        lastUri = Uri.parse(this.lastUrl);
                        boolean handled = false;
                        if (lastUri != null) {
                            scheme = lastUri.getScheme();
                            if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                handled = true;
                            }
                        }
                        if (handled) {
                            handleUrl(view, lastUri);
                            return true;
                        }
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Any other URL is recorded and left to the WebView to load.
                    this.lastUrl = urlString;
                    return false;
                }
            }
        }

        /**
         * A failedStringId of 0 suppresses the toast; lastUrl is set before the attempt, as in
         * launchIntentForUri.
         */
        private boolean startActivityWithToast(String action, Uri uri, int failedStringId) {
            this.lastUrl = uri.toString();
            try {
                Custompage279986.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (failedStringId != 0) {
                    Toast.makeText(Custompage279986.this.getApplicationContext(), failedStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, restores the refresh icon and flushes cookies to storage.
            Custompage279986.this.pageLoading = false;
            if (Custompage279986.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage279986.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // After the blank error page finishes, the whole back history is cleared so Back
            // cannot return to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps naming the page that failed.
            if (!url.equals("about:blank")) {
                Custompage279986.this.currentUrl = url;
            }
            Custompage279986.this.pageLoading = true;
            Custompage279986.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Only the request URL is passed on, so this API 24 path reaches the same error
            // handling as the older overload.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 overload sends its request URL through the same handleUrl as the string
            // overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded as lastUrl and the navigation is cancelled by
            // returning true.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
