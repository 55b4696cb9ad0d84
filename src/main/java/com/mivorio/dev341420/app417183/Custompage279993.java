/*
 * Hosts a WebView that shows a bundled asset page, a page restored from saved state, or a default
 * page from a string resource, and decides how each navigation is handled. PageViewClient loads
 * web URLs in place, sends app links and tel, mailto, geo, market, sms and video schemes to other
 * apps through intents, and replaces a failed main page with a blank one plus a retry dialog.
 * ChromeViewClient and onRequestPermissionsResult share geoCallback and geoOrigin, which hold a
 * page's location request until a dialog or the system permission request answers it. The loading
 * flag, set by page start and finish, keeps the refresh spinner right even when the options menu
 * is built after a load has begun.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage279993 extends MivorioActivity {
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks before
     * answering a pending location prompt.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int sessionId = -1;
    /**
     * Last address that began loading, excluding about:blank, so the blank page shown after an
     * error does not overwrite the failing address that Retry and refresh load again.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is only shown while it is set.
     */
    private boolean resumed;
    private int unusedIndex = -1;
    /**
     * When true, non-web URIs go to other apps through the generic branch of handleUrlOverride;
     * when false, sms links get their own branch and other URLs reach the about:blank and default
     * cases.
     */
    private boolean handleExternalLinks = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * spinner if the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending location prompt, kept while a rationale dialog or system request is open and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a WebView lifecycle method by name, ignoring it where it is not available.
    private void invokeWebViewMethod(String methodName) {
        // getMethod only finds public no-argument methods. An exception thrown inside the invoked
        // method is swallowed too, so a null WebView or a failing call is a no-op.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    // Returns true if the decoded path of the given URI steps up into a parent folder.
    private static boolean hasParentSegment(Uri uri) {
        // Segments come back decoded, so "/a/%2e%2e/b" gives a, .., b and returns true, and an
        // encoded slash shows up as "/" inside one segment. Uri.parse does not collapse "..", so a
        // literal "/../" also yields a ".." segment.
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.contains("/") || segment.contains("\\")) {
                return true;
            }
        }
        return false;
    }

    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL this client handled or handed to another app; the about:blank branch replays or
         * reloads it. Starts empty.
         */
        String lastUrl = "";

        private PageViewClient() {

        }

        /**
         * Only reacts when the failing URL is the page in currentUrl, so failures of images or
         * scripts leave the page alone. Loading about:blank first hides the WebView's own error
         * page behind the dialog.
         */
        private void showOfflineDialog(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing, so none is attached
                // to a window that is not in the foreground or is going away.
                if (resumed && !isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage279993.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Stops the spinner by removing the progress action view that animateRefresh set.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // getInstance needs the createInstance call made in onCreate before any page loads.
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page means the back key in onKeyDown has no
            // failed entry to return to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so Retry and refresh still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            animateRefresh();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // On API 24 and later this overload also fires for subresources; the currentUrl
            // comparison in showOfflineDialog filters those out.
            showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * Stores the URL in lastUrl before trying, so a later about:blank can replay it. An
         * errorMessage of 0 suppresses the toast, and any exception, not only a missing activity,
         * counts as failure.
         */
        private boolean launchIntent(String androidAction, Uri url, int errorMessage) {
            lastUrl = url.toString();
            try {
                startActivity(new Intent(androidAction, url));
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper with the scheme the link had before conversion;
         * any failure shows the generic toast.
         */
        private boolean openExternalUri(Uri uri, String originalScheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, originalScheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the URL and the WebView must not load it, false
         * to let the WebView load it. Checks run in order: app links, fixed schemes, generic
         * external handling, the asset URL, about:blank, then the default. Most branches record
         * the URL in lastUrl.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean internalLink = UriChecks.isAppLink(uri);
            boolean reopenPrevious = false;
            if (internalLink) {
                if (!IntentHelper.openAppLink(Custompage279993.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // DIAL opens the dialer with the number filled in, without placing a call.
            if ("tel".equals(scheme)) {
                launchIntent("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // With handleExternalLinks true, sms and smsto skip this branch and reach the generic
            // external branch below.
            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs return false and load in place. Other URIs are converted and handed to
            // openUrl; a missing app shows a toast but still returns true, so the WebView never
            // tries to load the scheme itself.
            if (handleExternalLinks) {
                String externalUrl = null;
                Uri externalUri = null;
                openExternally: {
                    try {
                        if (UriChecks.isWebUri(uri)) {
                            lastUrl = url;
                            return false;
                        }
                        externalUri = UriConverter.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception e) {
                        // Leaves the labeled block with externalUri still null, so the failure
                        // code below reports the original address.
                        break openExternally;
                    }
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // Opening the link failed: tell the user which address could not be opened.
                Object[] formatArgs;
                // Picks the address for the failure toast: for a web URI the formatted display
                // URL; for a converted non-web URI the converted address, returning early;
                // otherwise the original display URL. If conversion threw, externalUri is null and
                // the original is shown.
                if (UriChecks.isWebUri(uri)) {
                    formatArgs = new Object[]{UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))};
                } else {
                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    formatArgs = new Object[]{UriChecks.getDisplayUrl(uri)};
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            // The WebView's internal asset address is let through without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after an app link: handle that link again, otherwise reload the last page.
                Uri previousUri = Uri.parse(lastUrl);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    // The list matches the schemes the branches above send to other apps, plus the
                    // first string. With lastUrl "tel:123" the scheme is "tel", so the recursive
                    // call dials again instead of showing a blank page.
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme)
                            || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme)
                            || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }
                if (reopenPrevious) {
                    handleUrlOverride(view, previousUri);
                    return true;
                }
                // Any other previous address is loaded again, so the blank page is replaced.
                view.loadUrl(lastUrl);
                return true;
            }
            // Reached only with handleExternalLinks false: the URL loads in the WebView.
            lastUrl = url;
            return false;
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later entry point; older versions use the String overload below, and both
            // share handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    private final class ChromeViewClient extends WebChromeClient {

        private ChromeViewClient() {

        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long major, long minor, long thisisauselessparameter, WebStorage.QuotaUpdater quotaUpdater) {
            // By position this parameter is the estimated database size in WebChromeClient's
            // signature, so an estimate of 1000 bytes grants a quota of 2000.
            quotaUpdater.updateQuota(minor * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The third argument false means the answer is not remembered, so the page is prompted
            // again on its next request.
            if (geolocationEnabled) {
                // Both permissions must already be held to allow the prompt without asking.
                if (ContextCompat.checkSelfPermission(Custompage279993.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage279993.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking because the answer arrives later, in the dialog listeners
                // or onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;
                // When the system reports that an explanation is due, typically after an earlier
                // denial, the app's own dialog comes first; otherwise the system request is made
                // directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279993.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279993.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            // BUTTON_NEGATIVE denies at once. BUTTON_POSITIVE asks the system,
                            // with the answer arriving in onRequestPermissionsResult.
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279993.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by back or outside touch denies, so the page
                            // still gets an answer.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    // Both buttons share one listener, which tells them apart by the button id.
                    new AlertDialog.Builder(Custompage279993.this).setMessage(message).setPositiveButton(android.R.string.ok, permissionDialogListener).setNegativeButton(android.R.string.cancel, permissionDialogListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // Request code 1 is the value onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(Custompage279993.this, locationPermissions, 1);
                return;
            }
            // Geolocation is disabled, so the prompt is denied at once and not retained.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Swaps the refresh icon for the progress layout; a no-op until onCreateOptionsMenu has stored
     * refreshItem.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279993_activity_title);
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
        // The parent is reachable only when the theme check for "material" passes.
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
        // The -1 sentinel makes the resolve happen only once per instance.
        if (sessionId == -1) {
            sessionId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage279993_activity_title);
        // Must come before any CookieSyncManager.getInstance call in the page callbacks, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before the first loadUrl below, so the first navigation
        // already goes through them.
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases under the app's own databases folder.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21 and later block mixed content and third-party cookies by default; these calls
        // relax both for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the file to an app that handles its MIME type; with no such app, the URL
                // is handed to IntentHelper.openUrl instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        String customUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            customUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (customUrl != null && !customUrl.equals("")
                && !hasParentSegment(Uri.parse("file:///android_asset/Custompage279993" + customUrl))) {
            String wrappedUrl = "file:///android_asset/Custompage279993" + customUrl;
            webView.loadUrl(wrappedUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // The default page address comes from a string resource.
            webView.loadUrl(getString(R.string.Custompage279993_webview_content));
        }
        // Fills the content ad slot in the layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, the spinner is started now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load when the base activity signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when it is empty does the activity handle the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // Loading currentUrl rather than calling reload() refetches the failed page after an
            // error, when the WebView is showing about:blank; reload() is used only before any
            // page has started.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing; clearing resumed stops offline dialogs while the
        // activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here; anything else goes to the
        // base class.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result, as when the request is interrupted, counts as denied. Otherwise every
        // entry must be granted.
        boolean allGranted = grantResults.length > 0;
        int length = grantResults.length;
        int i = 0;
        while (i < length) {
            allGranted = allGranted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            i++;
        }
        // The pending prompt is answered once and then cleared, so a later result cannot reuse it.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause in reverse: WebView, cookie sync, then the resumed flag.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle; onCreate restores it only when no page extra
        // is present.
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
        // The layout provides webView1 and contentAdLayout, which onCreate and the ad loads look
        // up.
        setContentView(R.layout.webview_main);
    }
}
