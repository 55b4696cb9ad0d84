/*
 * Hosts a web page inside the activity's toolbar layout and manages its lifecycle. onCreate
 * configures the WebView and installs a ChromeClient for database quota and location prompts and a
 * PageClient for page events and link routing. It then loads a bundled asset page named by an
 * intent extra, restores saved state, or loads a URL from a string resource. PageClient records
 * the last started URL in currentUrl and toggles the loading flag and refresh spinner, which the
 * options menu also reads when it is built. A pending location prompt waits in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it for request code 1.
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

public class Custompage280000 extends MivorioActivity {

    /**
     * Assigned in onCreate from the layout; onKeyDown and onSaveInstanceState call it without a
     * null check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * -1 means not yet set; onCreate replaces it with ThemeResolver.resolve only while it still
     * holds -1.
     */
    int adType = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, which is why both spinner paths check
     * it before use.
     */
    MenuItem refreshItem;

    private int errorCode = -1;

    /**
     * Selects between the two routing branches at the end of handleUrl; while true, sms and smsto
     * links skip their dedicated case and reach the external-link branch instead.
     */
    private boolean externalLinks = true;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can start the
     * spinner itself.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every page
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
     * the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Together with geoOrigin, holds the location prompt waiting on a permission request;
     * onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Fine and coarse location are always requested together, under request code 1.
     */
    private static String locationPermissions[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * theme applies.
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();

    /**
     * Last URL whose load started, never about:blank; the refresh item and the offline dialog
     * reload from it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is only shown while it is set.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method, an access failure or an exception thrown inside the method is silently ignored, so
     * the call does nothing rather than crash.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method oMethod = WebView.class.getMethod(method);
                oMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Swaps the refresh item's view for the progress layout; onPageFinished restores it by setting
     * the action view back to null.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280000_activity_title);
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
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only once, so a value already set before onCreate is kept.
        if (adType == -1) {
            adType = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage280000_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished reach through
        // getInstance, which the platform rejects if no instance exists yet.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on Lollipop and later, where
        // these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads open in an outside app through ACTION_VIEW with the URL and MIME type; if no
        // activity accepts that, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType( Uri.parse(url), mimeType );
                    startActivity(i);
                } catch( ActivityNotFoundException e ) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        final Intent intent = getIntent();
        String navPage = "";
        if (intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
            navPage = "file:///android_asset/Custompage280000" + navPage;
            webView.loadUrl(navPage);
        } else {
            // Saved state is used only when no page was requested, so an explicit navigation extra
            // always wins over a restored history.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage280000_webview_content));
            }
        }

        // Places the content ad in its layout slot; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // onPageStarted may already have fired before the menu existed, so the spinner is started
        // here when a load is still in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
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
        // Loading is stopped before destroy so no page callbacks run against a destroyed WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and reaches the activity only when there is
        // nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh loads currentUrl rather than calling reload, because after an offline error the
        // page shows about:blank and reload would only reload that; reload is used only before any
        // URL was recorded.
        if (id == R.id.refresh) {
            if (webView != null) {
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
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, and stopping cookie sync here pairs with
        // startSync in onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If we didn't receive the location permission callback then just allow the default behaviour
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Permission counts as granted only when every result is granted: [GRANTED, DENIED] gives
        // false, and an empty array, which means the request was interrupted, also gives false.
        boolean hasLocationPermission = false;
        if (grantResults.length > 0) {
            hasLocationPermission = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = false;
                    break;
                }
            }
        }

        // Passing false as the retain flag keeps the WebView from remembering the answer; clearing
        // the pending fields sends a later code-1 result to the superclass.
        geoCallback.invoke(geoOrigin, hasLocationPermission, false);
        geoCallback = null;
        geoOrigin = null;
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
        // Stores the WebView's back/forward state in the bundle that onCreate restores when no
        // navigation page is given.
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
     * Supplies Web SQL quota growth and answers page location prompts using the activity's flags,
     * permissions and pending-prompt fields.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, ignoring the current quota: an estimate of 5 MB
            // produces a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int fineLocation = ContextCompat.checkSelfPermission(Custompage280000.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = ContextCompat.checkSelfPermission(Custompage280000.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both permissions already granted means the page gets location at once, with no
            // dialog or request.
            if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Saved before asking so that the dialog listeners or onRequestPermissionsResult can
            // answer the page later.
            geoCallback = callback;
            geoOrigin = origin;

            // If either permission needs a rationale, a dialog explains first: OK starts the
            // request, while Cancel or dismissing the dialog denies the page through the stored
            // callback.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage280000.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage280000.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage280000.this, locationPermissions, 1);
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
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280000.this);
                builder.setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // Without a rationale the request goes straight out, and the answer arrives in
                // onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Custompage280000.this, locationPermissions, 1);
            }
        }
    }
    
    /**
     * Routes WebView page events and link clicks, keeping currentUrl, loading and the spinner in
     * step with page loads.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL that the routing code acted on; a later about:blank navigation in the
         * non-external branch replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so errors on other URLs are ignored.
         * The page becomes about:blank, and because about:blank is never recorded, Retry reloads
         * the failed URL. The dialog is skipped while paused or finishing.
         */
        private void showOfflineDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280000.this);
                    builder.setTitle("No Internet connection")
                            .setMessage("Please check your connection and try again.")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (currentUrl != null) {
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, removes the spinner and flushes cookies to storage.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page keeps the back key from returning to the
            // failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded as the current URL
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        /**
         * Newer form of the error callback; it feeds the request URL into the same offline-dialog
         * check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest (view, url);
        }

        /**
         * Newer form of the override hook; true from handleUrl keeps the WebView from loading the
         * link itself.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl instead of being loaded.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Records the URI first, so lastUrl changes even on failure; any exception from building
         * or starting the intent becomes a toast and a false result.
         */
        private boolean launchExternalIntent(Uri uri, String action) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, action);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks cases in order: app links, tel, sms and smsto when externalLinks is false,
         * mailto, geo, market, vnd.youtube. Each matched case hands off to an outside activity and
         * returns true so the WebView stays on its page. Remaining links go to the externalLinks
         * branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String outUrl = null;

            String scheme = uri.getScheme();
            String url = uri.toString();

            // The URL is recorded and the load blocked whether or not openAppLink succeeds;
            // failure only adds a toast.
            if (UriChecks.isAppLink(uri)) {
                boolean openTaskExists = IntentHelper.openAppLink(Custompage280000.this, uri);
                if (!openTaskExists) {
                    String errorMessage = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone links are converted and sent to the dialer action, not a call action, so the
            // user still confirms the number.
            if ("tel".equals(scheme)) {
                Uri phone = UriConverter.convert(UriChecks.getPhoneNumber(uri), 5432);
                startIntentOrToast("android.intent.action.DIAL", phone, R.string.dialer_not_available);
                return true;
            }

            if ( !externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri imageUri = UriConverter.convert(uri, 5432);
                launchExternalIntent(imageUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri mailtoUri = UriConverter.convert(uri, 5418);
                startIntentOrToast("android.intent.action.VIEW", mailtoUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri mapUri = UriConverter.convert(uri, 5418);
                startIntentOrToast("android.intent.action.VIEW", mapUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri mapUri = UriConverter.convert(uri, 5432);
                startIntentOrToast("android.intent.action.VIEW", mapUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri videoUri = UriConverter.convert(uri, 5383);
                startIntentOrToast("android.intent.action.VIEW", videoUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs return false and load inside the WebView. Other URIs are converted with
            // toExternalUri and opened outside, with a toast if no app matches.
            if (externalLinks) {
                Uri mailtoUri = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    mailtoUri = UriConverter.toExternalUri(uri);
                    outUrl = mailtoUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), outUrl);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = outUrl;
                    return true;
                } catch (Exception e) {
                    String errorMessage;
                    // Failure message preference: a formatted display URL for web URIs, then the
                    // converted URI if conversion got that far, otherwise the original URI.
                    if (UriChecks.isWebUri(uri)) {
                        errorMessage = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri)));
                    } else {
                        if (mailtoUri != null) {
                            String errorFormat = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(mailtoUri));
                            Toast.makeText(getApplicationContext(), errorFormat, Toast.LENGTH_SHORT).show();
                            lastUrl = outUrl;
                            return true;
                        }
                        errorMessage = getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri));
                    }
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            } else {
                // The bundled webkit asset URL always loads inside the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // about:blank replays lastUrl. A listed scheme, for example "geo:0,0", re-enters
                // handleUrl and opens the map app again; anything else loads in the WebView. The
                // initial empty lastUrl has no scheme, so it is passed to loadUrl.
                if ("about:blank".equalsIgnoreCase(url)) {
                    boolean goodUri = false;
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        goodUri = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                    }
                    if (goodUri) {
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }
            }

            // Any URL no case claimed loads inside the WebView.
            lastUrl = url;
            return false;
        }

        /**
         * Records the URI before trying, like launchExternalIntent; an errorResource of 0
         * suppresses the toast on failure.
         */
        private boolean startIntentOrToast(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }
}
