/*
 * Robolectric tests drive the Audio51835 page as a user would. Each test opens the page through
 * AudioPageRunner and taps rows, buttons and the long-press menu. It calls run, then checks the
 * player service, the cache service, the rows and the dialogs. Downloads come from a local
 * HttpServer on a fixed port, whose body two latches can hold halfway. The ringtone test puts a
 * stub media store provider in place, and several tests close the page and build a new runner to
 * check what lasts across a restart.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio51835Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPageRunner runner;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio51835> controller;
    private Audio51835 page;
    private HttpServer server;
    /**
     * Released once the server has written the first 50 of its 100 body bytes, so a test can act
     * while a download is midway.
     */
    private final CountDownLatch firstHalfSent = new CountDownLatch(1);
    /**
     * With a count of 0 the server's await returns at once and the whole body is sent; the cancel
     * test sets a count of 1 before the download starts, which holds the second half back.
     */
    private CountDownLatch secondHalf = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // audio and cache are read from the runner only here, so they keep pointing at this
        // runner's services after a test builds another runner.
        runner = new AudioPageRunner();
        audio = runner.audio;
        cache = runner.cache;
    }

    /** The cache map stays registered by name, past the test. */
    @After
    public void tearDown() {
        AudioCacheService.putCache("audio_cache.dat", null);
        // Only tests that serve Tone C set server; stopping it frees the fixed port for the next
        // test.
        if (server != null) {
            server.stop(0);
        }
    }

    private void open() throws Exception {
        // Each call opens a new page through the runner and points page at it, so the helpers
        // below read the newest page.
        controller = runner.open(Audio51835.class);
        page = controller.get();
    }

    /**
     * Tests call this after each action whose effects they then assert.
     */
    private void run() throws Exception {
        runner.run();
    }

    private View row(int position) {
        RecyclerView list = page.findViewById(R.id.recycler);
        // The row's view is there only if the list has laid it out; otherwise the holder is null
        // and this throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the menu entry of that title. */
    private void contextMenu(int position, int title) throws Exception {
        pick(position, title);
        run();
    }

    /**
     * The long press must leave an AlertDialog as the latest dialog. Each entry whose text equals
     * the title is clicked, and nothing is run afterwards, so a test can act before the choice
     * takes effect.
     */
    private void pick(int position, int title) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(page.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Serves the remote track (Tone C) at its setting's address; its second half waits for secondHalf. */
    private void serveToneC() throws Exception {
        // The port is fixed, so only one such server can be bound at a time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18835), 0);
        server.createContext("/tone_c.wav", (HttpExchange exchange) -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is 100 bytes, sent as two 50-byte writes with the wait between
            // them.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[50]);
            exchange.getResponseBody().flush();
            firstHalfSent.countDown();
            try {
                // await gives up after 5 seconds, and the second half is then written anyway.
                secondHalf.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            exchange.getResponseBody().write(new byte[50]);
            exchange.close();
        });
        server.start();
    }

    private String trackTitle() {
        return text(page.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void theStartOpensThePageWithItsTracks() throws Exception {
        open();
        assertEquals("Audio 51835", page.getTitle().toString());
        // Four rows, with the remote track Tone C third at position 2; nothing has played yet, so
        // the title shows no_track.
        assertEquals(4, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone C", text(row(2), R.id.row_title));
        assertEquals(page.getString(R.string.no_track), trackTitle());
    }

    @Test
    public void aDownloadedTrackIsMarkedWhenThePageOpensAgain() throws Exception {
        serveToneC();
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        // The page and the cache service are torn down before a new runner reads only what was
        // saved to files.
        controller.pause().stop().destroy();
        cache.onDestroy();
        // The app starts again, with its saved files only.
        runner = new AudioPageRunner();
        open();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_downloaded).getVisibility());
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsUnmarkedWhenThePageOpensAgain() throws Exception {
        serveToneC();
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        // The path is taken while the cache service still runs, before it is destroyed.
        File file = new File(cache.getCachePath(page.getString(R.string.audio_test_server_track)));
        controller.pause().stop().destroy();
        cache.onDestroy();
        // The file is removed while the app is not running, which starts again with its saved playlist.
        assertTrue(file.delete());
        runner = new AudioPageRunner();
        open();
        assertEquals(View.GONE, row(2).findViewById(R.id.row_downloaded).getVisibility());
    }

    @Test
    public void aTapOnARowPlaysItsTrackAndPlayTurnsToPause() throws Exception {
        open();
        row(1).performClick();
        run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone B", trackTitle());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playOnAFreshPageThenNextPreviousAndStop() throws Exception {
        open();
        // Play with no track chosen starts the first track, Tone A.
        page.findViewById(R.id.play).performClick();
        run();
        assertEquals("Tone A", trackTitle());
        page.findViewById(R.id.next).performClick();
        run();
        assertEquals("Tone B", trackTitle());
        page.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Tone A", trackTitle());
        // Stop is an options menu item, not a button, and afterwards play is visible again.
        shadowOf(page).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuStayAcrossARestart() throws Exception {
        open();
        shadowOf(page).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        // Only the page is destroyed here, not the runner; the modes are then read back from the
        // current playlist and from the checked menu items.
        controller.pause().stop().destroy();
        open();
        Playlist playlist = Audio51835_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A PopupMenu supplies a Menu instance that the page's own option callbacks fill and mark.
        Menu menu = new PopupMenu(page, null).getMenu();
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so the artist added for that
        // key is what the retriever finds for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Tones", text(info.getWindow().getDecorView(), R.id.artist_text));
    }

    /** A turn while an asset's track info is read: the page prepares its progress dialog again before its playlist is back. */
    @Test
    public void trackInfoAskedJustBeforeATurnShowsTheTrack() throws Exception {
        open();
        pick(0, R.string.audio_context_menu_track_info);
        // The turn comes after the menu choice but before run, so the read finishes on the
        // recreated page.
        controller.recreate();
        page = controller.get();
        page.showDialog(3);
        run();
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheRingtone() throws Exception {
        // The stub provider answers the "media" authority, so the service's insert returns row 7,
        // which the default ringtone must then equal.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingSendsTheTracksText() throws Exception {
        open();
        contextMenu(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to " plus the title and the track's address.
        assertEquals("Listening to Tone C " + page.getString(R.string.audio_test_server_track), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadingTheRemoteTrackMarksItsRow() throws Exception {
        serveToneC();
        open();
        assertEquals(View.GONE, row(2).findViewById(R.id.row_downloaded).getVisibility());
        contextMenu(2, R.string.audio_context_menu_download);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_downloaded).getVisibility());
        // The cached file holds the whole 100-byte body.
        assertEquals(100, new File(cache.getCachePath(page.getString(R.string.audio_test_server_track))).length());
    }

    @Test
    public void aDownloadCancelledFromItsRowLeavesNoFile() throws Exception {
        secondHalf = new CountDownLatch(1);
        serveToneC();
        open();
        pick(2, R.string.audio_context_menu_download);
        // The download is a started service intent. The test builds that service itself and runs
        // its onHandleIntent on a separate thread, so the download can block midway.
        Intent job = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(firstHalfSent.await(5, TimeUnit.SECONDS));
        // The cancel choice starts a second service intent, which is delivered by hand through
        // onStartCommand while the worker is still inside the first download.
        pick(2, R.string.audio_context_menu_cancel_download);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server sends its last 50 bytes only after the cancel is delivered, and then the
        // worker has up to 5 seconds to end.
        secondHalf.countDown();
        worker.join(5000);
        run();
        String uri = page.getString(R.string.audio_test_server_track);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertEquals(View.GONE, row(2).findViewById(R.id.row_downloaded).getVisibility());
        // The cache directory must end empty, with no half-written file left in it.
        assertEquals(0, new File(cache.cache.getDirectory()).list().length);
    }

    @Test
    public void aDownloadedTrackIsDeletedFromItsRow() throws Exception {
        serveToneC();
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        File file = new File(cache.getCachePath(page.getString(R.string.audio_test_server_track)));
        contextMenu(2, R.string.audio_context_menu_delete);
        assertFalse(file.exists());
        assertEquals(View.GONE, row(2).findViewById(R.id.row_downloaded).getVisibility());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWhileItsAddressAnswers404() throws Exception {
        serveToneC();
        open();
        contextMenu(2, R.string.audio_context_menu_download);
        // the address now answers 404, and the player fails on it
        server.removeContext("/tone_c.wav");
        ShadowMediaPlayer.addException(DataSource.toDataSource(page.getString(R.string.audio_test_server_track)), new IOException("404"));
        row(2).performClick();
        run();
        // Playing still succeeds, so the track came from the cached file and not from the failing
        // address.
        assertTrue(audio.isPlaying());
        assertEquals("Tone C", trackTitle());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
        serveToneC();
        open();
        // the player holds another playlist and this page's saved one is gone: the play waits for
        // the page to build it again
        audio.setPlaylist(AudioServiceTest.tones());
        app.deleteFile("Audio51835_playlist.json");
        contextMenu(2, R.string.audio_context_menu_download_and_play);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_downloaded).getVisibility());
        assertTrue(audio.isPlaying());
        assertEquals("Tone C", trackTitle());
    }

    @Test
    public void thePlayingRowPausesAndStopsFromItsMenu() throws Exception {
        open();
        row(1).performClick();
        run();
        contextMenu(1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        contextMenu(1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void thePlaybackNotificationOpensThePage() throws Exception {
        open();
        // The page is opened twice before playing, so the notification's intent is checked for a
        // reopened page.
        controller.pause().stop().destroy();
        open();
        row(0).performClick();
        run();
        PendingIntent tap = shadowOf(audio).getLastForegroundNotification().contentIntent;
        assertEquals(Audio51835.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    /** The page opened again after its track moved on while it was closed points at the track the service plays. */
    @Test
    public void aPageOpenedAgainFollowsTheTrackTheServiceMovedTo() throws Exception {
        open();
        row(0).performClick();
        run();
        // run comes between the stop and the destroy, and skip moves the service to the next track
        // only once no page exists.
        controller.pause().stop();
        run();
        controller.destroy();
        audio.skip();
        open();
        assertEquals("Tone B", audio.getCurrentItem().title);
        assertEquals("Tone B", audio.getPlaylist().getCurrentItem().title);
    }

    /** The media store, which takes every entry and calls it audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * query returns null, so any lookup gets no cursor.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Appends 7 to any URI it receives, the id that aTrackBecomesTheRingtone expects as the
         * new default.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }
}
