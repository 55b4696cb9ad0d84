/*
 * Intents reach onStartCommand, which hands each action to playFromStart, pause, stop, skip,
 * skipBack or rewind. play resets the player, picks an asset descriptor, a cached file or the URL
 * as its source, and prepares it asynchronously; onPrepared then calls startPlayback, which needs
 * audio focus before it starts the player and a once-a-second position tick. Every state change
 * goes through setPlaybackState, which copies the state into the playlist and broadcasts it to the
 * pages. A PLAY for a playlist the service lacks sends that playlist's load intent; the static
 * running field lets takePlaylist start the track once the loaded playlist comes back on the main
 * handler. At the end of the playlist, and on errors, stop releases the player, focus and
 * notification, and calls stopSelf.
 */
package com.mivorio.dev341420.app417183;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote and
 * live tracks from their URLs, or from the file that the bound audio cache downloaded. The pages
 * bind to it, drive it with intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and Paused
     * as having a usable track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * What the service believes about audio focus; requestAudioFocus and abandonAudioFocus read it
     * to skip a repeated request or release.
     */
    enum FocusState { Focused, NoFocus }

    /**
     * SEEK_TO is the only command, and Player.isCommandSupported does not look at which command it
     * gets.
     */
    static final class PlaybackCommand {
        enum Command { SEEK_TO }
    }

    /**
     * Every action, extra and broadcast name starts with this prefix, so the pages must build the
     * same strings to talk to the service.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app417183.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * Read only by the PAUSE action; when it is absent, a pause while stopped broadcasts the
     * Stopped state again.
     */
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String CHANNEL = "audio_playback";
    /**
     * The same id on every startForeground call, so each updateNotification replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which takes the playlists that the playlist services load. */
    private static volatile AudioService running;

    /** The track that a PLAY naming no track starts, and that a pending PLAY starts once its playlist arrives. */
    public int startIndex;
    /**
     * Assigned only in setPlaybackState, so each change is mirrored into the playlist and
     * broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    /** The player. */
    Player mediaPlayer;
    /**
     * Null until setPlaylist or a pending PLAY adopts one; the getters fall back to OFF and
     * SEQUENTIAL while it is null.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * autoPlay, pendingPlaylistId and startIndex together describe a PLAY that waits for its
     * playlist to load.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * True only after a transient focus loss paused a playing track, so that the next focus gain
     * resumes it.
     */
    private boolean pausedByFocus;
    /**
     * Set by a pause that arrives while Preparing; onPrepared then stops in Paused instead of
     * starting.
     */
    private boolean pauseWhenPrepared;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the bind in onCreate connects and again after a disconnect; play then streams
     * from the URL.
     */
    private AudioCacheService audioCacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache's binder is a ServiceBinder whose serviceRef yields the cache service
            // object.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };
    /**
     * Runs progress ticks and delivered playlists on the main thread, the thread the service
     * lifecycle calls also run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // The position goes out in whole seconds: 65400 ms becomes 65, which onProgress sends
            // back as 65000.
            onProgress(currentItem.uri, mediaPlayer.getCurrentPosition() / 1000);
            // Reposts itself until play, pause or stop removes it.
            handler.postDelayed(this, 1000);
        }
    };

    class Player extends MediaPlayer {
        boolean isCommandSupported(PlaybackCommand.Command command) {
            // Seeking needs a prepared track that is not a live stream, so seekTo and rewind do
            // nothing while Preparing, Stopped or on LIVE.
            return hasTrack() && !currentItem.type.isLiveStream();
        }
    }

    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Built in onCreate, once the service context can hand out system services.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int focusType) {
            // Call for API levels below 26; true only when the request is granted.
            return audioManager.requestAudioFocus(this, getStreamType(), focusType) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * API 26 and up use a focus request object instead of a stream type.
         */
        boolean requestFocusRequest(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Only AUDIOFOCUS_GAIN counts as a gain here; every other change value is handled as a
            // loss.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // Only a track that a transient loss paused resumes; a pause the user asked for
                // stays paused.
                if (pausedByFocus && playbackState == PlaybackState.Paused) {
                    startPlayback();
                }
                pausedByFocus = false;
            } else {
                focusState = FocusState.NoFocus;
                if (playbackState == PlaybackState.Playing) {
                    // A permanent loss (AUDIOFOCUS_LOSS) leaves pausedByFocus false, so the next
                    // gain does not resume; transient and duckable losses set it.
                    pausedByFocus = change != AudioManager.AUDIOFOCUS_LOSS;
                    // pause(true), since the state here is Playing and the stopped case cannot
                    // occur.
                    pause(true);
                }
            }
        }
    }

    /** Hands a playlist that a playlist service loaded to the running service. */
    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    private static void takePlaylist(final Playlist playlist) {
        // Read once from the volatile field; when no service runs, the playlist is dropped.
        final AudioService service = running;
        if (service != null && playlist != null) {
            // Posted so the check and the play run on the main thread, like the service's own
            // calls.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // a PLAY that waited for this playlist now starts
                    if (service.autoPlay && playlist.isValidIndex(service.startIndex)
                            && TextUtils.equals(playlist.id, service.pendingPlaylistId)) {
                        // Cleared first so that a second delivery of the same playlist does not
                        // restart the track.
                        service.autoPlay = false;
                        service.setPlaylist(playlist);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance for takePlaylist; onDestroy clears it.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener();
        mediaPlayer = new Player();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // A partial wake lock keeps the CPU running while the player plays with the screen off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // The bind is asynchronous, so a track played right after creation may find no cache and
        // stream from its URL.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from API 26; low importance shows the notification
        // without a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // stop uses the player, so it must run before release.
        stop();
        mediaPlayer.release();
        unbindService(cacheConnection);
        // Cleared only if no newer instance has replaced this one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with an unknown action, and null intents, do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                skipBack();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service with a null intent after killing its process.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    /** Skipping is moving to the next track. */
    public String getSkipAction() {
        // SKIP and NEXT are the same action string, so both reach skip in onStartCommand.
        return getNextAction();
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        // The attributes carry only the legacy music stream type.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(getFocusType()).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener).build();
    }

    void requestAudioFocus() {
        // Skips the request when already Focused; a denied request leaves NoFocus, which
        // startPlayback reads to stay Paused.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusListener.requestFocusRequest(buildFocusRequest()) : focusListener.requestFocus(getFocusType()))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // When the release is not granted, focusState stays Focused.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusListener.abandonFocusRequest(buildFocusRequest()) : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not stop the current track or change currentItem; the next play reads from the new
        // playlist.
        this.playlist = playlist;
    }

    /** With false, a PLAY still waiting for its playlist does not start when the playlist arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem == null ? "" : currentItem.title;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether a prepared track is playing or paused. */
    public boolean hasTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public int getDuration() {
        // -1 without a prepared track, so the player is never asked for a duration outside a
        // prepared state.
        return hasTrack() ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (mediaPlayer.isCommandSupported(PlaybackCommand.Command.SEEK_TO)) {
            mediaPlayer.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Plays the track that the intent names (TRACK_INDEX, else startIndex). A paused or playing
     * track goes on where it is. When the intent names a playlist (PLAYLIST_ID) other than the
     * service's, its PLAYLIST_LOAD_INTENT is sent and the track starts when the playlist arrives.
     */
    void playFromStart(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        if (index < 0) {
            // TRACK_INDEX -1 therefore plays startIndex, the same as a missing extra.
            index = startIndex; // a playlist's index before any track has played
        }
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The intent names a playlist the service lacks; without a load intent nothing happens.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                startIndex = index;
                pendingPlaylistId = playlistId;
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title is shown at once, which also puts the service in the foreground while
                // the playlist loads.
                if (title != null) {
                    updateNotification(title);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled load intent is reported to the pages; the pending state stays
                    // set.
                    onError(ex.toString());
                }
            }
        } else if (playlist != null && playlist.isValidIndex(index)) {
            // Same track already prepared: for example, track 3 paused at 1:20 and a PLAY for
            // index 3 resumes at 1:20 instead of restarting.
            if (hasTrack() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                playlist.setCurrentIndex(index);
                startPlayback();
            } else {
                play(index);
            }
        }
    }

    /** Prepares the playlist's track at index; onPrepared starts it. */
    void play(int index) {
        // Stops the old track's ticks so no position of it is sent once the new track is set.
        handler.removeCallbacks(progressTick);
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Returns the player to the idle state, the only state that accepts setDataSource.
        mediaPlayer.reset();
        try {
            if (currentItem.isAsset()) {
                // With folder "intro" and uri "a.mp3" this opens "intro/a.mp3"; an empty folder
                // opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder)
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed even when setDataSource throws.
                    fd.close();
                }
            } else if (audioCacheService != null && audioCacheService.isCached(currentItem.uri)
                    && new File(audioCacheService.getCachePath(currentItem.uri)).exists()) {
                mediaPlayer.setDataSource(audioCacheService.getCachePath(currentItem.uri));
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            // setAudioAttributes exists from API 21; older systems take the stream type.
            if (Build.VERSION.SDK_INT >= 21) {
                mediaPlayer.setAudioAttributes(getAudioAttributes());
            } else {
                mediaPlayer.setAudioStreamType(getStreamType());
            }
            // Drops a pause request left over from the previous track.
            pauseWhenPrepared = false;
            setPlaybackState(PlaybackState.Preparing);
            // Pages learn of the new index before preparation ends.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            // stop also calls stopSelf, then the pages get the message with the track's title.
            stop();
            onError(getString(R.string.audio_error_playing, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause during preparation lands in Paused without focus, notification or ticks.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setPlaybackState(PlaybackState.Paused);
            return;
        }
        // Playing is set before startPlayback, so startPlayback does not show the notification
        // twice; without focus it still drops to Paused.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayback();
    }

    /** Starts or resumes the prepared track once the audio focus is granted. */
    void startPlayback() {
        requestAudioFocus();
        // No focus: the track waits in Paused, and pausedByFocus stays false, so a later gain does
        // not start it.
        if (focusState != FocusState.Focused) {
            setPlaybackState(PlaybackState.Paused);
            return;
        }
        mediaPlayer.start();
        // On resume from Paused the state returns to Playing and the notification is shown again,
        // which also puts the service back in the foreground.
        if (playbackState != PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getCurrentTitle());
        }
        // Removing first keeps a single tick chain; the first tick runs at once.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides the next track by its repeat and shuffle modes; false means
        // playback ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String title = getCurrentTitle();
        stop();
        onError(getString(R.string.audio_error_playing, title));
        // True marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Pauses a playing track. A pause while stopped sends the Stopped state again, unless ignored. */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing) {
            mediaPlayer.pause();
            handler.removeCallbacks(progressTick);
            // Leaves the notification up while the service is no longer in the foreground.
            stopForeground(false);
            setPlaybackState(PlaybackState.Paused);
            // Sends the pause position to the pages.
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // A pause while stopped sends the Stopped state again.
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            playFromStart(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(progressTick);
        // reset also cancels a preparation in progress.
        mediaPlayer.reset();
        abandonAudioFocus();
        stopForeground(true);
        // The pages hear of a stop only when the state changes.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        // Called on every stop; a service that pages are still bound to keeps running.
        stopSelf();
    }

    /** Moves to the next track by the playlist's shuffle and repeat modes. */
    void skip() {
        // MANUAL lets the playlist treat a skip differently from a track's end; false leaves the
        // current track as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    void skipBack() {
        // Nothing happens when the playlist has no previous track.
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (mediaPlayer.isCommandSupported(PlaybackCommand.Command.SEEK_TO)) {
            mediaPlayer.seekTo(0);
            // Sends position 0 to the pages.
            onPlaybackRewound();
        }
    }

    /** Plays the intent's URL as a one-track playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Replaces the current playlist with one remote track; the title falls back to the URL and
        // the description is empty.
        setPlaylist(new Playlist.PlaylistExpander(url, title).addTracks(new String[]{url},
                new String[]{title == null ? url : title}, new String[]{""}, new String[]{"remote"}).build());
        play(0);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Keeps the state in the playlist as well, for code that holds only the playlist.
            playlist.playerState = state;
        }
        // Player type 0 goes with every state broadcast.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** Shows the playback notification with this text, and sends it to the pages as the now-playing text. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .addAction(0, getString(R.string.audio_notification_stop), PendingIntent.getService(this, 0,
                        new Intent(getStopAction(), null, this, getClass()), PendingIntent.FLAG_IMMUTABLE));
        // Tapping the notification opens the activity named by the playlist, when there is one.
        if (playlist != null && playlist.ownerClassName != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this,
                    playlist.ownerClassName), PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(NOTIFICATION_ID, builder.build());
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Tells the pages of an error; the message replaces the track title there. */
    protected void onError(String msg) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", msg));
    }

    /** Called every second while playing, with the position in the track. */
    protected void onProgress(String url, long secs) {
        // The cast applies to secs before the multiply: 65 becomes 65000, so the position is
        // truncated to whole seconds.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", (int) secs * 1000));
    }

    /** Sends the pages the position where the track paused. */
    protected void onPlaybackPaused() {
        onProgress(currentItem.uri, mediaPlayer.getCurrentPosition() / 1000);
    }

    protected void onPlaybackStopped() {
        // An empty now-playing text clears the track title on the pages.
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
    }

    /** Called after a skip to the next track, which play has already announced. */
    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
        // After a rewind the position is 0 without asking the player.
        onProgress(currentItem.uri, 0);
    }
}
