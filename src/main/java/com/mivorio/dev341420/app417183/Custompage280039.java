/*
 * Shows one page in a WebView inside a toolbar activity and decides, link by link, whether the
 * WebView loads a URL or another app opens it. PageWebViewClient routes navigations through
 * handleUrl, records the page in currentUrl and the last handled link in lastUrl, and turns
 * main-page load errors into a blank page plus a retry dialog. PageChromeClient answers
 * geolocation prompts, keeping the pending callback and origin in fields until
 * onRequestPermissionsResult delivers the runtime permission result. Lifecycle methods pause and
 * resume the WebView by reflection, toggle cookie syncing and track whether the activity is in the
 * foreground. The refresh menu item shows a progress view while pageLoading is set.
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

public class Custompage280039 extends MivorioActivity {

    /**
     * Sentinel -1 means not yet resolved; onCreate fills it only while it still holds -1.
     */
    int themeStyle = -1;
    WebView webView;
    private int pendingIndex = -1;
    /**
     * When true, links with no dedicated branch in handleUrl go through the generic branch. The
     * sms/smsto branch and the asset and about:blank branches are reached only when it is false.
     */
    private boolean handleUnknownSchemes = true;
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied at once and the WebView setting is never
     * turned on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;


    /**
     * Holds the WebChromeClient callbacks: geolocation prompts and database quota requests.
     */
    private final class PageChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // With geolocation off, the page is refused without asking the user.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted. The final false passed to
                // invoke means the WebView does not remember the grant, so the next prompt runs
                // this check again.
                if ((ContextCompat.checkSelfPermission(Custompage280039.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Custompage280039.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // If location permission is authorized, we just allow access to the location
                    callback.invoke(origin, true, false);
                } else {
                    // We request the location permission
                    pendingGeoCallback = callback;
                    // The system answers later in onRequestPermissionsResult, so the callback and
                    // origin are parked in fields. A second prompt before that answer overwrites
                    // the first pair.
                    pendingGeoOrigin = origin;
                    // A rationale dialog appears only when the platform says one should be shown.
                    // Otherwise the system request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280039.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage280039.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the code onRequestPermissionsResult
                                        // checks for.
                                        ActivityCompat.requestPermissions(Custompage280039.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page outright.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog without a button also denies, so the page
                                // still gets an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280039.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage280039.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate. For example, a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Holds the WebViewClient callbacks: link routing, error handling, and the loading flag and
     * refresh-indicator updates.
     */
    private final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL handled or loaded. Its initial value is empty. When the WebView lands on
         * about:blank, handleUrl either re-dispatches this URL or reloads it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, the page most recently started. An
         * error whose URL differs from currentUrl is ignored.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {

                // Load a blank page to stop the current loading
                view.loadUrl("about:blank");

                // If the activity is still running, we show a dialog
                if (resumed && !isFinishing()) {
                    // Show the alert dialog
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280039.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry works because currentUrl still holds the failed page;
                                // onPageStarted never overwrites it with about:blank.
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
         * API 24+ variant. Both onReceivedError overloads end in handleLoadError with the failing
         * URL.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request,
                                    final WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Returning true keeps the WebView from loading the link itself.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is recorded and swallowed: true is returned, so nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns false with a toast when no activity takes the intent. handleUrl ignores the
         * result and still reports the link as handled.
         */
        private boolean launchExternalIntent(Uri url, String forUriType) {
            lastUrl = url.toString();
            try {
                Intent intent = IntentHelper.createIntent(url, forUriType);
                startActivity(intent);
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Passing 0 as failoverMessage suppresses the toast on failure.
         */
        private boolean launchActionUri(final String action, Uri uri, final int failoverMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (failoverMessage != 0) {
                    Toast.makeText(getApplicationContext(), failoverMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Central routing. It returns true when the link is handled outside the WebView and false
         * when the WebView should load it. The order matters: app links first, then fixed schemes,
         * then the generic branch. For example, "mailto:x" opens with ACTION_VIEW and returns
         * true, and an https link with handleUnknownSchemes true reaches isWebUri and returns
         * false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // Links of this kind are handed to another app instead of the WebView
                boolean success = IntentHelper.openAppLink(Custompage280039.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; it places no call,
                // so no call permission is needed.
                String phoneNumber = UriChecks.getPhoneNumber(uri);
                Uri phoneNumberUri = UriConverter.convert(phoneNumber, 5432);
                launchActionUri(Intent.ACTION_DIAL, phoneNumberUri, R.string.dialer_not_available);
                return true;
            } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriConverter.convert(uri, 5432);
                launchExternalIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailtoUri = UriConverter.convert(uri, 5418);
                launchActionUri(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriConverter.convert(uri, 5418);
                launchActionUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri playUri = UriConverter.convert(uri, 5432);
                launchActionUri(Intent.ACTION_VIEW, playUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = UriConverter.convert(uri, 5383);
                launchActionUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleUnknownSchemes) {
                Uri launchUri = null;
                try {
                    // URIs of this kind are loaded by the WebView itself
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        // Any other link is converted and opened outside the WebView
                        launchUri = UriConverter.toExternalUri(uri);
                        url = launchUri.toString();
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    if (UriChecks.isWebUri(uri)) {
                        String packageName = UriChecks.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(packageName)),
                                Toast.LENGTH_SHORT).show();
                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        // Show a general toast
                        String failedUrl = UriChecks.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failedUrl), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handle = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handle = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (handle) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Clears the loading flag and removes the progress view that startRefreshAnimation put
            // on the refresh item.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // If we're back on a blank page, we clear the history
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is excluded so refresh and Retry target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            // pageLoading lets onCreateOptionsMenu restart the indicator if the menu is built
            // mid-load.
            startRefreshAnimation();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * True between onResume and onPause; handleLoadError reads it before showing a dialog.
     */
    private boolean resumed;
    /**
     * URL of the page last started other than about:blank. Refresh and Retry load it.
     */
    private String currentUrl;

    /**
     * Set when a geolocation prompt waits on the system dialog, cleared once the result is
     * delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Null until onCreateOptionsMenu runs. Every use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // Resolved once per instance, before the views are set up.
        if (themeStyle == -1) {
            themeStyle = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage280039_activity_title);

        // Create the CookieSyncManager instance
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // Follows the same flag that PageChromeClient checks before answering prompts.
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both settings exist only from API 21. They allow mixed http/https content in
            // compatibility mode and accept third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are offered to any app that views the URL with its MIME type. If no app takes
        // it, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri linkTarget = Uri.parse(url);
                intent.setDataAndType(linkTarget, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String initUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            initUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (initUrl != null && !initUrl.equals("")) {
            // Load the page named in the Intent
            String prefix = "file:///android_asset/Custompage280039";
            String pageUrl = prefix + initUrl;
            webView.loadUrl(pageUrl);
        } else if (state != null) {
            webView.restoreState(state);
        } else {
            webView.loadUrl(getString(R.string.Custompage280039_webview_content));
        }

        // Download the ad, if any
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is captured here, because the WebView callbacks may run before the menu
        // exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // onDelayedAdLoad reloads the same content ad into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity tears down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
        // WebView history is consumed first, and the activity
        // handles back only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Steps back inside the WebView instead of leaving the activity.
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loading currentUrl instead of calling reload matters after an error: the
                    // WebView then shows about:blank, and reload would only reload that blank
                    // page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed. onResume
        // reverses each step.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is pending. Other results go to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionGranted = false;
            // An empty result array, as when the request is interrupted, counts as denied. Access
            // is granted only when every entry is PERMISSION_GRANTED.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int result: grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            // Clearing both fields means a later result with code 1 but no pending prompt goes to
            // the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // This saved state is what onCreate restores when no page extra is supplied.
        webView.saveState(state);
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Swaps the refresh icon for a progress view until onPageFinished clears it. This does nothing
     * while the menu is not yet built.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280039_activity_title);
    }

    /**
     * Calls the WebView's onResume(), onPause(), etc. methods through reflection if they're available.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Class<WebView> clazz= WebView.class;
                // getMethod finds only public methods taking no arguments. Any lookup or call
                // failure is swallowed, so an absent method simply does nothing.
                Method method = clazz.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ignored) {
                // Ignored if the method doesn't exist
            } catch (IllegalAccessException e) {
                // Ignored
            } catch (InvocationTargetException e) {
                // Ignored
            }
        }
    }
}
