/*
 * Shows a single page in a WebView and sends links the WebView should not load to other apps
 * through intents. onCreate sets up the WebView, attaches a WebChromeClient subclass for
 * geolocation prompts and storage quota, and a WebViewClient subclass for navigation, load state
 * and errors. The two clients share state with the activity: the page URL, the loading flag behind
 * the refresh spinner, the pending geolocation prompt, and the resumed flag that decides whether
 * an error dialog may appear. Lifecycle callbacks pause and resume the WebView and cookie syncing,
 * and save or restore its state.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage279999 extends MivorioActivity {
    /**
     * Swaps the refresh item's action view for a progress layout, which onPageFinished clears
     * again. The item is null until onCreateOptionsMenu runs, so a load that starts first shows no
     * spinner; onCreateOptionsMenu catches up by calling this when pageLoading is already true.
     */
    protected final void refreshMenuItem() {
        MenuItem refreshItem = this.refreshItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * The last URL that started loading other than about:blank. The refresh item and the Retry
     * button reload it, and handleLoadError compares against it to find failures of the page
     * itself.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; an error dialog is shown only while this holds.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate fills it in once.
     */
    int themeResource = -1;
    private int pendingValue = -1;
    /**
     * When true, links the WebView cannot load go to other apps through the generic external path,
     * and sms links take that path too. When false, sms links use startIntent, and the about:blank
     * and default rules further down apply.
     */
    private boolean externalHandling = true;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all four zoom and viewport settings set in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * The WebView prompt held open while a runtime permission request or the rationale dialog is
     * pending; onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Both location permissions are always requested together, under request code 1.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Handles only request code 1 while a prompt is pending. Access is allowed only if the result
     * array is non-empty and every entry is granted: {GRANTED, DENIED} gives false, and an empty
     * array, as from an interrupted request, also gives false. The last argument false means the
     * answer is not retained. The fields are cleared so a later result cannot answer the same
     * prompt twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, allow, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers WebView geolocation prompts through Android runtime permissions and grows the Web
     * SQL quota on request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage279999.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage279999.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                geoCallback = callback;
                geoOrigin = origin;

                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279999.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279999.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage279999.this, locationPermissions, 1);
                    return;
                }

                String message;
                message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage279999.this, locationPermissions, 1);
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

                new AlertDialog.Builder(Custompage279999.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();

            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Grants twice the estimated size whatever the current quota: an estimate of 5 MB gives a
         * 10 MB quota.
         */
        @Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Decides which URLs the WebView loads itself, tracks load progress for the menu, and replaces
     * the page with a retry dialog when the page itself fails.
     */
    private final class WebClient extends WebViewClient {
        /**
         * Stops the spinner and flushes cookies. Once about:blank has loaded, history is cleared,
         * so the back key in onKeyDown has no earlier page to return to from the blank page.
         */
        @Override public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is skipped here so currentUrl keeps the page that failed, and refresh and
         * Retry reload that page rather than the blank one.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuItem();
        }

        /**
         * The last URL this client handled or sent out. When the WebView later navigates to
         * about:blank, this URL is retried.
         */
        String lastUrl = "";

        /**
         * Older overload. A null or empty URL is swallowed: returning true stops the WebView from
         * loading it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals(""))  {
                lastUrl = url;
                return true;
            }

            return shouldOverrideUri(view, Uri.parse(url));
        }

        /**
         * Newer overload; both overloads meet in shouldOverrideUri.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUri(view, request.getUrl());
        }

        /**
         * Returning true means the WebView does not load the URI. The order of checks decides
         * which rule wins: app links first, then tel always to the dialer, sms only when
         * externalHandling is off, then mailto, geo, market and vnd.youtube to ACTION_VIEW, then
         * the externalHandling block, then the blank-page and default rules.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279999.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Checked before externalHandling, so tel links always open the dialer, e.g. tel:555
            // becomes an ACTION_DIAL intent.
            if ("tel".equals(scheme)) {
                startActionIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!externalHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    startIntent(UriConverter.convert(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Every path in this try/catch returns, so the checks below it run only when
            // externalHandling is false.
            if (externalHandling) {
                String failedUrl = null;
                Uri externalUri = null;
                try {
                    // Web URIs return false and load inside the WebView.
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // A missing handler app shows a toast but still consumes the link. Any other
                    // exception from converting or opening falls to the catch below.
                    externalUri = UriConverter.toExternalUri(uri);
                    failedUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), failedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = failedUrl;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }

                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = failedUrl;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                }
            }

            // The asset base URL always loads in the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // A blank page after a special link: retry that link, otherwise reload the last URL
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // Example: if lastUrl is "tel:555", the dialer opens again through a recursive
                // call to shouldOverrideUri and the blank page is not loaded. If lastUrl is an
                // http page, that page is reloaded instead.
                boolean customScheme = false;
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = null;

                if (lastUri != null) {
                    lastScheme = lastUri.getScheme();
                    customScheme = "mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }

                if (customScheme) {
                    shouldOverrideUri(view, lastUri);
                    return true;
                }

                view.loadUrl(lastUrl);
                return true;
            }

            // Any other URL is recorded and loaded by the WebView.
            lastUrl = uriString;
            return false;
        }

        /**
         * lastUrl is set before the attempt, so a later about:blank retries this link. Any failure
         * shows the generic toast; callers ignore the boolean result.
         */
        private boolean startIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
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
         * Like startIntent, but it builds a plain action intent; an errorMessageId of 0 suppresses
         * the failure toast.
         */
        private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Both error overloads pass the failing URL to handleLoadError.
         */
        @Override @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            handleLoadError(view, url);
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Only a failure whose URL equals currentUrl counts; failed sub-resources with other URLs
         * leave the page alone. The page is blanked either way, but the dialog appears only while
         * the activity is resumed and not finishing. Retry reloads currentUrl, which still holds
         * the failed page because onPageStarted ignores about:blank.
         */
        private void handleLoadError(final WebView view, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank"); // clear webview
                final WebView webView = view;

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage279999.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        /**
         * Passes straight to the default, so no request is intercepted.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override public void onLoadResource(WebView view, String url) {
        }
    }

    // Calls a WebView method such as onPause/onResume by reflection
    private void invokeWebViewMethod(String methodName) {
        // Any reflection failure is ignored, so a missing method makes the call do nothing.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * webView is assigned in onCreate; refreshItem stays null until the options menu is created.
     */
    WebView webView;
    MenuItem refreshItem;

    /**
     * Pauses the WebView and cookie syncing and clears resumed, which stops error dialogs while
     * the activity is in the background.
     */
    @Override protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Mirror of onPause: resumes the WebView and cookie syncing and allows error dialogs again.
     */
    @Override protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * The WebView is destroyed before the superclass tears down the activity.
     */
    @Override protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Loads the content ad into the same container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * CookieSyncManager is created here, before onResume and onPageFinished call getInstance. Both
     * clients are attached before any load. The page source is chosen in order: the intent extra,
     * then saved state, then a string resource URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is resolved only while the field still holds -1.
        if (this.themeResource == -1) {
            this.themeResource = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279999_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Geolocation is switched on in the WebView only when the flag is set, which matches the
        // prompt handling in ChromeClient.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under this app's own package data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and up, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives zoom support and the wide viewport, but the on-screen zoom controls
        // stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL with its MIME type. If none exists,
        // the URL is opened through the helper instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url,
                                        String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra may return null, which is why the check below tests for both null and
        // empty.
        String page = "";

        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals(""))
        {
            final String url = "file:///android_asset/Custompage279999" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Custompage279999_webview_content));
        }

        AdLoader.loadAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Pairs with restoreState in onCreate, which is used only when no page extra is given.
     */
    @Override public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Back walks the WebView history first; only when there is no history does the activity handle
     * it.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // If a load began before the menu existed, the spinner is shown now.
        if (pageLoading) {
            refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refresh loads currentUrl rather than calling reload(), because after an error the WebView is
     * showing about:blank. reload() is used only when no page has started yet.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279999_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme check for "material" passes.
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
