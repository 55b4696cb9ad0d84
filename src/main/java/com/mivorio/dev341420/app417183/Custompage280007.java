/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a configured
 * start URL. Link clicks go through handleUrl, which hands special schemes such as tel, mailto,
 * geo, market, vnd.youtube, app links and, when the flag is off, sms to other apps, and decides
 * which URLs the WebView loads itself. PageViewClient tracks currentUrl and the loading flag,
 * which drive the refresh item's spinner and the Retry and refresh actions, and it swaps a failed
 * page for about:blank. PageChromeClient answers geolocation prompts and parks the WebView's
 * callback until onRequestPermissionsResult answers it under request code 1. Lifecycle methods
 * forward pause and resume to the WebView and to cookie syncing, and save and restore its back
 * list.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Custompage280007 extends MivorioActivity {

  /**
   * Looked up from the layout in onCreate; onKeyDown, onDestroy and onSaveInstanceState use it
   * without a null check, so they rely on onCreate having run.
   */
  WebView webView;
  /**
   * Last non-blank URL a page started loading. Retry and refresh reload it, and
   * showConnectionError ignores errors for any other URL.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the connection error dialog is only shown while it is true.
   */
  private boolean resumed;
  /**
   * -1 means not yet resolved; onCreate fills it once from ThemeResolver.
   */
  int contentAdType = -1;
  /**
   * Null until onCreateOptionsMenu runs, which is why every spinner update checks it first.
   */
  MenuItem refreshItem;
  private int defaultState = -1;
  /**
   * When true, handleUrl sends every URI not caught by the earlier scheme checks, and not a web
   * URI, to an external app. When false, sms and smsto go out through startExternalIntent and
   * about:blank replays lastUrl.
   */
  private boolean handleSchemesInternally = true;
  /**
   * Set when a page starts and cleared when it finishes, so a menu built in the middle of a load
   * can still show the spinner.
   */
  private boolean loading = false;
  /**
   * Static, so all instances share it; it is read only by isParentReachable.
   */
  private static ThemeChecker helper = new ThemeChecker();
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling in
   * PageChromeClient; when false, every prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives five zoom and viewport settings together in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Fine and coarse location are always requested together, with request code 1.
   */
  private static String[] LOCATION_PERMISSIONS = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Holds the WebView's geolocation callback while a permission dialog is open. Only one prompt is
   * parked at a time, and a newer prompt replaces the stored pair.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Calls a public no-argument WebView method by name through reflection. A null webView, a
   * missing or inaccessible method, or an exception thrown inside it all end silently.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null)
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        //method not available and can be ignored
      } catch (IllegalAccessException e) {
        //method not accessible and can be ignored
      } catch (InvocationTargetException e) {
        //exception in base method
      }
  }

  private final class PageViewClient extends WebViewClient {

    /**
     * Last URL that handleUrl dealt with; an about:blank navigation uses its scheme to decide
     * whether to relaunch it externally or reload it.
     */
    String lastUrl = "";

    /**
     * Acts only when the failing URL is the page in currentUrl, so failed subresources or older
     * pages are ignored. It loads about:blank to hide the error page, and onPageFinished then
     * clears history. The dialog appears only while the activity is resumed and not finishing.
     */
    private void showConnectionError(final WebView view, String url) {
      if(currentUrl == null || !currentUrl.equals(url)) return;
      view.loadUrl("about:blank");
      if (resumed && !isFinishing()) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage280007.this);

        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // currentUrl never holds about:blank, so Retry requests the failed page again rather
            // than the blank one.
            if (currentUrl != null) view.loadUrl(currentUrl);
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

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      // Flushes cookies to storage after every finished page; onCreate must have created the
      // CookieSyncManager first.
      CookieSyncManager.getInstance().sync();
      // clearHistory drops the back list behind the blank error page, so the back key in onKeyDown
      // falls through to the activity instead of returning to the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Skipping about:blank keeps the blank page that showConnectionError loads from overwriting
      // the URL that Retry needs.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      animateRefresh();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Deprecated in API 23. Equivalent new method improves on error reporting.
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // New in API 23. See deprecated method for backwards compatibility.
      error.getErrorCode();
      // The request URL is compared with currentUrl inside showConnectionError, so only a failure
      // of the main page opens the dialog.
      showConnectionError(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is swallowed: returning true stops the WebView from loading anything,
      // and lastUrl records the empty value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      // Deprecated in API 24. Equivalent new method improves on URL handling.
      return handleUrl(view, Uri.parse(url));
    }

    /**
     * Records the URI in lastUrl before trying, so a later about:blank can replay it. Any
     * exception from startActivity becomes a toast unless messageResId is 0. handleUrl returns
     * true either way, so the WebView never loads these schemes itself.
     */
    private boolean startActivityForUri(String action, Uri uri, int messageResId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (messageResId != 0) {
          Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    /**
     * The intent comes from IntentHelper.createIntent using the URI and its scheme; any failure
     * shows the generic no-app toast and returns false.
     */
    private boolean startExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Gets called before processing url loads.
     * Starts external activities for special schemes.
     * <p/>
     * Returns true if the url was handled here and the WebView should not load it,
     * or false if the WebView should load it.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      // Checks run in a fixed order: app links, tel, sms and smsto only when
      // handleSchemesInternally is false, then mailto, geo, market and vnd.youtube. Each match
      // returns true, so the first match wins and the WebView does not load the URI.
      String scheme = uri.getScheme();
      String url = uri.toString();
      if (UriChecks.isAppLink(uri)) {
        // A failed app-link launch only shows a toast; the link still counts as handled, so it is
        // never loaded in the WebView.
        if (!IntentHelper.openAppLink(Custompage280007.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        //check if it is a phone number and convert to proper uri
        String phoneNumber = UriChecks.getPhoneNumber(uri);
        // The number is pulled out and rebuilt through UriConverter before ACTION_DIAL, which
        // opens the dialer with the number filled in rather than placing the call.
        Uri telUri = UriConverter.convert(phoneNumber, 5432);
        startActivityForUri(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
        return true;
      } else if (!handleSchemesInternally) {
        // With handleSchemesInternally true, sms and smsto skip this check and reach the
        // external-browser block further down instead.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
          Uri smsUri = UriConverter.convert(uri, 5432);
          startExternalIntent(smsUri, scheme);
          return true;
        }
      }

      //check if it is an email uri
      if ("mailto".equals(scheme)) {
        Uri mailtoUri = UriConverter.convert(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
        return true;
      }
      //check if it is a location uri
      if ("geo".equals(scheme)) {
        Uri geoUri = UriConverter.convert(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
        return true;
      }
      //check if it is a market uri
      if ("market".equals(scheme)) {
        Uri marketUri = UriConverter.convert(uri, 5432);
        startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        Uri marketUri = UriConverter.convert(uri, 5383);
        startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_url);
        return true;
      }

      // With handleSchemesInternally set, every uri not caught above goes to an external browser
      // and is never loaded here, except those UriChecks reports as web URIs, which the WebView
      // loads.
      if (handleSchemesInternally) {
        Uri browserUri = null;
        String urlString = null;
        try {
          // Only here does the internal mode return false, so the WebView loads the page; lastUrl
          // keeps the original string.
          if (UriChecks.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          // Non-web URIs are converted and opened outside the app. A missing handler only shows a
          // toast, and the result is still true.
          browserUri = UriConverter.toExternalUri(uri);
          urlString = browserUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), urlString);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = urlString;
          return true;
        } catch (Exception e) {
          // fall through to the error message below
        }
        // Reached only when isWebUri, toExternalUri or openUrl threw something other than
        // ActivityNotFoundException; browserUri may still be null at this point.
        Context context = getApplicationContext();
        if (UriChecks.isWebUri(uri)) {
          Toast.makeText(context, getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
        } else {
          // A non-null browserUri means the conversion succeeded but opening failed, so the toast
          // shows the converted address and lastUrl takes that string.
          if (browserUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
            lastUrl = urlString;
            return true;
          }
          Toast.makeText(context, getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url;
        return true;
      } else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean intercepted = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          if ("mivorio".equals(lastScheme)
                  || "tel".equals(lastScheme)
                  || "mailto".equals(lastScheme)
                  || "geo".equals(lastScheme)
                  || "market".equals(lastScheme)
                  || "vnd.youtube".equals(lastScheme)
                  || "sms".equals(lastScheme) || "smsto".equals(lastScheme)
                  ) {
            intercepted = true;
          }
        }
        if (intercepted) {
          // lastUri is not about:blank, so this nested call cannot come back into this branch.
          handleUrl(view, lastUri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }

      }
      // Only when handleSchemesInternally is false: any other URL is recorded and loaded by the
      // WebView.
      lastUrl = url;
      return false;
    }

  }

  private final class PageChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size; an estimate of 5 MB yields a quota of 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if(geolocationEnabled) {
        // Allows only when both fine and coarse location are granted. The false third argument
        // tells the WebView not to keep the answer, so later pages prompt again.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280007.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage280007.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Permission is granted. Invoke the callback.
          callback.invoke(origin, true, false);
        } else {
          // Store the parameters for a future permission check.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // If neither permission needs a rationale, the system dialog is shown straight away;
          // otherwise an explanation dialog comes first.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage280007.this,
                  Manifest.permission.ACCESS_FINE_LOCATION)
                  && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage280007.this,
                  Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Launch a system permission request.
            ActivityCompat.requestPermissions(Custompage280007.this,
                    LOCATION_PERMISSIONS,
                    1);
          } else {
            // OK in the explanation dialog opens the system request; Cancel or dismissing it
            // denies the parked callback at once.
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                            // Show system permission request.
                            ActivityCompat.requestPermissions(Custompage280007.this,
                                    LOCATION_PERMISSIONS,
                                    1);
                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        }
                      }
                    };

            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                      }
                    };

            new android.support.v7.app.AlertDialog.Builder(Custompage280007.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Swaps the refresh item's view for a progress layout; onPageFinished sets it back to null.
   */
  protected final void animateRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Custompage280007_activity_title);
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
    // Whether the parent can be reached depends on ThemeChecker's check with the "material"
    // argument.
    return helper.check(this,"material");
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
    // Resolved only on first creation of this instance, while the field still holds -1.
    if (contentAdType == -1) {
      contentAdType = ThemeResolver.resolve(this);
    }

    setToolbarTitle(R.string.Custompage280007_activity_title);

    // Must run before the getInstance calls in onPageFinished, onPause and onResume.
    CookieSyncManager.createInstance(Custompage280007.this);
    webView = (WebView) findViewById(R.id.webView1);
    // Both clients are set before any loadUrl, so the first navigation and any error already go
    // through them.
    webView.setWebChromeClient(new PageChromeClient());
    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new PageViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Web database files go under the app's own databases directory, built from its package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
      // accepted for this WebView.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // Enable plugins
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Built-in zoom still follows zoomEnabled, but the on-screen controls are always hidden,
    // leaving pinch gestures.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // A download first tries a VIEW intent with the URL and its MIME type; if no app accepts it,
    // the URL goes to IntentHelper.openUrl instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException ex) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });


    String page = "";
    Intent intent = getIntent();
    if (intent != null)
      page = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
    if (page != null && !page.equals("")) {
      String path = "file:///android_asset/Custompage280007" + page;
      webView.loadUrl(path);
    } else {
      // A saved back list is restored only when no page extra was given, so an explicit page
      // always wins.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Custompage280007_webview_content));
      }
    }

    // onDelayedAdLoad repeats this same call into the same layout.
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);

    // A page that began loading before the menu existed gets its spinner here.
    if (loading) {
      animateRefresh();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
  protected void onDestroy() {
    // The WebView is destroyed before the activity's own teardown.
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key first walks the WebView's history; only when there is nothing to go back to
    // does the activity handle it.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == R.id.refresh) {
      if (webView != null) {
        // Loading currentUrl, instead of reload, requests the failed page again after an error
        // rather than the about:blank shown in its place.
        if (currentUrl != null) webView.loadUrl(currentUrl);
        else webView.reload();
      }
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView through reflection and stops cookie syncing; clearing resumed then stops
    // error dialogs from showing.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Only request code 1 with a parked callback and origin is handled here; everything else goes
    // to the base class.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Granted only if there are results and all of them are granted.
    boolean granted = grantResults.length > 0;
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }

    // The answer is not retained. Clearing both fields afterwards keeps a later result from
    // answering the same prompt twice.
    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes the WebView and cookie syncing; setting resumed lets connection error dialogs appear
    // again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView's back list goes into the same bundle that onCreate restores when no page extra
    // is present.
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
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    setContentView(R.layout.webview_main);
  }

}
