/*
 * Drives the Audio51842 page under Robolectric. Each test opens the page fresh through
 * AudioPageRunner and then acts on a list row or dialog. It calls runner.run() so the services the
 * page started handle their intents before the assertions read dialogs, toasts and page fields.
 * The first item of a row's long-press menu leads to the track-info dialog, whose fields are read
 * with the text helper. After each test, null is put for the cache named "audio_cache.dat" so the
 * next test does not inherit this one's map.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio51842Test {
    private AudioPageRunner runner;
    private Audio51842 page;

    @Before
    public void setUp() throws Exception {
        runner = new AudioPageRunner();
        // open() taps the page's entry on the start list and runs the started services before
        // returning, so every test begins with the page set up and its services idle.
        page = runner.open(Audio51842.class).get();
    }

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // makes this throw; the live-stream test raises the screen height so that row 3 gets laid
        // out.
        return ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // Every file descriptor maps to the single data source "asset", so the one metadata entry
        // below answers whichever asset track the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        // Row 1 is the second track, whose title the dialog is expected to show as "Tone B".
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(0);
        // Running the services lets the info dialog be built and shown before it is read.
        runner.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone B", text(info, R.id.title_text));
        assertEquals("The Tones", text(info, R.id.artist_text));
    }

    /** The progress dialog prepared with no track picked, as when it comes back without one. */
    @Test
    public void theProgressDialogWithoutItsTrackShowsTheErrorToast() {
        // Dialog id 3 is the progress dialog; showing it with no track picked should raise the
        // error toast once the main looper runs.
        page.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A live stream whose status page fails is remembered as bad, so it is not asked again; its title shows, the spinner closes. */
    @Test
    @Config(qualifiers = "h1000dp") // room for the live stream's row
    public void aStreamWhoseStatusPageFailsIsKeptAsLastBadUrl() throws Exception {
        // The status page is served on a fixed local port and path, so the server must be up
        // before the row is pressed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18835), 0);
        server.createContext("/7.html", exchange -> {
            // A length of -1 sends headers only, so the stream's status request ends with a 404
            // and no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            row(3).performLongClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            runner.run();
            // The page stores the failed stream's address, which should equal the string resource
            // for the test server stream.
            assertEquals(page.getString(R.string.audio_test_server_stream), page.lastBadUrl);
            assertEquals("Live tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            // Null means no dialog is left under id 3, so the spinner has been closed rather than
            // only hidden.
            assertNull(shadowOf(page).getDialogById(3));
        } finally {
            // A zero delay frees the fixed port at once for later runs.
            server.stop(0);
        }
    }
}
