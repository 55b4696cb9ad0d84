/*
 * Checks that the soundboard service's intent actions drive playback. setUp calls two
 * AudioServiceTest helpers, creates the service and loads the tone playlist. Each test then sends
 * action names joined to one common prefix. The first test runs play, rewind, pause, resume, skip,
 * pause, stop and then a URL stream in a fixed order, each step depending on the state the one
 * before left. The second test checks that the becoming-noisy broadcast pauses playback only while
 * it is playing.
 */
package com.mivorio.dev341420.app417183;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix shared by every action; send appends names such as PLAY or SKIP to it.
     */
    private static final String SB = "com.mivorio.dev341420.app417183.soundboard.action.";

    private SoundboardService service;

    @Before
    public void setUp() {
        AudioServiceTest.mediaInfo();
        AudioServiceTest.serveCache();
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.tones());
    }

    private void send(String action) {
        AudioServiceTest.send(service, SB + action, -1);
    }

    @Test
    public void itsActionsPlayThroughAudioService() {
        send("PLAY");
        assertTrue(service.isPlaying());
        assertEquals("Tone A", service.getCurrentTitle());
        // Advancing the main looper 100 ms lets playback move on, so the zero position after
        // REWIND shows a reset rather than an untouched start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        send("REWIND");
        assertEquals(0, service.getPosition());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("SKIP");
        assertEquals("Tone B", service.getCurrentTitle());
        send("PAUSE");
        assertTrue(service.isPaused());
        send("STOP");
        assertTrue(service.isStopped());

        // The URL action carries its address as the intent's data, so it is built here instead of
        // going through send.
        service.onStartCommand(new Intent(SB + "URL", Uri.parse("http://127.0.0.1/c.mp3")), 0, 1);
        // Idling runs the work the start posted; only then are playing and streaming both
        // expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("http://127.0.0.1/c.mp3", service.getCurrentTitle());
    }

    @Test
    public void headphonesComingOutPauseItOnlyWhilePlaying() {
        // Sent while stopped, the broadcast must change nothing; the same broadcast after PLAY
        // must pause.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        send("PLAY");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
