/*
 * Hosts one WebView page inside the app's activity framework. onCreate configures the WebView. It
 * then loads, in order of preference, a bundled asset page named by an intent extra, the saved
 * WebView state, or a URL from a string resource. PageWebViewClient keeps web links in the WebView
 * and sends phone, mail, map, store, video and other non-web links to external apps, while
 * PageChromeClient answers storage-quota and geolocation prompts. The fields pageUrl, pageLoading
 * and resumed are kept current by the page callbacks and lifecycle methods, and they drive the
 * refresh menu item and the connection-error dialog.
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

public class Custompage279973 extends MivorioActivity {

    /**
     * Uses -1 to mean "not yet resolved", so onCreate asks ThemeResolver for a value the first
     * time it runs on a new instance.
     */
    int adStatus = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adStatus == -1) {
            adStatus = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Custompage279973_activity_title);
        // The CookieSyncManager singleton must be created here, before onPause, onResume and
        // onPageFinished call CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(Custompage279973.this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // geolocationEnabled and zoomEnabled are field initializers, so they already hold their
        // values (false and true) when onCreate reads them.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name, so each app that contains this code
        // keeps its WebView databases under its own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop on, so older
        // devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Turns plugins on only above API level ECLAIR_MR1; older releases do not get this call.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
	        webView.getSettings().setPluginState( WebSettings.PluginState.ON);
        
        // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false); 
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Tries to hand each download to an app that can view the URL with its MIME type. If no
	    // activity matches, it falls back to IntentHelper.openUrl with the bare URL.
	    webView.setDownloadListener(new DownloadListener() {
	    	@Override
	    	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setDataAndType(Uri.parse(url), mimetype);
            	try {
            		startActivity(i);
            	} catch (ActivityNotFoundException ex) {
    	    		IntentHelper.openUrl(webView.getContext(), url);
            	}
	    	}
	    });

        String page = "";

        Intent i = getIntent();
        if (i != null) {
            // getStringExtra returns null when the extra is absent, and the check below handles
            // that case.
            page = i.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Custompage279973" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Custompage279973_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Puts the content-placement ad into contentAdLayout. onDelayedAdLoad repeats the same
        // call when the base activity triggers a later load.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage279973_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    WebView webView;
    MenuItem refreshItem;

    /**
     * Holds the URL of the last page that started loading, other than about:blank. Refresh and the
     * error dialog's Retry use it to reload the real page after an error has swapped in the blank
     * page.
     */
    private String pageUrl;
    
    private int pendingRequest = -1;

    /**
     * When true, any non-web scheme that no earlier case matches is converted and opened
     * externally. When false, sms/smsto links go through openExternalUri and about:blank loads
     * replay the last navigated URL.
     */
    private boolean customSchemeHandling = true;

    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so the
     * refresh spinner is shown even when the menu is built after loading began.
     */
    private boolean pageLoading = false;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, and onRequestPermissionsResult only grants access
     * if every entry is granted.
     */
    private final static String [] locationPermissions = new String [] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Holds the WebView callback and origin between the geolocation prompt and the permission
     * result. Both must be non-null for onRequestPermissionsResult to treat a code-1 result as a
     * reply to that prompt.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True between onResume and onPause. handleLoadError checks it so it shows its dialog only
     * while the activity is in the foreground.
     */
    private boolean resumed;

    // Invokes a no-argument WebView method by name, ignoring failures.
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included. Any lookup or
                // invoke failure is swallowed, and the lifecycle call is then skipped.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Reloads pageUrl rather than the current entry, because after a load error the WebView
        // shows about:blank. The item is reported as handled even if webView is null.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                if (pageUrl != null) {
                    webView.loadUrl(pageUrl);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the requestPermissions calls in PageChromeClient. Other codes, or
        // a result with no prompt waiting, go to the base class.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            // We received a response to the requesting of geolocation permissions.
            boolean permissionsResponse = false;
            // An empty grantResults array means the request was interrupted, and it is treated as
            // a denial. Otherwise one denied entry is enough to refuse, so [GRANTED, DENIED]
            // yields false.
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                permissionsResponse = granted;
            }

            // Answers WebView once without letting it remember the decision (third argument
            // false). The pending fields are then cleared so a later result cannot reuse the
            // callback.
            pendingLocationCallback.invoke(pendingLocationOrigin, permissionsResponse, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onDestroy() {
    	// Tears down the WebView before the base class finishes its own teardown.
    	webView.destroy();
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Allows user interface to return to the back (last loaded page)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
        // Back first walks the WebView's own history and only leaves the activity when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, 
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size the page asked for. For example, an estimate of
			// 5,000,000 bytes sets the quota to 10,000,000, ignoring currentQuota and totalQuota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
                // Access is granted straight away only if both fine and coarse location are
                // already held. Otherwise the callback is parked and the answer arrives through
                // onRequestPermissionsResult or the rationale dialog.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279973.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279973.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279973.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Custompage279973.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // Here we explain to the user why we need to ask for permissions.
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK starts the system request, whose result comes back with code
                                // 1. Cancel denies the site directly, without asking the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage279973.this,
                                                locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button is treated the same as
                        // Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Custompage279973.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // We need to request the necessary permission.
                        ActivityCompat.requestPermissions(Custompage279973.this, locationPermissions, 1);
                    }
                }
			} else {
				// With geolocation switched off, every site is refused without prompting.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Records the last URL handled or loaded. It starts as an empty string, and the
		 * about:blank branch of handleUrlOverride uses it to decide what to load or reopen.
		 */
		String lastNavigatedUrl = "";

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			// This overload is called on API 24 and later with a request object, and the older
			// String overload covers earlier releases. Both funnel into handleUrlOverride.
			return handleUrlOverride(view, req.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked: it returns true without loading anything, after
			// recording the URL.
			if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
			} else {
                lastNavigatedUrl = url;
				return true;
			}
		}

        /**
         * Returning true keeps the WebView from loading the URI; returning false lets it load. The
         * order of checks matters: app links come first, then tel (always dialed), sms/smsto (only
         * when customSchemeHandling is off), mailto, geo, market and vnd.youtube. Any remaining
         * URI goes to either the custom-scheme branch or the plain branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String urlScheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecks.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage279973.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastNavigatedUrl = uri.toString();
                return true;
            } else if ("tel".equals(urlScheme)) {
                // tel links are first turned into a dial URI and then converted. They open the
                // dialer with ACTION_DIAL, so the user still has to confirm the call.
                Uri fixedUri = UriConverter.convert(UriChecks.toDialUri(uri), 5432);
                startIntentOrToast(Intent.ACTION_DIAL, fixedUri, R.string.dialer_not_available);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                Uri fixedUri = UriConverter.convert(uri, 5432);
                openExternalUri(fixedUri, urlScheme);
                return true;
            } else if ("mailto".equals(urlScheme)) {
                Uri fixedUri = UriConverter.convert(uri, 5418);
                startIntentOrToast(Intent.ACTION_VIEW, fixedUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(urlScheme)) {
                Uri fixedUri = UriConverter.convert(uri, 5418);
                startIntentOrToast(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(urlScheme)) {
                Uri fixedUri = UriConverter.convert(uri, 5432);
                startIntentOrToast(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(urlScheme)) {
                Uri fixedUri = UriConverter.convert(uri, 5383);
                startIntentOrToast(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (customSchemeHandling) {
                // Try to find a supported URI scheme or open in browser...
                Uri fixedUri = null;
                try {
                    // Web URIs stay in the WebView (return false). Anything else is converted to
                    // an external URI and handed to another app.
                    if (UriChecks.isWebUri(uri)) {
                        lastNavigatedUrl = url;
                        return false;
                    }

                    fixedUri = UriConverter.toExternalUri(uri);
                    // url is reassigned here, so the later lastNavigatedUrl assignments record the
                    // converted URI, not the original.
                    url = fixedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastNavigatedUrl = url;
                    return true;
                } catch (Exception ex) {
                    if (UriChecks.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(fixedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastNavigatedUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                }

                lastNavigatedUrl = url;
                return true;
            } else {
                // Lets this internal asset URL load normally.
                if ("file:///android_asset/webkit/".equals(url)) return false;
                // An about:blank load replays the last navigation instead of showing a blank page.
                // If that last URL used one of the listed non-web schemes, it is sent back through
                // handleUrlOverride to reopen the external app; otherwise it is loaded again in
                // the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastNavigatedUrl);
                    boolean protectedWebView = lastUri != null;
                    if (protectedWebView) {
                        String sch = lastUri.getScheme();
                        protectedWebView =
                                "mivorio".equals(sch) ||
                                        "tel".equals(sch) ||
                                        "mailto".equals(sch) ||
                                        "geo".equals(sch) ||
                                        "market".equals(sch) ||
                                        "vnd.youtube".equals(sch) ||
                                        "sms".equals(sch) ||
                                        "smsto".equals(sch);
                    }

                    if (protectedWebView) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastNavigatedUrl);
                        return true;
                    }
                } else {
                    lastNavigatedUrl = url;
                    return false;
                }
            }
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
			// On API 24 and later, the failing request's URL is passed on, the same as failingUrl
			// in the older overload.
			error.getErrorCode();
			handleLoadError(view, req.getUrl().toString());
		}

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the main page (its URL equals pageUrl) counts. Failed
            // sub-resources with other URLs are ignored. The broken page is replaced by
            // about:blank even if no dialog can be shown.
            if (pageUrl != null && pageUrl.equals(url)) {
                view.loadUrl("about:blank");
                // Skips the dialog when the activity is paused or finishing, so no dialog is
                // opened over an activity that is not in the foreground.
                if (!resumed || isFinishing()) return;
                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage279973.this);
                dlgBuilder.setTitle("No Internet connection");
                dlgBuilder.setMessage("Please check your connection and try again.");

                dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry reloads pageUrl. It still names the failed page, because
                        // onPageStarted does not overwrite it for about:blank.
                        if (pageUrl != null) {
                            view.loadUrl(pageUrl);
                        }
                    }
                });

                dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                android.support.v7.app.AlertDialog dialog = dlgBuilder.create();
                dialog.show();
            }
        }

        @Override
		public void onLoadResource(WebView view, final String url) {
		}
		
        /**
         * Records the URI as the last navigation before launching. Any exception from
         * startActivity shows the error string unless error is 0, and the method returns false.
         */
        private boolean startIntentOrToast(String action, Uri uri, int error) {
            lastNavigatedUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (error != 0) {
                    Toast.makeText(getApplicationContext(),
                            error, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Works like startIntentOrToast, but IntentHelper builds the intent from the scheme, and
         * failure always shows the generic message.
         */
        private boolean openExternalUri(Uri uri, String urlScheme)
        {
            lastNavigatedUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, urlScheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
		@Override
		public void onPageFinished(WebView view, final String url) {
			pageLoading = false;
            // Clears the spinner that showRefreshing set when the load started.
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// Clearing history after the error placeholder finishes loading keeps Back from
			// landing on about:blank.
			if (url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			// about:blank is excluded so the error placeholder never replaces the page that Retry
			// and Refresh should reload.
			if (!url.equals("about:blank")) pageUrl = url;
			pageLoading = true;
            showRefreshing();
		}
	}

    protected final void showRefreshing() {
        // Replaces the refresh icon with the refresh_progress layout. This has no effect until
        // onCreateOptionsMenu has set refreshItem.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate restores from, when no
		// page extra is present.
		webView.saveState(outState);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If the menu is built while a page is already loading, onPageStarted has already run with
        // no item to update, so the spinner is shown here instead.
        if (pageLoading) showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing. Clearing resumed keeps
        // load errors from opening a dialog while the activity is paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reverses each step of onPause, so the WebView, cookie syncing and the dialog guard are
        // active again while the activity is in the foreground.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
	
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
}
