/*
 * Loads, expands and saves a playlist on the service's worker thread. Each intent is dispatched by
 * action: LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from the current
 * one plus string-array resources and may then save it, and SAVE writes the current playlist
 * through savePlaylist. Progress is kept as a status name in private shared preferences, so the
 * static readers can report it to other components, and every outcome is announced with a local
 * broadcast. The current playlist lives in a static field shared by all instances. CANCEL is
 * handled early in onStartCommand by flagging and cancelling the running loader or expander.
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

public class Audio51840_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy, which runs on the main thread,
     * reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The prefix ends in a dot; readStatus and setStatus drop that last character and use the rest
     * as the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.";
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package.
     */
    private static Playlist currentPlaylist;

    /**
     * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it, so it stays set for the
     * rest of this instance.
     */
    private volatile boolean cancelled;


    /**
     * Returns UNKNOWN when no status has been stored yet. Stored names come only from setStatus
     * via name(), so valueOf gets a real constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                Audio51840_PlaylistManager.getActionPrefix().substring(0, Audio51840_PlaylistManager.getActionPrefix().length()-1),
                MODE_PRIVATE);
        if(null != sharedPrefs) {
            if(sharedPrefs.contains("STATUS")) {
                String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so with status EXPANDING all three of isExpanding,
     * isLoading and isSaving return true.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    static void setCurrentPlaylist(Playlist pl){currentPlaylist = pl;}

    /**
     * Updates the field and the preferences together. commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(
                Audio51840_PlaylistManager.getActionPrefix().substring(0, Audio51840_PlaylistManager.getActionPrefix().length() - 1),
                MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (null != sharedPrefsEditor) {
                sharedPrefsEditor.putString("STATUS", status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    public Audio51840_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio51840_PlaylistManager");
    }

    /**
     * MAX_AGE of 0 turns off the age check in loadPlaylist, so loads started through this intent
     * accept a file of any age.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.LOAD", null, ctx, Audio51840_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred. Filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS", status.name());
        if(null != filename) {
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
        }
        if(null != playlistId) {
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed. The last two cases leave the status at whatever the caller set, normally LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist pl = null;
        long now;
        long age;
        // Kept in the field before load starts so a CANCEL or onDestroy can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if(null != loader) {
            try {
                // Taken before loading, so the time spent loading does not add to the age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the result is STALE. A timestamp in the future
                    // gives a negative age, which is also treated as stale.
                    if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)){
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
     * error broadcast. An IOException ends the same way.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        Intent intent;
        if(null != pl && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING); // keeps onDestroy from cancelling the loader while it saves
            loader = new Playlist.PlaylistLoader(pl);
            if(null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                intent.setAction("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);

                // Returning here skips the error reporting below, which is only for the failure
                // paths.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
	public void onCreate() {
		super.onCreate();

        // Created here because onCreate runs before any intent is handled, and every broadcast
        // path needs it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Stop any loader or expander that is still working
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread and handles one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.LOAD".equals(action)) {
            	// Set before the extras are checked, so isLoading is true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(null == filename || "".equals(filename)){
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because a CANCEL can arrive while the load is running.
                    // Cancellation takes priority over a null result.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(null == pl) {
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intent);
                    } else {
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist gets
                        // the new playlist.
                        setCurrentPlaylist(pl);
                        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcaster.sendBroadcast(intent);
                    }
                }
            } else if ("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if(null != pl) {
                	// Captured first so error broadcasts report the id of the playlist that was
                	// being expanded.
                	final String originalPlaylistId = pl.id;
	                final int filesResourceId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResourceId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                final String filename = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME");
	                // A null filename passes this test. savePlaylist then rejects it and reports
	                // ERROR_SAVING.
	                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	                
	                Playlist expanded = null;
	                Resources res = null;
	                // A cancel that arrived before expansion is reported here, and res stays null.
	                if(cancelled){
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, pl.id);
	                } else if(null != (res = getResources())) {
	                    expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if(null != expander) {
                            String[] filesArray = res.getStringArray(filesResourceId);
                            String[] titlesArray = res.getStringArray(titlesResourceId);
                            String[] descriptionsArray = res.getStringArray(descriptionsResourceId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResourceId);
                            // The expander starts from the current playlist's title, description
                            // and tracks before the resource arrays are applied.
                            expander.title = pl.title;
                            expander.description = pl.description;
                            expander.items = pl.items;
                            expander.ownerClassName = pl.ownerClassName;
                            expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                         .build();
                        }
	                }

                    // res can only be null here if the cancelled branch ran or getResources
                    // returned null.
                    if(cancelled && null == res){
                        // Cancellation before expanding was already reported above.
                    } else if(null != expander && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if(null == expanded) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcaster.sendBroadcast(intent);

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if(saveAfterExpanding){
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                	// With no current playlist there is neither a filename nor an id to report.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if ("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.SAVE".equals(action)) {
            	// savePlaylist sets SAVING again itself. Setting it here also covers a null
            	// playlist or filename before savePlaylist rejects them.
            	setStatus(PlaylistStatus.SAVING);
	            savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.CANCEL".equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the intent being handled. The CANCEL intent still goes to super, so it is
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.Audio51840.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(null != loader) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
            	if(null != expander) {
            		expander.cancel();
            	}
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
