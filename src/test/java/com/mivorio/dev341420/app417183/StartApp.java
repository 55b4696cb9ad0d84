/*
 * Builds the launcher activity and prints its entries. With a simple class name in the page system
 * property, it clicks that class's entry and reads the intent it started. It opens that intent's
 * component through AudioPageRunner and prints the page title, the WebView's last URL and the
 * track row titles. A screenshot is taken of the start screen and of the opened page.
 */
package com.mivorio.dev341420.app417183;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here: mvn -B test -Dtest=StartApp [-Dpage=ClassName].
 * Prints what the start lists and, with -Dpage, what that page shows; saves each screen as a PNG
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter entries = main.getListAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("start lists: " + entries.getItem(i));
        }
        screenshot(main, "target/screen-start.png");
        // An empty property, the default, means only the start screen is reported.
        String page = System.getProperty("page", "");
        if (page.isEmpty()) {
            return;
        }
        String[] classes = main.getResources().getStringArray(R.array.activity_000_classes);
        // The array holds fully qualified names, so the package is prefixed to the simple name
        // before looking up its list position.
        int position = Arrays.asList(classes).indexOf(MainActivity.class.getPackage().getName() + "." + page);
        shadowOf(main.getListView()).performItemClick(position);
        Intent started = shadowOf(main).getNextStartedActivity();
        // An intent without a component, such as an implicit one, cannot be opened by class, so it
        // is printed and the run ends.
        if (started == null || started.getComponent() == null) {
            System.out.println(page + " opened: " + started);
            return;
        }
        // the runner runs the services that the page starts, as the system would
        Activity opened = new AudioPageRunner().open(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class)).get();
        System.out.println(page + " shows: " + opened.getTitle());
        WebView webView = opened.findViewById(R.id.webView1);
        if (webView != null) {
            System.out.println(page + " loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
        RecyclerView tracks = opened.findViewById(R.id.recycler);
        // The null check in the loop condition lets pages without a track list skip the loop
        // entirely.
        for (int i = 0; tracks != null && i < tracks.getAdapter().getItemCount(); i++) {
            TextView title = tracks.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            System.out.println(page + " lists: " + title.getText());
        }
        screenshot(opened, "target/screen-" + page + ".png");
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // Bitmap.createBitmap rejects a zero width or height, which a root view that was never
        // laid out reports, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
