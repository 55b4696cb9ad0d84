/*
 * A soundboard service built on AudioService that plays on the system stream and dispatches
 * intents to playback calls by their action string. onCreate registers a receiver for the
 * becoming-noisy broadcast and onDestroy removes it. That receiver feeds a PAUSE intent back
 * through onStartCommand, so external and internal pauses share one path. Audio focus on API 26
 * and later uses a lazily built AudioFocusRequest. Older releases use the legacy focus request.
 */
package com.mivorio.dev341420.app417183;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    // Pause playback when audio is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate already limits this receiver to this action. The
            // check guards against any other intent that reaches it.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is passed straight to onStartCommand and is never sent, so only its
                // action matters here; it selects the PAUSE branch.
                Intent stopIntent = new Intent("com.mivorio.dev341420.app417183.soundboard.action.PAUSE", null, context, AudioService.class);
                // ignore the pause if playback is stopped
                stopIntent.putExtra("com.mivorio.dev341420.app417183.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Flags and startId are 0 because no start request from the system lies behind
                // this call.
                onStartCommand(stopIntent, 0, 0);
            }
        }
    };
    // API 26 focus
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    @Override // return binder to play from service
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so clients call playback methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override // service created
    public void onCreate() {
        super.onCreate();
        try {
            // Registration uses the application context, so the unregister in onDestroy must use
            // that same context. Failures are swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception x) {
        }
    }

    @Override // service destroyed
    public void onDestroy() {
        super.onDestroy();
        try {
            // If registration had failed, unregistering throws, and the empty catch absorbs that.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception x) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before the notification and playback start. For example, a
        // title "Bell" and a playing string "playing" give "Bell (playing)".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    protected final void onError(String msg) {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackRewound() {
    }

    @Override
    protected final void onProgress(String url, long secs) {
        // do nothing
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, and then nothing is dispatched.
        if (intent != null) {
            // The literal comes first in each equals, so a null action matches no branch, and an
            // unknown action falls through and does nothing.
            String nextAction = intent.getAction();
            if ("com.mivorio.dev341420.app417183.soundboard.action.PLAY".equals(nextAction)) {
                playFromStart(intent);
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.PAUSE".equals(nextAction)) {
                pause(true);
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.SKIP".equals(nextAction)) {
                skip();
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.STOP".equals(nextAction)) {
                stop();
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.REWIND".equals(nextAction)) {
                rewind();
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.URL".equals(nextAction)) {
                playUrl(intent);
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.PAUSE_IF_PLAYING".equals(nextAction)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev341420.app417183.soundboard.action.PLAY_IF_PAUSED".equals(nextAction)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another explicit start.
        return START_NOT_STICKY;
    }

    @Override // helper method to obtain PendingIntent that can be used to create a notification
    public final String getPlayAction() {
        // The action getters must return the same strings that onStartCommand compares against, or
        // intents built from them reach no branch.
        return "com.mivorio.dev341420.app417183.soundboard.action.PLAY";
    }

    @Override // helper method to obtain PendingIntent that can be used to create a notification
    public final String getPauseAction() {
        return "com.mivorio.dev341420.app417183.soundboard.action.PAUSE";
    }

    @Override // helper method to obtain PendingIntent that can be used to create a notification
    public final String getStopAction() {
        return "com.mivorio.dev341420.app417183.soundboard.action.STOP";
    }

    @Override // helper method to obtain PendingIntent that can be used to create a notification
    public final String getSkipAction() {
        return "com.mivorio.dev341420.app417183.soundboard.action.SKIP";
    }

    @Override // helper method to obtain PendingIntent that can be used to create a notification
    public final String getRewindAction() {
        return "com.mivorio.dev341420.app417183.soundboard.action.REWIND";
    }

    @Override // OVERRIDE
    final void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older releases take the legacy abandon
        // call.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState == FocusState.Focused) {
                if (focusListener != null) {
                    if (focusListener.abandonFocusRequest(buildFocusRequest())) {
                        // The state changes only when the abandon succeeds, so a failure leaves
                        // Focused and a later call retries.
                        focusState = FocusState.NoFocus;
                    }
                }
            }
        } else {
            if (focusState == FocusState.Focused) {
                if (focusListener != null) {
                    if (focusListener.abandonFocus()) {
                        focusState = FocusState.NoFocus;
                    }
                }
            }
        }
    }

    @Override // OVERRIDE
    final void requestAudioFocus() {
        // request audio focus
        if (Build.VERSION.SDK_INT >= 26) {
            // Skipping when already Focused avoids sending a second request for focus that is
            // already held.
            if (focusState != FocusState.Focused) {
                if (focusListener != null) {
                    if (focusListener.requestFocusRequest(buildFocusRequest())) {
                        // success, we have permission to play sound
                        focusState = FocusState.Focused;
                    }
                }
            }
        } else {
            if (focusState != FocusState.Focused) {
                if (focusListener != null) {
                    // Legacy requests ask for the same transient may-duck gain as the builder
                    // below.
                    if (focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                        // success, we have permission to play sound
                        focusState = FocusState.Focused;
                    }
                }
            }
        }
    }

    @Override // OVERRIDE - builds the focus request once and reuses it
    final AudioFocusRequest buildFocusRequest() {
        // Caching keeps one request object, so the abandon call passes the same instance that was
        // requested. The listener is captured at first build, and a later change to focusListener
        // does not reach the cached request.
        if (focusRequest == null) {
            // Both callers check focusListener for null first. The builder rejects delayed focus
            // gain without a listener. With pause-when-ducked set, the system does not duck the
            // stream itself and the listener handles it.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override // play file from the beginning
    final void playFromStart(Intent intent) {
        // restart the current sound from the beginning
        if (playbackState == PlaybackState.Playing) {
            // If a sound is already playing, it is first sought to 0 when the player supports
            // seeking, then passed to the superclass start.
            if (mediaPlayer != null) {
                if (mediaPlayer.isCommandSupported(PlaybackCommand.Command.SEEK_TO)) {
                    mediaPlayer.seekTo(0);
                }
            }
        }
        super.playFromStart(intent);
    }
}
