/*
 * Opens every launcher entry whose class name starts with Custompage and checks that each one
 * loads index.html from an asset folder named after its class; there must be exactly 58 such
 * entries. The pages in PATH_CHECKS are also opened by class name with a navigation-page extra. A
 * path inside their folder must load as given, and one that climbs out with ".." must fall back to
 * index.html.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Numbers of the pages whose path check is tested; each becomes a class name by putting
     * Custompage in front of it.
     */
    private static final List<String> PATH_CHECKS = Arrays.asList("279864", "279971", "279978", "279981", "279986", "279987",
            "279993", "280008", "280009", "280014", "280015", "280016", "280026", "280040");

    /**
     * Builds the intent's component class as an activity, idles the main looper so the first load
     * runs, and returns webView1's last loaded URL.
     */
    private static String loaded(Intent intent) throws Exception {
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.webView1);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void everyPageOpensFromTheStartAndLoadsItsOwnContent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        int pages = 0;
        for (int i = 0; i < classes.length; i++) {
            // Takes the simple class name, the part after the last dot, which is also the page's
            // asset folder name.
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            if (!name.startsWith("Custompage")) {
                continue;
            }
            pages++;
            // Row i is clicked, so launcher rows are taken to follow the class array's order.
            shadowOf(main.getListView()).performItemClick(i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals("file:///android_asset/" + name + "/index.html", loaded(intent));
        }
        assertEquals(58, pages);
    }

    @Test
    public void pagesThatCheckTheNavigationPathRefuseOneThatLeavesTheirFolder() throws Exception {
        for (String number : PATH_CHECKS) {
            String name = "Custompage" + number;
            Intent intent = new Intent().setClassName("com.mivorio.dev341420.app417183", MainActivity.class.getPackage().getName() + "." + name);
            assertEquals(name, "file:///android_asset/" + name + "/sub/page.html",
                    loaded(intent.putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/sub/page.html")));
            assertEquals(name, "file:///android_asset/" + name + "/index.html",
                    loaded(intent.putExtra(IntentHelper.EXTRA_NAVIGATION_PAGE, "/../../data/secret.html")));
        }
    }
}
