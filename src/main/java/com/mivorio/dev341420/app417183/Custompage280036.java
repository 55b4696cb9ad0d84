/*
 * Hosts one WebView screen and decides, link by link, whether a page loads inside it or is handed
 * to another app. The page comes from an intent extra naming a bundled asset, from saved state, or
 * from a string resource. CustomWebViewClient.handleUrl sorts navigations by scheme and records
 * the last handled URI in lastUri, so a later about:blank navigation can replay it. The page start
 * and finish callbacks share pageLoading, lastPageUrl and refreshItem with the options menu, which
 * shows progress and reloads the last real page. Geolocation prompts wait in geoCallback/geoOrigin
 * until the permission result for request code 1 arrives, and pause/resume are forwarded to the
 * WebView and cookie syncing.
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
import java.lang.reflect.Method;

public class Custompage280036 extends MivorioActivity {

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows location only if every one of them is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable asks it about "material" for this activity.
     */
    private static ThemeChecker featureChecker = new ThemeChecker();

    /**
     * -1 means not yet resolved; onCreate fills it in through ThemeResolver only while it still
     * holds -1.
     */
    int themeId = -1;

    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, skipping about:blank; the refresh action and
     * showConnectionError both rely on it.
     */
    private String lastPageUrl;
    private int pendingCode = -1;
    /**
     * While true, the sms/smsto branch of handleUrl is skipped and other schemes go through the
     * external-URI branch, so the final else branch there runs only when this is false.
     */
    private boolean handleSchemesInternally = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can show progress right away.
     */
    private boolean pageLoading = false;
    /**
     * With false, onCreate leaves WebView geolocation off and every page prompt is answered with a
     * denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a page's pending geolocation prompt across the asynchronous permission request;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this is
     * true.
     */
    private boolean resumed;

    // helper method to call WebView methods that may not exist
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name with reflection and calls it; a
        // missing method or a failed call is ignored, and with no WebView nothing happens.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignored
            } catch (IllegalAccessException e) {
                // ignored
            } catch (InvocationTargetException e) {
                // ignored
            }
        }
    }

    /**
     * Puts the refresh menu item into its loading state, if the item exists
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Swaps in the refresh_progress layout as the item's action view; onPageFinished sets
            // it back to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280036_activity_title);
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
        // The parent screen counts as reachable only when featureChecker reports "material" for
        // this activity.
        return featureChecker.check(this, "material");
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

        setToolbarTitle(R.string.Custompage280036_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new CustomChromeClient());
        // The WebView's own geolocation setting is switched on only when the feature flag allows
        // it.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's data directory, with the path built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are available only from Lollipop on, so they
        // are set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState doesn't exist on lower SDK versions, so check the SDK level first
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works, but setDisplayZoomControls(false) hides the
        // on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // A download is handed to any app that can view the URL with its MIME type; if
                // none exists, IntentHelper.openUrl is tried instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starting from an empty value means a missing intent falls through to restoring state or
        // loading the default URL.
        String navigationPage = "";
        Intent thisIntent = getIntent();
        if (thisIntent != null) {
            navigationPage = thisIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Custompage280036" + navigationPage;
            webView.loadUrl(url);
        } else {
            // State saved by onSaveInstanceState restores the back/forward list instead of loading
            // the default page again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Custompage280036_webview_content);

                webView.loadUrl(url);
            }
        }

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Keeps the item so the page callbacks can toggle its progress view; if a page is already
        // loading, progress shows at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves back through the WebView history; the activity handles it only when the
        // WebView has no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (webView != null) {
                // Loads lastPageUrl rather than calling reload, because after a connection error
                // the WebView shows about:blank, and reload would only reload that blank page.
                if (lastPageUrl != null) {
                    webView.loadUrl(lastPageUrl);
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

        // WebView.onPause is called through reflection, so if the method is missing the call is
        // simply skipped.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults)
    {
        // request code 1 is the pending geolocation permission request
        if (reqCode == 1 && geoCallback != null && geoOrigin != null)
        {
            // An empty result array counts as denied. Otherwise one non-granted entry is enough to
            // deny: [GRANTED, DENIED] gives false.
            boolean allGranted = true;
            if (grantResults.length > 0)
            {
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
                }
            }
            else
            {
                allGranted = false;
            }

            // The last argument false keeps the WebView from retaining the decision. Clearing the
            // fields afterwards sends later code-1 results with no pending prompt to the
            // superclass.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            // Other request codes, or results arriving with no pending prompt, go to the
            // superclass.
            super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        }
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
        // Saves the WebView's back/forward list into the bundle that onCreate passes to
        // restoreState.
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

    private final class CustomChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the new quota is twice the estimated
            // size: an estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // only enable location if it was turned on in the app metadata
            if (geolocationEnabled)
            {
                // Check for location permissions
                if (ContextCompat.checkSelfPermission(Custompage280036.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Custompage280036.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Stored so onRequestPermissionsResult can answer the page after the
                    // asynchronous request finishes.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system asks for a rationale, a dialog explains first: OK starts the
                    // request, while Cancel or dismissing the dialog denies the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280036.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage280036.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the check in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Custompage280036.this, locationPermissions, 1);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);

                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage280036.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                    {
                        // No rationale is needed, so the permissions are requested directly.
                        ActivityCompat.requestPermissions(Custompage280036.this, locationPermissions, 1);
                    }
                }
                else
                {
                    // Both permissions are already held, so the page is allowed at once without
                    // retaining the choice.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // The feature is off, so the page is denied.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class CustomWebViewClient extends WebViewClient {

        /**
         * Last URI that was handed off or allowed to load; it starts empty, and an about:blank
         * navigation replays it.
         */
        String lastUri = "";

        /**
         * Acts only when the failing URL equals lastPageUrl, so errors for other resources on the
         * page are ignored. It blanks the view, and only while the activity is resumed and not
         * finishing it offers Retry, which reloads lastPageUrl.
         */
        private void showConnectionError(final WebView view, String errorUrl)
        {
            if (lastPageUrl != null && lastPageUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280036.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, and false
         * to let it load. The order of checks matters: app links first, then fixed schemes, then
         * the mode set by handleSchemesInternally. For example, "tel:123" opens the dialer and
         * returns true.
         */
        private boolean handleUrl(WebView view, Uri u) {

            String scheme = u.getScheme();
            String uStr = u.toString();

            if (UriChecks.isAppLink(u)) {
                boolean result = IntentHelper.openAppLink(Custompage280036.this, u);
                if (!result) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
                }

                // restore back page
                lastUri = u.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(u), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleSchemesInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriConverter.convert(u, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(u, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(u, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(u, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleSchemesInternally) {
                String urlToLaunch = null;
                Uri launchUri = null;
                try {
                    if (UriChecks.isWebUri(u)) {
                        lastUri = uStr;
                        return false;
                    }

                    launchUri = UriConverter.toExternalUri(u);
                    urlToLaunch = launchUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), urlToLaunch);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // restore back page
                    lastUri = urlToLaunch;
                    return true;
                } catch (Exception e) {
                    // silently swallow, dropping out of try/catch to display failed message
                }

                // Reached only when the try block threw. It picks the URL shown in the failure
                // toast; if a launch URI had already been built, that URI becomes lastUri.
                if (UriChecks.isWebUri(u)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(u))), Toast.LENGTH_SHORT).show();
                } else if (launchUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                    lastUri = urlToLaunch;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
                }

                // restore back page
                lastUri = uStr;
                return true;

            } else {
                // Reached only when handleSchemesInternally is false; the bundled webkit asset URL
                // loads normally.
                if ("file:///android_asset/webkit/".equals(uStr)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uStr)) {
                    Uri uri = Uri.parse(lastUri);
                    boolean handleLastUri = false;
                    if (uri != null) {
                        String uriScheme = uri.getScheme();
                        if ("mivorio".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme)|| "sms".equals(uriScheme) || "smsto".equals(uriScheme)) {
                            handleLastUri = true;
                        }
                    }

                    if (handleLastUri) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUri);
                    }

                    return true;
                } else {
                    // record the URI and continue loading normally
                    lastUri = uStr;
                    return false;
                }
            }
        }

        /**
         * Records lastUri before trying, so an about:blank replay targets this URI even if the
         * launch fails. Any exception shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUri = uri.toString();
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
         * Records lastUri first, then starts the action; on failure a toast is shown only when
         * fallbackToastResId is not zero.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackToastResId) {
            lastUri = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // silently swallow dropping out of try/catch to display message (if provided)
            }

            if (fallbackToastResId != 0) {
                Toast.makeText(getApplicationContext(), fallbackToastResId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // no-op
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the progress display that onPageStarted started.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // After the blank page that follows a connection error, the history is cleared, so the
            // back key then falls through to the activity.
            if (url.equals("about:blank")) {
                // clear the back history
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the real page.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback; both error callbacks go through showConnectionError, which
            // filters by lastPageUrl.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            // The newer callback also fires for subresources; its URL is compared with lastPageUrl
            // inside showConnectionError.
            String url = request.getUrl().toString();

            showConnectionError(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From Nougat on, requests are routed through the same handleUrl as the older string
            // callback.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUri is set to that value.
            if ((url == null) || url.equals("")) {
                lastUri = url;
                return true;
            }

            Uri u = Uri.parse(url);
            return handleUrl(view, u);
        }
    }
}
