/*
 * Shows one web page in a WebView screen. onCreate sets up the view, takes the page from an intent
 * extra, the saved state or a string resource, and loads the content ad. The chrome client answers
 * storage-quota and location prompts, linking the location prompt to the runtime permission flow
 * through pendingGeoCallback and pendingGeoOrigin. The page client sends every navigation through
 * handleUrlOverride, which hands special schemes to other apps and keeps web URLs in the view. It
 * also tracks loading and currentUrl so the refresh item and the error dialog can use them, while
 * lifecycle callbacks pass pause and resume on to the WebView and to cookie syncing.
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

public class Custompage279977 extends MivorioActivity {

    /**
     * Found in onCreate and dereferenced afterwards without null checks by saving state, back-key
     * handling and onDestroy, so it must be set before those run.
     */
    WebView webView;

    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate resolves it once.
     */
    int adType = -1;
    private int selectedTab = -1;
    /**
     * URL of the last load that started, other than about:blank. Refresh reloads it, and
     * handleLoadError uses it to tell a main-page failure from a sub-resource failure.
     */
    private String currentUrl;
    /**
     * When true, handleUrlOverride passes non-web URIs to other apps. When false, sms links and
     * the about:blank replay logic are handled instead.
     */
    private boolean externalIntentsEnabled = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can show the
     * spinner at once.
     */
    private boolean loading = false;
    /**
     * True only between onResume and onPause. handleLoadError reads it before it shows a dialog.
     */
    private boolean resumed;

    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler. While
     * false, every site's location request is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Always requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static ThemeChecker helper = new ThemeChecker();

    // Used to store Webkit callbacks while the user decides whether or not to give the current website location permission
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. Any lookup, access or
     * invocation failure is swallowed, so a missing method is simply a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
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
     * Swaps the refresh icon for the progress layout; onPageFinished clears it by setting a null
     * action view. Does nothing until onCreateOptionsMenu has stored refreshItem.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279977_activity_title);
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
        // The parent screen counts as reachable only when the theme check passes for "material".
        return helper.check(this, "material");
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

        if (this.adType == -1) {
            this.adType = ThemeResolver.resolve(this);
        }

        this.setToolbarTitle(R.string.Custompage279977_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        // Needs the webview_main layout from setContentView to be in place already; otherwise this
        // is null and the next call throws.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: package p gives /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting only exist from API 21, hence the
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set on API levels above 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives zoom, overview mode and wide viewport together. Display zoom controls
        // stay off, so pinch zoom works without the on-screen buttons.
        boolean zoomEnabled = true;
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is handed to whatever app handles the URL with its reported MIME type.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
               i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                    // No installed app was able to handle the intent, try opening the link instead
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            url = "file:///android_asset/" + "Custompage279977" + url;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Custompage279977_webview_content));

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can toggle the spinner. If a load is already running when the
        // menu is built, the spinner is applied at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading)
            refreshMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. Only when there is nothing to go back to does the
        // key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Handle item selection
        switch (itemId) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl rather than calling reload(). After a failure has replaced
                    // the page with about:blank, refresh returns to the failed page instead of the
                    // blank one; reload is used only when no page has started yet.
                    if (this.currentUrl != null)
                        webView.loadUrl(this.currentUrl);
                    else
                        webView.reload();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 with a pending location callback. For that case, every
        // result must be granted, and an empty result array counts as a denial.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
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

            // The false argument asks WebKit not to remember the answer. Both pending fields are
            // cleared so the callback is answered only once.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it when no page extra arrives.
        this.webView.saveState(outState);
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

    private final class WebChromeHandler extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: a 1 MB estimate becomes a 2 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The site is allowed at once only when both the fine and the coarse permission
                // are already held.
                if (ContextCompat.checkSelfPermission(Custompage279977.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Custompage279977.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Already granted this permission via Android system prompt
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any prompt so that onRequestPermissionsResult or the dialog
                    // listeners can answer later.
                    Custompage279977.this.pendingGeoCallback = callback;
                    Custompage279977.this.pendingGeoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279977.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279977.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // Two cases possibile here: either the user hasn't yet been asked for this permission, or "never then again" was checked in the system permission prompt
                        // We can only show the customized rationale dialog one time, so we just go ahead and launch the system prompt, which may or may not appear
                        ActivityCompat.requestPermissions(Custompage279977.this, locationPermissions, 1);
                    } else {
                        // Android requests that the app present a rationale in this case

                        String rationale = getString(R.string.location_permission_request);
                        // OK launches the system request, whose result arrives in
                        // onRequestPermissionsResult. Cancel denies the site straight away.
                        DialogInterface.OnClickListener permDialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage279977.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage279977.this.pendingGeoCallback.invoke(Custompage279977.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap also denies, so the
                        // WebKit callback gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Custompage279977.this.pendingGeoCallback.invoke(Custompage279977.this.pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage279977.this);
                        builder.setMessage(rationale).setPositiveButton(android.R.string.ok, permDialogListener).setNegativeButton(android.R.string.cancel, permDialogListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off the site is denied, and the answer is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {

        /**
         * The last URL handled or handed off. It is replayed when the view is asked to load
         * about:blank.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current main page, so sub-resource errors are
         * ignored. Loading about:blank hides the error page, and since onPageStarted skips
         * about:blank, currentUrl still holds the failed URL for Retry and refresh.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (Custompage279977.this.currentUrl != null && Custompage279977.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // Can't invoke dialog until onResume has been called
                if (Custompage279977.this.resumed && !Custompage279977.this.isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Custompage279977.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads the page that failed, which currentUrl still holds.
                            if (Custompage279977.this.currentUrl != null)
                                view.loadUrl(Custompage279977.this.currentUrl);
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            }
        }

        /**
         * Records the URL before trying, shows a toast on any exception, and returns whether an
         * activity was started.
         */
        private boolean launchExternalApp(Uri url, String scheme) {
            this.lastUrl = url.toString();

            try {
                Intent intent = IntentHelper.createIntent(url, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
            }

            return false;
        }

        /**
         * Records the URI first. A fallbackTextId of 0 fails silently, without a toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackTextId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (fallbackTextId != 0)
                    Toast.makeText(getApplicationContext(), fallbackTextId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URI was consumed here and false when the WebView should load it.
         * The checks run in order, so app links and the listed schemes are claimed before the
         * generic external-intent branch.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed; a failed open only adds a toast.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279977.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                this.lastUrl = uri.toString();
                return true;
            }

            // tel link
            if ("tel".equals(scheme)) {
                // Tel links always open the dialer with the number filled in, rather than placing
                // a call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.getPhoneNumber(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }

            // Sms links are handled here only while external intents are off. Otherwise they fall
            // through to the generic branch below.
            if (!externalIntentsEnabled) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchExternalApp(UriConverter.convert(uri, 5432), scheme);
                    return true;
                }
            }

            // mail link
            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // geo link
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // market link
            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube link
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView; anything else is converted to an external URI and
            // opened in another app.
            if (externalIntentsEnabled) {
                Uri intentUri = null;

                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = url;
                        //Just open URL in WebView
                        return false;
                    }
                    intentUri = UriConverter.toExternalUri(uri);

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), intentUri.toString());
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = intentUri.toString();
                    return true;
                } catch (Exception ex) {
                }

                // This is reached only when isWebUri, toExternalUri or the launch threw; an
                // ActivityNotFoundException from openUrl is already handled above. If an intent
                // URI was built, its display URL is shown and recorded; otherwise the original URI
                // is used.
                if (UriChecks.isWebUri(uri))
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT)
                            .show();
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT)
                            .show();
                    this.lastUrl = intentUri.toString();
                    return true;
                }
                else
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                this.lastUrl = url;
                return true;
            }

            // The asset webkit base URL always loads normally.
            if ("file:///android_asset/webkit/".equals(url))
                return false;
            // A request for about:blank replays lastUrl instead. A listed scheme goes through this
            // method again, so a lastUrl of "tel:123" reopens the dialer; any other URL is loaded
            // into the view.
            if ("about:blank".equalsIgnoreCase(url)) {
                // External link support exception logic
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isKnownScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isKnownScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isKnownScheme) {
                    handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
            // Any other URL is recorded and left for the WebView to load.
            this.lastUrl = url;
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is recorded and consumed, so nothing loads.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and the spinner, then writes the cookies to storage.
            Custompage279977.this.loading = false;
            if (Custompage279977.this.refreshItem != null)
                MenuItemCompat.setActionView(Custompage279977.this.refreshItem, null);

            CookieSyncManager.getInstance().sync();

            // Once about:blank finishes, history is cleared, so back cannot return to the blank
            // placeholder or the pages before it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps pointing at the page that failed.
            if (!url.equals("about:blank"))
                Custompage279977.this.currentUrl = url;

            Custompage279977.this.loading = true;

            Custompage279977.this.refreshMenuItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older overload, which reports only main-frame failures.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This overload also reports sub-resource failures; handleLoadError filters them out
            // by comparing with currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }
    }
}
