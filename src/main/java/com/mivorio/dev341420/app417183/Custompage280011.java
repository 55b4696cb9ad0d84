/*
 * Shows a web page in a WebView inside a toolbar activity that also carries a content ad, picking
 * between a bundled asset page named by an intent extra, a restored saved state, or a URL from a
 * string resource. PageWebViewClient sorts each navigation: special schemes are handed to other
 * apps through intents, web URLs stay in the WebView, and a failed main-page load is swapped for
 * about:blank with a retry dialog. PageChromeClient enlarges database quota and turns WebView
 * geolocation prompts into runtime permission requests, parking the callback and origin in fields
 * until onRequestPermissionsResult answers them under request code 1. The fields lastPageUrl,
 * loading and refreshItem link page loads to the refresh menu item, and the lifecycle methods
 * pause and resume the WebView and cookie sync together.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

/**
 * Activity class for displaying HTML content in a webview
 */
public class  Custompage280011 extends MivorioActivity {

    /**
     * Shared by every instance of this activity and read only by isParentReachable.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();
    /**
     * -1 marks the mode as not yet resolved; onCreate fills it from ThemeResolver only while it
     * still holds -1.
     */
    int adMode = -1;

    WebView webView;
    private int requestCode = -1;
    /**
     * While true, handleUrl skips the sms/smsto branch, and every scheme not matched earlier ends
     * in the external-app branch, so the asset and about:blank handling at the end of handleUrl is
     * reached only when this is false.
     */
    private boolean openExternally = true;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * spinner when the menu is built after a load has begun.
     */
    private boolean loading = false;
    /**
     * While false, WebView geolocation stays off and every geolocation prompt is refused at once
     * without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together, so one flag turns pinch
     * zoom and the wide overview layout on or off.
     */
    private boolean zoomEnabled = true;

    /**
     * The last URL whose load started, excluding about:blank; it decides which load errors count
     * as page failures and is what Retry and the refresh item load.
     */
    private String lastPageUrl;
    /**
     * True only between onResume and onPause, so the error dialog is never built while the
     * activity is in the background.
     */
    private boolean resumed;

    /**
     * Requested together under request code 1, the code onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Holds the WebView prompt callback while a runtime permission request is pending;
     * onRequestPermissionsResult answers it and then sets it back to null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Null until onCreateOptionsMenu runs, which is why startRefreshing and onPageFinished check
     * for null before changing its action view.
     */
    MenuItem refreshItem;

    /**
     * Sets up the WebView settings, clients and download handling before loading content, so the
     * first page load already goes through PageWebViewClient.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(adMode == -1)
            adMode = ThemeResolver.resolve(this);

        setToolbarTitle(R.string.Custompage280011_activity_title);

        // Pre instantiate CookieSyncManager. See implementation of onResume and onPause methods.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // The settings flag is set only when geolocation is enabled; otherwise PageChromeClient
        // still refuses any prompt.
        if(this.geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Points WebView database storage at this app's own databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Fix for mixed content loading issue in WebView. It is made for compatibility with
        // HTTPS websites that load content served in HTTP.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works through the built-in controls while the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type; if none
        // exists, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String assetName = "";
        // getStringExtra gives null when the extra is absent, which the check below treats the
        // same as an empty name.
        Intent intent = getIntent();
        if(intent != null)
            assetName = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");

        if (assetName != null && !assetName.equals("")) {
            String fullName = "file:///android_asset/Custompage280011" + assetName;
            webView.loadUrl(fullName);
        } else {
            // An asset extra takes priority over saved state, so the saved history is restored
            // only when no asset page was requested.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage280011_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage280011_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public String [] getParentClassNamesArray() {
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

    /**
     * The parent screen counts as reachable only when ThemeChecker accepts this activity for the
     * "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Pauses the WebView through reflection, stops cookie syncing and clears resumed, so load
     * errors met in the background do not raise dialogs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

        // Pause sync of cookies when WebView instance is paused.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Mirror of onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        // Resume sync of cookies when the WebView is resumed
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the bundle; onCreate restores it only when
        // no asset extra is present.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; the activity's own back handling runs only when
        // there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a pending callback and origin is handled here;
        // anything else goes to the superclass.
        if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null)
        {
            boolean allowed = false;
            // An empty result array counts as refused; otherwise every entry must be granted, so
            // [GRANTED, DENIED] gives false.
            if(grantResults.length > 0){
                allowed = true;
                for(int grantResult : grantResults){
                    if(PackageManager.PERMISSION_GRANTED != grantResult) {
                        allowed = false;
                    }
                }
            }
            // Retain is false, so WebView asks again at the next prompt instead of remembering
            // this answer.
            this.geoCallback.invoke(this.geoOrigin, allowed, false);
            // Clearing both fields means a later result with code 1 and no pending prompt passes
            // to the superclass.
            this.geoCallback = null;
            this.geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handler class with some basic handling logic to open external apps like
     * intents, emails, dialler, etc.
     */
    private final class PageWebViewClient extends WebViewClient {

        // This keeps track of the last value from WebView callback before rendering
        String lastUrl = "";

        /**
         * about:blank is left out of lastPageUrl so the error placeholder never overwrites the URL
         * that Retry and refresh need.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank"))
                lastPageUrl = url;
            loading = true;
            startRefreshing();
        }

        /**
         * Stops the spinner and flushes cookies; once the about:blank placeholder finishes, the
         * whole history is cleared so back cannot return to it.
         */
        @Override
        public void onPageFinished(WebView view, String url){
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")){
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource (WebView view, String url){

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
            // Older error callback; only the failing URL is passed on to the shared handler.
            handleLoadError(view, failingUrl);
        }

        private void handleLoadError(final WebView view, String failingUrl){
            // Only a failure of the page that was being loaded counts; failures for other URLs,
            // such as images or scripts, differ from lastPageUrl and are ignored.
            if(lastPageUrl != null && lastPageUrl.equals(failingUrl)){
                // The placeholder replaces the error page, and its onPageStarted leaves
                // lastPageUrl untouched, so Retry still has the real address.
                view.loadUrl("about:blank");
                // The placeholder is loaded even when the activity is paused or finishing; only
                // the dialog is skipped.
                if(!resumed || isFinishing())
                    return;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280011.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reloads the page that failed, the value still held in lastPageUrl.
                        if(lastPageUrl != null)
                            view.loadUrl(lastPageUrl);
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

        @TargetApi(24)
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error){
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * If you return true, WebKit will not perform default behavior, but if you return false,
         * webkit will perform default behavior(load the url).
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Newer callback that passes the request URI straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // If url is null or empty then ignore it.
            if(url == null || url.equals("")) {
                // An empty or null URL is consumed so the WebView loads nothing.
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Checks run in a fixed order: app links, tel, sms/smsto only when openExternally is
         * false, mailto, geo, market, vnd.youtube, then the external-app branch, then asset and
         * about:blank handling; each handled case records lastUrl and returns true.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // A failed app-link open shows a toast with the display form of the URL, and the link
            // is still consumed.
            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage280011.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The URI is converted to dial form and sent with ACTION_DIAL, which opens the
                // dialer with the number filled in rather than placing the call.
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                tryStartActivity(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Try to use default email app
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri httpUri = null;
                String httpString = null;
                try {
                    // open url in external apps
                    if (UriChecks.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    // An ActivityNotFoundException from openUrl is caught just below; any other
                    // exception from the conversion or the open reaches the outer catch.
                    httpUri = UriConverter.toExternalUri(uri);
                    httpString = httpUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), httpString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = httpString;
                    return true;
                } catch (Exception e) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        // If the converted url fails to open then show a toast
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlString;
                    return true;
                }
            }

            // This one asset directory URL is left to the WebView.
            if("file:///android_asset/webkit/".equals(urlString))
                return false;
            else if("about:blank".equalsIgnoreCase(urlString)){
                boolean recentAppWithIntent = false;
                Uri lastUri = Uri.parse(lastUrl);
                if(lastUri != null){
                    String lastScheme = lastUri.getScheme();
                    if(!"mivorio".equals(lastScheme)
                            && !"tel".equals(lastScheme)
                            && !"mailto".equals(lastScheme)
                            && !"geo".equals(lastScheme)
                            && !"market".equals(lastScheme)
                            && !"vnd.youtube".equals(lastScheme)
                            && !"sms".equals(lastScheme)
                            && !"smsto".equals(lastScheme))
                        recentAppWithIntent = false;
                    else
                        recentAppWithIntent = true;
                }
                // Try to go back to last url
                if(recentAppWithIntent) {
                    handleUrl(view, lastUri);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Any other URL is recorded and left to the WebView to load.
            lastUrl = urlString;
            return false;
        }

        /**
         * Tries to start an activity for the given action and URI. If fallbackMessageId is not zero
         * then the user is notified if no activity can be started for the intent. The string
         * resource is then used as the error message.
         *
         * @param action the intent action
         * @param uri the intent data
         * @param fallbackMessageId if non-zero, show an error message if no activity could be started
         * @return true if an activity was started
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackMessageId) {

            // lastUrl is set before the attempt, so about:blank handling can refer back to this
            // URI even when no app opens it.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A zero resource id suppresses the toast; the calls in handleUrl all pass a
                // message.
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Tries to start an activity for the URI and scheme. If no app can handle it, a toast is shown.
         *
         * @param message the URI to open
         * @param scheme the scheme of the URI
         * @return true if an activity was started
         */
        private boolean tryStartActivity(Uri message, String scheme) {
            // The intent is built by IntentHelper.createIntent from the URI and scheme; any
            // failure while building or starting it shows the generic toast.
            lastUrl = message.toString();
            try {
                Intent intent = IntentHelper.createIntent(message, scheme);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Handles database quota requests and geolocation permission prompts.
     */
    private final class PageChromeClient extends WebChromeClient{
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is refused at once and not remembered.
            if(!geolocationEnabled){
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted to allow straight away; if
            // either is missing, the callback is parked for onRequestPermissionsResult.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280011.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280011.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                    geoCallback = callback;
                    geoOrigin = origin;

                    // When the system says a rationale is due, a dialog explains first: OK
                    // requests the permissions, and Cancel or dismissing the dialog refuses at
                    // once through the parked callback.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage280011.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage280011.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)){
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String title = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage280011.this,
                                                locationPermissions,
                                                1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280011.this);
                        builder.setMessage(title)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Custompage280011.this,
                                locationPermissions,
                                1);
                    }
            }else {
                // Both permissions are already held, so the origin is allowed without asking and
                // not remembered.
                callback.invoke(origin, true, false);
            }
        }
    }

    /**
     * Calls the public no-argument WebView method with the given name through reflection; a
     * missing method, access failure or exception thrown inside it is ignored.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException ignored){ }
            catch (IllegalAccessException ignored) { }
            catch (InvocationTargetException ignored) { }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // A load may start before the menu exists, so the spinner is shown here when one is still
        // running.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading)
            startRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.refresh) {
            if(webView != null) {
                // Loading lastPageUrl rather than calling reload means that after a failure the
                // real page is fetched again instead of the about:blank placeholder.
                if (lastPageUrl != null)
                    webView.loadUrl(lastPageUrl);
                else
                    webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Swaps the refresh item's icon for the progress layout; onPageFinished restores it by setting
     * the action view to null.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }
}
