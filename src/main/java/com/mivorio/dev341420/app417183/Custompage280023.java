/*
 * Shows one page in a WebView inside a toolbar activity. The page comes from an asset path named
 * by an intent extra, from saved WebView state, or from a URL held in a string resource. An inner
 * WebViewClient decides each navigation: web links load in the WebView, while tel, mail, map,
 * store, video, sms and app links go to other activities as intents, and load errors blank the
 * page and offer a retry dialog. An inner WebChromeClient answers geolocation prompts, keeping the
 * callback and origin in fields until onRequestPermissionsResult answers them. The fields
 * currentUrl, loading and resumed tie the page callbacks to the refresh menu item and to the error
 * dialog.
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

public class Custompage280023 extends MivorioActivity
{
    /**
     * Assigned from the layout in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it
     * without a null check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why showRefreshProgress and onPageFinished
     * check it before changing its action view.
     */
    MenuItem refreshItem = null;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int activityIndex = -1;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ThemeChecker mivorioHelper = new MivorioActivity.ThemeChecker();
    /**
     * Last URL reported by onPageStarted other than about:blank; refresh and the retry button
     * reload it, and showNoConnectionDialog compares a failing URL against it.
     */
    private String currentUrl;
    /**
     * True from onResume until onPause; the no-connection dialog is shown only while this is true.
     */
    private boolean resumed;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int pendingRequestCode = -1;
    /**
     * When true, sms and smsto links fall through to the generic external-link branch of
     * handleUrlOverride; when false they get their own intent branch, and the about:blank and
     * asset branches become reachable.
     */
    private boolean handleSchemeLinks = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restore the
     * spinner if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Gates two things: onCreate turns on WebView geolocation only when this is true, and the
     * geolocation prompt is denied outright when it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set when a location permission request is started; onRequestPermissionsResult or the
     * rationale dialog answers it, and the permissions result clears it along with the origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // invoke a WebView method by name through reflection, ignoring any failure
    private void invokeWebViewMethod(String methodName)
    {
        // Looks up a public method taking no arguments, so only such names work; the callers pass
        // "onPause" and "onResume".
        if (webView != null)
        {
            try
            {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            }
            catch (NoSuchMethodException nsme)
            {
            }
            catch (IllegalAccessException nsme)
            {
            }
            catch (InvocationTargetException nsme)
            {
            }
        }
    }

    private final class CustomWebViewClient extends WebViewClient
    {
        /**
         * Last URL this client launched, let through or was asked to load; the about:blank branch
         * of handleUrlOverride reads it back to repeat that navigation.
         */
        String lastLoadedUrl = "";

        // showNoConnectionDialog - Shows a no Internet connection dialog
        private void showNoConnectionDialog(final WebView view, String url)
        {
            // only display a dialog if the url that failed to load is the same as the
            // current url, if not this probably isnt the right time to display a dialog
            if ((currentUrl != null && currentUrl.equals(url)))
            {
                // clear the page that failed to load
                view.loadUrl("about:blank");

                // display the dialog if the activity is currently active
                if (resumed && !isFinishing())
                {
                    // display an AlertDialog to offer retry/cancel options
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280023.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // reload the current url
                            if (currentUrl != null)
                            {
                                // Reads currentUrl when the button is pressed, not when the dialog
                                // was built, so a page started in between is the one reloaded.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastLoadedUrl before trying, so the about:blank branch can see its
         * scheme even if the launch fails. Any exception from building or starting the intent
         * becomes a toast and a false result.
         */
        private boolean launchIntentForUri(Uri linkUri, String scheme)
        {
            boolean result = false;

            lastLoadedUrl = linkUri.toString();
            try
            {
                Intent theIntent = IntentHelper.createIntent(linkUri, scheme);
                startActivity(theIntent);
                result = true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Like launchIntentForUri but with a plain Intent for the given action; a fallbackResId of
         * 0 suppresses the toast when no activity accepts the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri linkUri, int fallbackResId)
        {
            boolean result = false;

            lastLoadedUrl = linkUri.toString();
            try
            {
                Intent intent = new Intent(action, linkUri);
                startActivity(intent);
                result = true;
            }
            catch (Exception ex)
            {
                if (fallbackResId != 0)
                {
                    Toast.makeText(getApplicationContext(), fallbackResId,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Returns true when the link is consumed here and the WebView must not load it, false to
         * let the WebView load it. Branches are tried in order and the first match wins; for
         * example "tel:123" goes to the dial branch and returns true even when no dialer exists.
         */
        private boolean handleUrlOverride(WebView view, Uri linkUri)
        {
            boolean result = false;
            String scheme = linkUri.getScheme();
            String linkString = linkUri.toString();

            // we handle any mivorio:// scheme here
            if (UriChecks.isAppLink(linkUri))
            {
            	// openAppLink reports whether it is showing a dialog; the failure toast appears
            	// only when it is not.
            	boolean showingDialog = IntentHelper.openAppLink(Custompage280023.this, linkUri);
            	
            	if (!showingDialog)
            	{
            		Toast.makeText(getApplicationContext(),
            			getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(linkUri)),
            			Toast.LENGTH_SHORT).show();
            	}

                // record the last handled url
                lastLoadedUrl = linkUri.toString();

                result = true;
            }
            else if ("tel".equals(scheme))
            {
                // The tel URI is rewritten by UriChecks.toDialUri and then UriConverter.convert
                // before the dial intent is built.
                launchIntentWithFallback("android.intent.action.DIAL",
                        UriConverter.convert(UriChecks.toDialUri(linkUri), 5432),
                        R.string.dialer_not_available
                );
                result = true;
            }
            else if (!handleSchemeLinks && ("sms".equals(scheme)
                    || "smsto".equals(scheme)))
            {
                launchIntentForUri(UriConverter.convert(linkUri, 5432), scheme);
                result = true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntentWithFallback("android.intent.action.VIEW",
                        UriConverter.convert(linkUri, 5418),
                        R.string.no_email_clients_configured);
                result = true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(linkUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                result = true;
            }
            else if ("market".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(linkUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                result = true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        UriConverter.convert(linkUri, 5383),
                        R.string.no_app_found_to_open_url);
                result = true;
            }
            else if (handleSchemeLinks)
            {
                // Declared outside the try so the catch can tell whether conversion had already
                // produced a URI.
                Uri fixedUri = null;
                try
                {
                    if (UriChecks.isWebUri(linkUri))
                    {
                        lastLoadedUrl = linkString;
                        // Hands the link back to the WebView, recording it but skipping the
                        // external launch.
                        return false;
                    }
                    else
                    {
                        // use the UriConverter to fixup the URI
                        fixedUri = UriConverter.toExternalUri(linkUri);
                        linkString = fixedUri.toString();
                    }

                    // open the link outside the WebView
                    try
                    {
                        // ActivityNotFoundException is handled here with a toast; any other
                        // exception thrown while opening reaches the outer catch.
                        IntentHelper.openUrl(view.getContext(),
                                linkString);
                    }
                    catch (ActivityNotFoundException anfEx)
                    {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastLoadedUrl = linkString;
                    result = true;
                }
                catch (Exception ex)
                {
                    // The toast text depends on how far the try got: a web URI uses its formatted
                    // display URL, a converted URI uses its own display URL, and otherwise the
                    // original link's display URL is used.
                    String failedUrl = null;
                    if (UriChecks.isWebUri(linkUri))
                        failedUrl = getString(R.string.failed_to_open_url,
                                UriChecks.formatForDisplay(
                                        UriChecks.getDisplayUrl(linkUri)));
                    else if (fixedUri != null)
                    {
                        failedUrl = getString(R.string.failed_to_open_url,
                                UriChecks.getDisplayUrl(fixedUri));
                        Toast.makeText(getApplicationContext(),
                                failedUrl,
                                Toast.LENGTH_SHORT)
                                .show();
                        lastLoadedUrl = linkString;
                        return true;
                    }
                    else
                        failedUrl = getString(R.string.failed_to_open_url,
                                UriChecks.getDisplayUrl(linkUri));
                    Toast.makeText(getApplicationContext(),
                            failedUrl,
                            Toast.LENGTH_SHORT)
                            .show();
                    lastLoadedUrl = linkString;
                    result = true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(linkString))
            {
                result = false;
            }
            else
            {
                // can we handle this?
                if ("about:blank".equalsIgnoreCase(linkString))
                {

                    Uri lastHandledLinkUri = Uri.parse(lastLoadedUrl);
                    if (lastHandledLinkUri != null)
                    {
                        String lastHandledScheme = lastHandledLinkUri.getScheme();
                        boolean handleScheme = ("mivorio".equals(lastHandledScheme)
                                || "tel".equals(lastHandledScheme)
                                || "mailto".equals(lastHandledScheme)
                                || "geo".equals(lastHandledScheme)
                                || "market".equals(lastHandledScheme)
                                || "vnd.youtube".equals(lastHandledScheme)
                                || "sms".equals(lastHandledScheme)
                                || "smsto".equals(lastHandledScheme));

                        result = handleScheme;
                    }

                    // if we handled this then we need to reload the url we failed to handle
                    if (result && lastHandledLinkUri != null)
                    {
                        handleUrlOverride(view, lastHandledLinkUri);
                        result = true;
                    }
                    else
                    {
                        view.loadUrl(lastLoadedUrl);
                        result = true;
                    }
                }
                else
                {
                    // Any other URL is remembered and left to the WebView.
                    lastLoadedUrl = linkString;
                    result = false;
                }
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag and puts back the plain refresh icon that
            // showRefreshProgress replaced, then syncs cookies to storage.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                // Once the blank page left by an error has loaded, the history is cleared, so
                // onKeyDown's canGoBack check passes later back presses to the activity.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that, after an error blanks the view, currentUrl still
            // names the real page for retry and refresh.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older callback, called for every error code; the dialog logic itself filters by URL.
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            // This overload also reports failing subresources, but showNoConnectionDialog acts
            // only when the URL equals currentUrl, so only main-page failures blank the view.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // allow the web view to default behaviour
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Both overrides send their links to handleUrlOverride, so the routing rules are the
            // same whichever overload the platform calls.
            Uri linkUri = request.getUrl();
            return handleUrlOverride(view, linkUri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String linkUrl)
        {
            // A null or empty URL is recorded and consumed, so the WebView loads nothing for it.
            if (linkUrl != null && !linkUrl.equals(""))
            {
                Uri linkUri = Uri.parse(linkUrl);
                return handleUrlOverride(view, linkUri);
            }
            else
            {
                lastLoadedUrl = linkUrl;
                return true;
            }
        }
    }

    private final class CustomWebChromeClient extends WebChromeClient
    {
        // grow the database quota to twice the estimated size
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // For example, an estimated size of 5,000,000 bytes sets the quota to 10,000,000; the
            // current and total quotas are not consulted.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Allowed at once only when both fine and coarse location are granted; otherwise the
            // callback waits in the fields while permission is requested, after a rationale dialog
            // if the system asks for one. The retain argument is always false, so the origin is
            // asked again next time.
            if (geolocationEnabled)
            {
                boolean canAccessFineLocation = ContextCompat.checkSelfPermission(Custompage280023.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean canAccessCoarseLocation = ContextCompat.checkSelfPermission(Custompage280023.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (canAccessFineLocation && canAccessCoarseLocation)
                {
                    // both permissions already granted
                    callback.invoke(origin, true, false);
                }
                else
                {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage280023.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage280023.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!shouldShowRationale)
                    {
                        ActivityCompat.requestPermissions(Custompage280023.this, locationPermissions, 1);
                    }
                    else
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // OK and Cancel share this listener, so the button id decides
                                // between requesting the permissions and denying the origin.
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage280023.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelClick = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // Dismissing the dialog without a button also denies the waiting
                                // origin, so the page is not left without an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder permissionsDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage280023.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, okClick)
                                .setNegativeButton(android.R.string.cancel, okClick)
                                .setOnCancelListener(cancelClick);
                        permissionsDialogBuilder.create().show();
                    }
                }
            }
            else
            {
                // callback needed to invoke for this to work
                callback.invoke(origin, false, false);
            }
        }

    }

    // onRequestPermissionsResult - permissions callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a waiting callback is handled here. Location is granted only if
        // every result is PERMISSION_GRANTED; an empty results array, as from an interrupted
        // request, counts as denied.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            boolean granted = false;
            if (grantResults.length > 0)
            {
                granted = true;
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared after answering, so a later result cannot invoke the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage280023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout; onPageFinished restores it by
     * setting the action view back to null.
     */
    protected final void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent can be reached is decided by the shared ThemeChecker with the
        // "material" argument.
        return mivorioHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Resolved at most once per instance, before the title and the WebView are set up.
        if (activityIndex == -1)
        {
            activityIndex = ThemeResolver.resolve(this);
        }

        int pageTitleResourceId = R.string.Custompage280023_activity_title;
        setToolbarTitle(pageTitleResourceId);

        // now wire up to any WebView
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        CustomWebChromeClient cwc = new CustomWebChromeClient();
        webView.setWebChromeClient(cwc);
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // The client is set before any loadUrl below, so even the first page goes through
        // shouldOverrideUrlLoading and the error handling.
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage lives under this app's own databases directory, built from the package
        // name.
        webView.getSettings()
                .setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // mixed content fix
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }

        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are hidden even when zooming is enabled, so zooming is by gesture
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // attempt to capture downloads and spawn Intents for them
        webView.setDownloadListener(new DownloadListener()
        {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Downloads are offered to any activity that views this URL and MIME type; if none
                // exists, IntentHelper.openUrl opens the URL instead.
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(downloadIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals(""))
        {
            String urlString = "file:///android_asset/Custompage280023" + navigationPage;
            webView.loadUrl(urlString);
        }
        else
        {

            if (savedInstanceState != null)
            {
                // restore the WebView state
                webView.restoreState(savedInstanceState);

            }
            else
            {
                webView.loadUrl(getString(R.string.Custompage280023_webview_content));
            }
        }

        LinearLayout adcontainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container from the layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, adcontainer, AdConfig.AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has started loading, so the spinner is restored here
        // from the loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adcontainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the content ad load with the same container and placement as onCreate.
        AdLoader.loadAd(this, adcontainer, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is destroyed before the base class finishes its own teardown.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first and reaches the activity only when the WebView
        // has nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // reload the current url, or the WebView's page if there is none
                if (webView != null)
                {
                    // Loading currentUrl instead of calling reload means that, after an error has
                    // blanked the view, refresh fetches the real page rather than about:blank.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync happen before resumed is cleared, which
        // stops error dialogs from appearing while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Mirrors onPause: the WebView resumes and cookie sync restarts before resumed allows
        // dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate restores this saved WebView state only when no navigation extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the webView1 and contentAdLayout views that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
