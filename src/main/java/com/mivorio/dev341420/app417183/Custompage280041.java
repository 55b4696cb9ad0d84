/*
 * Shows one web page in a WebView inside a toolbar activity, starting from a bundled asset path
 * passed in the launching intent, from saved WebView state, or from a URL in a string resource.
 * onCreate configures the WebView and attaches two inner clients. PageClient tracks the current
 * page URL and a loading flag, drives the refresh menu spinner, shows a retry dialog when the main
 * page fails, and hands tel, mailto, geo, market, app-link and other non-web links to other apps
 * through intents. ChromeClient raises storage quotas and turns geolocation prompts into runtime
 * permission requests, keeping the pending request in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie syncing together with the activity.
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

public class Custompage280041 extends MivorioActivity {
    /**
     * Assigned in onCreate and null before that, which is why invokeWebViewMethod and
     * onOptionsItemSelected check it before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so page callbacks that fire earlier must skip the
     * spinner.
     */
    MenuItem refreshItem;
    /**
     * Holds the last started URL other than about:blank. Refresh and the retry dialog reload it,
     * and showConnectionError reacts only to errors whose URL equals it.
     */
    private String pageUrl;
    /**
     * The value -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int mode = -1;
    private int requestCode = -1;
    private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    /**
     * When true, handleUrl opens every remaining non-web URI outside the app, so the sms branch
     * and the about:blank replay below it are not reached. When false, sms and smsto go through
     * startExternalActivity.
     */
    private boolean externalLinks = true;
    /**
     * Set when a page starts and cleared when it finishes, so a menu built in the middle of a load
     * starts with the spinner already showing.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handling in ChromeClient; when
     * false, every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows location only
     * if every entry is granted.
     */
    private final static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The pending geolocation request while runtime permission is asked.
     * onRequestPermissionsResult handles a result only when both fields are non-null, then clears
     * them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Custompage280041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static ThemeChecker with the "material" key.
        return helper.check(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Called when the activity is first created. */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the mode only while it still has its initial -1, so a value set earlier is
        // kept.
        if (mode == -1) {
            mode = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage280041_activity_title);


        // The CookieSyncManager.getInstance calls in onResume, onPause and onPageFinished depend
        // on the instance created here.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // ChromeClient checks the same flag when a page asks for location, so the setting and the
        // prompt stay in step.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database folder is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom settings follow zoomEnabled, while setDisplayZoomControls(false) always hides
        // the on-screen zoom buttons, leaving pinch zoom.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to any app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                }catch(ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(),url);
                }
            }
        });

        // The NAVIGATION_PAGE extra wins when it is non-empty. Otherwise defaultPath takes
        // fileName, which is empty here, so the later branches decide what loads.
        String defaultPath = "";
        String fileName = "";
        Intent intent = getIntent();
        if (intent != null) {
            String customPath =  intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
            if (customPath != null && !customPath.equals("")) {
                defaultPath = customPath;
            } else {
                defaultPath = fileName;
            }
        }

        if (defaultPath != null && !defaultPath.equals("")) {
            String filePath = "file:///android_asset/Custompage280041" + defaultPath;
            webView.loadUrl(filePath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = getString(R.string.Custompage280041_webview_content);
            webView.loadUrl(url);
        }
        // onDelayedAdLoad repeats this same call for the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void setContentView() {


        // Supplies the layout that onCreate searches for webView1 and contentAdLayout.
        setContentView(R.layout.webview_main);

    }

    /** Inflate the menu; this adds items to the action bar if it is present. */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view between the spinner and the plain
        // icon.
        refreshItem = menu.findItem(R.id.refresh);
        // Start the animation if we aren't sure the webview is done loading
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected final void startRefreshAnimation() {
        // Does nothing until the menu exists; onPageFinished undoes it by setting the action view
        // back to null.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /** This handles the Back button */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and falls through to the default behaviour only
        // when no page is left to return to.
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
            // Loading pageUrl instead of calling reload returns to the real page even after an
            // error has replaced it with about:blank. reload runs only when no page has started
            // yet.
            if (pageUrl != null) {
                webView.loadUrl(pageUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onDestroy(){
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();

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
    protected void onResume() {
        super.onResume();
        // Called by name through reflection; if the method is missing or fails, nothing happens.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it
        // again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a pending geolocation request is handled here; all other
        // results go to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only if the result array is non-empty and every entry is granted.
        // For example, [GRANTED, DENIED] gives false, and an empty array also counts as a denial.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The final false asks the WebView not to remember the decision, so the page will prompt
        // again on a later request.
        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so a later permission result cannot answer the same request twice.
        geoCallback = null;
        geoOrigin = null;
    }

    /**
     * Saves WebView state to be restored later.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this state back only when no asset path extra is present.
        webView.saveState(outState);
    }

    /**
     * Calls a public no-argument WebView method looked up by name; lookup, access and invocation
     * failures are all ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException n) {
            } catch (IllegalAccessException ie) {
            } catch (java.lang.reflect.InvocationTargetException it) {
            }
        }
    }

    /** WebViewClient methods */
    private final class PageClient extends WebViewClient {
        /**
         * The last URL handled or handed to another app. The about:blank branch of handleUrl
         * replays it.
         */
        String lastLoadedUrl = "";
        private PageClient() {

        }
        private void showConnectionError(final WebView view, String errorUrl) {
            // Errors for subresources or for other URLs are ignored. pageUrl never takes
            // about:blank, so after the blank page replaces the error it still holds the failing
            // URL, which Retry reloads.
            if (pageUrl != null && pageUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing, so no
                // dialog is attached to a window that is going away.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage280041.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (pageUrl != null) {
                                view.loadUrl(pageUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.CUPCAKE)
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // Both error callbacks feed the same handler; this one receives the failing URL as a
            // string.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The request URL is converted to a string so it can be compared with pageUrl.
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry keep targeting the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if(refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Finishing the blank error page clears all history, so Back then leaves the
                // activity instead of reaching the failed page.
                view.clearHistory();
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            // The newer overload passes the request's Uri and the older one parses the string;
            // both share handleUrl.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked by returning true.
            if (url == null || url.equals("")) {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }

        /**
         * Returns true when the link is consumed and false to let the WebView load it. Checks run
         * in order: app link, tel, sms when external links are off, mailto, geo, market,
         * vnd.youtube, the external-links branch, then the asset and about:blank cases. Each
         * handoff records lastLoadedUrl.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String uriProtocol = uri.getScheme();
            String url = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                // The link counts as consumed whether or not opening it succeeds; a failure only
                // shows a toast.
                if (!IntentHelper.openAppLink(Custompage280041.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
            if ("tel".equals(uriProtocol)) {
                // tel links are first turned into a dial URI, converted, and opened with
                // ACTION_DIAL.
                startIntent(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are handled here only when external links are off; otherwise they fall
            // to the external-links branch below.
            if (!externalLinks && ("sms".equals(uriProtocol) || "smsto".equals(uriProtocol))) {
                Uri parsed = UriConverter.convert(uri, 5432);
                startExternalActivity(parsed, uriProtocol);
                return true;
            }
            if ("mailto".equals(uriProtocol)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(uriProtocol)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(uriProtocol)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(uriProtocol)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs stay in the WebView. Anything else is converted with toExternalUri and
            // opened through IntentHelper.openUrl, with a toast if no app takes it. Any other
            // exception drops to the failure report after the try.
            if (externalLinks) {
                Uri openUri = null;
                String apiEndpoint = null;
                try{
                    if (UriChecks.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    } else {
                        openUri = UriConverter.toExternalUri(uri);
                        apiEndpoint = openUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), apiEndpoint);
                        }catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = apiEndpoint;
                        return true;
                    }
                } catch(Exception e) {
                    // Fall through and report the failure below.
                }
                // The failure toast shows a formatted display URL for web URIs, the converted URI
                // if conversion got that far, and the original URI otherwise. The link is consumed
                // in every case.
                if (UriChecks.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                } else if (openUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(openUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = apiEndpoint;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                }
                return true;
            }
            // Reached only with external links off; the WebKit asset URL is left for the WebView
            // to load.
            if ("file:///android_asset/webkit/".equals(url)){
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                String lastExternalUrl = lastLoadedUrl;
                Uri externalUri = Uri.parse(lastExternalUrl);
                if (externalUri != null) {
                    String lastUrlScheme = externalUri.getScheme();
                    // This list mirrors the schemes routed to other apps above, plus the mivorio
                    // scheme.
                    boolean isExternalLink = ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) ||
                            "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) ||
                            "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) ||
                            "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme));
                    if (isExternalLink) {
                        handleUrl(view, externalUri);
                        return true;
                    }
                }
                view.loadUrl(lastExternalUrl);
                return true;
            } else {
                // Any other URL is recorded and left for the WebView to load.
                lastLoadedUrl = url;
            }

            return false;
        }

        private boolean startExternalActivity(Uri uri, String uriProtocol) {
            // Recorded before the attempt so that the about:blank replay can retry the link even
            // when no app handled it.
            lastLoadedUrl = uri.toString();
            try {
                Intent uriIntent = IntentHelper.createIntent(uri, uriProtocol);
                startActivity(uriIntent);

            }catch(Exception e) {
                // Any failure to build or start the intent shows a toast and returns false.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            // Recorded first for the same replay; an errorMessageId of 0 suppresses the failure
            // toast.
            lastLoadedUrl = uri.toString();
            try {

                Intent uriIntent = new Intent(action, uri);
                startActivity(uriIntent);

            }catch(Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default response unchanged, so every request loads normally.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);

            return response;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The quota becomes twice the estimated size: an estimate of 5,000,000 bytes grants
            // 10,000,000.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both permissions are already granted, the origin is allowed at once and
                // nothing is stored.
                if (ContextCompat.checkSelfPermission(Custompage280041.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Custompage280041.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored because the permission request answers later, in
                // onRequestPermissionsResult.
                geoCallback = callback;
                geoOrigin = origin;
                // With no rationale needed for either permission, the request goes straight out.
                // Otherwise an explanation dialog comes first: OK requests the permissions, while
                // Cancel or dismissing the dialog denies the origin.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280041.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280041.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage280041.this, locationPermissions, 1);
                } else {

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage280041.this, locationPermissions, 1);
                                    break;

                                case AlertDialog.BUTTON_NEGATIVE:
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
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage280041.this);
                    builder.setMessage(message);
                    builder.setPositiveButton(android.R.string.ok, buttonListener);
                    builder.setNegativeButton(android.R.string.cancel, buttonListener);
                    builder.setOnCancelListener(cancelListener);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                // With geolocation disabled, every origin is denied and the decision is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
}
