/*
 * Runs load, expand, save and cancel requests for a single playlist on the IntentService worker
 * thread, one intent at a time. Each phase is recorded as a PlaylistStatus twice: in the volatile
 * status field, and in private SharedPreferences, where the static readStatus and
 * isLoading/isSaving/isExpanding helpers read it without a service instance. A load reads a file
 * through Playlist.PlaylistLoader, applies an age limit and stores the result in the static
 * lastPlaylist. An expand takes lastPlaylist, adds tracks from four string-array resources through
 * Playlist.PlaylistExpander, replaces lastPlaylist and can chain into a save. Outcomes go out
 * through LocalBroadcastManager, while cancel intents are caught on the main thread in
 * onStartCommand so they reach the loader or expander while work is still running.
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

public class Audio51842_PlaylistManager extends IntentService {
    /**
     * The four ACTION_ strings are the intent actions that onHandleIntent and onStartCommand
     * dispatch on; of the four, only ACTION_LOAD has a builder in this class.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.action.CANCEL";

    /**
     * Name of the private preferences file holding the single STATUS entry; readStatus parses it
     * with PlaylistStatus.valueOf, so only enum constant names may be stored there.
     */
    private static final String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager";
    private static final String STATUS_CONST_KEY = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static, so the playlist outlives individual intents and service instances within the
     * process; it is written by a successful load or expand and by setLastPlaylist, and read by
     * EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError reads this field, so setStatus must come before
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true on the main thread by a cancel intent; the worker checks it after a load and
     * before an expand starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the text that begins every ACTION_ and BROADCAST_ACTION_ name, so callers can build
     * or match those strings.
     */
    public static String getPrefix() {
        return "com.mivorio.dev341420.app417183.Audio51842.PlaylistManager.";
    }

    public Audio51842_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio51842_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist treats as no age
     * limit; without this extra, onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent buildLoadIntent(Context context,
                                  String filename) {
        Intent intent = new Intent(Audio51842_PlaylistManager.ACTION_LOAD, null, context, Audio51842_PlaylistManager.class);
        intent.putExtra(Audio51842_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio51842_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Only the FRESH path returns a playlist. A cancel returns null and leaves the status
     * unchanged, a loader failure gives ERROR_LOADING, a too-old file gives STALE, a missing file
     * gives NOT_FOUND, and any other IOException gives ERROR_LOADING. The new loader goes into the
     * shared field, so a cancel can reach it in the middle of a load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load starts, so age is measured from when this request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancel, status stays LOADING here; the caller detects the cancel through
                // loader.isCancelled().
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp 25 hours ago gives an age over a day,
                    // so STALE. A negative age (a timestamp in the future) is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist object is obtained only on this path, so every other
                        // outcome returns null.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. Because setStatus writes with commit, this
     * reflects the latest status from any component in the process. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_CONST_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_CONST_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets other code supply the playlist that later SAVE and EXPAND intents will work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio51842_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * The lastPlaylist parameter hides the static field of the same name. A null playlist or a
     * null or empty filename gives ERROR_SAVING and an error broadcast (the filename is left out
     * when null). Otherwise the playlist is wrapped in a fresh loader and saved, ending in SAVED
     * with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist lastPlaylist, String filename) {

        if (lastPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is swapped in, because onDestroy checks for SAVING
            // so that it leaves a write in progress alone.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field means a cancel arriving now reaches this save
            // loader, not an earlier load loader.
            loader = new Playlist.PlaylistLoader(lastPlaylist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(Audio51842_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first for this instance, then commit writes to preferences
     * synchronously, unlike apply, so the static readers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS_CONST_KEY, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; a null
     * filename or playlistId is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Audio51842_PlaylistManager.BROADCAST_ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * All three helpers read preferences rather than the field, so they work from any
     * ContextWrapper even while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Example: a stored EXPANDING makes isLoading, isSaving and isExpanding all true, while a
     * stored SAVED makes all three false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the write can finish, but the expander is
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isDone())) {
                // Marks the loader CANCELLED; loadPlaylist and onHandleIntent look at isCancelled
                // once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isDone())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is missing; buildLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING
                // through an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result; the expander check covers one left in the
                    // field by an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the loaded playlist
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio51842_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is stored before the broadcast goes out, so receivers
                            // that call getLastPlaylist when it arrives see the new playlist.
                            lastPlaylist = playlist;
                            bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                    } else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(Audio51842_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first so that isLoading, isSaving and isExpanding all report true for the
                // whole expand.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = lastPlaylist;    // Make a copy because it could get overwritten
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0, and getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so a request has to supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename forces false; a null filename with the flag set
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Checked before any expander is built; returning here skips both the
                    // expansion and the save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the shared field so a cancel in onStartCommand can reach it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The expander starts from the source playlist's link, items, folder
                                // and loaded fields before the resource arrays are applied.
                                expander.link = playlist.link;
                                expander.items = playlist.items;
                                expander.path = playlist.folder;
                                expander.loaded = playlist.loaded;
                                expander.ownerClassName = playlist.ownerClassName;
                                // If build yields null, the branch further down reports
                                // ERROR_EXPANDING.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel that arrives during addTracks throws
                    // away even a finished result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before lastPlaylist is replaced and the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the expanded playlist
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(Audio51842_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later SAVE writes the expanded
                            // version rather than the source playlist.
                            lastPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(Audio51842_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                        if (saveAfterExpanding && expandedPlaylist != null) {
                            // The save runs inside this same intent, so the status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING, and a second broadcast
                            // follows the expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no lastPlaylist, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // On a valid save, savePlaylist sets SAVING again; on a null playlist or empty
                // filename it overwrites this with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds right now, whether it came from a load, an
                // expand or setLastPlaylist.
                savePlaylist(Audio51842_PlaylistManager.lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio51842_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy cancels the loader and expander again when
                // their states call for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
