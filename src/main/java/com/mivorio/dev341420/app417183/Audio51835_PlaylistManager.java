/*
 * Background service that loads, expands and saves the shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on its IntentService worker thread. Each step records its progress in
 * the status field and commits it to SharedPreferences, so other components can poll it through
 * readStatus and the static is... helpers; outcomes are sent as local broadcasts. The loaded or
 * expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is intercepted in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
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

public class Audio51835_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so a main-thread cancel reaches whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * starting.
     */
    private volatile boolean cancelled;
    /**
     * Builds an explicit LOAD intent for this class carrying the file name and a zero max age,
     * which overrides the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.LOAD", null,
                                    ctx, Audio51835_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 never treats the saved playlist as stale
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the load succeeded and the file is not older than maxAge (any
     * maxAge of 0 or less accepts every age). Stale, missing and IOException cases set their own
     * status and return null. A failed or cancelled load returns null and leaves status at
     * LOADING, so the caller must inspect fileStore to tell these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
        // mid-load.
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null)
        {
            try
            {
                // The time is taken before loading, so time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                if (!fileStore.hasFailed() && !fileStore.isCancelled())
                {
                    long lastModified = fileStore.timestamp;

                    // Example: maxAge 86400000 and a file saved 25 hours ago gives age 90000000 >
                    // maxAge, so STALE and nothing is read; a timestamp in the future (negative
                    // age) is also STALE.
                    long age = now - lastModified;

                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent sends its
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException ex)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, giving UNKNOWN when none is stored; a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        String statusStr = PlaylistStatus.UNKNOWN.name();
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE; the file name must match the one setStatus writes.
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager",
                0);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    public static String getPrefsName()
    {
        return "com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Assigned in onCreate; every broadcast path depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * On success, records SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist,
     * a null or empty file name and an IOException all end in ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces fileStore; while status is SAVING, onDestroy leaves it
            // uncancelled.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore != null)
            {
                try
                {
                    fileStore.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent refresh = new Intent();
                    refresh.setAction("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    refresh.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(refresh);
                    saved = true;
                }
                catch (final IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager",
                0);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", newStatus.name());

                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so setStatus must run before this; the file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent refresh = new Intent();
        refresh.setAction("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.broadcast.ERROR");
        refresh.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(refresh);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the committed status, so they work from any component without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio51835_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio51835_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // LocalBroadcastManager delivers only to receivers registered in this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels a loader that is still loading or saving, unless status is SAVING, so a save
        // started by SAVE or SAVE_AFTER_EXPANDING is not marked cancelled here.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isLoading() || fileStore.isSaving()))
        {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME");

                // Without the extra, the max age defaults to 86400000 ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // cancelled is only ever set to true, so every later intent handled by this
                    // instance reports cancellation. A cancelled expander left over from an
                    // earlier EXPAND is also reported as CANCELLED_LOADING.
                    if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if ((fileStore != null) && fileStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent refresh = new Intent();
                            refresh.setAction("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            refresh.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // retain locally
                            currentPlaylist = playlist;

                            refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
                            refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(refresh);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND and other null results; the STATUS extra
                        // tells receivers which case applied.
                        Intent refresh = new Intent();
                        refresh.setAction("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        refresh.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                        refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS", status.name());
                        refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(refresh);
                    }
                }
                else
                {
                    // A missing or empty file name ends here, without any load attempt.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.EXPAND".equals(action))
            {
                // Every branch below replaces EXPANDING with a final status.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    Playlist foundPlaylist = null;
                    String playlistId = playlist.id;
                    boolean saveAfter = false;

                    // All four array ids must be supplied; a missing extra leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int fileNamesResId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleNamesResId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME");
                    // A null file name still lets SAVE_AFTER_EXPANDING through, and savePlaylist
                    // then records ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfter = intent.getBooleanExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL handled before this intent stops the expansion before any work
                    // starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        // expand the playlist with the entries from the resource arrays
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a main-thread CANCEL or
                            // onDestroy can stop it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] manifestFiles = res.getStringArray(fileNamesResId);
                                String[] manifestTitles = res.getStringArray(titleNamesResId);
                                String[] manifestDescriptions = res.getStringArray(descriptionsResId);
                                String[] manifestTrackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the current playlist's items and adds
                                // the manifest tracks to them.
                                expander.items = playlist.items;

                                expander.ownerClassName = playlist.ownerClassName;
                                foundPlaylist = expander.addTracks(manifestFiles, manifestTitles, manifestDescriptions, manifestTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // cancelled even if build returned a playlist.
                    if ((this.expander != null) && this.expander.isCancelled())
                    {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (foundPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which currentPlaylist
                        // also becomes.
                        AudioService.onPlaylistExpanded(foundPlaylist);

                        if (foundPlaylist != null)
                        {
                            Intent refresh = new Intent();
                            refresh.setAction("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            refresh.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = foundPlaylist;
                            refresh.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", foundPlaylist.id);
                            broadcastManager.sendBroadcast(refresh);
                        }

                        // The save runs after the EXPANDED broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfter)
                        {
                            savePlaylist(foundPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // A SAVE before any LOAD or setCurrentPlaylist finds null here and ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
     * work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && "com.mivorio.dev341420.app417183.Audio51835.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (fileStore != null)
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf with no id stops the service regardless of queued intents, so onDestroy
            // follows.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass and does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
