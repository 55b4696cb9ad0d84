/*
 * Runs playlist loading, expanding and saving as queued background work: onHandleIntent takes one
 * LOAD, EXPAND or SAVE intent at a time on the worker thread, while onStartCommand handles CANCEL
 * on the main thread before the intent is queued, setting a flag and cancelling any active loader
 * or expander. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static isBusy and getStatus helpers can read it from any context. Results go
 * out as local broadcasts. The static currentPlaylist holds the last loaded or expanded playlist
 * for later EXPAND and SAVE steps.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51854_PlaylistManager extends IntentService {

    /**
     * Also names the shared-preferences file that holds the status: getStatus and setStatus strip
     * the trailing dot from getActionPrefix() to get back to this value.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev341420.app417183.Audio51854.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.extra.";

    /**
     * Default max age for LOAD when the intent has no MAX_AGE_MILLISECS extra: 24 × 60 × 60 × 1000
     * ms.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; it is also the status that broadcastError and the not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by the worker in
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion in progress
     * from the main thread; replaced by each EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Kept in a field for the same cancellation path; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service
     * within the same process; set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio51854_PlaylistManager() {
        super("Audio51854_PlaylistManager");
    }

    /**
     * Prefix for action and broadcast names, ending in a dot.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_NAME + '.';
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Leaves the max age at 0, which loadPlaylist treats as no age limit, so any playlist that
        // loads without failure is accepted regardless of its timestamp.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio51854_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        // Reads the persisted status, so it works without a running service; EXPANDING counts as
        // busy here and in isBusySaving.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when the loader finishes without cancelling or failing and
     * its timestamp is within the age limit; otherwise returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        long age = now - this.loader.timestamp;
                        // A max age of 0 or less skips the check. With the one-day default, a
                        // timestamp 86,400,001 ms before now gives an age just over 86,400,000 and
                        // the result is STALE; a timestamp later than now gives a negative age,
                        // which is also STALE.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = this.loader.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent sets currentPlaylist and
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Status is kept as the enum constant name under the key STATUS; when the key is absent
        // the result is UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio51854_PlaylistManager.getActionPrefix().substring(0, Audio51854_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audio51854_PlaylistManager.getActionPrefix().substring(0, Audio51854_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after sees the new value.
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Writes through a new loader built from the playlist; on success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Local that shadows the status field; broadcastError still reads the field, which
        // setStatus has just set to this same value.
        PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        this.setStatus(status);
        broadcastError(filename, null /* playlistId */);
    }

    /**
     * Reports the status field, so callers set the status first; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so broadcaster is ready for
        // every broadcast sent from onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Called when the service is stopped.
     */
    @Override
    public void onDestroy() {
        // If there is a loader and it has not completed loading or saving...
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            // Cancel the loading or saving.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If there is an expander and it has not completed or been cancelled...
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            // Cancel the expanding.
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * This method is called for each intent that is passed to
     * Audio51854_PlaylistManager. The onCreate() and onStart() methods of the
     * superclass are called to start the background thread, and then this
     * method is called to manage playlists.
     * If there are multiple calls to Audio51854_PlaylistManager, each one is
     * processed in order.
     * 
     * @param intent
     *            This will include one of the actions supported by this class:
     *            LOAD Load the playlist based on the filename.
     *            SAVE Save the playlist based on the filename.
     *            CANCEL Cancel all actions (handled in onStartCommand()).
     *            EXPAND Expand the playlist based on the file, title,
     *            description and track type arrays.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A missing extra means a one-day limit; intents built by createLoadIntent carry
                // 0, meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                        ONE_DAY_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals turns a finished load into CANCELLED_LOADING: the
                    // cancelled flag, a cancelled loader, or a cancelled expander.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                playlistLoaded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader was cancelled or failed
                            // without an exception.
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            playlistNotLoaded.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* playlistId */);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* playlistId */);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last successful LOAD or EXPAND, or one
                // set through setCurrentPlaylist; with none, the step ends in ERROR_EXPANDING with
                // no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistToExpandId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty-string test, so a save can still be
                    // requested; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read, so a CANCEL arriving
                            // during the expansion can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The expander starts from the current playlist's modes, index,
                                // position, owner and items; addTracks then receives the four
                                // resource arrays and build makes the new playlist.
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.position = playlist.position;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.items = playlist.items;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any result; otherwise a built
                    // playlist means success and a null one means ERROR_EXPANDING for the original
                    // id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(playlistExpanded);
                        }
                        // Runs on the same worker thread after the broadcast, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /*
     * Called when the service is requested to start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy, which is why cancellation goes
            // through volatile fields instead of the queue.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any remaining work; the
                // CANCEL intent is still passed to super and queued, and onHandleIntent ignores
                // it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
