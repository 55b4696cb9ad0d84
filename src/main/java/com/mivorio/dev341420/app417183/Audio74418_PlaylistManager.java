/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through in-app broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll readStatus and the isX
 * helpers while results arrive as broadcasts carrying status, filename and playlist id extras. A
 * load reads the file only when it is recent enough, an expand appends tracks from string-array
 * resources to the static current playlist and may then save it, and a save writes the current
 * playlist. Cancel requests skip the queue in onStartCommand, setting a flag and cancelling the
 * active loader or expander, which the worker checks after loading or expanding.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio74418_PlaylistManager extends IntentService {

    // the playlist that was most recently loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, so nothing may broadcast before the service is created; broadcasts
     * sent through it reach only receivers registered in this app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it to cancel the running load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true by a cancel request and never cleared in this class, so any later request
     * handled by the same instance also sees it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio74418_PlaylistManager () {
        super("Audio74418_PlaylistManager");
    }

    static Intent createLoadIntent (Context context,
        String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // The product is 0, and loadPlaylist treats a max age of 0 or less as accept any age, so
        // this intent never yields STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0 * 1 * 60 * 60 * 1000);
        return intent;
    }

    /**
     * Returns null when the header read is cancelled or fails, the file is stale or missing, or
     * reading fails; the status tells these apart.
     */
    private Playlist loadPlaylist (String playlistFileName, long maxAgeMillis) {
        Playlist result = null;

        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() runs, so the age compares the file timestamp with the start
                // of the request.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                // Returning here records why the header read did not complete.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: maxAgeMillis 86,400,000 (24 h) and a timestamp 7,200,000 ms old gives
                // age 7,200,000, which is in range, so the playlist is read; a timestamp in the
                // future gives a negative age and is STALE unless maxAgeMillis is 0 or less.
                long age = now - loader.timestamp;
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    // either we want a fresh as possible or this one is sufficiently recent
                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it as
                    // current and sends BCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // the playlist file exists, but it's too old
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and Java rejects an unreachable catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so any component holding a ContextWrapper can check progress
     * without reaching the service; returns UNKNOWN when no status was ever written.
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix without its trailing dot; it must match
        // the name setStatus writes to, or reads would always return UNKNOWN.
        SharedPreferences settings =
            cw.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            // setStatus only ever stores an enum name(), so the stored string round-trips through
            // valueOf.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix () {
        return "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.";
    }

    /**
     * The field is static, so the playlist set here is shared with every service instance and with
     * callers of getCurrentPlaylist.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        Audio74418_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast
     * that carries the filename when it is not null.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier load; while status is SAVING, onDestroy leaves
        // this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            // SAVED and its broadcast follow only a save that returns without IOException; a
            // failure instead broadcasts an error carrying ERROR_SAVING.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field first and then the shared preference; commit() writes synchronously, so a
     * receiver that polls readStatus after a later broadcast sees this value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings =
            getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers run setStatus before this; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * True only while an expansion is recorded as running.
     */
    static boolean isExpanding (android.content.ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well as in isSavingOrExpanding, since an expansion can end with a
     * save.
     */
    static boolean isLoadingOrExpanding (android.content.ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (android.content.ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Must run before onHandleIntent, which broadcasts through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // A loader is only marked CANCELLED while the status is not SAVING; a running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so only one
     * load, expand or save runs at once.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request briefly
                // reads as loading and then as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 hours; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes priority even when a playlist was read, so no loaded
                    // broadcast follows a cancel.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // the load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Sent for STALE, NOT_FOUND and read errors; only cancels use BCAST_ERROR
                        // on this path.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND, or ERROR_LOADING
                        // (also when the header read failed).
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;
                Playlist newPlaylist = null;

                // Read once into a local, so a later change to the static field does not alter
                // which playlist this expansion starts from.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each resource id extra defaults to 0 when absent.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion also needs a filename that is not empty; the flag
                    // defaults to false.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING));

                    // The cancel flag is checked before any resource is read, and this branch
                    // returns at once.
                    if (Audio74418_PlaylistManager.this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = Audio74418_PlaylistManager.this.getResources();
                        if (resources != null) {
                            // Stored in both the local and the field so a cancel on the main
                            // thread can reach it while tracks are added.
                            Playlist.PlaylistExpander expander =
                                this.expander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                types = resources.getStringArray(typesId);

                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;

                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                // The new expander starts from the old playlist's item list, and
                                // addTracks adds the four resource arrays to it.
                                expander.items = oldPlaylist.items;
                                Playlist.PlaylistExpander newExpander = expander.addTracks(files, titles, descriptions, types);

                                newPlaylist = newExpander.build();
                            }
                        }
                    }
                    // Reads the field, which onStartCommand may have cancelled from another thread
                    // during addTracks or build.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        // the expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and
                        // BCAST_PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save sets its own SAVING and SAVED or ERROR_SAVING status and sends
                        // its own broadcast after the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Uses the static current playlist, so a save only writes something after a load,
                // an expansion or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel takes effect at once
     * instead of waiting behind the request the worker is running.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the cancel intent, and onHandleIntent ignores ACTION_CANCEL
        // when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_LOAD =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.action.CANCEL";

    public static final String BCAST_ERROR =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_LOADED =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
        "com.mivorio.dev341420.app417183.Audio74418.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    public static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
    /**
     * Key of the status string inside the preferences file named from the action prefix.
     */
    private static final String PREF_STATUS = "STATUS";
}
