/*
 * Hosts one WebView page inside a toolbar activity, loading an asset path passed in the launching
 * intent, a saved WebView state, or a URL from string resources, in that order of preference. A
 * nested WebViewClient sends each navigation through handleUrl, which hands phone, mail, map,
 * store, video, SMS and other non-web links to outside apps through intents and keeps lastUrl for
 * replay when the page becomes about:blank. The client also keeps currentUrl and pageLoading,
 * which the refresh menu item and the load-error retry dialog read. A nested WebChromeClient
 * answers geolocation prompts, holding the WebView callback in pendingLocationCallback and
 * pendingLocationOrigin until onRequestPermissionsResult settles it. Lifecycle methods pause and
 * resume the WebView and cookie syncing and save its state for the next onCreate.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage279982 extends MivorioActivity {
    WebView webView;
    MenuItem refreshItem;
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ThemeChecker platformChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the checker accepts this activity for "material"; any
        // other result gives false.
        if (platformChecker.check(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String name) {
        // getMethod finds only public methods, and all three reflection failures are swallowed, so
        // a missing method or one that throws leaves the caller running as if the call had
        // succeeded.
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private int pendingCode = -1;

    /**
     * True sends non-web links out of the app and lets web links load in place; false takes the
     * branch that records every URL and replays lastUrl on about:blank, and is the only case in
     * which the SMS branch runs.
     */
    private boolean handleExternalLinks = true;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;

    /**
     * While false, the WebView's geolocation setting stays off and every location prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five settings in onCreate together: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Swaps the refresh item's view for the progress layout; does nothing until
     * onCreateOptionsMenu has stored refreshItem.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }


    /**
     * Decides for each navigation whether the WebView loads it or another app gets it, and tracks
     * page progress and load errors for the menu and retry dialog.
     */
    private final class CustomWebViewClient extends WebViewClient {

        /**
         * lastUrl is set before the attempt, so about:blank replay still sees this URI when no app
         * handles it. Any exception gives a toast unless fallBackTextId is 0, then false; the
         * callers in handleUrl ignore the result.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallBackTextId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (fallBackTextId != 0)
                    Toast.makeText(getApplicationContext(), fallBackTextId, Toast.LENGTH_SHORT).show();
                return false;
            }

        }

        /**
         * Like startIntentWithFallback, but the intent comes from IntentHelper.createIntent with
         * the scheme, and the toast on failure is always the generic no-app message.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent inIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(inIntent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. App
         * links are checked first, then the fixed schemes, then the split on handleExternalLinks,
         * so a tel URI is never treated as an external web link.
         */
        private boolean handleUrl(WebView view, Uri intentUri) {
            String uriScheme = intentUri.getScheme();
            String uriString = intentUri.toString();

            boolean internalWork = UriChecks.isAppLink(intentUri);

            // App links always return true; a failed open only adds a toast naming the display
            // URL.
            if (internalWork) {
                boolean result = IntentHelper.openAppLink(Custompage279982.this, intentUri);
                if (!result) {
                    Toast.makeText(getApplicationContext(), Custompage279982.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = intentUri.toString();
                return true;
            }


            if ("tel".equals(uriScheme)) {
                // Returns true whether or not a dialer started; failure shows only the dialer
                // toast.
                startIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriChecks.toDialUri(intentUri), 5432), R.string.dialer_not_available);
                return true;
            }


            // When handleExternalLinks is true, sms and smsto fall through to the external-link
            // branch below instead.
            if ((!handleExternalLinks) && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                Uri smsIntentUri = UriConverter.convert(intentUri, 5432);
                openWithIntent(smsIntentUri, uriScheme);
                return true;
            }


            // mailto, geo, market and vnd.youtube each convert the URI, open it with ACTION_VIEW
            // and have their own fallback message.
            if ("mailto".equals(uriScheme)) {
                Uri convertedUri = UriConverter.convert(intentUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, convertedUri, R.string.no_email_clients_configured);
                return true;
            }


            if ("geo".equals(uriScheme)) {
                Uri convertedUri = UriConverter.convert(intentUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_map_location);
                return true;
            }


            if ("market".equals(uriScheme)) {
                Uri convertedUri = UriConverter.convert(intentUri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(uriScheme)) {
                Uri convertedUri = UriConverter.convert(intentUri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, convertedUri, R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs return false so the WebView loads them; any other URI is converted and
            // opened by IntentHelper.openUrl, and a missing handler gives a toast but still
            // returns true.
            if (handleExternalLinks) {
                Uri convertedUri = null;
                String convertedUriString = null;
                try {
                    if (UriChecks.isWebUri(intentUri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    convertedUri = UriConverter.toExternalUri(intentUri);
                    convertedUriString = convertedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), convertedUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = convertedUriString;
                    return true;
                }
                catch (Exception e) {

                }
                // Reached only when something in the try threw. If openUrl throws anything other
                // than ActivityNotFoundException, convertedUri is already set, so the toast names
                // the converted URI and lastUrl stores it.
                if (UriChecks.isWebUri(intentUri))
                    Toast.makeText(getApplicationContext(), Custompage279982.this.getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(intentUri))), Toast.LENGTH_SHORT).show();
                else {
                    if (convertedUri != null) {
                        Toast.makeText(getApplicationContext(), Custompage279982.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = convertedUriString;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), Custompage279982.this.getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;

                return true;
            }
            else {
                // The asset webkit URL loads in place without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString))
                    return false;

                // about:blank is never shown on its own here: a lastUrl with one of the listed
                // schemes is sent through handleUrl again, and any other lastUrl is loaded back
                // into the WebView.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri prevUri = Uri.parse(lastUrl);
                    boolean important = false;

                    if (prevUri != null) {
                        String scheme = prevUri.getScheme();

                        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
                            important = true;
                    }
                    if (important) {
                        handleUrl(view, prevUri);
                        return true;
                    }
                    else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL loads in the WebView and becomes the new lastUrl.
                lastUrl = uriString;

                return false;
            }
        }


        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Overload used by API 24 and later; both overloads share handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, and is still stored as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
             // Clears the loading flag, restores the plain refresh icon and flushes cookies
             // through the sync manager made in onCreate.
             pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page from handleLoadError keeps the back key from
            // landing on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        private void handleLoadError(final WebView view, String url){
            // Acts only when the failing URL equals currentUrl, so a failed subresource with a
            // different URL leaves the page as it is.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Blanking the page does not change currentUrl, because onPageStarted skips
                // about:blank, so Retry and refresh reload the failed page.
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279982.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }

            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            handleLoadError(view, failingUrl);
        }

        /**
         * Last URL routed or attempted by handleUrl, starting empty; read by the about:blank
         * replay.
         */
        String lastUrl = "";
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is kept out of currentUrl so refresh and error retry always target a
            // real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;

            showRefreshProgress();

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
             return super.shouldInterceptRequest(view, url);
        }
    }

    private final class CustomChromeClient extends WebChromeClient {


        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted at twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse permissions must already be held to allow the origin at
                // once; the grant is not retained (third argument false).
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279982.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279982.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Held so the dialog listeners and onRequestPermissionsResult can answer
                    // later; a newer prompt replaces an older pending one.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // If either permission needs a rationale, a dialog explains first: OK asks for
                    // both with request code 1, while Cancel or dismissing denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279982.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage279982.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String messageText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage279982.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage279982.this).setMessage(messageText).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
                    }
                    else {
                        // Request code 1 is what onRequestPermissionsResult matches to settle the
                        // pending callback.
                        ActivityCompat.requestPermissions(Custompage279982.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * -1 means unset; onCreate fills it once from ThemeResolver.resolve.
     */
    int sessionId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279982_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sessionId == -1) {
            sessionId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279982_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onResume or onPageFinished,
        // which throws if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);


        // Both clients are set before any loadUrl below, so the first navigation already passes
        // through handleUrl.
        webView.setWebChromeClient(new CustomChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed HTTP content is allowed in compatibility mode and third-party
        // cookies are accepted.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to ACTION_VIEW with the reported MIME type; when no app matches, the URL is
        // passed to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no matching application found
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String webViewContent;

        webViewContent = "";

        Intent sourceIntent = getIntent();

        if (sourceIntent != null)
            webViewContent = sourceIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");

        if (webViewContent != null && !webViewContent.equals("")) {
            webViewContent = "file:///android_asset/Custompage279982" + webViewContent;
            webView.loadUrl(webViewContent);
        }
        else {
            // Without an extra, a saved state is restored; only on a fresh start is the resource
            // URL loaded.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else {
                webViewContent = getString(R.string.Custompage279982_webview_content);
                webView.loadUrl(webViewContent);
            }
        }

        {
            // The same ad load runs again from onDelayedAdLoad.
            android.widget.LinearLayout adLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
            com.mivorio.dev341420.app417183.AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
        }
    }

    /**
     * Last non-blank URL that started loading; read by refresh, by the error check, and by Retry.
     */
    private String currentUrl;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a page that started loading before the menu existed.
        if (pageLoading)
            showRefreshProgress();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        {
            android.widget.LinearLayout adLayout = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
            com.mivorio.dev341420.app417183.AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and closes the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is preferred over reload because after a load error the WebView
                    // holds about:blank.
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

    private boolean resumed;
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie sync, and clears resumed so no error
        // dialog is built while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Both location permissions are always requested together.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here: any denied entry or an
        // empty result denies the origin, and all granted allows it. Every path clears the pending
        // pair so a later result cannot answer it twice.
        if (requestCode == 1  && pendingLocationCallback != null && pendingLocationOrigin != null ) {
            if (grantResults.length > 0) {
                for (int rv :grantResults) {
                    if (rv != PackageManager.PERMISSION_GRANTED) {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        pendingLocationCallback = null;
                        pendingLocationOrigin = null;

                        return;
                    }
                }
            }
            else {
                // an empty result means the request was interrupted
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                pendingLocationCallback = null;
                pendingLocationOrigin = null;
                return;
            }
            pendingLocationCallback.invoke(pendingLocationOrigin, true, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
            return;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie sync and lets handleLoadError show
        // its dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Pairs with restoreState in onCreate, which is used only when the intent carries no page
        // extra.
        webView.saveState(state);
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
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
