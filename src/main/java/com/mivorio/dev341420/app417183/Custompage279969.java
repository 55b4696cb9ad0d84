/*
 * Hosts one WebView screen on top of the app's activity base class. onCreate configures the view
 * and picks a start page from an intent extra, saved state or a string resource, then loads a
 * content ad. WebPageClient sends each navigation through handleUrl, which hands special schemes
 * to other apps through intents and lets ordinary web URIs load in place. onPageStarted and
 * onPageFinished keep pageUrl and isPageLoading, which drive the refresh spinner, the refresh
 * action and the retry dialog. ChromeClient raises storage quota and links WebView geolocation
 * prompts to runtime permissions, parking the prompt until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Custompage279969 extends MivorioActivity {

    /**
     * Feeds all four zoom and viewport settings in onCreate at once; built-in zoom follows it, but
     * the on-screen zoom buttons are hidden regardless.
     */
    private boolean zoomEnabled = true;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can restart
     * the spinner when the menu is built while a page is still loading.
     */
    private boolean isPageLoading = false;

    WebView webView;
    /**
     * Stays null until the options menu is inflated, so every use checks for null first.
     */
    MenuItem refreshMenuItem;

    /**
     * Both permissions are requested together under request code 1, the same code
     * onRequestPermissionsResult matches before answering a pending geolocation prompt.
     */
    private static String[] locationPermissions = {
        permission.ACCESS_FINE_LOCATION,
        permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, each prompt is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Holds a pending WebView prompt between onGeolocationPermissionsShowPrompt and the permission
     * result; together with geoOrigin it must be non-null for the result to be routed back to the
     * page.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Last URL that started loading other than about:blank; refresh reloads it, and
     * handleLoadError uses it to tell a main-page failure from a failed subresource.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is shown only while it is
     * true.
     */
    private boolean isResumed;
    private int lastPosition = -1;

    /**
     * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
     * failed call is swallowed, so the lifecycle call quietly does nothing, and a null webView is
     * skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh item's view for the refresh_progress layout; onPageFinished sets the
     * action view back to null to end the spinner.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279969_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not yet resolved, so onCreate asks ThemeResolver only once per instance.
     */
    int startMode = -1;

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
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the default behaviour; stepping back through WebView history happens earlier, in
     * onKeyDown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (startMode == -1) {
            startMode = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage279969_activity_title); 
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        
        // webView1 must exist in the layout given by setContentView(); onDestroy, onKeyDown and
        // onSaveInstanceState use webView without a null check.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from Lollipop on, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to whichever app can view the URL with its mimetype; if none
        // matches, IntentHelper.openUrl is tried with the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setDataAndType(data, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);                    
                }
            }
        });

        // getStringExtra yields null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String pageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if (pageToLoad != null && !pageToLoad.equals("")) {
            String targetPage = "file:///android_asset/Custompage279969"
                    + pageToLoad;
            webView.loadUrl(targetPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage279969_webview_content));
        }

        // Loads the content ad at creation; onDelayedAdLoad repeats the same call later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so page callbacks can swap this item's view for the spinner.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }    


    @Override
    protected void onDestroy() {
        // Destroys the WebView before the base class tears down the activity.
        webView.destroy();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks WebView history; only when nothing is left to go back to does
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Reloading pageUrl brings back the real page even after an error replaced it with
        // about:blank; plain reload is the fallback before any page has started.
        case R.id.refresh:
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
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

        // Pauses the WebView by method name, then stops cookie syncing until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Grants only if the result array is non-empty and every entry is granted. For example,
        // [GRANTED, DENIED] gives false, and an empty array from a cancelled request also gives
        // false. The final false asks the WebView not to remember the decision.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult !=
                        PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Clears the pending prompt so a later result with code 1 cannot answer it a second
            // time.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView and cookie syncing, then marks the activity as
        // resumed so error dialogs may be shown.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved history is what onCreate restores when the intent carries no page.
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

    /**
     * While true, sms and smsto links skip their own branch and fall into the generic branch of
     * handleUrl, and the later asset and about:blank checks are not reached.
     */
    private boolean internalUrlHandling = true;

    private final class WebPageClient extends WebViewClient {
        /**
         * Last URL that handleUrl dealt with, whether loaded or handed off; about:blank recovery
         * reuses it.
         */
        String currentUrl = "";

        /**
         * Reacts only when the failing URL is the main page. It loads about:blank to hide the
         * error page, then shows a retry dialog only if the activity is resumed and not finishing.
         * Retry works because onPageStarted never stores about:blank, so pageUrl still holds the
         * failed URL.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (!isResumed || isFinishing()) {
                    return;
                }
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279969.this);
                dialogBuilder.setTitle("No Internet connection");
                dialogBuilder
                        .setMessage("Please check your connection and try again.");
                dialogBuilder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (pageUrl != null) {
                                    view.loadUrl(pageUrl);
                                }
                            }
                        });
                dialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                Dialog noNetworkDialog = dialogBuilder.create();
                noNetworkDialog.show();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // The older error callback, which reports the URL as a string; it goes to the same
            // handler as the request-based overload.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request-based error callback passes the request URL to the same handler.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback; converts the request to its Uri and shares all routing with the
            // string overload.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the app handled the URL itself and the WebView must not load it, and
         * false to let the WebView load it. Branch order decides routing: app links first, then
         * each named scheme, then generic handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279969.this, uri)) {
                    Context context = getApplicationContext();
                    Toast.makeText(
                            context,
                            getString(R.string.failed_to_open_url,
                                    UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                // Recorded even when opening the app link failed, so about:blank recovery can
                // retry the same link.
                currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Uses the dial action, which fills in the number without placing the call.
                launchIntent("android.intent.action.DIAL",
                        UriConverter.convert(UriChecks.toDialUri(uri),
                                5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!internalUrlHandling 
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalActivity(
                        UriConverter.convert(uri,
                                5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriConverter.convert(uri,
                                5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriConverter.convert(uri,
                                5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriConverter.convert(uri,
                                5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        UriConverter.convert(uri,
                                5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (internalUrlHandling) {
                String targetUrl = null;
                Uri outputUri = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    outputUri = UriConverter.toExternalUri(uri);
                    targetUrl = outputUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Context noAppContext = getApplicationContext();
                        Toast.makeText(noAppContext,
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = targetUrl;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isWebUri(uri)) {
                        Context context = getApplicationContext();
                        Toast.makeText(
                                context,
                                getString(R.string.failed_to_open_url,
                                        UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (outputUri != null) {
                        Context context = getApplicationContext();
                        Toast.makeText(
                                context,
                                getString(R.string.failed_to_open_url,
                                        UriChecks.getDisplayUrl(outputUri)),
                                Toast.LENGTH_SHORT).show();
                        currentUrl = targetUrl;
                        return true;
                    } else {
                        Context context = getApplicationContext();
                        Toast.makeText(
                                context,
                                getString(R.string.failed_to_open_url,
                                        UriChecks.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlString;
                    return true;
                }
            }
            // The asset webkit folder URL is loaded inside the WebView.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // On about:blank, re-handle or reload the last URL
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // try to recover
                Uri uriCurrent = Uri.parse(currentUrl);
                boolean retry = false;
                if (uriCurrent != null) {
                    String currentScheme = uriCurrent.getScheme();
                    if ("mivorio".equals(currentScheme)
                            || "tel".equals(currentScheme)
                            || "mailto".equals(currentScheme)
                            || "geo".equals(currentScheme)
                            || "market".equals(currentScheme)
                            || "vnd.youtube".equals(currentScheme)
                            || "sms".equals(currentScheme)
                            || "smsto".equals(currentScheme)) {
                        retry = true;
                    }
                }
                if (retry) {
                    handleUrl(view, uriCurrent);
                } else {
                    view.loadUrl(currentUrl);
                }
                return true;
            }

            // Anything not matched above loads normally and becomes the new currentUrl.
            currentUrl = urlString;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
            boolean handled;
            // A null or empty URL is swallowed by returning true, and it is still stored as
            // currentUrl.
            if (stringUrl != null && !stringUrl.equals("")) {
                Uri uri = Uri.parse(stringUrl);
                handled = handleUrl(view, uri);
            } else {
                currentUrl = stringUrl;
                handled = true;
            }

            return handled;
        }

        /**
         * Records currentUrl before trying so about:blank recovery can repeat the attempt. Any
         * failure shows a toast and returns false, but handleUrl returns true either way.
         */
        private boolean launchExternalActivity(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchExternalActivity; passing 0 as onFailMessage suppresses the
         * failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int onFailMessage) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (onFailMessage != 0) {
                    Toast.makeText(getApplicationContext(), onFailMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the spinner and flushes cookies once the page has finished.
            isPageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // After an error swaps in about:blank, clearing history keeps the back key from
            // stepping through the blank placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps pageUrl pointing at the real page for refresh and retry.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            isPageLoading = true;
            startRefreshAnimation();
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota,
            // regardless of the current quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {
            // Prompts are denied at once while geolocation is switched off, without remembering
            // the answer.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            } else {
                // When both permissions are already granted, the page is allowed immediately and
                // no request is made.
                if (android.support.v4.content.ContextCompat
                        .checkSelfPermission(Custompage279969.this, 
                                permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat
                                .checkSelfPermission(Custompage279969.this, 
                                        permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
            }
            // Parked so onRequestPermissionsResult or the dialog below can answer the page later.
            geoCallback = callback;
            geoOrigin = origin;
            // When no rationale is needed, permission is requested directly; otherwise a dialog
            // explains the request first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage279969.this,
                            permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                            Custompage279969.this,
                            permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(
                            Custompage279969.this,
                            locationPermissions,
                            1);
            } else {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        switch (which){

                        case DialogInterface.BUTTON_POSITIVE:
                            // The outcome of this request arrives in onRequestPermissionsResult,
                            // which answers and clears the parked prompt.
                            ActivityCompat.requestPermissions(
                                    Custompage279969.this,
                                    locationPermissions,
                                    1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining denies the page through the parked prompt; no permission
                            // request is made.
                            geoCallback.invoke(
                                    geoOrigin, false, false);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Custompage279969.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the dialog without choosing a button also
                                        // denies the page.
                                        geoCallback.invoke(
                                                geoOrigin, false, false);
                                    }
                                }
                            );

                dialog.create().show();
            }
        }
    }

}
