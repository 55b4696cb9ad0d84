/*
 * Shows one page in a WebView and routes its links. onCreate sets up the WebView and chooses what
 * to load: an asset page named by an intent extra, the saved WebView state, or a URL from a string
 * resource. PageViewClient passes navigations through handleUrl, which sends special schemes to
 * other apps as intents and records lastUrl so a later about:blank can be replayed. It also keeps
 * currentUrl and the loading flag that drives the refresh spinner. PageChromeClient answers
 * geolocation prompts, holding the WebView callback in fields until a permission result or dialog
 * button settles it.
 */
package com.mivorio.dev341420.app417183;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Custompage280040 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ThemeChecker parentChecker;
    /**
     * URL of the most recently started page other than about:blank; refresh reloads it, and
     * showConnectionError reacts only to failures of this exact URL.
     */
    private String currentUrl;
    private boolean geolocationEnabled;
    /**
     * The geolocation prompt's callback and origin are held here while a permission request or
     * rationale dialog is open; onRequestPermissionsResult answers the callback and clears both
     * fields.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * True from onPageStarted to onPageFinished, so a menu created mid-load can still show the
     * spinner.
     */
    private boolean loading;
    private int lastRequestCode;
    /**
     * When true, handleUrl opens non-web links outside the WebView and never reaches the
     * about:blank replay; sms links then go through that external branch instead of
     * launchIntentForUri.
     */
    private boolean openExternally;
    /**
     * Set by onResume and cleared by onPause; the connection-error dialog is shown only while this
     * is true.
     */
    private boolean resumed;
    private boolean zoomEnabled;
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int colorTheme;
    MenuItem refreshItem;
    WebView webView;

    static {
        Custompage280040.LOCATION_PERMISSIONS = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
        Custompage280040.parentChecker = new ThemeChecker();
    }

    /**
     * Defaults: geolocation off, zoom on, links to non-web URIs opened externally, no pending
     * permission request.
     */
    public Custompage280040() {
        super();
        this.colorTheme = -1;
        this.lastRequestCode = -1;
        this.openExternally = true;
        this.loading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * Only looks for a ".." path segment after turning backslashes into slashes; a URI with no
     * path is rejected. Example: ".../Custompage280040/../x.html" splits into a ".." segment and
     * returns false, while ".../Custompage280040/a.html" returns true.
     */
    private static boolean isInsideAssetFolder(final String url) {
        final String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (final String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup or invocation
     * failures are swallowed, and nothing happens before webView is set. onPause and onResume use
     * it.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName, (Class<?>[])new Class[0]);
                method.invoke(this.webView, new Object[0]);
            }
            catch (NoSuchMethodException ex) {}
            catch (InvocationTargetException ex) {}
            catch (IllegalAccessException ex) {}
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; onPageFinished puts the
     * normal action view back.
     */
    protected final void startLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage280040_activity_title);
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
        return Custompage280040.parentChecker.check(this, "material");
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
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Resolved only while still -1, so a value already set is kept.
        if (this.colorTheme == -1) {
            this.colorTheme = ThemeResolver.resolve(this);
        }
        this.setToolbarTitle(R.string.Custompage280040_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later reach through
        // getInstance.
        CookieSyncManager.createInstance((Context)this);
        (this.webView = (WebView)this.findViewById(R.id.webView1)).setWebChromeClient((WebChromeClient)new PageChromeClient());
        // Page geolocation is switched on only with the flag; without it PageChromeClient also
        // denies every prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient((WebViewClient)new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under the app's own data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // API 21 and above: allow mixed content in compatibility mode and accept third-party
        // cookies for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies((WebView)this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One zoomEnabled flag drives all of these zoom and viewport settings; on-screen zoom
        // buttons stay hidden, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are offered to another app as a VIEW intent carrying the URL and the server's
        // MIME type.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage280040.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    // No viewer for this type; hand the URL over instead
                    IntentHelper.openUrl(Custompage280040.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        // A missing, empty or ".."-containing extra falls back to saved state or the default URL;
        // a valid extra wins even when the activity is recreated with a bundle.
        if (page == null || page.equals("") || !isInsideAssetFolder("file:///android_asset/Custompage280040" + page)) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            }
            else {
                this.webView.loadUrl(this.getString(R.string.Custompage280040_webview_content));
            }
        }
        else {
            this.webView.loadUrl("file:///android_asset/Custompage280040" + page);
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page load began before the menu existed, the spinner is started now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.startLoadingIndicator();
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
        // The WebView is destroyed before the superclass teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled;
        // Back steps through WebView history first; only when there is none does the key go to the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        // Refresh reloads currentUrl when known, so after an error has swapped in about:blank it
        // returns to the failed page; otherwise it reloads what is shown. Refresh reports handled
        // even when webView is null.
        if (menuItem.getItemId() != R.id.refresh) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        else if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
            else {
                this.webView.reload();
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed so no error dialog opens
        // while paused.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int n, final String[] permissions, final int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (n == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // Granted only when there are results and every one of them is granted
            n = 0;
            if (grantResults.length > 0) {
                n = 1;
                for (int length = grantResults.length, i = 0; i < length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        n = 0;
                        break;
                    }
                }
            }
            // retain is false, so the WebView asks again on the next prompt; the fields are
            // cleared so a later result cannot answer this prompt twice.
            this.geoCallback.invoke(this.geoOrigin, n != 0, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(n, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resume the WebView, restart cookie syncing, and allow error dialogs
        // again.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the WebView's back/forward state; onCreate restores it only when no valid asset
        // page was requested.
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
     * Handles database quota and geolocation prompts for the page.
     */
    private final class PageChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size. Example: an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * Denied when geolocation is off; granted at once when both location permissions are held;
         * otherwise the answer waits for a permission request.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
            if (!Custompage280040.this.geolocationEnabled) {
                geoCallback.invoke(origin, false, false);
            }
            else if (ContextCompat.checkSelfPermission((Context)Custompage280040.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission((Context)Custompage280040.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                geoCallback.invoke(origin, true, false);
            }
            else {
                Custompage280040.this.geoCallback = geoCallback;
                Custompage280040.this.geoOrigin = origin;
                // The system request goes out directly unless a rationale should be shown; then
                // the dialog explains first and its OK button makes the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280040.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280040.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Custompage280040.this, Custompage280040.LOCATION_PERMISSIONS, 1);
                }
                else {
                    final String message = Custompage280040.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Custompage280040.this, Custompage280040.LOCATION_PERMISSIONS, 1);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Cancel and dismissing the dialog both send a denial to the
                                    // held callback.
                                    Custompage280040.this.geoCallback.invoke(Custompage280040.this.geoOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder((Context)Custompage280040.this).setMessage((CharSequence)message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)listener).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Custompage280040.this.geoCallback.invoke(Custompage280040.this.geoOrigin, false, false);
                        }
                    }).create().show();
                }
            }
        }
    }

    /**
     * Tracks page state and routes navigations through handleUrl.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL loaded or handed to another app; an about:blank navigation replays it.
         */
        String lastUrl;

        private PageViewClient() {
            super();
            this.lastUrl = "";
        }

        /**
         * Replaces the failed page with about:blank. onPageStarted ignores about:blank, so
         * currentUrl still holds the failed URL for Retry and refresh.
         */
        private void showConnectionError(final WebView webView, final String failingUrl) {
            if (Custompage280040.this.currentUrl != null && Custompage280040.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage280040.this.resumed && !Custompage280040.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder((Context)Custompage280040.this);
                    builder.setTitle((CharSequence)"No Internet connection");
                    builder.setMessage((CharSequence)"Please check your connection and try again.");
                    builder.setPositiveButton((CharSequence)"Retry", (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            if (Custompage280040.this.currentUrl != null) {
                                webView.loadUrl(Custompage280040.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton((CharSequence)"Cancel", (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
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
         * Records the URI in lastUrl before trying; any exception from building or starting the
         * intent shows a toast and returns false.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            boolean launched;
            while (true) {
                try {
                    Custompage280040.this.startActivity(IntentHelper.createIntent(uri, scheme));
                    launched = true;
                    return launched;
                }
                catch (Exception ex) {
                    Toast.makeText(Custompage280040.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    launched = false;
                    return launched;
                }
            }
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, false to let it
         * load. Checks run in order: app links, then tel, sms (only when not opening externally),
         * mailto, geo, market and vnd.youtube, then the external branch, the webkit asset URL, the
         * about:blank replay, and finally the default load.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink((Context)Custompage280040.this, uri)) {
                    Toast.makeText(Custompage280040.this.getApplicationContext(), (CharSequence)Custompage280040.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with a converted dial URI; if none can start, a toast
                // says so.
                this.launchIntent("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Custompage280040.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchIntentForUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs still load in the WebView; any other URI is converted and handed out, with
            // a toast if no app takes it.
            if (Custompage280040.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriConverter.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Custompage280040.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    // Reported below
                }
                // Reached only when something in the try block threw; the toast names the
                // converted URI if conversion succeeded, else the original.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(Custompage280040.this.getApplicationContext(), (CharSequence)Custompage280040.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)) }), Toast.LENGTH_SHORT).show();
                }
                else {
                    if (externalUri != null) {
                        Toast.makeText(Custompage280040.this.getApplicationContext(), (CharSequence)Custompage280040.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(externalUri) }), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    Toast.makeText(Custompage280040.this.getApplicationContext(), (CharSequence)Custompage280040.this.getString(R.string.failed_to_open_url, new Object[] { UriChecks.getDisplayUrl(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // The webkit asset URL loads normally without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // If lastUrl has one of the schemes sent to other apps, handleUrl runs again on it and
            // relaunches that app; any other lastUrl is loaded back into the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after an external link: redo the previous URL
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean externalScheme = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    this.handleUrl(webView, lastUri);
                    return true;
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }
            // Ordinary URLs are recorded and loaded by the WebView.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI in lastUrl before launching; a messageId of 0 means fail without a
         * toast.
         */
        private boolean launchIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            boolean launched;
            while (true) {
                try {
                    Custompage280040.this.startActivity(new Intent(action, uri));
                    launched = true;
                    return launched;
                }
                catch (Exception ex) {
                    if (messageId != 0) {
                        Toast.makeText(Custompage280040.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                    }
                    launched = false;
                    return launched;
                }
            }
        }

        public final void onLoadResource(final WebView webView, final String url) {
        }

        /**
         * Ends the loading state, removes the spinner and flushes cookies. Clearing history on
         * about:blank leaves the back key with nothing to step through, so it goes to the
         * activity.
         */
        public final void onPageFinished(final WebView webView, final String url) {
            Custompage280040.this.loading = false;
            if (Custompage280040.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage280040.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        /**
         * Starts the loading state, keeping currentUrl unchanged when the blank placeholder loads.
         */
        public final void onPageStarted(final WebView webView, final String currentUrl, final Bitmap bitmap) {
            if (!currentUrl.equals("about:blank")) {
                Custompage280040.this.currentUrl = currentUrl;
            }
            Custompage280040.this.loading = true;
            Custompage280040.this.startLoadingIndicator();
        }

        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            this.showConnectionError(webView, failingUrl);
        }

        @TargetApi(24)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            this.showConnectionError(webView, webResourceRequest.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            boolean handled;
            // A null or empty URL is consumed without loading and is stored as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                handled = true;
            }
            else {
                handled = this.handleUrl(webView, Uri.parse(url));
            }
            return handled;
        }
    }
}
