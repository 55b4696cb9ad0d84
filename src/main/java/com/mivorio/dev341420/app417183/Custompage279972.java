/*
 * Shows web content in a WebView and sends links the view should not load itself to other apps.
 * onCreate configures the view and picks the first page: a bundled asset page named by an intent
 * extra, a restored saved state, or a start page from resources. InternalWebViewClient sends each
 * navigation through handleUrl and records the target in lastUrl, so an about:blank load can later
 * replay it. A load error on the main page swaps in about:blank and offers a retry of currentUrl.
 * InternalChromeClient answers geolocation prompts, and when a runtime permission request is
 * needed it parks the WebView callback in fields that onRequestPermissionsResult completes under
 * request code 1.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Custompage279972 extends MivorioActivity {

    /**
     * A value of -1 means no value has been resolved yet; onCreate fills it at most once per
     * instance.
     */
    int adConfigId = -1;

    private int unusedCounter = -1;

    /**
     * While true, the last branch of handleUrl opens every non-web scheme externally. While false,
     * sms and smsto go through launchExternalIntent and the asset and about:blank branches of
     * handleUrl become reachable.
     */
    private boolean handleUnknownSchemes = true;

    WebView webView;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so that a menu created in the middle of
     * a load can still show the progress view.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * URL of the last page that started loading, never about:blank. Refresh, the retry button and
     * the main-page error filter all use it.
     */
    private String currentUrl;
    /**
     * Callback and origin of a geolocation prompt that is waiting on a runtime permission request.
     * onRequestPermissionsResult answers the prompt and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private final static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @SuppressWarnings("unchecked")
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Class clazz = WebView.class;
                Method method = clazz.getMethod(name, (Class[]) null);
                method.invoke(webView, (Object[]) null);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * True between onResume and onPause. showErrorDialog checks it before building its dialog.
     */
    private boolean resumed;

    /**
     * Replaces the refresh item's icon with a progress layout. onPageFinished undoes this by
     * setting the action view back to null.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adConfigId == -1) {
            adConfigId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Custompage279972_activity_title);

        //setup the WebView control
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new InternalChromeClient());

        // The WebView setting is applied only when the flag is set. The chrome client also denies
        // every geolocation prompt while the flag is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new InternalWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Allow both secure and insecure resources to be fetched.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and the wide viewport together. Display
        // controls stay off, so zoom works without on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // don't open downloaded files in our view
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app views this MIME type. If no activity
                // matches, the URL is opened through IntentHelper instead, so another app can take
                // the download.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    //open in browser instead, so user can accept download
                    android.content.Context theContext = webView.getContext();
                    IntentHelper.openUrl(theContext, url);
                }
            }
        });

        // Get the intent that started this activity
        String extraPage = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            // Get the alternate page path from Intent
            extraPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        // Set up the page to load
        if ((extraPage == null) || extraPage.equals("")) {
            if (savedInstanceState != null) {
                //Restore the view state if no intent
                webView.restoreState(savedInstanceState);
            } else {
                //Load the start page, if nothing else to load
                webView.loadUrl(this.getString(R.string.Custompage279972_webview_content));
            }
        } else {
            String startPage = "file:///android_asset/Custompage279972" + extraPage;
            webView.loadUrl(startPage);
        }

        //Find the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Load an ad into the view
        AdLoader.loadAd(this, adLayout, com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used when the intent carries no extra
        // page.
        webView.saveState(outState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept for updateRefreshIcon. If a load began before the menu existed,
        // onPageStarted could not set the progress view, so it is set here.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // currentUrl is loaded in preference to reload(), because after an error the view holds
        // about:blank and reload() would only reload that blank page. reload() is used only when
        // no page has started yet.
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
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
        // The parent screen counts as reachable only when the theme check for "material" passes.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the current activity is paused; may be killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to the WebView's own methods by name, and cookie syncing
        // stops and starts along with them.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Called when the current activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Called when the current activity is stopped.
     * Note: may be killed after this state.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called when the current activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }


    /**
     * React to hardware back button presses
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Web view back key support if applicable, otherwise default behavior
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first, and only an empty history gives the default
        // behaviour. onPageFinished clears history on about:blank, so after an error page Back
        // leaves the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //Find the ad layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Load an ad into the view
        AdLoader.loadAd(this, adLayout, com.mivorio.dev341420.app417183.AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation prompt is handled here; every other result
        // goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            return;
        }

        // Access is granted only if the result array is non-empty and every entry is granted. An
        // empty array, as from an interrupted request, counts as denied. Results [GRANTED, DENIED]
        // give false.
        boolean locationGranted = false;
        if (grantResults.length > 0) {
            locationGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    locationGranted = false;
                    break;
                }
            }
        }
        // The answer is passed to the WebView without being retained. The parked fields are then
        // cleared, so a later result cannot reuse this callback.
        pendingGeoCallback.invoke(pendingGeoOrigin, locationGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private class InternalWebViewClient extends WebViewClient {

        /**
         * Most recent URL that was let through or launched externally. The about:blank branch of
         * handleUrl replays it, and it starts empty.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so after an error swaps in the blank page, currentUrl
            // still names the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Cookies are flushed after every page, including the blank error page.
            CookieSyncManager.getInstance().sync();

            // Loading the blank page wipes the back history, so Back cannot return to the failed
            // page or to the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
                return;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri theUri = Uri.parse(url);

            return handleUrl(view, theUri);
        }

        /**
         * The request-based overload used on newer platforms routes into the same handleUrl logic.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            Uri theUri = request.getUrl();

            return handleUrl(view, theUri);
        }

        /**
         * Returns true when the URL was consumed (launched elsewhere, or dropped after a failure)
         * and false to let the WebView load it. Checks run in order: app links first, then the
         * fixed schemes, then the branches that depend on handleUnknownSchemes.
         */
        private boolean handleUrl(WebView view, Uri theUri) {

            String scheme = theUri.getScheme();
            String url = theUri.toString();

            if (UriChecks.isAppLink(theUri)) {
                if (!IntentHelper.openAppLink(Custompage279972.this, theUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(theUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = theUri.toString();

                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI before conversion. ACTION_DIAL opens the
                // dialer with the number filled in and does not place the call.
                Uri teluri = UriConverter.convert(UriChecks.toDialUri(theUri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, teluri, R.string.dialer_not_available);
                return true;
            }

            // This branch runs only when handleUnknownSchemes is false; otherwise sms and smsto
            // fall through to the generic external branch.
            if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriConverter.convert(theUri, 5432);
                launchExternalIntent(smsUri, scheme);
                return true;
            }

            //Use mailto URI directly to launch composer.
            if ("mailto".equals(scheme)) {
                Uri mailUri = UriConverter.convert(theUri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri geoUri = UriConverter.convert(theUri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(theUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(theUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs return false so the view loads them. Any other URI is converted and opened
            // externally, and a missing handler only shows a toast. On any other exception, the
            // toast names the converted URI if conversion succeeded, in which case lastUrl becomes
            // that URI; otherwise lastUrl becomes the original URL. Every outcome except a web URI
            // returns true.
            if (handleUnknownSchemes) {
                String intentString = null;
                Uri currentUri = null;
                try {
                    if (UriChecks.isWebUri(theUri)) {
                        lastUrl = url;
                        return false;
                    }
                    currentUri = UriConverter.toExternalUri(theUri);
                    intentString = currentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentString);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentString;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isWebUri(theUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(theUri))), Toast.LENGTH_SHORT).show();
                    } else if (currentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(currentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(theUri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // The blank page is loaded by showErrorDialog. If the remembered URL used an
                // external-app scheme, for example "tel:123", it is handed to handleUrl again.
                // Otherwise it is reloaded in the view; at startup lastUrl is empty, so that is
                // what gets loaded.
                Uri lastUri = Uri.parse(lastUrl);
                boolean launchedExternalApp = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    launchedExternalApp = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (launchedExternalApp) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = url;
                //pass URL on to WebView
                return false;
            }
        }

        /**
         * lastUrl is recorded before the launch, so a failed launch still updates it. A toast
         * appears only for a non-zero resource id, and handleUrl returns true whether or not an
         * activity started.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri theUri, int errorStringResource) {
            lastUrl = theUri.toString();

            try {
                Intent intent = new Intent(intentAction, theUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringResource != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * The intent comes from IntentHelper, built from the converted URI and the scheme it came
         * from. Any failure falls back to the generic "no app" toast.
         */
        private boolean launchExternalIntent(Uri theUri, String srcScheme) {
            lastUrl = theUri.toString();
            try {
                Intent i = IntentHelper.createIntent(theUri, srcScheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * The older error callback and the request-based one both lead to showErrorDialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            int errorCode = error.getErrorCode();
            String failingUrl = request.getUrl().toString();

            showErrorDialog(view, failingUrl);
        }

        /**
         * Only a failure of the main page URL is handled, so sub-resource errors are ignored. The
         * blank page is loaded even when no dialog is shown, which happens while the activity is
         * not resumed or is finishing.
         */
        private void showErrorDialog(WebView view, String failingUrl) {
            //Only pay attention to main page error
            if (currentUrl != null && currentUrl.equals(failingUrl)) {

                //Stop page loading
                view.loadUrl("about:blank");

                if (!resumed || Custompage279972.this.isFinishing()) {
                    return;
                }

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279972.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                // Retry reloads currentUrl, which still holds the failed page because
                // onPageStarted skips about:blank.
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                builder.create().show();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private class InternalChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is double the estimated size, so an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is denied and the answer is not retained.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both location permissions must already be held. If either is missing, the prompt is
            // parked and a runtime request follows.
            if (ContextCompat.checkSelfPermission(Custompage279972.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Custompage279972.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the platform says an explanation is due, a dialog shows the rationale
                // first. OK sends the permission request, while Cancel or dismissing the dialog
                // denies the parked origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279972.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279972.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {


                    String rationale = Custompage279972.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage279972.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279972.this);
                    alertBuilder.setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                    alertBuilder.create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage279972.this, locationPermissions, 1);
                }
                return;
            }
            // Both permissions are already held, so the origin is allowed at once without
            // retaining the grant.
            callback.invoke(origin, true, false);
        }
    }

}
