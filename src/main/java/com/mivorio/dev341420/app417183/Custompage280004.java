/*
 * Shows one page in a WebView inside a toolbar activity and sends what the page does to the rest
 * of the system. onCreate configures the WebView and attaches AppChromeClient for storage quota
 * and location prompts, AppWebViewClient for navigation and load errors, and a download listener.
 * It then loads an asset page named in the intent, a saved state, or a default URL.
 * AppWebViewClient keeps web URLs inside the view and hands tel, mailto, geo, market, sms and
 * other non-web schemes to outside apps through intents. Lifecycle callbacks pause and resume the
 * WebView and cookie syncing, and track whether the activity is in the foreground, which decides
 * whether the offline dialog may be shown.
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

public class Custompage280004 extends MivorioActivity {

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches to answer a pending WebView location prompt.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the class names from a string array resource each time it is called, so the list can
     * change without code changes.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one instance is shared by every instance of this activity.
     */
    private static ThemeChecker sharedHelper = new ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The last page URL the WebView started loading, other than about:blank. It is kept so the
     * retry button and the refresh item can reload the real page after an error has replaced it
     * with a blank one.
     */
    private String currentUrl;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists; every use checks
     * for null.
     */
    MenuItem refreshItem;
    WebView webView;
    int themeId = -1;
    private int navigationIndex = -1;
    private boolean handleExternalSchemes = true;
    /**
     * Set when a page starts and cleared when it finishes. It lets a menu created mid-load start
     * the spinner late.
     */
    private boolean pageLoading = false;
    /**
     * True only between onResume and onPause. It keeps the offline dialog from being shown while
     * the activity is not in front.
     */
    private boolean resumed;
    /**
     * Off by default, so location prompts are denied and onCreate leaves WebView geolocation off
     * unless this is changed.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private final class AppChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, so a page estimating 5 MB gets a 10 MB
            // quota, leaving room for later growth.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Every path below ends with exactly one answer to the WebView callback: now, from the
            // dialog, or later from onRequestPermissionsResult.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage280004.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                         ContextCompat.checkSelfPermission(Custompage280004.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The callback and origin are kept in fields because the answer arrives later,
                    // in onRequestPermissionsResult or in a dialog listener.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Asks the system directly unless it says a rationale is due for either
                    // permission; in that case a dialog explains first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280004.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280004.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage280004.this, locationPermissions, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage280004.this, locationPermissions, 1);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    // Declining in the dialog denies the page right away, because
                                    // no permission request will follow to answer it.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap counts as a refusal,
                        // so the page is still answered.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage280004.this);
                        dialogBuilder.setMessage(message)
                                     .setPositiveButton(android.R.string.ok, onButtonClickListener)
                                     .setNegativeButton(android.R.string.cancel, onButtonClickListener)
                                     .setOnCancelListener(onCancelListener);

                        dialogBuilder.create().show();
                    }
                }
                else {
                    // Both permissions are already held, so access is granted. The final false
                    // means WebView does not remember the choice for later visits.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class AppWebViewClient extends WebViewClient {
        /**
         * The URL most recently sent to an app or let through to the WebView. The about:blank
         * branch of handleUrl uses it to redo that navigation.
         */
        String lastUrl = "";

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the main page counts; errors for other resources such as images
            // are ignored here. The page is replaced with about:blank, and onPageFinished then
            // clears the history.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The blank page is loaded even when the dialog is skipped, so a backgrounded or
                // finishing activity still drops the failed page.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage280004.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing the action view removes the spinner that startRefreshAnimation set,
            // restoring the plain refresh icon.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Writes cookies to storage after each page. This relies on onCreate having created
            // the CookieSyncManager instance first.
            CookieSyncManager.getInstance().sync();

            // Dropping history after the error placeholder keeps the back key from returning to
            // the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps pointing at the real page that
            // failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads route to the same handler; which one the system calls depends
            // on the platform version.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is recorded and reported as handled, so the WebView does not load
         * it.
         */
        public final boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        /**
         * Branches are tested in order and the first match wins. Returning false lets the WebView
         * load the URL itself; returning true means it was handled here. With
         * handleExternalSchemes true, as it is initialized, every URL that passes the scheme
         * checks ends in that branch, so the last three branches run only when it is false.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are handed to IntentHelper first. If it cannot open one, a toast shows the
            // link's display form and the WebView still does not load it.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage280004.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                startIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleExternalSchemes) {
                Uri convertedUri = null;
                String convertedUrl = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    convertedUri = UriConverter.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = convertedUrl;
                    return true;
                }
                catch (Exception ex) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isExternal = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isExternal = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (isExternal) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the attempt, so a later about:blank replays this intent even if no
         * app could take it. An errorMessageId of 0 makes a failure silent.
         */
        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntent, but the intent is built by IntentHelper from the URI and the scheme it
         * had before conversion, and every failure gets the same toast.
         */
        private boolean openIntent(Uri uri, String initialScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, initialScheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Passes the download URL and its MIME type to whatever app claims that type. If none
            // does, the URL goes to IntentHelper.openUrl, and the WebView never downloads it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                IntentHelper.openUrl(webView.getContext(), url);
            }
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // When no prompt is pending, a code-1 result goes to the parent class instead of
                // being dropped.
                if (geoCallback != null && geoOrigin != null) {
                    boolean permissionGranted = false;
                    // Access is granted only if the result array is non-empty and every entry is
                    // granted. For [GRANTED, DENIED] the loop breaks with false; an empty array,
                    // as from a cancelled request, gives false.
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }

                            permissionGranted = true;
                        }
                    }

                    geoCallback.invoke(geoOrigin, permissionGranted, false);
                    // Clearing both fields marks the prompt as answered, so a later code-1 result
                    // goes to the parent class.
                    geoCallback = null;
                    geoOrigin = null;
                }
                else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // themeId starts at -1 as a "not yet resolved" marker, so the theme is looked up once per
        // instance.
        if (themeId == -1) {
            themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage280004_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts WebView database files under this app's private data directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Any current device passes this check, so plugins are switched on.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden and pinch zoom still works.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(downloadListener);

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Custompage280004" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Custompage280004_webview_content));
        }

        // The ad is loaded into the layout's content ad container with the default placement;
        // onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after a page has already started loading, so the spinner is
        // applied here if that onPageStarted call found no item.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and leaves the activity only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl instead of reloading means refresh after a load error reopens
                // the failed page rather than the blank placeholder now shown.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }

            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or the call fails, the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ex) {}
            catch (IllegalAccessException ex) {}
            catch (InvocationTargetException ex) {}
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Replaces the refresh icon with a progress layout until onPageFinished removes it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // Cleared after pausing so that a load error arriving in the background gets no dialog.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the same title resource that onCreate shows in the toolbar.
        String title = getString(R.string.Custompage280004_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }
}
