/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Each step writes its status to a private preferences file, so the
 * static query methods can report progress from any component without a service instance. The
 * playlist from the last successful load or expand is kept in a static field, so a later expand or
 * save intent works on it. A cancel request is handled in onStartCommand on the main thread and
 * sets flags that the worker thread checks after loading or expanding.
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

public class Audio52358_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names use PREFIX, but extra keys use INTENT_PARAM_PREFIX, so receivers
     * must read extras with the keys built below, not with PREFIX.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.";
    private static final String INTENT_PARAM_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.";
    /**
     * In the shown code this preferences file holds only the "STATUS" key, written by setStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio52358.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_FAILED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = INTENT_PARAM_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = INTENT_PARAM_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_PARAM_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = INTENT_PARAM_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = INTENT_PARAM_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Static, so the playlist outlives this service instance; an IntentService stops once its
     * queue is empty, and a later intent may run in a new instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Reused for loading and saving, so onDestroy and a cancel act on whichever operation last
     * assigned it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
     * maxAge > 0; without this extra, onHandleIntent uses a one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio52358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. Only the failed, stale, not-found,
     * I/O-error and success paths set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Captured before the load, so the age is measured from when this request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled())
                {
                    // if the load was cancelled
                    return null;
                }
                if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: maxAge 86,400,000 and a timestamp 2,000 ms before now give age 2,000,
                // which passes; a timestamp later than now gives a negative age, which also counts
                // as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // setStatus stores name(), which valueOf turns back into the same constant; the
            // contains check returns UNKNOWN before any status has been written.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist theLoadedPlaylist)
    {
        loadedPlaylist = theLoadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Starts true, so a null playlist, a null or empty filename and an IOException all end in
        // ERROR_SAVING with an error broadcast.
        boolean error = true;
        if (playlist != null && !(filename == null || "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // Cleared only after save returns without throwing.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field and commits to preferences synchronously, so the static readers see the new
     * status as soon as this returns.
     */
    private void setStatus(PlaylistStatus theStatus)
    {
        status = theStatus;

        // save to storage
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", theStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; the filename and id extras
     * are left out when null, and receivers then get null for them.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * All three predicates read the persisted status rather than the instance field, so they work
     * from any context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return result;
    }

    public Audio52358_PlaylistManager()
    {
        super("Audio52358_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, and all broadcasts depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled on destroy, but any pending or running expansion is.
        if (status != PlaylistStatus.SAVING)
        {
            // Don't cancel the loader if we're saving
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first, so isLoadingOrExpanding reports true for the whole load, including
                // the filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 is one day in milliseconds (86,400,000), used
                // only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: even a playlist that loaded is dropped
                    // and reported as CANCELLED_LOADING. The expander check also covers an
                    // expander left from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed or cancelled load leaves the
                            // earlier playlist in place.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOAD_FAILED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why the load failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Needs a playlist from an earlier load or expand; without one, the intent ends
                // with ERROR_EXPANDING and no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rootPlaylist = loadedPlaylist;
                String id = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;

                if (rootPlaylist != null)
                {
                    id = rootPlaylist.id;
                    // Each resource id is passed to getStringArray below, so the caller must
                    // supply all four as string-array resources.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this test; savePlaylist
                    // then rejects the null filename and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        {
                            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rootPlaylist.id);
                    return;
                }
                else if (rootPlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // EXPAND THIS PLAYLIST
                        expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                        if (expander != null)
                        {
                            String[] fileUrlStrings = resources.getStringArray(filesResId);
                            String[] titleStrings = resources.getStringArray(titlesResId);
                            String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            expander.description = rootPlaylist.description;
                            expander.author = rootPlaylist.author;
                            expander.imageUrl = rootPlaylist.imageUrl;
                            expander.copyright = rootPlaylist.copyright;
                            expander.ownerClassName = rootPlaylist.ownerClassName;
                            expander.items = rootPlaylist.items;
                            expandedPlaylist = expander.addTracks(fileUrlStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during addTracks or build reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stored one, so a later SAVE intent
                        // writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the playlist locally if requested
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the cancel is delivered, so it can reach a loader or
        // expander that the worker thread is using. The cancel intent still goes to super and is
        // queued, but onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels
        // again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
