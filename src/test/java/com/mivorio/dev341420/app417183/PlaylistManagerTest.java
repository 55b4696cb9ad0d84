/*
 * Tests the playlist manager IntentService of page Audio51835 by calling onHandleIntent directly
 * and reading the last local broadcast it sends. handle() returns that broadcast's short name and
 * STATUS extra as one string, for example "PLAYLIST_NOT_LOADED STALE", or "PLAYLIST_SAVED null"
 * when no status is set. expandAndSave fills the page playlist from resource arrays and writes it
 * to FILE, which the load cases then read, age or overwrite. A CANCEL sent through onStartCommand
 * changes how the next handled intent ends.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev341420.app417183.PlaylistManager.extra.";
    private static final String FILE = "Audio51835_playlist.json";

    private final List<Intent> received = new ArrayList<>();
    private Audio51835_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio51835_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcasts, so the last one received is the manager's final
        // answer.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The page's empty playlist, as Audio51835.expandPlaylist publishes it. */
    static Playlist pagePlaylist(Context ctx) {
        // The expander has the page's folder but no tracks; EXPAND fills it from the resource
        // arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        expander.path = "Audio51835/playlist_414565_341420_51835";
        return expander.build();
    }

    private String handle(String action, Intent extras) {
        received.clear();
        manager.onHandleIntent(new Intent(PM + "action." + action).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        // This throws if the action sent none of the five broadcasts.
        Intent last = received.get(received.size() - 1);
        // The prefix is cut off the action, and a missing STATUS joins as the text "null".
        return last.getAction().substring((PM + "broadcast.").length()) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private void expandAndSave() {
        Audio51835_PlaylistManager.setCurrentPlaylist(pagePlaylist(manager));
        assertEquals("PLAYLIST_SAVED null", handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio51835_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio51835_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio51835_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio51835_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
    }

    @Test
    public void expandsThePageArraysSavesAndLoadsTheSamePlaylistBack() {
        expandAndSave();
        Playlist expanded = Audio51835_PlaylistManager.getCurrentPlaylist();
        // The page arrays hold four tracks.
        assertEquals(4, expanded.size());
        assertEquals("Tone B", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Audio51835/playlist_414565_341420_51835", expanded.folder);

        // With the current playlist cleared, the loaded playlist can only come from the file.
        Audio51835_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE)));
        Playlist loaded = Audio51835_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must match the expanded one in items and in order.
        assertTrue(loaded.matches(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(expanded.folder, loaded.folder);
        // A load from a fresh file records FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, Audio51835_PlaylistManager.readStatus(manager));
    }

    @Test
    public void reportsAMissingFileAStaleFileAnUnreadableFileAndACancel() throws Exception {
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", FILE);
        // Before any save, the file does not exist.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle("LOAD", load));

        expandAndSave();
        // older than the one-day default age
        manager.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle("LOAD", load));

        // The rewritten file has a new modified time, so it fails on its content rather than its
        // age.
        java.nio.file.Files.write(manager.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle("LOAD", load));

        // The cancel arrives before the load, which then ends in an ERROR broadcast with status
        // CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", handle("LOAD", load));
    }

    @Test
    public void anExpandAfterACancelEndsCancelled() {
        Audio74414_PlaylistManager pm = Robolectric.buildService(Audio74414_PlaylistManager.class).create().get();
        Audio74414_PlaylistManager.setSharedPlaylist(pagePlaylist(pm));
        // Audio74414's manager builds its actions from its own prefix; the cancel goes in first,
        // so the expand that follows records CANCELLED_EXPANDING.
        pm.onStartCommand(new Intent(Audio74414_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        pm.onHandleIntent(new Intent(Audio74414_PlaylistManager.getPrefix() + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio74414_PlaylistManager.readStatus(pm));
    }
}
