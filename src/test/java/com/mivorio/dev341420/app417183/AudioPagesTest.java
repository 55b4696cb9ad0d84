/*
 * Checks behaviour the audio pages share. Each page in PAGES is opened through AudioPageRunner
 * from the start list and must play its first row's track. Track info must show the metadata tags
 * on two pages. A page opened again after the service skipped must follow the service's current
 * track. Each page gets a new runner, so broadcasts and services start fresh, and after each test
 * null is put for the cache named "audio_cache.dat".
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {
    /**
     * The names are resolved in the package of Audio51835, so each must be a class there that the
     * start list also lists.
     */
    private static final String[] PAGES = {"Audio51838", "Audio51842", "Audio51843", "Audio51967", "Audio51968",
            "Audio52358", "Audio52404", "Audio74414", "Audio74422", "Audio74423", "Audio74427", "Audio74429",
            "Audio51840", "Audio51854", "Audio51856", "Audio51975", "Audio74418"};

    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void eachOtherPageOpensFromTheStartAndPlaysItsFirstTrack() throws Exception {
        for (String name : PAGES) {
            AudioPageRunner runner = new AudioPageRunner();
            ActivityController<? extends Activity> controller = runner.open(
                    Class.forName(Audio51835.class.getPackage().getName() + "." + name).asSubclass(Activity.class));
            Activity page = controller.get();
            RecyclerView list = page.findViewById(R.id.recycler);
            // A tap on row 0 asks for the first track, "Tone A"; run() lets AudioService handle
            // the play request.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            runner.run();
            assertTrue(name, runner.audio.isPlaying());
            assertEquals(name, "Tone A", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
            // While a track plays, the play button is hidden and the pause button is shown.
            assertEquals(name, View.GONE, page.findViewById(R.id.play).getVisibility());
            assertEquals(name, View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
            // Closing the page and destroying the service ends each pass, so the next page starts
            // with no playback left over.
            controller.pause().stop().destroy();
            runner.audio.onDestroy();
        }
    }

    /** A page's track info of a file shows its artist, album and year tags, on a page and on one built on a sibling. */
    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Every asset reads as the one source "asset", which carries all three tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> type : Arrays.asList(Audio52358.class, Audio74418.class)) {
            // Each page type gets its own runner, so broadcasts meant for the first page do not
            // reach the second.
            AudioPageRunner runner = new AudioPageRunner();
            Activity page = runner.open(type).get();
            ((RecyclerView) page.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
            // The first item of the long-press menu opens the track-info dialog.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            runner.run();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(type.getName(), "The Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            // Only the artist assertion names the page type in its failure message.
            assertEquals("Sine", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        }
    }

    /** A page opened again after its track moved on while it was closed points at the track the service plays. */
    @Test
    public void aPageOpenedAgainFollowsTheTrackTheServiceMovedTo() throws Exception {
        AudioPageRunner runner = new AudioPageRunner();
        ActivityController<Audio51968> controller = runner.open(Audio51968.class);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        runner.run();
        controller.pause().stop();
        // Running services after the page stops lets them react to the page going away.
        runner.run();
        controller.destroy();
        // The skip happens with no page open, moving the service from "Tone A" to "Tone B".
        runner.audio.skip();
        runner.open(Audio51968.class);
        assertEquals("Tone B", runner.audio.getCurrentItem().title);
        assertEquals("Tone B", runner.audio.getPlaylist().getCurrentItem().title);
    }
}
