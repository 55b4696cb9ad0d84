/*
 * Hosts one WebView page in a toolbar activity: it picks a start URL, sends links that are not
 * plain web pages to other apps through intents, and lets plain web links load in place.
 * onPageStarted writes currentUrl, and the refresh item, the retry dialog and handleLoadError all
 * read it. When a load fails, the page is swapped for about:blank, and the next about:blank
 * navigation sends the remembered lastUrl through routing again. A location prompt's callback and
 * origin are stored in two fields. They are answered later by the rationale dialog or by
 * onRequestPermissionsResult under request code 1. Lifecycle methods pause and resume the WebView
 * and cookie syncing, and track whether the activity is in the foreground.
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

public class Custompage280008 extends MivorioActivity {
    /**
     * Both location permissions are always requested together under request code 1. The result
     * handler needs every entry in the result to be granted.
     */
    private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so every instance of this activity shares it; only isParentReachable reads it.
     */
    private static MivorioActivity.ThemeChecker navHelper = new MivorioActivity.ThemeChecker();
    /**
     * The last URL whose load started, other than about:blank; it stays null until the first page
     * starts. Refresh and retry reload it, and handleLoadError compares the failing URL against
     * it.
     */
    private String currentUrl = null;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks it for null first.
     */
    MenuItem refreshItem;
    /**
     * When true, web URIs load in place and any other scheme that no earlier branch handles is
     * opened in another app. When false, sms and smsto go to launchExternalIntent, and about:blank
     * triggers the lastUrl re-dispatch.
     */
    private boolean handleExternalSchemes = true;
    /**
     * Controls both the WebView geolocation setting and the prompt handling; while it is false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * The callback and its origin are stored while a rationale dialog or a system permission
     * request is open. They are answered from the dialog, its cancel listener, or
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * -1 means the theme has not been resolved yet; onCreate resolves it only in that case.
     */
    int themeStyle = -1;
    private int lastRequestCode = -1;
    /**
     * Set in onResume and cleared in onPause, so handleLoadError builds its dialog only while the
     * activity is in the foreground.
     */
    private boolean isResumed = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu created in the middle of a load can
     * still show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    WebView webView;

    /** Called when the activity is first started. */
    @Override
    public void onCreate(Bundle stateBundle) {
        super.onCreate(stateBundle);
        // Resolve the theme only if it is still unset, which keeps a value that is already
        // present.
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage280008_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onPageFinished, onPause or
        // onResume, because getInstance fails if no instance has been created.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        // Geolocation is turned on in the WebView only when the flag is set; prompts still go to
        // PageChromeClient either way.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built under the app's private data folder from its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and newer, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies; older versions skip both settings.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // On-screen zoom buttons are always hidden while pinch zoom follows zoomEnabled. Overview
        // mode and wide viewport use the same flag, so the page starts zoomed out to fit.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Each download is handed to a VIEW intent that carries the URL and MIME type. If no
        // activity accepts it, IntentHelper.openUrl is tried with the URL alone.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start URL is chosen in this order: a valid asset path from the intent extra, then
        // saved WebView state, then the default page string.
        String customUrl = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            customUrl = startingIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (customUrl != null && !customUrl.equals("") && isAssetPagePath("file:///android_asset/Custompage280008" + customUrl)) {
            customUrl = "file:///android_asset/Custompage280008" + customUrl;
            this.webView.loadUrl(customUrl);
        } else if (stateBundle != null) {
            this.webView.restoreState(stateBundle);
        } else {
            this.webView.loadUrl(getString(R.string.Custompage280008_webview_content));
        }

        // The bottom banner is loaded once here, and onDelayedAdLoad loads it again into the same
        // layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BOTTOM_BANNER);
    }

    /**
     * Uri.getPathSegments decodes each segment, so an encoded "%2F" or "%5C" shows up as a slash
     * or backslash and is rejected along with "..". A path with no segments is accepted.
     */
    private static boolean isAssetPagePath(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment) || segment.contains("/") || segment.contains("\\")) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280008_activity_title);
    }

    /**
     * Decides whether each navigation loads in the WebView or goes to another app. lastUrl records
     * the last URL that was routed, so that an about:blank navigation can repeat it.
     */
    private final class PageWebViewClient extends WebViewClient {
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Older string-based callback. A null or empty URL is blocked, and any other URL is parsed
         * and routed.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * API 24 and newer pass the URL inside the request, and it goes through the same routing.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returning true stops the WebView from loading the URI, and returning false lets it load.
         * The checks run in order, so app links are tested before any scheme test.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is always consumed; if it fails to open, a toast shows its display form.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage280008.this, uri)) {
                    Toast.makeText(Custompage280008.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number is taken from the URI before conversion. DIAL opens the
                // dialer without placing a call.
                startIntentWithFallback("android.intent.action.DIAL", UriConverter.convert(UriChecks.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalSchemes) {
                Uri displayUrl = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    } else {
                        displayUrl = UriConverter.toExternalUri(uri);
                        url = displayUrl.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriChecks.isWebUri(uri)) {
                        String errUrl = UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{errUrl}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (displayUrl != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(displayUrl)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        new Object[]{UriChecks.getDisplayUrl(uri)}),
                                Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Other URLs load in place and are remembered; only about:blank reaches the
                // re-dispatch below.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    this.lastUrl = url;
                    return false;
                }
                // Re-dispatch the previous URL if its scheme is one handled above.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    handledScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                // For a listed scheme, the recursive call routes lastUrl again; for example, a
                // tel: link followed by about:blank reopens the dialer. Anything else reloads
                // lastUrl in the WebView. Both paths stop about:blank from loading.
                if (handledScheme) {
                    handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
        }

        /**
         * lastUrl is set before the attempt, so a later about:blank can re-dispatch this URI even
         * if the attempt fails. Any exception shows the toast, unless the text id is 0.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failureTextId) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (failureTextId != 0) {
                    Toast.makeText(getApplicationContext(), failureTextId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like startIntentWithFallback, except IntentHelper builds the intent from the URI and
         * scheme, and failure always shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page after an error, so refresh
            // and retry go back to that page.
            if (!url.equals("about:blank")) {
                Custompage280008.this.currentUrl = url;
            }
            Custompage280008.this.pageLoading = true;
            startRefreshAnimation();
        }

        public void onPageFinished(WebView view, String url) {
            // Removing the action view restores the refresh icon that startRefreshAnimation
            // replaced.
            Custompage280008.this.pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on about:blank leaves canGoBack false, so the back key closes the
            // activity instead of stepping through the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Both error callbacks pass only the failing URL string to handleLoadError.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Only a failure of the main page acts here, checked by comparing the URL with currentUrl;
         * failures of sub-resources with other URLs are ignored. The page is blanked even when no
         * dialog can be shown.
         */
        private void handleLoadError(final WebView view, String url) {
            if (Custompage280008.this.currentUrl != null && Custompage280008.this.currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // No dialog is built for a paused or finishing activity; the blank page stays
                // until refresh or a new navigation.
                if (!Custompage280008.this.isResumed || Custompage280008.this.isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280008.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (Custompage280008.this.currentUrl != null) {
                            // Retry reloads currentUrl, which the about:blank load did not
                            // overwrite.
                            view.loadUrl(Custompage280008.this.currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onLoadResource(WebView view, String url) {
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size, so an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With the flag off, the origin is denied. If both permissions are already held, it is
         * allowed at once, and the false third argument means the choice is not remembered.
         * Otherwise the callback is stored and permission is requested, with a rationale dialog
         * shown first when the system asks for one.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280008.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280008.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Custompage280008.this.pendingGeoCallback = callback;
                Custompage280008.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280008.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Custompage280008.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String title = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // BUTTON_NEGATIVE denies the parked origin. BUTTON_POSITIVE asks the
                            // system using request code 1.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage280008.this.pendingGeoCallback.invoke(Custompage280008.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage280008.this, Custompage280008.LOCATION_PERMISSIONS, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Custompage280008.this.pendingGeoCallback.invoke(Custompage280008.this.pendingGeoOrigin, false, false);
                        }
                    };
                    // OK and Cancel share one listener. Dismissing the dialog by back or outside
                    // tap goes to cancelListener, which also denies.
                    new android.support.v7.app.AlertDialog.Builder(Custompage280008.this).setMessage(title).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // No rationale is needed, so the system is asked at once, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Custompage280008.this, Custompage280008.LOCATION_PERMISSIONS, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Calls a public no-argument WebView method by name. A missing method or a failed call is
     * ignored, and nothing runs while webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView and cookie syncing are paused first. Clearing isResumed afterwards stops
        // handleLoadError from showing dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause in reverse, resuming the WebView and restarting cookie syncing before
        // isResumed turns true.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.isResumed = true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history; only when there is none does the key
        // reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BOTTOM_BANNER);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is captured for the loading callbacks. If a load started before the menu
        // existed, onPageStarted found no item, so the spinner is started here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // currentUrl is preferred over reload(), so after an error refresh reloads the real page
        // and not about:blank. The refresh item is consumed even when webView is null.
        if (this.webView != null) {
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // The refresh icon is replaced by the progress layout until onPageFinished removes it.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Writes into the same bundle that onCreate restores from, but only when no valid asset
        // extra was supplied.
        this.webView.saveState(saveInstanceState);
    }

    /**
     * Only request code 1 with a parked callback is handled here; everything else goes to super.
     * Location is granted only if every result is PERMISSION_GRANTED. An empty result array,
     * as from a cancelled request, counts as denied. The parked pair is cleared afterwards so it
     * cannot be answered twice.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Starts as true, so one non-granted entry is enough to deny; for example, results
        // [GRANTED, DENIED] give false.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        // The false third argument means the decision is not remembered for this origin.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }
}
