/*
 * Hosts one WebView page inside a toolbar activity. onCreate sets up the view's settings and its
 * chrome and page clients, then loads one of three things: an asset page named by an intent extra,
 * the saved state, or the default page from a string resource. CustomWebViewClient records the
 * current page in pageUrl and the loading flag. These drive the refresh-menu spinner and the
 * offline dialog, and the client sends non-web schemes to outside apps through intents.
 * CustomChromeClient answers geolocation prompts, keeping the pending callback and origin in
 * geoCallback and geoOrigin until onRequestPermissionsResult resolves them under request code 1.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing.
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

public class Custompage279971 extends MivorioActivity {

    /**
     * Assigned in onCreate; onSaveInstanceState, onKeyDown and onDestroy use it without a null
     * check, so they depend on onCreate having run first.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu; while a page loads, its action view is replaced by a progress
     * layout, and onPageFinished restores it by passing null.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int windowColor = -1;

    private int cachedIndex = -1;
    /**
     * When true, handleUrlOverride loads web URIs in place and sends other unmatched schemes to
     * outside apps. When false, sms and smsto go to launchUriIntent, and unmatched schemes reach
     * the final asset, about:blank and default branches.
     */
    private boolean internalSchemeHandling = true;
    /**
     * Last URL whose load started, never about:blank; refresh reloads it, and showOfflineDialog
     * reacts only to errors for this URL.
     */
    private String pageUrl;
    /**
     * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can show the spinner if
     * the menu is built during a load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, held while a permission request or rationale dialog is open;
     * onRequestPermissionsResult invokes it and clears it along with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


    /**
     * True between onResume and onPause; showOfflineDialog builds its dialog only while this is
     * true.
     */
    private boolean syncing;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and
     * "material".
     */
    private static MivorioActivity.ThemeChecker helper = new MivorioActivity.ThemeChecker();

    // Calls a no-argument WebView method by name via reflection, ignoring failures.
    private void invokeNoArgWebViewMethod(String methodName) {
        // Looking the method up at runtime means a WebView lacking it just skips the call instead
        // of throwing.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected final void showRefreshing() {
        // Does nothing until the menu exists, which is why onCreateOptionsMenu checks the loading
        // flag again.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279971_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.windowColor == -1) {
            this.windowColor = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage279971_activity_title);

        // The CookieSyncManager instance must exist before onResume calls startSync and
        // onPageFinished calls sync on it.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);
        // Clients are attached before any loadUrl below, so the first load already goes through
        // onPageStarted and the URL override logic.
        this.webView.setWebChromeClient(new CustomChromeClient());

        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new CustomWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Path is built from the package name, e.g. package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, mixed HTTP and HTTPS content loads in compatibility mode and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings together; on-screen zoom buttons
        // stay hidden, so only pinch zoom applies.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is offered to any app that views the URL with its MIME type; if none can, the
        // URL goes to IntentHelper.openUrl instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = this.getIntent();
        String pageToLoad = "";
        // The NAVIGATION_PAGE extra takes priority; a null or empty extra falls back to saved
        // state, then to the default page resource.
        if (intent != null) {
            pageToLoad = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if ((pageToLoad == null) || (pageToLoad.equals(""))) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(R.string.Custompage279971_webview_content));
            }
        } else {
            pageToLoad = "file:///android_asset/Custompage279971" + pageToLoad;
            if (isInsideAssetFolder(pageToLoad)) {
                this.webView.loadUrl(pageToLoad);
            } else {
                this.webView.loadUrl(this.getString(R.string.Custompage279971_webview_content));
            }
        }

        // Ad space is filled after the page load has been started.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Checks that a file URL points into the app's asset folder without parent-folder segments.
    private static boolean isInsideAssetFolder(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Anything that is not a file URI under /android_asset/, or has no path, is rejected at
        // once.
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        // Splitting on both slash and backslash catches ".." either way, e.g.
        // "/android_asset/x/../y" yields a ".." segment and returns false.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used by onCreate.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a load began before the menu was built, the spinner appears straight away.
        if (this.loading) {
            this.showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the Bundle; onCreate hands it to
        // restoreState when no page extra is given.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        // Resume and pause mirror each other: WebView state, cookie syncing and the syncing flag
        // all change together.
        this.invokeNoArgWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.syncing = true;
    }

    protected void onPause() {
        super.onPause();
        this.invokeNoArgWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.syncing = false;
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown.
        webView.destroy();
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads pageUrl when known, which brings back the last real page even after
        // showOfflineDialog switched the view to about:blank; the item is consumed even without a
        // WebView.
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                if (this.pageUrl != null) {
                    this.webView.loadUrl(this.pageUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key steps back through web history before leaving the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 1 with a pending callback is handled here; anything else goes to the
        // superclass.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean allowed = false;
            // Allowed only if there is at least one result and every result is granted, e.g.
            // {GRANTED, DENIED} gives false and an empty array gives false.
            if (grantResults.length > 0) {
                allowed = true;
                int[] results = grantResults;
                int count = grantResults.length;

                for (int index = 0; index < count; ++index) {
                    int result = results[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            // The third argument false means the answer is not retained, so the page is asked
            // again on its next request.
            this.geoCallback.invoke(this.geoOrigin, allowed, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Decides geolocation prompts from runtime permissions and grows the web database quota on
     * demand.
     */
    private final class CustomChromeClient extends WebChromeClient {

        private CustomChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        /**
         * Disabled gives a denial; both permissions already granted gives an immediate allow;
         * otherwise the callback is stored and permission is requested directly or after a
         * rationale dialog.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage279971.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279971.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279971.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    Custompage279971.this.geoCallback = callback;
                    Custompage279971.this.geoOrigin = origin;
                    // Without a rationale to show, the system request is made at once; otherwise
                    // the dialog's OK requests the permissions, while Cancel or dismissing it
                    // denies.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279971.this, "android.permission.ACCESS_FINE_LOCATION")
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279971.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Custompage279971.this, Custompage279971.locationPermissions, 1);
                    } else {
                        String message = Custompage279971.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage279971.this, Custompage279971.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage279971.this.geoCallback.invoke(Custompage279971.this.geoOrigin, false, false);
                                        break;
                                }

                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                Custompage279971.this.geoCallback.invoke(Custompage279971.this.geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Custompage279971.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Tracks page loads for the spinner, cookies and offline dialog, and decides which URLs stay
     * in the WebView.
     */
    private final class CustomWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded, launched or tried; the about:blank branch of
         * handleUrlOverride replays it.
         */
        String lastUrl = "";

        private void showOfflineDialog(final WebView view, String url) {
            // Errors for any URL other than the current page, such as subresources, are ignored.
            if (Custompage279971.this.pageUrl != null && Custompage279971.this.pageUrl.equals(url)) {
                // Blanking the view triggers onPageFinished, which clears history for about:blank;
                // pageUrl keeps the failed URL, because onPageStarted skips about:blank, so Retry
                // reloads it.
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing.
                if (Custompage279971.this.syncing && !Custompage279971.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279971.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Custompage279971.this.pageUrl != null) {
                                view.loadUrl(Custompage279971.this.pageUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            Custompage279971.this.loading = false;
            if (Custompage279971.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Custompage279971.this.refreshItem, null);
            }

            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so pageUrl keeps the last real page.
            if (!url.equals("about:blank")) {
                Custompage279971.this.pageUrl = url;
            }

            Custompage279971.this.loading = true;
            Custompage279971.this.showRefreshing();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showOfflineDialog with the failing URL as a string.
            this.showOfflineDialog(view, failingUrl);
        }

        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            this.showOfflineDialog(view, request.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override variants delegate to handleUrlOverride; the string variant treats a
            // null or empty URL as consumed and records it in lastUrl.
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return this.handleUrlOverride(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, false to let
         * it load. Checks run in order: app links, tel, sms (internal handling off only), mailto,
         * geo, market, vnd.youtube, internal handling, webkit asset path, about:blank, default.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String intentData;
            String scheme = uri.getScheme();
            intentData = uri.toString();
            if (UriChecks.isAppLink(uri)) {
                // A failed app-link open only shows a toast; the URL is still consumed.
                if (!IntentHelper.openAppLink(Custompage279971.this, uri)) {
                    Toast.makeText(Custompage279971.this.getApplicationContext(), Custompage279971.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is taken from the URI before conversion and dialing.
                intentData = UriChecks.getPhoneNumber(uri);
                this.launchActionIntent("android.intent.action.DIAL", UriConverter.convert(intentData, 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage279971.this.internalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchActionIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage279971.this.internalSchemeHandling) {
                String intentUri = null;
                Uri u = null;
                try {
                    if (UriChecks.isWebUri(uri)) {
                        this.lastUrl = intentData;
                        return false;
                    } else {
                        u = UriConverter.toExternalUri(uri);
                        intentUri = u.toString();

                        // A missing handler gets its own message here; other failures fall to the
                        // outer catch.
                        try {
                            IntentHelper.openUrl(view.getContext(), intentUri);
                        } catch (ActivityNotFoundException notFound) {
                            Toast.makeText(Custompage279971.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        this.lastUrl = intentUri;
                        return true;
                    }
                } catch (Exception e) {
                    // The toast shows the converted URI if conversion succeeded, otherwise the
                    // original one; every failure path consumes the URL.
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(Custompage279971.this.getApplicationContext(), Custompage279971.this.getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (u != null) {
                        Toast.makeText(Custompage279971.this.getApplicationContext(), Custompage279971.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(u)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = intentUri;
                        return true;
                    } else {
                        Toast.makeText(Custompage279971.this.getApplicationContext(), Custompage279971.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = intentData;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(intentData)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(intentData)) {
                Uri u = Uri.parse(this.lastUrl);
                boolean isScheme = false;
                if (u != null) {
                    scheme = u.getScheme();
                    isScheme = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }

                if (isScheme) {
                    this.handleUrlOverride(view, u);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            } else {
                // Any other URL is recorded and left for the WebView to load.
                this.lastUrl = intentData;
                return false;
            }
        }

        private boolean launchActionIntent(String action, Uri data, int failedMessageId) {
            // lastUrl is set before trying, so a following about:blank replays this target.
            this.lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                Custompage279971.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                // A message id of 0 suppresses the toast; callers in handleUrlOverride return true
                // whatever this returns.
                if (failedMessageId != 0) {
                    Toast.makeText(Custompage279971.this.getApplicationContext(), failedMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean launchUriIntent(Uri uri, String scheme) {
            // Same pattern as launchActionIntent, but the intent comes from
            // IntentHelper.createIntent and failure always shows the same message.
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Custompage279971.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage279971.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
