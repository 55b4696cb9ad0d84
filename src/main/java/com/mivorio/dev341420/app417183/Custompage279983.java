/*
 * Hosts one WebView screen that shows a page named by the launching intent, restored back/forward
 * state, or a default URL from resources, while the base activity supplies the toolbar, analytics
 * names, ads and parent navigation. The inner PageClient decides for each URL whether the WebView
 * loads it or whether it goes to another app, such as tel, mailto, geo and market links.
 * PageClient also turns a failed main-page load into a blank page plus a retry dialog.
 * ChromeClient answers web geolocation prompts from Android runtime permissions, keeping the
 * WebView callback in fields until onRequestPermissionsResult can answer it. currentUrl,
 * pageLoading, resumed and refreshItem are shared by the lifecycle methods, the menu and both
 * clients to drive refresh, retry and the loading spinner.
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

public class Custompage279983 extends MivorioActivity {
  /**
   * Both location permissions are requested together under request code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions =
      new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
      };
  private static ThemeChecker parentChecker = new ThemeChecker();

  WebView webView;
	/**
	 * -1 marks the value as not yet resolved; onCreate fills it once from ThemeResolver.
	 */
	int adConfig = -1;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (adConfig == -1) {
      adConfig = ThemeResolver.resolve(this);
    }
    
    // Set the activity title
    setToolbarTitle(R.string.Custompage279983_activity_title);

    // The cookie sync manager must exist before onPause, onResume and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);    
		webView.setWebChromeClient(new ChromeClient());
		// geolocationEnabled also gates ChromeClient's prompt handling; when it is false, every
		// site request is denied there.
		if (geolocationEnabled) {
		  webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    
    // Enable local storage
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // From Lollipop, mixed HTTP content on HTTPS pages is allowed in compatibility mode and
    // third-party cookies are accepted for this WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    
    // Built-in zoom is on but its on-screen buttons are hidden, so zooming is by pinch only;
    // overview mode and wide viewport follow the same zoomEnabled flag.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // A download is offered to any app that views the URL with its MIME type; if no such app
    // exists, IntentHelper opens the URL instead.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,
          String contentDisposition, String mimetype,
          long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Custompage279983.this.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    // Check to see if a url was provided to load
    String url = "";
    Intent navigateIntent = getIntent();
    if (navigateIntent != null) {
      url = navigateIntent.getStringExtra("com.mivorio.dev341420.app417183.NAVIGATION_PAGE");
    }
    
    if (url != null && !url.equals("")) {
      url = "file:///android_asset/Custompage279983" + url;
      webView.loadUrl(url);
    } else {
      // If provided, than restore the state
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Custompage279983_webview_content));
      }
    }

    // The layout must contain contentAdLayout; onDelayedAdLoad later loads an ad into the same
    // container.
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
  }

  @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.webview_options_menu, menu);

	  // The item is kept so the page client can start and stop the spinner; if a page is already
	  // loading when the menu is built, the spinner starts at once.
	  refreshItem = menu.findItem(R.id.refresh);

	  if (pageLoading) {
	    startRefreshAnimation();
	  }

	  return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Replaces the refresh item with a progress view. It does nothing before the menu exists;
	 * onCreateOptionsMenu catches up later through pageLoading.
	 */
	protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }
	}
	
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Custompage279983_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Custom Page";
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The WebView's own pause and resume are reached by name through reflection. resumed tells
    // handleLoadError whether a dialog may be shown.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }
  
  /**
   * Looks up a public no-argument WebView method by name and calls it. A missing method or a
   * failed call is ignored, which leaves the WebView as it was; nothing happens before onCreate
   * has set webView.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      }
      catch (NoSuchMethodException e) {}
      catch (IllegalAccessException e) {}
      catch (InvocationTargetException e) {}
    }
  }

  @Override
  protected void setContentView() {
    // The layout must provide webView1 and contentAdLayout, which onCreate looks up by id.
    setContentView(R.layout.webview_main);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
	@Override
	protected boolean isDetailActivity() {
	  return false;
	}

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first steps back through the WebView's history, and the activity handles it only when
    // there is none. onPageFinished clears the history on about:blank, so after a load error Back
    // leaves the screen.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	}
	
  /**
   * The WebView is destroyed before the base class tears down the activity.
   */
  protected void onDestroy() {
    webView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // currentUrl is preferred over reload because after a failed load the WebView shows
          // about:blank, while currentUrl still holds the page that failed. reload is the fallback
          // before any page has started.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView's back/forward list; onCreate restores it only when no navigation extra
    // is given.
    webView.saveState(outState);
	}

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Routes every navigation: shouldOverrideUrlLoading returns true when the app handled the URL
   * itself and false to let the WebView load it. lastUrl records the most recent URL seen here, so
   * an about:blank navigation can be turned back into the real target.
   */
  private final class PageClient extends WebViewClient {
    String lastUrl = "";

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view,
        WebResourceRequest request) {
      // Used from API 24; the string overload below serves older versions, and both share
      // handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed, so the WebView loads nothing.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return handleUrl(view, uri);
    }

    /**
     * Starts an activity for the action and URI. On failure it returns false and shows the given
     * message unless the id is 0. Callers in handleUrl ignore the result and still report the URL
     * as handled.
     */
    private boolean launchActivity(String action, Uri uri, int errorMessageResourceId) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        Custompage279983.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessageResourceId != 0) {
          Toast.makeText(
                  getApplicationContext(),
                  errorMessageResourceId,
                  Toast.LENGTH_SHORT)
            .show();
        }

        return false;
      }
    }

    /**
     * Works like launchActivity, but the intent comes from IntentHelper for the given app type and
     * the failure message is fixed.
     */
    private boolean openIntentForUri(Uri uri, String appType) {
      lastUrl = uri.toString();

      try {
        Intent intent = IntentHelper.createIntent(uri, appType);
        Custompage279983.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(
            getApplicationContext(),
            R.string.no_app_found_to_open_url,
            Toast.LENGTH_SHORT)
          .show();
      }

      return false;
    }

    /**
     * Schemes are tested in order and the first match wins. App links and tel, mailto, geo, market
     * and vnd.youtube links are always kept from the WebView and handed to other apps. sms and
     * smsto are handled in their own branch only when handleExternalSchemes is false; otherwise
     * they reach the catch-all branch, like every other unmatched URL. The asset-folder and
     * about:blank checks at the end run only when handleExternalSchemes is false.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UriChecks.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Custompage279983.this, uri)) {
          Toast.makeText(
                  getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
            Toast.LENGTH_SHORT)
            .show();
        }

        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // The number is extracted first, and the dial intent is built from the converted number,
        // not from the raw tel URI.
        String phoneNumber = UriChecks.getPhoneNumber(uri);
        Uri encodedUri = UriConverter.convert(phoneNumber, 5432);
        launchActivity(Intent.ACTION_DIAL, encodedUri, R.string.dialer_not_available);
        return true;
      } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri encodedUri = UriConverter.convert(uri, 5432);
        openIntentForUri(encodedUri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchActivity(
          Intent.ACTION_VIEW,
          UriConverter.convert(uri, 5418),
          R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchActivity(
          Intent.ACTION_VIEW,
          UriConverter.convert(uri, 5418),
          R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchActivity(
          Intent.ACTION_VIEW,
          UriConverter.convert(uri, 5432),
          R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchActivity(
          Intent.ACTION_VIEW,
          UriConverter.convert(uri, 5383),
          R.string.no_app_found_to_open_url);
        return true;
      } else if (handleExternalSchemes) {
        // When handleExternalSchemes is true, every URL not matched above ends here. A URL for
        // which UriChecks.isWebUri is true is left for the WebView to load (false). Every other
        // URL is converted and opened outside the app (true).
        Uri convertedUri = null;
        try {
          if (UriChecks.isWebUri(uri)) {
            lastUrl = uriString;
            return false;
          }

          convertedUri = UriConverter.toExternalUri(uri);
          uriString = convertedUri.toString();

          try {
            IntentHelper.openUrl(view.getContext(), uriString);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(
                getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT)
              .show();
          }

          lastUrl = uriString;
          return true;
        } catch (Exception e) {
          if (UriChecks.isWebUri(uri)) {
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.getDisplayUrl(uri))),
                Toast.LENGTH_SHORT)
              .show();
          } else if (convertedUri != null) {
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(convertedUri)),
                Toast.LENGTH_SHORT)
              .show();
          } else {
            Toast.makeText(
                getApplicationContext(),
                getString(R.string.failed_to_open_url, UriChecks.getDisplayUrl(uri)),
                Toast.LENGTH_SHORT)
              .show();
          }
          lastUrl = uriString;
          return true;
        }
      }

      // The WebKit asset folder is left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }

      // A navigation to about:blank is redirected to lastUrl. If that URL has one of the listed
      // schemes, it goes through handleUrl again; otherwise the WebView loads lastUrl. For
      // example, a lastUrl of "tel:123" reopens the dialer instead of showing a blank page.
      if ("about:blank".equalsIgnoreCase(uriString)) {
        boolean restoredUri = false;
        Uri originalUri = Uri.parse(lastUrl);
        if (originalUri != null) {
          String originalUriScheme = originalUri.getScheme();
          if ("mivorio".equals(originalUriScheme)
              || "tel".equals(originalUriScheme)
              || "mailto".equals(originalUriScheme)
              || "geo".equals(originalUriScheme)
              || "market".equals(originalUriScheme)
              || "vnd.youtube".equals(originalUriScheme)
              || "sms".equals(originalUriScheme)
              || "smsto".equals(originalUriScheme)) {
            restoredUri = true;
          }
        }

        if (restoredUri) {
          handleUrl(view, originalUri);
          return true;
        }

        view.loadUrl(lastUrl);
        return true;
      }

      // Any other URL is loaded by the WebView and remembered.
      lastUrl = uriString;
      return false;
    }

    @Override
    public void onLoadResource(WebView view, String uri) {
    }

    /**
     * Both error overloads reduce to the failing URL and share handleLoadError.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      int errorCode = error.getErrorCode();
      handleLoadError(view, request.getUrl().toString());
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String desc,
        String failingUrl) {
      handleLoadError(view, failingUrl);
    }

    /**
     * Only a failure of the page being shown counts; errors for any other URL, such as
     * subresources, are ignored. The blank page hides the WebView's error page. onPageStarted does
     * not store about:blank in currentUrl, so Retry reloads the page that failed.
     */
    private void handleLoadError(WebView view, String failingUrl) {
      if (currentUrl == null || !currentUrl.equals(failingUrl)) {
        return;
      }

      view.loadUrl("about:blank");

      // No dialog is built while the activity is paused or finishing, but the page is still
      // blanked.
      if (!resumed || isFinishing()) {
        return;
      }

      // Show dialog
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage279983.this);
      builder.setTitle("No Internet connection");
      builder.setMessage("Please check your connection and try again.");
      builder.setPositiveButton(
        "Retry",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            if (currentUrl != null) {
              view.loadUrl(currentUrl);
            }
          }
        });

      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      });

      builder.create().show();
    }

    /**
     * Stops the spinner and flushes cookies after each page. Clearing history on about:blank drops
     * all earlier entries, so Back cannot return to the failed page.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      CookieSyncManager.getInstance().sync();

      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    /**
     * about:blank is not stored, so currentUrl keeps the last real page for refresh, retry and the
     * error check.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  }
  
  /**
   * Connects WebView geolocation prompts to Android runtime permissions and raises the web
   * database quota when it runs out.
   */
  private final class ChromeClient extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
        final GeolocationPermissions.Callback callback) {
      // When both permissions are already granted, the origin is allowed at once and WebView does
      // not remember the choice (third argument false). Otherwise the callback and origin wait in
      // fields until the user answers, either through a rationale dialog or directly through the
      // system permission request.
      if (Custompage279983.this.geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Custompage279983.this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(Custompage279983.this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          pendingLocationCallback = callback;
          pendingLocationOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage279983.this, Manifest.permission.ACCESS_FINE_LOCATION)
            || ActivityCompat.shouldShowRequestPermissionRationale(Custompage279983.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener alertClickListener =
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface alertDialog, int i) {
                    // OK asks the system for both permissions with request code 1, and Cancel
                    // denies the origin straight away. Dismissing the dialog also denies it,
                    // through the cancel listener.
                    switch (i) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                        Custompage279983.this, locationPermissions, 1);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        break;
                      default:
                        break;
                    }
                  }
                };

            new android.support.v7.app.AlertDialog.Builder(Custompage279983.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, alertClickListener)
                .setNegativeButton(android.R.string.cancel, alertClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                  }
                })
                .create()
                .show();
          } else {
            ActivityCompat.requestPermissions(
                Custompage279983.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
    
    @Override
    public void onExceededDatabaseQuota(String url,
        String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each time the quota runs out, the new quota is twice the estimated size; for example, an
      // estimated 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
  }

  /**
   * For request code 1 with a pending location prompt, the origin is allowed only if the result
   * array is non-empty and every entry is granted. [GRANTED, GRANTED] allows it, while [GRANTED,
   * DENIED] or an empty array denies it. The pending fields are then cleared so a later result
   * cannot answer the same prompt. Other codes, or code 1 with no pending prompt, go to the base
   * class.
   */
  @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (pendingLocationCallback != null && pendingLocationOrigin != null) {
					boolean hasPermission = (grantResults.length > 0);
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							hasPermission = false;
							break;
						}
					}

					pendingLocationCallback.invoke(pendingLocationOrigin, hasPermission, false);
					pendingLocationCallback = null;
					pendingLocationOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Last main-frame URL that started loading, never about:blank; it is null until the first page
	 * starts.
	 */
	private String currentUrl;
  /**
   * True between onPageStarted and onPageFinished; it is read when the menu is created to start
   * the spinner.
   */
  private boolean pageLoading = false;
	/**
	 * Set in onResume and cleared in onPause; handleLoadError shows its dialog only while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * When true, every URL not matched by a specific scheme branch in handleUrl goes through the
	 * web-or-external check.
	 */
	private boolean handleExternalSchemes = true;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
  /**
   * Pending geolocation prompt, answered by the rationale dialog or by onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;
}
