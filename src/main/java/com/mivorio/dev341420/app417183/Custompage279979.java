/*
 * Hosts one web page in a WebView inside the app's shared activity base, and routes every
 * navigation either into the view or out to another app. onCreate sets up the view and chooses
 * what to load, then fills the ad layout. PageWebViewClient decides, for each URL, whether the
 * WebView loads it. PageChromeClient answers storage-quota and geolocation prompts. These pieces
 * share state on the activity: currentUrl feeds refresh and retry, loading and refreshItem drive
 * the progress spinner, resumed gates the error dialog, and a pending geolocation callback and
 * origin are filled by the prompt and used up by onRequestPermissionsResult.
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

public class Custompage279979 extends com.mivorio.dev341420.app417183.MivorioActivity {

    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * counts the result as a grant only when every entry in the result was granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * -1 means not yet resolved. onCreate fills it from ThemeResolver when it still holds this
     * value.
     */
    int adPlacement = -1;

    private int savedIndex = -1;

    /**
     * When true, handleUrl sends each non-web URI that no earlier scheme check matched to another
     * app, and the sms/smsto branch is skipped. When false, sms/smsto go through
     * launchExternalIntent and other URIs reach the asset and about:blank checks.
     */
    private boolean customSchemeHandling = true;

    /**
     * When false, the WebView's geolocation setting is left alone and every geolocation prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives five settings together in onCreate. The on-screen zoom buttons stay hidden
     * either way.
     */
    private boolean zoomEnabled = true;

    // Geolocation callback from the web view.  Held pending while the location permission is being handled
    private GeolocationPermissions.Callback pendingLocationCallback = null;

    // Geolocation origin from the web view.  Held pending while the location permission is being handled
    private String pendingLocationOrigin = null;

    // Theme checker used by isParentReachable()
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage279979_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method or an exception thrown inside it is swallowed, so callers never
     * see a failure, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);

                if (method != null) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException e) {
                // Method not available - ignore.
            } catch (IllegalAccessException e) {
                // Method not available - ignore.
            } catch (InvocationTargetException e) {
                // Method not available - ignore.
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the WebView, stopping cookie sync and clearing resumed all come after
        // super.onPause(). With resumed cleared, showLoadError builds no dialog while the activity
        // is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause. Setting resumed lets load errors show the retry dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Null until onCreateOptionsMenu runs. Every use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * True from onPageStarted until onPageFinished. This lets a menu built mid-load show the
     * spinner at once.
     */
    private boolean loading = false;

    /**
     * Swaps the refresh icon for a progress layout. onPageFinished restores the icon by setting
     * the action view back to null.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Stays false until the first onResume, so an error during the first load shows no dialog.
     */
    private boolean resumed;

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A fresh instance always starts at -1, so this runs once for each new activity.
        if (adPlacement == -1) {
            adPlacement = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279979_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // getInstance(). onCreate runs before all of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Database storage goes under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }


        // The plugin setting is applied only above API 7.
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands the download URL and its MIME type to any app that can view it. If no activity
        // matches, it falls back to IntentHelper.openUrl with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String pageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (pageToLoad == null || pageToLoad.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                pageToLoad = getString(R.string.Custompage279979_webview_content);
                webView.loadUrl(pageToLoad);
            }
        } else {
            pageToLoad = "file:///android_asset/Custompage279979" + pageToLoad;
            webView.loadUrl(pageToLoad);
        }


        // onDelayedAdLoad repeats this same call to fill the layout again.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is looked up again each time the menu is built. If a page is already loading,
        // the spinner replaces it at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is destroyed before the superclass finishes tearing down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView history. Only when there is nothing to
        // go back to does it reach the activity's own handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Last non-blank URL seen by onPageStarted, null until the first page starts. Because
     * about:blank never overwrites it, it still names the failed page after showLoadError blanks
     * the view.
     */
    private String currentUrl;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null)  {
                    // Loading currentUrl rather than calling reload() brings back the failed page
                    // after an error, since reload() would only reload the blank page. reload() is
                    // used only before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending. Any other result goes
        // to the superclass.
        if ((requestCode != 1) || (pendingLocationCallback == null) || (pendingLocationOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // A grant needs a non-empty result with every entry granted. For example, fine granted and
        // coarse denied gives [GRANTED, DENIED], so granted ends false.
        boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // Passing false as the last argument asks the WebView not to keep the decision. The
        // pending pair is then cleared so a later result cannot answer the same prompt twice.
        this.pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle. onCreate restores it only when no page extra
        // was supplied.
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

    /**
     * Assigned in onCreate. onDestroy, onSaveInstanceState and onKeyDown use it without a null
     * check and rely on that.
     */
    WebView webView;

    /**
     * Decides for each navigation whether the WebView loads it (false) or it is handled here
     * (true), and reports main-page load errors.
     */
    private final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL that handleUrl or a launcher dealt with, whether it loaded in the view or went
         * to another app. The about:blank branch goes back to it.
         */
        String lastLoadedUrl = "";

        /**
         * The checks run in a fixed order: app link, tel, sms/smsto (only with custom handling
         * off), mailto, geo, market, vnd.youtube, then either the custom-handling branch or the
         * asset and about:blank checks. Schemes matched early never reach the later branches, and
         * every branch but the web ones returns true.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String fullUri = uri.toString();

            // A failed app-link open shows a toast, but the URL is still consumed and recorded.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279979.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchActivityForUri(
                    Intent.ACTION_DIAL,
                    UriConverter.convert(UriChecks.toDialUri(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }

            if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchActivityForUri(
                    Intent.ACTION_VIEW,
                    UriConverter.convert(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchActivityForUri(
                    Intent.ACTION_VIEW,
                    UriConverter.convert(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActivityForUri(
                    Intent.ACTION_VIEW,
                    UriConverter.convert(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActivityForUri(
                    Intent.ACTION_VIEW,
                    UriConverter.convert(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }

            // With custom handling on, web URIs load in the WebView. Any other URI is converted to
            // an external URI and opened outside. An ActivityNotFoundException from opening only
            // shows a toast. Any other exception skips to the failure report below.
            if (customSchemeHandling) {
                Uri actionableUri = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        lastLoadedUrl = fullUri;
                        return false;
                    }
                    actionableUri = UriConverter.toExternalUri(uri);
                    fullUri = actionableUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), fullUri);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                             .show();
                    }

                    lastLoadedUrl = fullUri;
                    return true;
                } catch (Exception ex) {
                    // Fall through and report the failure below.
                }

                // The failure message prefers what can be shown. A web URI gets a formatted
                // display URL. A non-web URI that was already converted shows the converted form
                // and returns early. Otherwise the original URI is shown. Each path consumes the
                // navigation.
                String message = "";
                if (UriChecks.isWebUri(uri)) {
                    message = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)));
                } else {
                    if (actionableUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(actionableUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = fullUri;
                        return true;
                    }
                    message = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                lastLoadedUrl = fullUri;
                return true;
            }

            // The asset webkit root passes straight through without updating lastLoadedUrl.
            if ("file:///android_asset/webkit/".equals(fullUri)) {
                return false;
            }

            // Reached only with custom handling off. If lastLoadedUrl was "tel:123", its scheme is
            // in the list, so it goes back through handleUrl and the dialer opens again. An
            // ordinary page URL is simply loaded again in the WebView.
            if ("about:blank".equalsIgnoreCase(fullUri)) {
                // Go back to the last URL handled before the blank page.
                boolean known = false;

                Uri previousUri = Uri.parse(lastLoadedUrl);
                if (previousUri != null) {
                    String previousUriSchema = previousUri.getScheme();
                    known = "mivorio".equals(previousUriSchema) ||
                            "tel".equals(previousUriSchema) ||
                            "mailto".equals(previousUriSchema) ||
                            "geo".equals(previousUriSchema) ||
                            "market".equals(previousUriSchema) ||
                            "vnd.youtube".equals(previousUriSchema) ||
                            "sms".equals(previousUriSchema) ||
                            "smsto".equals(previousUriSchema);
                }

                if (known) {
                    handleUrl(view, previousUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Any other URL loads in the WebView and becomes the new lastLoadedUrl.
            lastLoadedUrl = fullUri;
            return false;
        }

        /**
         * The URL is recorded before the attempt, so it stays recorded even when launching fails.
         * Any exception shows a generic toast, and false is returned.
         */
        private boolean launchExternalIntent(Uri actionableUri, String scheme) {
            lastLoadedUrl = actionableUri.toString();
            try {
                Intent actionableIntent = IntentHelper.createIntent(actionableUri, scheme);
                startActivity(actionableIntent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchExternalIntent but builds the intent from the given action. An
         * errorMessageId of 0 suppresses the toast on failure.
         */
        private boolean launchActivityForUri(String action, Uri actionableUri, int errorMessageId) {
            lastLoadedUrl = actionableUri.toString();
            try {
                Intent actionableIntent = new Intent(action, actionableUri);
                startActivity(actionableIntent);
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private void showLoadError(final WebView view, String source) {
            // Only generate an error if the error is for the current url.
            if ((currentUrl != null) && currentUrl.equals(source)) {
                view.loadUrl("about:blank");

                // Show an alert dialog allowing the user to retry the load
                if (Custompage279979.this.resumed && (!Custompage279979.this.isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279979.this);
                    alertDialogBuilder.setTitle("No Internet connection");
                    alertDialogBuilder.setMessage("Please check your connection and try again.");
                    alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // The older callback reports only the failing URL string, which showLoadError checks
            // against currentUrl.
            showLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback fires for every request, so the URL comparison in showLoadError
            // is what limits it to the main page.
            showLoadError(view, request.getUrl().toString());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override variants funnel into handleUrl. The string variant below also consumes
            // a null or empty URL without loading anything.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url == null) || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Ends the spinner state and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // After the blank error page, the history is cleared, so canGoBack turns false and the
            // back key leaves the activity instead of stepping to earlier pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank does not replace currentUrl, so refresh and Retry still point at the
            // real page. It still shows the spinner.
            final boolean isNewLoad = !url.equals("about:blank");
            if (isNewLoad) {
                currentUrl = url;
            }
            loading = true;
            refreshMenuItem();
        }

    }

    /**
     * Answers the WebView's requests for storage quota and geolocation access.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate. For example, an estimatedSize of 5 MB sets the quota to
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation is answered in one of three ways. It is denied at once when disabled,
            // and allowed at once when both permissions are already held. Otherwise the prompt is
            // kept pending until the permission flow ends in onRequestPermissionsResult or a
            // dialog answer.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Do we have the location permissions required?
            boolean hasFineLocation = (ContextCompat.checkSelfPermission(Custompage279979.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            boolean hasCoarseLocation = (ContextCompat.checkSelfPermission(Custompage279979.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (hasFineLocation && hasCoarseLocation) {
                callback.invoke(origin, true, false);
            } else {
                // Set pending values to be used in onRequestPermissionsResult
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279979.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage279979.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Show an dialog with button click listeners.
                    String message = getString(R.string.location_permission_request);
                    // OK starts the real permission request under code 1. Cancel denies the
                    // pending origin right away.
                    DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279979.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button counts as a denial.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Custompage279979.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, buttonClickListener)
                            .setNegativeButton(android.R.string.cancel, buttonClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // Request the permissions
                    ActivityCompat.requestPermissions(Custompage279979.this, locationPermissions, 1);
                }
            }
        }
    }
}
