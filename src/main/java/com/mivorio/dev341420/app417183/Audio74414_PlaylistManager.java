/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect at once in onStartCommand. A load reads a file into a
 * Playlist. An expand adds tracks from four string-array resources to the shared playlist. A save
 * writes the shared playlist to a file. Each outcome goes out as a local broadcast. The static
 * sharedPlaylist carries a loaded or expanded playlist into later expand and save requests, and
 * each step's status is kept in a field and in private SharedPreferences, so the static helpers
 * can read it without a running service.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, expanding and saving playlist files.
 */
public class Audio74414_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on this prefix, and getPrefix exposes it to other
     * classes.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.mivorio.dev341420.app417183.Audio74414.PlaylistManager";

    /**
     * Keys for extras, used both on incoming request intents and on outgoing broadcasts.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.extra.";
    private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so receivers can tell
     * the cause apart.
     */
    private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /** Cancel load or save-after-expand */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * SharedPreferences key under which setStatus stores the latest status name.
     */
    private static final String PFERENCE_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * load and expand store their results here, and expand and save read from it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Set by a cancel request; load checks it after loading and expand checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status so broadcasts can include it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio74414_PlaylistManager() {
        super("Audio74414_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio74414_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; it needs only a context, so other components
     * can query it while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PFERENCE_STATUS)) {
            final String s = prefs.getString(PFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            _status = PlaylistStatus.valueOf(s);
        }
        return _status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step written, even by a
     * service that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus _status = readStatus(context);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus _status = readStatus(context);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus _status = readStatus(context);
        return _status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is writing the file, so it is left alone; only a load in
        // progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent passedIntent) {
        if (passedIntent == null) {
            return;
        }
        final String action = passedIntent.getAction();
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = passedIntent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Without the extra, files older than a day count as stale; buildLoadIntent passes 0
            // to skip the check.
            final long maxAgeMillisecs = passedIntent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A null or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // loadPlaylist returns null on cancellation without changing the status, so the
            // cancelled state is set here; a cancel flagged on the expander also aborts the load.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

          if (playlist == null) {
              // Missing, stale or unreadable: report the current status.
              final Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Receivers learn from this status why no playlist came back.
              intent.putExtra(INTENT_EXTRA_STATUS, status.name());
              intent.putExtra(INTENT_EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent);
          } else {
            if (playlist != null) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so that a receiver calling getSharedPlaylist sees
                // this playlist.
                sharedPlaylist = playlist;
                intent.putExtra(INTENT_EXTRA_FILENAME, filename);
                intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
          }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist left by an earlier load, expand or setSharedPlaylist
            // call.
            final Playlist sourcePlaylist = sharedPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured now so the error broadcasts below carry the source id even when no expanded
            // playlist is built.
            final String playlistId = sourcePlaylist.id;

            // Each id must name a string array resource; an absent extra gives 0.
            final int filesResId = passedIntent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = passedIntent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = passedIntent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = passedIntent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = passedIntent.getStringExtra(INTENT_EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // An empty filename turns saving off. A null one still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = passedIntent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                final Resources res = getResources();
                if (res != null) {
                    // The expander starts from the source's id and title, then copies its folder,
                    // type, name prefix, extension, owner and items before the resource tracks are
                    // added.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.folder = sourcePlaylist.folder;
                        expander.type = sourcePlaylist.type;
                        expander.namePrefix = sourcePlaylist.namePrefix;
                        expander.extension = sourcePlaylist.extension;
                        expander.ownerClassName = sourcePlaylist.ownerClassName;
                        expander.items = sourcePlaylist.items;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrived during the build wins over any result, so no expanded playlist
            // is published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; then the shared playlist is replaced and the
                // broadcast is sent.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = playlist;
                    intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                // Saving runs in the same request, so the status moves on from EXPANDED to SAVING,
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again and reports a null shared playlist or a missing
            // filename as a save error.
            setStatus(PlaylistStatus.SAVING);
                final String filename = passedIntent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * work in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Does not stop processing to be done in onHandleIntent.
                stopSelf();
            }
        }

        // Cancel intents are still queued, and onHandleIntent ignores them.
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any load's loader in the shared field; onDestroy uses the SAVING status to
            // leave this one running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
     * status unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When cancelled, this returns null and leaves the status as it was.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
                    // age exceeds the limit and the status is STALE; a timestamp later than now
                    // gives a negative age, which is also stale.
                    final long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores the playlist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, so a missing file
                // reports NOT_FOUND instead of a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns;
     * callers are on the worker thread, so the blocking write does not stall the UI.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which step failed; the filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

}
