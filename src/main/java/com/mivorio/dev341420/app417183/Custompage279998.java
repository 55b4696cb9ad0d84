/*
 * An activity that shows one WebView and sends most non-web links to other apps. onCreate
 * configures the WebView, then loads a bundled asset page named by an intent extra, a restored
 * session, or a default page from a string resource, in that order of preference.
 * PageWebViewClient routes each navigation: web URLs load in place, while dial, mail, map, market,
 * vnd.youtube, sms and other schemes become intents. The activity and its clients share
 * currentUrl, pageLoading, resumed and a pending geolocation callback and origin, and the refresh
 * menu item shows pageLoading. onResume and onPause resume and pause the WebView and cookie
 * syncing along with the activity.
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage279998 extends MivorioActivity {
    /**
     * Both permissions are asked for in one request, and onRequestPermissionsResult grants
     * geolocation only when every returned result is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Ties onRequestPermissionsResult back to a pending geolocation prompt; results with any other
     * code go to the superclass.
     */
    private static final int GEOLOCATION_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * A single checker shared by all instances; isParentReachable asks it whether the "material"
     * theme applies.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver while it still holds -1.
     */
    int themeColor = -1;
    private int flags = -1;
    /**
     * True from onResume until onPause. onError builds its connection dialog only while this is
     * true, so a background activity gets no dialog.
     */
    private boolean resumed = false;
    /**
     * When true, sms and smsto skip the launchUri branch and reach the generic branch, which opens
     * non-web URIs externally. When false, schemes not matched earlier fall through to the asset,
     * about:blank and default checks.
     */
    private boolean useSystemIntents = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so a menu
     * built during a load still shows the progress view.
     */
    private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * While false, onCreate leaves WebView geolocation off and the chrome client denies every
     * prompt without asking for runtime permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     * The on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation answer while a permission request or rationale dialog is
     * open. It is answered and cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * The last non-blank URL that began loading. Refresh and the retry button reload it, and
     * onError compares against it to tell a failed main page from a failed sub-resource.
     */
    private String currentUrl;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme check passes.
        return themeChecker.check(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field starts at -1 for each new instance, so the first onCreate always resolves the
        // color here.
        if (Custompage279998.this.themeColor == -1) {
            Custompage279998.this.themeColor = ThemeResolver.resolve(Custompage279998.this);
        }
        setToolbarTitle(R.string.Custompage279998_activity_title);
        // CookieSyncManager.getInstance is called in onPageFinished, onResume and onPause, and the
        // instance must exist before then, so it is created here first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            // Enable the webview geolocation API
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for example, package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop on. Compatibility
        // mode lets an HTTPS page load some HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        // Built-in zoom goes on with zoomEnabled, but the next line hides the on-screen buttons,
        // so only pinch zoom remains.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to another app by URL and MIME type. If no app handles that type,
        // IntentHelper.openUrl is tried with the URL alone.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The empty default means a missing intent leads to the saved-state or default branch
        // below.
        String webViewUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            webViewUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (webViewUrl != null && !webViewUrl.equals("")) {
            String pageUrl = "file:///android_asset/Custompage279998";
            pageUrl += webViewUrl;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null){
            // Restores the back/forward list that onSaveInstanceState stored with
            // webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            // Reached only on a fresh start with no page extra.
            webView.loadUrl(getString(R.string.Custompage279998_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same container.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses the saved state only when no page extra
        // is given.
        webView.saveState(outState);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.webview_main);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. A
     * missing method or a failing call is caught, so the lifecycle callback carries on. It does
     * nothing while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException nsme) {
                // ignored
            }
            catch (IllegalAccessException iae) {
                // ignored
            }
            catch (InvocationTargetException ite) {
                // ignored
            }
        }
    }

    /*
     * page web view client
     */
    private final class PageWebViewClient extends WebViewClient {
        // last handled URL, replayed when the WebView lands on about:blank
        String lastUrl = "";
        /**
         * Both overloads feed onError. The older one receives the failing URL directly, and the
         * newer one takes it from the request.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int statusCode = error.getErrorCode();
            // Converted to a string so onError can compare it with currentUrl.
            String url = request.getUrl().toString();
            onError(view, url);
        }

        private void onError(final WebView view, String failingUrl) {
            // Only the URL last started as a page triggers the blank page and dialog. For example,
            // a failed image whose URL differs from currentUrl changes nothing.
            if (Custompage279998.this.currentUrl != null && Custompage279998.this.currentUrl.equals(failingUrl)) {
                // about:blank is used as a trick to get WebView to drop its history
                // don't display the dialog if the activity is not in foreground
                view.loadUrl("about:blank");
                // isFinishing is checked too, so no dialog is built for an activity that is
                // closing.
                if (resumed && !Custompage279998.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279998.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onPageStarted never stores about:blank, so currentUrl still names
                            // the page that failed and Retry reloads it.
                            if (Custompage279998.this.currentUrl != null) {
                                view.loadUrl(Custompage279998.this.currentUrl);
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

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Clearing the action view returns the refresh item from the progress layout to its
            // plain form.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Completes the blank-page step started in onError. History is cleared only after
            // about:blank has finished loading, so Back cannot return to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real page for retry and refresh.
            if (!url.equals("about:blank")) {
                Custompage279998.this.currentUrl = url;
            }
            pageLoading = true;
            // Shows progress if the menu exists; otherwise onCreateOptionsMenu shows it later
            // through pageLoading.
            updateRefreshItem();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the default, which lets the WebView fetch every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the navigation was handled here, by opening another app, reloading or
         * dropping it, and false to let the WebView load it. Checks run in order: app links, tel,
         * sms/smsto when system intents are off, mailto, geo, market and vnd.youtube. Next comes
         * the generic external branch when useSystemIntents is true, and last the asset,
         * about:blank and default cases. lastUrl records what was handled.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                boolean launched = IntentHelper.openAppLink(Custompage279998.this, uri);
                if (!launched) {
                    // The link is consumed even when no app took it, so the WebView never tries to
                    // load it.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // WebView doesn't know how to handle tel: schema, so force it
                Uri converted = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
                launchAction(Intent.ACTION_DIAL, converted, R.string.dialer_not_available);
                return true;
            }
            else if (!useSystemIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when useSystemIntents is false; with it true, sms links go to the
                // generic branch below.
                launchUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri converted = UriConverter.convert(uri, 5418);
                launchAction(Intent.ACTION_VIEW, converted, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri converted = UriConverter.convert(uri, 5418);
                launchAction(Intent.ACTION_VIEW, converted, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri converted = UriConverter.convert(uri, 5432);
                launchAction(Intent.ACTION_VIEW, converted, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri converted = UriConverter.convert(uri, 5383);
                launchAction(Intent.ACTION_VIEW, converted, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useSystemIntents){
                String browserUrl = null;
                Uri browserUri = null;
                try {
                    // Web URIs stay in the WebView by returning false, after lastUrl is recorded.
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Other URIs are converted and opened outside. A missing handler shows a
                    // toast, but the navigation is still consumed.
                    browserUri = UriConverter.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = browserUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the error message below
                }
                // Reached only after an exception in the block above. A web URI gets a toast and
                // lastUrl = url. A converted URI gets a toast naming it and records browserUrl.
                // Otherwise the original URI is named. Each path returns true, so the WebView
                // loads none of them.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (browserUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = browserUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // The asset webkit directory URL is left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // replay the last handled URL if it was one opened outside the WebView
                Uri previousUri = Uri.parse(lastUrl);
                // Set when lastUrl's scheme is one this method sends outside the WebView. In that
                // case it is dispatched again through handleUrl instead of being loaded; for
                // example, a geo lastUrl reopens the map app.
                boolean externalScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        externalScheme = true;
                    }
                }
                if (externalScheme) {
                    handleUrl(view, previousUri);
                    return true;
                }
                // Otherwise the last in-WebView URL is loaded again, replacing the blank page.
                view.loadUrl(lastUrl);
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and later; routing is the same as in the string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not parsed. It is recorded and consumed by returning true, so
            // nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
            }

            return true;
        }

        /**
         * lastUrl is set before launching so the about:blank replay can find this URI. The intent
         * comes from IntentHelper, and any exception becomes a toast and false. handleUrl ignores
         * the result and returns true regardless.
         */
        private boolean launchUri(Uri uri, String schema) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, schema);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with an explicit action. An errorMessageResId of 0 suppresses the toast on
         * failure.
         */
        private boolean launchAction(String action, Uri uri, int errorMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        } // end launchAction
    } // end page webview client

    /**
     * Swaps the refresh item for the progress layout; onPageFinished puts the plain item back by
     * setting a null action view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /*
     * page chrome client
     */
    private final class PageChromeClient extends WebChromeClient {

        /**
         * Denies the prompt while geolocationEnabled is false. When both location permissions are
         * already held, it grants at once. Otherwise it stores the callback and origin and asks
         * for runtime permission. invoke's last argument is false each time, so the WebView does
         * not retain the decision.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int fineLocation = ContextCompat.checkSelfPermission(Custompage279998.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocation = ContextCompat.checkSelfPermission(Custompage279998.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored because the answer arrives later, in onRequestPermissionsResult or in the
                // dialog listeners.
                Custompage279998.this.geoCallback = callback;
                Custompage279998.this.geoOrigin = origin;

                // If neither permission calls for a rationale, the request is made directly.
                // Otherwise an explanation dialog comes first: OK requests the permissions, and
                // Cancel or dismissal denies.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279998.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279998.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage279998.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
                } else {
                    String message = Custompage279998.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279998.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Custompage279998.this.geoCallback.invoke(Custompage279998.this.geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Custompage279998.this.geoCallback.invoke(Custompage279998.this.geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279998.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Answers each quota request with twice the site's estimate; for example, an estimate
            // of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        // Handles only the geolocation code with a pending callback and origin. Any other
        // combination, including that code with no pending callback, goes to the superclass.
        if (requestCode == GEOLOCATION_PERMISSIONS_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
            // Stays false for an empty result array, and ends true only when every entry is
            // PERMISSION_GRANTED. For example, {GRANTED, DENIED} gives false.
            boolean granted = false;
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        granted = true;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so the same prompt is never answered twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so load events can swap its action view. If a page is already loading when the
        // menu is built, progress shows immediately.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView by reflection, paired with the onPause call in onPause.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
        // Set last, after the WebView is resumed, which allows error dialogs again.
        resumed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads currentUrl when known, which after an error is the failed page
                    // rather than about:blank. Before any page has started, it falls back to
                    // reload().
                    if (this.currentUrl != null) {
                        webView.loadUrl(this.currentUrl);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first. The activity handles Back only when no history
        // is left, as after the error path clears it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown, and nothing here uses it
        // afterwards.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Stops cookie syncing while paused, pairing with startSync in onResume.
        CookieSyncManager.getInstance().stopSync();
        // Cleared so onError shows no dialog while the activity is paused.
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
