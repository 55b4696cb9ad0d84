/*
 * Hosts a web page in a WebView inside a toolbar activity and routes each navigation either into
 * the view or out to other apps. onCreate configures the WebView and loads one of three sources:
 * an asset page named in the launching intent, saved state, or a default URL resource.
 * PageWebViewClient tracks the current page in lastPageUrl and the last handled URL in
 * lastLoadedUrl. These two fields drive refresh, the retry dialog and recovery from the blank
 * error page. PageChromeClient answers geolocation prompts, and it may park the WebView callback
 * in pendingGeoCallback/pendingGeoOrigin until onRequestPermissionsResult delivers the user's
 * answer under request code 1.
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

public class Custompage280043 extends MivorioActivity
{
    /**
     * Shared by all instances and created once in the static initializer; isParentReachable is its
     * only use here.
     */
    private static ThemeChecker activityHelper;
    /**
     * Both location permissions are requested together, and the requests use code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions;

    static {
        Custompage280043.activityHelper = new ThemeChecker();
        Custompage280043.locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    }

    /**
     * -1 means unset; onCreate fills it from ThemeResolver only while it still holds -1.
     */
    int pageId;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so the
     * spinner still appears when the menu is built while a page is loading.
     */
    private boolean pageLoading;
    MenuItem refreshMenuItem;
    private boolean geolocationEnabled;
    /**
     * Held only while a location permission request or rationale dialog is pending. It is cleared
     * after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    private boolean zoomEnabled;
    WebView webView;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Defaults to true, which sends unrecognised schemes, including sms and smsto, through the
     * generic branch of handleUrlOverride.
     */
    private boolean handleUnknownUrls;
    /**
     * URL of the last page that started loading, other than about:blank. It therefore survives the
     * switch to the blank error page and can be reloaded on refresh or retry.
     */
    private String lastPageUrl;
    private int lastRequestCode;

    public Custompage280043() {
        this.pageId = -1;
        this.lastRequestCode = -1;
        this.handleUnknownUrls = true;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
     * exceptions are swallowed, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView, new Object[0]);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }

    /**
     * Replaces the refresh item's icon with the progress layout; onPageFinished sets the action
     * view back to null to restore it.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage280043_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Custompage280043.activityHelper.check(this, "material");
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
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a value already set before onCreate instead of resolving it again.
        if (this.pageId == -1) {
            this.pageId = ThemeResolver.resolve(this);
        }
        this.setToolbarTitle(R.string.Custompage280043_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which require an existing instance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is switched on in the WebView only when the flag is set; PageChromeClient
        // checks the same flag and denies prompts when it is false.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Puts WebSQL databases under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are only available from API 21, so
        // older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zoom, overview mode and wide viewport together, while the on-screen zoom
        // buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to an app that can view the URL with its MIME type. If none exists,
        // the URL is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String type, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), type);
                try {
                    Custompage280043.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(Custompage280043.this.webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // the same as an empty string.
            navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            this.webView.loadUrl("file:///android_asset/Custompage280043" + navigationPage);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Custompage280043_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that page callbacks can swap its action view between the spinner and the normal
        // icon.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back steps through the WebView history first and leaves the activity only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                // lastPageUrl is preferred over reload() because after a failure the view shows
                // about:blank. Reloading that would not bring the page back.
                if (this.lastPageUrl != null) {
                    this.webView.loadUrl(this.lastPageUrl);
                }
                else {
                    this.webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume undoes both in the same order.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results are only consumed when a geolocation prompt is waiting. Other request codes, or
        // a result without a pending callback, go to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                final int length = grantResults.length;
                int i = 0;
                // Access is granted only if every result is granted (0). For example, {0, 0}
                // grants, {0, -1} denies, and an empty array leaves granted false, which denies.
                while (true) {
                    granted = true;
                    if (i >= length) {
                        break;
                    }
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    ++i;
                }
            }
            // The answer is passed with retain set to false, so the WebView asks again on the next
            // prompt. Clearing both fields afterwards stops a later result from reaching a spent
            // callback.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate, which is used only when no navigation page extra is
        // given.
        this.webView.saveState(bundle);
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
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Decides which URLs load in the WebView and turns a failed main-page load into a blank page
     * with a retry dialog.
     */
    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * Last URL that the override logic handled or dispatched; when the view reaches
         * about:blank, it is reloaded or dispatched again.
         */
        String lastLoadedUrl;

        private PageWebViewClient() {
            this.lastLoadedUrl = "";
        }

        /**
         * Acts only when the failing URL is the current page, so failed sub-resources are ignored.
         * It replaces the error page with about:blank and builds the dialog only if the activity
         * is resumed and not finishing.
         */
        private void showNoConnectionDialog(final WebView webView, final String failingUrl) {
            if (Custompage280043.this.lastPageUrl != null && Custompage280043.this.lastPageUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage280043.this.resumed && !Custompage280043.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280043.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Custompage280043.this.lastPageUrl != null) {
                                // lastPageUrl still holds the failed URL because onPageStarted
                                // skips about:blank.
                                webView.loadUrl(Custompage280043.this.lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI before launching, so a failed launch is still remembered. It returns
         * whether an activity was started.
         */
        private boolean openWithIntent(final Uri uri, final String type) {
            this.lastLoadedUrl = uri.toString();
            try {
                Custompage280043.this.startActivity(IntentHelper.createIntent(uri, type));
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Custompage280043.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL has been handled here and the WebView must not load it, and
         * false to let the WebView load it. App links are checked first, then the fixed schemes,
         * then the handleUnknownUrls branch, so a scheme listed earlier never reaches the generic
         * handling.
         */
        private boolean handleUrlOverride(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage280043.this, uri)) {
                    Toast.makeText(Custompage280043.this.getApplicationContext(), Custompage280043.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastLoadedUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer prefilled rather than calling directly.
                this.openIntentOrToast("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With handleUnknownUrls true, sms and smsto skip this and go through the generic
            // branch below.
            if (!Custompage280043.this.handleUnknownUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openWithIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.openIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.openIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.openIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.openIntentOrToast("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs load in the WebView; any other scheme is converted by
            // UriConverter.toExternalUri and handed to another app.
            if (Custompage280043.this.handleUnknownUrls) {
                Uri externalUri = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastLoadedUrl = url;
                        return false;
                    }
                    externalUri = UriConverter.toExternalUri(uri);
                    final String externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Custompage280043.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastLoadedUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {}
                // Reached only after an exception above. A non-null externalUri means normalizing
                // succeeded, so the message shows the normalized form.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(Custompage280043.this.getApplicationContext(), Custompage280043.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)) }), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                    Toast.makeText(Custompage280043.this.getApplicationContext(), Custompage280043.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(externalUri) }), Toast.LENGTH_SHORT).show();
                    this.lastLoadedUrl = externalUri.toString();
                    return true;
                }
                else {
                    Toast.makeText(Custompage280043.this.getApplicationContext(), Custompage280043.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastLoadedUrl = url;
                return true;
            }
            // Reached only when handleUnknownUrls is false, because the branch above returns in
            // every case.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // After an error page, go back to the last URL; app-handled schemes are dispatched again
                final Uri lastUri = Uri.parse(this.lastLoadedUrl);
                boolean externalScheme = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    // This list must match the schemes handled above, plus "mivorio", so that a
                    // failed app-handled URL is dispatched again rather than loaded into the
                    // WebView.
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    this.handleUrlOverride(webView, lastUri);
                    return true;
                }
                webView.loadUrl(this.lastLoadedUrl);
                return true;
            }
            // Any other URL is recorded and left to the WebView.
            this.lastLoadedUrl = url;
            return false;
        }

        /**
         * Records the data URI, then starts an activity for it. A messageId of 0 suppresses the
         * toast when no activity can handle it.
         */
        private boolean openIntentOrToast(final String action, final Uri data, final int messageId) {
            this.lastLoadedUrl = data.toString();
            try {
                Custompage280043.this.startActivity(new Intent(action, data));
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Custompage280043.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView webView, final String url) {
        }

        /**
         * Ends the loading state, restores the refresh icon and flushes cookies. Clearing history
         * on about:blank keeps back navigation from stepping onto the blank page or the failed
         * entries before it.
         */
        @Override
        public final void onPageFinished(final WebView webView, final String url) {
            Custompage280043.this.pageLoading = false;
            if (Custompage280043.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage280043.this.refreshMenuItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        /**
         * The parameter is the URL now starting. about:blank is not recorded, so lastPageUrl keeps
         * the real page across an error.
         */
        @Override
        public final void onPageStarted(final WebView webView, final String lastPageUrl, final Bitmap bitmap) {
            if (!lastPageUrl.equals("about:blank")) {
                Custompage280043.this.lastPageUrl = lastPageUrl;
            }
            Custompage280043.this.pageLoading = true;
            Custompage280043.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            this.showNoConnectionDialog(webView, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            this.showNoConnectionDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is blocked and stored as lastLoadedUrl without being parsed.
            if (url == null || url.equals("")) {
                this.lastLoadedUrl = url;
                return true;
            }
            return this.handleUrlOverride(webView, Uri.parse(url));
        }
    }

    /**
     * Handles the WebView's database quota and geolocation requests.
     */
    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example an estimate of 5,000,000 bytes yields a
            // quota of 10,000,000.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, the prompt is denied straight away at the end of this
            // method.
            if (Custompage280043.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280043.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280043.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so access is given without remembering it
                    // for the origin.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before either path below, because the system result and the dialog
                // buttons both answer through these fields.
                Custompage280043.this.pendingGeoCallback = callback;
                Custompage280043.this.pendingGeoOrigin = origin;
                // When neither permission needs a rationale, the system request is made at once
                // without a dialog.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280043.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280043.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Custompage280043.this, Custompage280043.locationPermissions, 1);
                    return;
                }
                final String message = Custompage280043.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The negative button denies. The positive button goes on to the system
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Custompage280043.this.pendingGeoCallback.invoke(Custompage280043.this.pendingGeoOrigin, false, false);
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Custompage280043.this, Custompage280043.locationPermissions, 1);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                };
                // Dismissing the dialog without a button counts as a denial, the same as Cancel.
                new android.support.v7.app.AlertDialog.Builder(Custompage280043.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Custompage280043.this.pendingGeoCallback.invoke(Custompage280043.this.pendingGeoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // Denies the origin without remembering the answer.
            callback.invoke(origin, false, false);
        }
    }
}
