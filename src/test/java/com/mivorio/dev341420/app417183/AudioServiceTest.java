/*
 * Unit-tests AudioService outside any page. Each test builds the service, gives it the two-track
 * remote playlist from tones() and sends action intents through send(). send() idles the main
 * looper so the shadow MediaPlayer's preparation and completion callbacks run. The state names the
 * service broadcasts are collected in order in states. mediaInfo and serveCache are static so
 * AudioPageRunner and other tests can reuse them, and serveCache must run before a service is
 * created.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String APP = "com.mivorio.dev341420.app417183.";

    private final List<String> states = new ArrayList<>();
    private AudioService service;

    /** Every track lasts 200 ms. */
    static void mediaInfo() {
        // MediaInfo(200, 0) is a 200 ms duration with no preparation delay, so a play reaches
        // Playing within one idle.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
    }

    /** The audio cache that AudioService binds as it is created. */
    static void serveCache() {
        // With a null intent the binder answers any bindService call, whatever intent the service
        // binds with.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null,
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @Before
    public void setUp() {
        mediaInfo();
        serveCache();
        IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(APP + "extra.STATE"));
            }
        }, filter);
    }

    /** Remote tracks: under Robolectric on Java 17 an asset's file descriptor cannot be closed. */
    static Playlist tones() {
        // The four parallel arrays give each track's address, title, description and type; index 0
        // is "Tone A" and index 1 is "Tone B".
        return new Playlist.PlaylistExpander("tones", "Tones").addTracks(
                new String[]{"http://127.0.0.1/a.wav", "http://127.0.0.1/b.wav"}, new String[]{"Tone A", "Tone B"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves out the track extra, for actions such as pause and stop that
        // need no track.
        if (index >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(tones());
    }

    @Test
    public void playsPausesResumesAndStopsWithTheStateBroadcasts() {
        start();
        send(service, service.getPlayAction(), 1);
        assertEquals("Tone B", service.getCurrentTitle());
        // The 200 ms duration comes from mediaInfo.
        assertTrue(service.isPlaying() && service.getDuration() == 200);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        send(service, service.getStopAction(), -1);
        // Stopping resets the reported position to -1.
        assertTrue(service.isStopped() && service.getPosition() == -1);
        // Resuming after a pause broadcasts only "Playing", with no second "Preparing".
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void aPauseWhileTheTrackPreparesKeepsItPaused() {
        // A 100 ms preparation delay lets the pause arrive before the track is prepared; idling
        // 150 ms passes the moment it would start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 100));
        start();
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(service.isPaused());
    }

    @Test
    public void skipsAndEndsTracksByTheShuffleAndRepeatModes() {
        start();
        Playlist playlist = service.getPlaylist();
        send(service, service.getPlayAction(), 0);
        // With repeat off, going back from the first track stays on index 0.
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: back from index 0 goes to "Tone B", and forward from the
        // last track returns to "Tone A".
        send(service, service.getPreviousAction(), -1);
        assertEquals("Tone B", service.getCurrentTitle());
        send(service, service.getNextAction(), -1);
        assertEquals("Tone A", service.getCurrentTitle());

        // shuffled, the track after 1 is 0
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service, service.getNextAction(), -1);
        playlist.shuffle();
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // a finished track plays again under ONE_TRACK; under OFF the last one in play order stops
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        states.clear();
        // 250 ms exceeds one 200 ms track, so one completion happens and the same track is
        // prepared and played again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnUnloadedPlaylistStartsOnceItsServiceLoadsIt() {
        // Saving the playlist to a file first gives the load intent something to read.
        Audio51835_PlaylistManager manager = Robolectric.buildService(Audio51835_PlaylistManager.class).create().get();
        Intent save = new Intent(APP + "Audio51835.PlaylistManager.action.SAVE")
                .putExtra(APP + "PlaylistManager.extra.FILENAME", "Audio51835_playlist.json");
        Audio51835_PlaylistManager.setCurrentPlaylist(tones());
        manager.onHandleIntent(save);

        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // its bind to the cache
        Intent load = Audio51835_PlaylistManager.createLoadIntent(manager, "Audio51835_playlist.json");
        // The play names a playlist id the service does not hold, together with a PendingIntent
        // that loads it; the service fires that intent and waits.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", "tones")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(manager, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // When the manager handles the load, it publishes the playlist; idling then lets the
        // service start track 1, "Tone B".
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentTitle());
    }
}
