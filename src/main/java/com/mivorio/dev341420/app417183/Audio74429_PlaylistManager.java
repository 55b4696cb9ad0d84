/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. A load intent reads
 * a saved playlist file and rejects it when it is too old, an expand intent adds tracks from
 * string-array resources to the current playlist, and a save intent writes the current playlist to
 * a file. Results reach other components as local broadcasts that carry the file name, the
 * playlist id or the status name. Each stage change goes through setStatus, which updates a
 * volatile field and a private SharedPreferences entry, so static helpers can query progress from
 * any ContextWrapper without a service instance. The working playlist sits in a static field, so
 * expand and save depend on an earlier load or setCurrentPlaylist, and a cancel intent is handled
 * on the main thread in onStartCommand, where it flags the loader and expander.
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

// A service that loads, expands and saves playlists in the background.
public class Audio74429_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these action strings, except ACTION_CANCEL, which
     * onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.action.SAVE";

    /**
     * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, and receivers must match
     * these exact strings.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When a load intent lacks this extra, onHandleIntent uses one day as the maximum age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * onStartCommand sets this on the main thread and the worker thread reads it, and volatile
     * makes the write visible there; once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader or expander is created for each job and kept in a field so that onStartCommand
     * and onDestroy can reach the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is assigned in onCreate, and every broadcast send depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Being static, it outlives a single service instance for as long as the process lives, which
     * is how a later expand or save intent finds the playlist a load produced.
     */
    private static Playlist currentPlaylist;

    public Audio74429_PlaylistManager() {
        super("Audio74429_PlaylistManager");
    }

    /**
     * A max age of 0 means never stale in loadPlaylist, so intents built here accept a saved file
     * of any age, unlike the one-day default that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio74429_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and the status it
     * leaves tells these apart. For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms
     * before the start time, the age exceeds the limit, so the status becomes STALE and read is
     * never called.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load, so the age compares the saved timestamp
                // with when this request began, not with when the I/O finished.
                long loadStartTimeMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = loadStartTimeMillisecs - loader.timestamp;
                    // a non-positive maximum age means the saved playlist never goes stale
                    if (maxAgeMillisecs > 0 &&
                            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent replaces
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        // This matches the prefix of the action and broadcast constants, not the prefix of the
        // extra keys.
        return "com.mivorio.dev341420.app417183.Audio74429.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null file name or an empty file name gives ERROR_SAVING and an error
     * broadcast without touching the loader. Otherwise the status goes from SAVING to either SAVED
     * with a PLAYLIST_SAVED broadcast or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field is replaced with a loader wrapping this playlist, so onDestroy and
        // onStartCommand see the save that is in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(Audio74429_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first, and then commit writes the preference synchronously on the worker
     * thread, so readStatus in other components sees the same stage.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, so callers set the failing status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status, so they need a ContextWrapper rather than a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is not marked cancelled, so destruction does not
        // cancel a save; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms is one day, the age limit when the intent carries no max-age
                // extra.
                final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked after load returns and takes priority, so even a
                    // successfully read playlist is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio74429_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio74429_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // tells receivers why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with neither a file name nor an id.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // Callers must supply all four array ids; 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so a null name with the flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

                    Playlist playlist = null;
                    // This check comes before any resource work and returns at once after the
                    // error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read, so a
                            // cancel arriving during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // carry the playlist's own details over to the expanded playlist
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.ownerClassName = loadedPlaylist.ownerClassName;
                                // The loaded items are handed to the expander before addTracks
                                // receives the four resource arrays.
                                expander.items = loadedPlaylist.items;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during addTracks or build wins over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError((String) null, loadedPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and
                            // before the EXPANDED broadcast.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Audio74429_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on the same worker thread right after the broadcast,
                            // so the status goes from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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

        // The cancel intent is still passed to super and queued, and when it reaches
        // onHandleIntent it matches no work.
        return super.onStartCommand(intent, flags, startId);
    }

}
