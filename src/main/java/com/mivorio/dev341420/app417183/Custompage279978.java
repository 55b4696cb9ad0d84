/*
 * Shows one web page in a WebView inside the app's activity base class. The page comes from a
 * bundled asset named in the launching intent, from saved state, or from a URL string resource.
 * Lifecycle callbacks set up, pause, resume and destroy the view. ChromeClient answers geolocation
 * prompts and storage quota requests. PageViewClient decides for each navigation whether the
 * WebView loads it or another app gets it through an intent, and it drives the refresh spinner.
 * When the main page fails to load, it swaps in a blank page and offers a retry dialog. The
 * activity and both clients share pageUrl, loading and resumed, and the pending
 * geoCallback/geoOrigin pair links a prompt in ChromeClient to onRequestPermissionsResult.
 */
package com.mivorio.dev341420.app417183;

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

public class Custompage279978 extends MivorioActivity {
  /**
   * -1 means "not yet resolved"; onCreate fills it from ThemeResolver once, and a value already
   * set is kept.
   */
  int menuVariant = -1;
  /**
   * Both location permissions are requested together under request code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  private static MivorioActivity.ThemeChecker parentNavigationHelper = new MivorioActivity.ThemeChecker();
  WebView webView;
  private String pageUrl;
  private int pendingIndex = -1;
  /**
   * When true, any non-web scheme not matched earlier in shouldOverrideUri is handed to another
   * app; when false, sms/smsto go through launchIntentFor and the blank-page branches become
   * reachable.
   */
  private boolean handleExternalSchemes = true;
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Pending geolocation answer: ChromeClient stores the callback and origin while a permission
   * request is outstanding, and they are answered and cleared in onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * True only between onResume and onPause; handleLoadError shows its dialog only while this is
   * set.
   */
  private boolean resumed;
  MenuItem refreshItem;

  /**
   * Replaces the refresh menu item with a progress layout; onPageFinished restores it by setting a
   * null action view. It does nothing until onCreateOptionsMenu has stored the item.
   */
  protected final void startRefreshAnimation() {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isParentReachable() {
    return parentNavigationHelper.check(this, "material");
  }

  protected void setContentView() {
    this.setContentView(R.layout.webview_main);
  }

  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Request code 1 is the one ChromeClient uses for location. The stored geolocation callback is
   * answered once and then cleared. Access is granted only if every result is
   * PERMISSION_GRANTED. An empty result array counts as a denial.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // A code-1 result with no stored prompt is passed to the superclass unchanged.
        if (this.geoCallback != null && this.geoOrigin != null) {
          boolean granted = true;
          if (grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            // The loop stops at the first non-granted entry; for example, [GRANTED, DENIED] stops
            // at index 1 and answers false, while [GRANTED, GRANTED] runs past the end and answers
            // true.
            while (true) {
              if (index >= count) {
                this.geoCallback.invoke(this.geoOrigin, granted, false);
                this.geoCallback = null;
                this.geoOrigin = null;
                break;
              }

              int result = grantResults[index];
              if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                this.geoCallback.invoke(this.geoOrigin, granted, false);
                this.geoCallback = null;
                this.geoOrigin = null;
                break;
              }

              ++index;
            }
          } else {
            this.geoCallback.invoke(this.geoOrigin, false, false);
            this.geoCallback = null;
            this.geoOrigin = null;
          }
        } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Calls a public no-argument WebView method looked up by name; a missing method or a failed call
   * is silently ignored, so the lifecycle hooks below never throw from here.
   */
  private void invokeWebViewMethod(String name) {
    if (this.webView != null)
      try {
        Method method = WebView.class.getMethod(name, new Class[0]);
        method.invoke(this.webView, new Object[0]);
      } catch (NoSuchMethodException e) {
        ;
      } catch (IllegalAccessException e) {
        ;
      } catch (InvocationTargetException e) {
        ;
      }
  }

  /**
   * Fills the same content ad container that onCreate fills at the end of setup.
   */
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Custompage279978_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected void onStart() {
    super.onStart();
  }

  protected void onStop() {
    super.onStop();
  }

  protected void onDestroy() {
    // The WebView is released before the superclass tears down the activity.
    webView.destroy();
    super.onDestroy();
  }

  protected void onResume() {
    super.onResume();
    this.invokeWebViewMethod("onResume");
    // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  protected void onPause() {
    super.onPause();
    this.invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Stores the WebView history so the restoreState branch in onCreate can rebuild it.
    this.webView.saveState(bundle);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (menuVariant == -1)
      menuVariant = ThemeResolver.resolve(this);

    this.setToolbarTitle(R.string.Custompage279978_activity_title);
    // The CookieSyncManager singleton has to exist before onResume and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = (WebView) this.findViewById(R.id.webView1);
    // The chrome client is attached before the view loads anything, so geolocation prompts and
    // quota requests from the first page reach it.
    this.webView.setWebChromeClient(new ChromeClient());
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);

    this.webView.setWebViewClient(new Custompage279978.PageViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Web SQL databases are kept in the app's own databases folder, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // From API 21 on, mixed content uses compatibility mode and third-party cookies are accepted
    // for this view.
    if (Build.VERSION.SDK_INT >= 21) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }

    if (Build.VERSION.SDK_INT > 7)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

    // One flag drives all five zoom-related settings; display controls stay hidden, so zooming is
    // by pinch only.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // Downloads are handed to an app that can view the URL with the given MIME type; if none
    // exists, IntentHelper.openUrl opens the bare URL instead.
    this.webView.setDownloadListener(new DownloadListener() {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(url), mimetype);

        try {
          Custompage279978.this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(Custompage279978.this.webView.getContext(), url);
        }

      }
    });
    String navUrl = "";
    Intent intent = this.getIntent();
    if (intent != null)
      navUrl = intent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");

    if (navUrl != null && !navUrl.equals("") && isInsidePageAssets("file:///android_asset/Custompage279978" + navUrl)) {
      String fileUrl = "file:///android_asset/Custompage279978" + navUrl;
      this.webView.loadUrl(fileUrl);
    } else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(this.getString(R.string.Custompage279978_webview_content));
    }

    AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Returns false if any path part equals "..". Segments are also split on backslash, so
   * "/a\\..\\b" yields the parts "a", "..", "b" and is rejected, and "/../x" is rejected through
   * its ".." segment.
   */
  private static boolean isInsidePageAssets(String fileUrl) {
    for (String segment : Uri.parse(fileUrl).getPathSegments()) {
      for (String part : segment.split("[/\\\\]")) {
        if ("..".equals(part))
          return false;
      }
    }
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != R.id.refresh)
      return super.onOptionsItemSelected(item);
    // Refresh loads pageUrl instead of calling reload because after a load error the view shows
    // about:blank, and reload would only reload the blank page; pageUrl never holds about:blank.
    if (this.webView != null)
      if (this.pageUrl != null)
        this.webView.loadUrl(this.pageUrl);
      else
        this.webView.reload();

    return true;
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshItem = menu.findItem(R.id.refresh);
    // The menu can be created after a page load has already started, so the spinner is applied
    // here if a load is in progress.
    if (this.loading)
      this.startRefreshAnimation();

    return super.onCreateOptionsMenu(menu);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first.
    if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  private final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
      ;
    }

    /**
     * Three outcomes: deny at once when geolocation is off, grant at once when both permissions
     * are already held, or store the callback and ask the user. retain is false in every call, so
     * the WebView does not remember the decision.
     */
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (!Custompage279978.this.geolocationEnabled) {
        callback.invoke(origin, false, false);
      } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279978.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage279978.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
      } else {
        Custompage279978.this.geoCallback = callback;
        Custompage279978.this.geoOrigin = origin;
        // The system permission dialog is shown directly unless Android says a rationale should be
        // shown for either permission; in that case an explanatory dialog comes first.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage279978.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage279978.this, "android.permission.ACCESS_COARSE_LOCATION")) {
          ActivityCompat.requestPermissions(Custompage279978.this, Custompage279978.locationPermissions, 1);
        } else {
          String message = Custompage279978.this.getString(R.string.location_permission_request);
          DialogInterface.OnClickListener btnLis = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
              // BUTTON_NEGATIVE denies. BUTTON_POSITIVE requests the permissions, whose answer
              // comes back under request code 1.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  Custompage279978.this.geoCallback.invoke(Custompage279978.this.geoOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Custompage279978.this, Custompage279978.locationPermissions, 1);
              }

            }
          };
          // Dismissing the dialog without pressing a button counts as a denial, the same as the
          // cancel button.
          new android.support.v7.app.AlertDialog.Builder(Custompage279978.this).setMessage(message).setPositiveButton(android.R.string.ok, btnLis).setNegativeButton(android.R.string.cancel, btnLis).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
              Custompage279978.this.geoCallback.invoke(Custompage279978.this.geoOrigin, false, false);
            }
          }).create().show();
        }

      }
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size the page needs; for example, an estimate of 5 MB raises
      // the quota to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2L);
    }
  }

  private final class PageViewClient extends WebViewClient {
    /**
     * Last URL this client dispatched or let load; the about:blank branch uses it to decide what
     * to show again.
     */
    String currentUrl = "";

    private PageViewClient() {
      ;
    }

    /**
     * Builds the intent through IntentHelper from the URI and its scheme; any failure, including a
     * missing app, shows a toast and returns false.
     */
    private boolean launchIntentFor(Uri uri, String scheme) {
      this.currentUrl = uri.toString();

      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Custompage279978.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Custompage279978.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Passing 0 as errorMsgId suppresses the toast on failure. currentUrl is updated before the
     * attempt, so it changes even when no app is found.
     */
    private boolean startIntent(String action, Uri uri, int errorMsgId) {
      this.currentUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        Custompage279978.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMsgId != 0)
          Toast.makeText(Custompage279978.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();

        return false;
      }
    }

    /**
     * Returning true stops the WebView from loading the URI, and false lets it load. The checks
     * run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market and vnd.youtube,
     * then the external-scheme handling, then the asset, blank and default cases.
     */
    private boolean shouldOverrideUri(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String data = uri.toString();

      if (UriChecks.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Custompage279978.this, uri))
          Toast.makeText(Custompage279978.this.getApplicationContext(), Custompage279978.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();

        this.currentUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        this.startIntent("android.intent.action.DIAL", UriConverter.convert(UriChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!Custompage279978.this.handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        this.launchIntentFor(UriConverter.convert(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        this.startIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        this.startIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        this.startIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        this.startIntent("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (Custompage279978.this.handleExternalSchemes) {
        String newData = null;
        Uri newUri = null;

        // The block returns from inside on success. An exception breaks out of it with newUri
        // still null if the conversion failed, or set if it succeeded, and the toasts below pick
        // their message from that.
        handOff:
        {
          try {
            // Web URIs stay inside the WebView.
            if (UriChecks.isWebUri(uri)) {
              this.currentUrl = data;
              return false;
            }

            newUri = UriConverter.toExternalUri(uri);
            newData = newUri.toString();

            // A missing app only produces a toast; the navigation is still reported as handled.
            try {
              IntentHelper.openUrl(view.getContext(), newData);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(Custompage279978.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            this.currentUrl = newData;
            return true;
          } catch (Exception e) {
            break handOff;
          }
        }

        if (UriChecks.isWebUri(uri)) {
          Toast.makeText(Custompage279978.this.getApplicationContext(), Custompage279978.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
          this.currentUrl = data;
          return true;
        } else {
          if (newUri != null) {
            Toast.makeText(Custompage279978.this.getApplicationContext(), Custompage279978.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(newUri)}), Toast.LENGTH_SHORT).show();
            this.currentUrl = newData;
            return true;
          } else {
            Toast.makeText(Custompage279978.this.getApplicationContext(), Custompage279978.this.getString(R.string.failed_to_open_url, new Object[]{UriChecks.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
            this.currentUrl = data;
            return true;
          }
        }
      } else if ("file:///android_asset/webkit/".equals(data))
        return false;
      else if ("about:blank".equalsIgnoreCase(data)) {
        // Going back to the blank page: re-dispatch the previous URL if an external app handled it, otherwise reload it.
        Uri blankUri = Uri.parse(this.currentUrl);
        String previousScheme = null;
        if (blankUri != null)
          previousScheme = blankUri.getScheme();

        // These are the schemes that other branches hand to other apps, so returning to the blank
        // page re-sends such a URI through shouldOverrideUri instead of loading it into the
        // WebView.
        boolean blankCustom = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
        if (blankCustom)
          this.shouldOverrideUri(view, blankUri);
        else
          view.loadUrl(this.currentUrl);

        return true;
      } else {
        this.currentUrl = data;
        return false;
      }
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and blocked.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return this.shouldOverrideUri(view, uri);
      } else {
        this.currentUrl = url;
        return true;
      }
    }

    /**
     * From API 24 the request form is used; both overloads share shouldOverrideUri.
     */
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return this.shouldOverrideUri(view, request.getUrl());
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    public final void onPageFinished(WebView view, String url) {
      Custompage279978.this.loading = false;
      if (Custompage279978.this.refreshItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(Custompage279978.this.refreshItem, null);

      // Flushes cookies after each finished page.
      CookieSyncManager.getInstance().sync();
      // After an error the view lands on about:blank; clearing the history here makes canGoBack
      // false, so Back closes the activity instead of returning to the failed page.
      if (url.equals("about:blank"))
        view.clearHistory();

    }

    public final void onLoadResource(WebView view, String url) {
      ;
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so that refresh and retry always target the last real page.
      if (!url.equals("about:blank"))
        Custompage279978.this.pageUrl = url;

      Custompage279978.this.loading = true;
      Custompage279978.this.startRefreshAnimation();
    }

    /**
     * Called for subresources as well as the main page; the pageUrl comparison in handleLoadError
     * filters these calls.
     */
    @TargetApi(24)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      Uri url = request.getUrl();
      this.handleLoadError(view, url.toString());
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      this.handleLoadError(view, failingUrl);
    }

    /**
     * Only a failure of the main page (the URL in pageUrl) is handled; errors for other resources
     * are ignored. The view is blanked, and a dialog is shown only when the activity is in the
     * foreground and not finishing.
     */
    private void handleLoadError(final WebView view, String failingUrl) {
      if (Custompage279978.this.pageUrl != null && Custompage279978.this.pageUrl.equals(failingUrl)) {
        view.loadUrl("about:blank");
        if (Custompage279978.this.resumed && !Custompage279978.this.isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279978.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
              // Retry reads pageUrl when the button is pressed, so it reloads the latest started
              // page.
              if (Custompage279978.this.pageUrl != null)
                view.loadUrl(Custompage279978.this.pageUrl);

            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }

      }
    }
  }
}
