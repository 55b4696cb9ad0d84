/*
 * Tests the launcher and the Custompage279863 web page. tapEntry clicks the launcher row of a
 * class and returns the started intent. open builds the page and idles the main looper. client
 * reads the WebViewClient the page installed, whose shouldOverrideUrlLoading is driven directly
 * with link URLs. The tests cover link routing to dial and view intents and to in-app pages,
 * toasts when no app takes a link, the retry dialog after a load error, the navigation-page extra,
 * back through history and destroying the WebView. They also cover the store entry falling back
 * from the market address to the web address and to the Amazon address.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Asset address the page loads when no navigation page is given.
     */
    private static final String CONTENT = "file:///android_asset/Custompage279863/index.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent tapEntry(String className) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.getListView();
        // The row is found by the class's index in the class array, so list rows are taken to
        // follow that array's order; the first test checks that the counts match.
        int position = java.util.Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
        shadowOf(list).performItemClick(position);
        // Returns null when the click started nothing, as the Amazon case in the store test
        // expects.
        return shadowOf(main).getNextStartedActivity();
    }

    private Custompage279863 open(Intent intent) {
        ActivityController<Custompage279863> controller = Robolectric.buildActivity(Custompage279863.class, intent).setup();
        // Idling runs posted work, such as the first load, before the page is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private WebViewClient client(Custompage279863 page) {
        return shadowOf(page.webView).getWebViewClient();
    }

    @Test
    public void launcherListsThePagesAndOpensTheFirstWebPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getResources().getStringArray(R.array.activity_000_classes).length, main.getListAdapter().getCount());
        assertTrue(java.util.Arrays.asList(main.getResources().getStringArray(R.array.activity_000_titles)).contains("Welcome"));

        Intent intent = tapEntry(Custompage279863.class.getName());
        assertEquals(Custompage279863.class.getName(), intent.getComponent().getClassName());
        Custompage279863 page = open(intent);
        assertEquals(CONTENT, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Welcome", page.getTitle().toString());
    }

    @Test
    public void eachLinkKindLeadsToItsIntent() {
        Custompage279863 page = open(new Intent(app, Custompage279863.class));
        WebView view = page.webView;
        // Each row holds the link, the expected action and the expected decoded data; a tel link
        // dials with its spaces removed, so "tel:+1 555 0100" becomes "tel:+15550100", and the
        // others are viewed as given.
        String[][] links = {
                {"tel:+1 555 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"sms:+15550100", Intent.ACTION_VIEW, "sms:+15550100"},
        };
        for (String[] link : links) {
            assertTrue(link[0], client(page).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // The data string may be percent-encoded, so it is decoded before it is compared.
            assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
        }
        // A mivorio link whose host names a page class opens that class and passes the path, here
        // "/p2.html", as the navigation-page extra.
        assertTrue(client(page).shouldOverrideUrlLoading(view, "mivorio://Custompage279863/p2.html"));
        Intent appLink = shadowOf(page).getNextStartedActivity();
        assertEquals(Custompage279863.class.getName(), appLink.getComponent().getClassName());
        assertEquals("/p2.html", appLink.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));

        // Web and asset addresses return false so the WebView loads them itself, while an unknown
        // scheme is still handed out as an intent.
        assertFalse(client(page).shouldOverrideUrlLoading(view, "https://example.com/"));
        assertFalse(client(page).shouldOverrideUrlLoading(view, "file:///android_asset/Custompage279863/p2.html"));
        assertTrue(client(page).shouldOverrideUrlLoading(view, "custom:thing"));
        assertEquals("custom:thing", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksThatNoAppTakesShowTheirToasts() {
        Custompage279863 page = open(new Intent(app, Custompage279863.class));
        // With activity checking on, starting an intent that nothing resolves throws, so each link
        // below falls back to its toast.
        shadowOf(app).checkActivities(true);
        String[][] links = {
                {"tel:123", "dialer_not_available"},
                {"mailto:a@b.c", "no_email_clients_configured"},
                {"geo:0,0", "no_app_found_to_open_map_location"},
                {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"},
                {"custom:thing", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            assertTrue(client(page).shouldOverrideUrlLoading(page.webView, link[0]));
            // The table holds string resource names, so each one is resolved to an id before it is
            // compared.
            int id = app.getResources().getIdentifier(link[1], "string", app.getPackageName());
            assertEquals(link[0], app.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // A mivorio link to a class that does not exist shows failed_to_open_url with the link
        // filled in.
        assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "mivorio://NoSuchPage"));
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsTheConnectionDialogAndRetryReloads() {
        Custompage279863 page = open(new Intent(app, Custompage279863.class));
        // The page is marked as started before the error; -2 is WebViewClient.ERROR_HOST_LOOKUP,
        // the error a failed name lookup gives.
        client(page).onPageStarted(page.webView, CONTENT, null);
        client(page).onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", CONTENT);
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please check your connection and try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The retry button must reload the address that failed, not the blank page shown after the
        // error.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONTENT, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void navigationPageExtraLoadsTheSubpageAndBackWalksTheHistory() {
        Custompage279863 page = open(new Intent(app, Custompage279863.class)
                .putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/p2.html"));
        assertEquals("file:///android_asset/Custompage279863/p2.html", shadowOf(page.webView).getLastLoadedUrl());

        // Two history entries make one back step possible, so back is consumed, goBack runs once
        // and no further step remains.
        shadowOf(page.webView).pushEntryToHistory(CONTENT);
        shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Custompage279863/p2.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.webView.canGoBack());
    }

    @Test
    public void leavingAPageDestroysItsWebView() {
        ActivityController<Custompage279863> controller = Robolectric.buildActivity(Custompage279863.class, new Intent(app, Custompage279863.class)).setup();
        WebView view = controller.get().webView;
        // Driving the activity through pause, stop and destroy lets the test check that the
        // WebView was destroyed on the way out.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void storeLinkOpensTheStoreOrElseTheWebAddress() {
        // Activity checking is still off here, so the market address is started even though
        // nothing resolves it.
        assertEquals("market://details?id=com.mivorio.dev341420.app417183",
                tapEntry(Market301819.class.getName()).getDataString());

        // With checking on, the market address no longer resolves, and the registered browser
        // makes the web address the one started.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev341420.app417183";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, tapEntry(Market301819.class.getName()).getDataString());

        // With the manufacturer set to Amazon the web address is no longer used: nothing is
        // started and a toast shows until an app resolves the amzn address.
        ShadowBuild.setManufacturer("Amazon");
        assertNull(tapEntry(Market301819.class.getName()));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        String amazon = "amzn://apps/android?p=com.mivorio.dev341420.app417183";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(amazon)), browser);
        assertEquals(amazon, tapEntry(Market301819.class.getName()).getDataString());
    }
}
