/*
 * Shows one web page inside the activity and routes each link the page opens. onCreate sets up the
 * WebView, picks the start page from an intent extra, saved state or a string resource, and
 * attaches two inner clients. PageViewClient sends every navigation through handleUrl, which
 * either lets the WebView load it or hands it to another app, and records lastUrl so that a later
 * about:blank can replay it. Load failures swap the page for about:blank and offer a retry dialog.
 * PageChromeClient answers geolocation prompts, keeping the WebView callback in fields until
 * onRequestPermissionsResult completes it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and the resumed flag they keep decides whether the error dialog may appear.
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

public class Custompage279864 extends MivorioActivity {
    /**
     * Assigned in onCreate; onSaveInstanceState, onKeyDown and onDestroy use it without a null
     * check, so they rely on onCreate having run.
     */
    WebView webView;
    /**
     * Last URL whose load started, excluding about:blank. It is the target of Refresh and Retry,
     * and showLoadErrorDialog compares it with the failing URL.
     */
    private String currentUrl;
    /**
     * Requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Null until onCreateOptionsMenu runs, which is why every spinner update checks it first.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int adStatus = -1;
    private int unusedCounter = -1;
    /**
     * When true, sms and smsto skip their own branch in handleUrl, and every URI not matched
     * earlier goes through the external-app branch.
     */
    private boolean interceptUnknownSchemes = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can still show
     * the spinner.
     */
    private boolean loadingInProgress = false;
    /**
     * While false, the WebView's geolocation is left off and every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom and wide-viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The callback and origin of a pending location prompt; they are set before permissions are
     * requested and cleared once the result is delivered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    final private class PageViewClient extends WebViewClient {
        /**
         * URL most recently handled or handed off, starting empty; the about:blank branch of
         * handleUrl navigates back to it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and removes the spinner that onPageStarted put on the refresh
            // item.
            loadingInProgress = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank is the error placeholder. Clearing history here leaves no back entries,
            // so the back key in onKeyDown falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // An empty or null URL is consumed by returning true, so the WebView loads nothing; it
            // is still recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(webView, uri);
        }

        /**
         * Request-based variant for newer platforms; it uses the same routing but has no empty-URL
         * check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrl(webView, request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so Refresh and Retry target the real page rather than
            // the placeholder.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingInProgress = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Older error callback, which reports a failing URL string.
            showLoadErrorDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This variant can also fire for failed sub-resources; showLoadErrorDialog ignores any
            // URL that is not currentUrl.
            showLoadErrorDialog(webView, request.getUrl().toString());
        }

        private void showLoadErrorDialog(WebView webView, String failingUrl) {
            // Only a failure of the page itself (failingUrl equal to currentUrl) triggers this, so
            // a broken image or script with another URL leaves the page alone.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                // A dialog needs a live foreground window, so it is skipped while the activity is
                // paused or finishing; the blank page is loaded either way.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279864.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Because about:blank was never stored in currentUrl, Retry
                                // reloads the page that failed.
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the app consumed the navigation and false when the WebView should load
         * it. Branches are tried in order: app links, fixed schemes, then the interception branch.
         * For example, a tel: URI is turned into a dial intent and returns true, so the WebView
         * stays on its current page.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                // A failed app link still returns true, with a toast naming the link, so the
                // WebView never tries to load it.
                if (!IntentHelper.openAppLink(Custompage279864.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!interceptUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriActivity(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (interceptUnknownSchemes) {
                Uri targetUri = null;
                String targetUrl = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    targetUri = UriConverter.toExternalUri(uri);
                    targetUrl = targetUri.toString();

                    try {
                        IntentHelper.openUrl(webView.getContext(), targetUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = targetUrl;
                    return true;
                }
                catch (Exception e) {
                    // Chooses what the toast names: the formatted web address, else the converted
                    // URI if conversion succeeded, else the original URI. lastUrl follows the same
                    // choice.
                    String targetDescription;
                    String failedUrl = url;
                    if (UriChecks.isWebUri(uri)) {
                        targetDescription = UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri));
                    }
                    else if (targetUri != null) {
                        targetDescription = UriChecks.getDisplayUrl(targetUri);
                        failedUrl = targetUrl;
                    }
                    else {
                        targetDescription = UriChecks.getDisplayUrl(uri);
                    }
                    Toast.makeText(
                        getApplicationContext(), getString(R.string.failed_to_open_url, targetDescription),
                        Toast.LENGTH_SHORT).show();
                    lastUrl = failedUrl;
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean restoreLastUri = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        restoreLastUri = true;
                    }
                }
                if (restoreLastUri) {
                    handleUrl(webView, lastUri);
                }
                else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            }
            // Any other URI while interception is off is recorded and left for the WebView to
            // load.
            lastUrl = url;
            return false;
        }

        private boolean startUriActivity(Uri uri, String scheme) {
            // Recorded before the attempt, so lastUrl is set even when no app can take the intent.
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageResourceId) {
            // A fallbackMessageResourceId of 0 suppresses the toast; any exception from
            // startActivity counts as failure and returns false.
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Show fallback message unless no message is passed
                if (fallbackMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

    }

    final private class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse permission must already be granted for an immediate allow.
                boolean locationPermitted = (ContextCompat.checkSelfPermission(Custompage279864.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Custompage279864.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (locationPermitted) {
                    // The last argument false means WebView does not remember the decision, so it
                    // asks again on the next request.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the dialog listeners and onRequestPermissionsResult can
                    // answer this prompt later.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279864.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279864.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No rationale needed, request the permissions directly
                        ActivityCompat.requestPermissions(Custompage279864.this, locationPermissions, 1);
                    } else {
                        // Show the rationale before requesting the permissions again
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the system request; its result arrives in
                                        // onRequestPermissionsResult under code 1.
                                        ActivityCompat.requestPermissions(Custompage279864.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies at once, so the page does not wait for an
                                        // answer.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap also denies.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage279864.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused without asking.
                callback.invoke(origin, false, false);
            }
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back presses that the WebView can handle are consumed earlier in onKeyDown.
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() { return helper.check(this, "material"); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279864_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // onPageStarted may have run before the menu existed, when refreshItem was still null, so
        // the spinner is applied here instead.
        if (loadingInProgress) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload because after an error the WebView holds
                    // about:blank, and reload would only reload the placeholder.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only while still at its -1 initial value.
        if (adStatus == -1) {
            adStatus = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279864_activity_title);

        // Creates the sync manager that onPageFinished, onPause and onResume later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // The WebView setting is turned on only when the flag is set; the prompt handler checks
        // the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and above, mixed content runs in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type; if none exists, the URL
        // is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String bundleUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            bundleUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        // Without a usable extra, saved state wins over the default page, so rotation keeps the
        // WebView's history.
        if (bundleUrl == null || bundleUrl.equals("")) {
            if (savedInstanceState != null) {
                // webview will handle the state restore
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage279864_webview_content));
            }
        }
        else {
            String url = "file:///android_asset/Custompage279864" + bundleUrl;
            // A path that climbs with ".." is rejected and the default page loads instead.
            if (isWithinAssetFolder(url)) {
                webView.loadUrl(url);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage279864_webview_content));
            }
        }

        // Loads the content ad into its layout container once setup is done.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Looked up by name through reflection; if it is missing or throws, the failure is ignored
        // and onPause carries on.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that load errors during the pause do not try to show a dialog.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs when no page extra is supplied.
        webView.saveState(outState);
    }

    /**
     * Splits the path on slashes, with backslashes normalised to slashes, and rejects any ".."
     * segment. For example, "/a/../b" gives segments "", "a", "..", "b" and fails. Uri.getPath
     * returns the decoded path, so an encoded "%2E%2E" is checked as "..". A null path also fails.
     */
    private static boolean isWithinAssetFolder(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the refresh icon with a progress view; onPageFinished removes it.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * A missing method or one that throws is silently ignored, and nothing is done when webView is
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is none does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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

        // Puts the ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Shared by every instance for the isParentReachable check.
     */
    private static ThemeChecker helper = new ThemeChecker();

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[], int[] grantResults)
    {
        // Handles only request code 1 while a prompt is pending; all other results go to the
        // superclass.
        if ((requestCode == 1) &&
            (geolocationCallback != null) && (geolocationOrigin != null)) {
            boolean allPermissionsGranted = true;
            // An empty results array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }
            // The prompt is answered once, and the fields are cleared so that a later result
            // cannot answer it again.
            geolocationCallback.invoke(geolocationOrigin, allPermissionsGranted, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
