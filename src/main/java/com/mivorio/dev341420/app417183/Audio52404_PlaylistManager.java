/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static readStatus helpers can
 * query progress from any ContextWrapper without a service instance. The loaded or expanded
 * playlist is kept in a static field, and expand and save read it as their input, so a load or
 * expand must have run before either has anything to work on. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander from the main thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio52404_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and static callers for the life of the process. Load and
     * expand replace it just before broadcasting, so receivers that call getCurrentPlaylist see
     * the new value.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; a LOAD intent without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio52404_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}                                  
    /**
     * Returns the read playlist only when the load was neither cancelled nor failed and passed the
     * age check; every other path returns null. The loader is kept in the field so onStartCommand
     * and onDestroy can cancel it from another thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from the start of this load.
                long nowMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load only returns null here; onHandleIntent then sees the cancel and
                // sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // The load was cancelled or failed.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAge = nowMilliseconds - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before
                    // now exceeds the limit, so the status is STALE. A negative age (a timestamp
                    // later than now) is also STALE, and a maxAge of 0 skips the check entirely.
                    if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                        // The playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file leaves playlist null, so the caller broadcasts
                // PLAYLIST_NOT_LOADED with NOT_FOUND rather than sending the error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
                // This is not an error.
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
	/**
	 * Reads the status that setStatus persisted; the preferences name and the "STATUS" key must
	 * match the ones used there. Returns UNKNOWN when nothing has been saved yet, and valueOf
	 * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
       PlaylistStatus result = PlaylistStatus.UNKNOWN;
       SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager", MODE_PRIVATE);
       if (preferences != null)
       {
            if (preferences.contains("STATUS"))
            {
                String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return result;
	}
    /**
     * Shared prefix for action and broadcast names. Receivers must match the full names built from
     * it, such as the prefix plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.";
    }
      static void setCurrentPlaylist(Playlist playlist) { Audio52404_PlaylistManager.currentPlaylist = playlist; }
    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // We only get here in an error condition.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Updates the in-memory status and persists it under "STATUS". commit writes synchronously, so
     * a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager", MODE_PRIVATE);
       if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * The ERROR broadcast always carries the current status name, so receivers can tell which
     * operation failed. Filename and playlist id are added only when non-null. Callers set the
     * status first, because it is read here.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { localIntent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(localIntent);
    }
    static Playlist getCurrentPlaylist() { return Audio52404_PlaylistManager.currentPlaylist; }
	/**
	 * These three helpers read the persisted status, so they work from any component even when the
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; otherwise a pending or running
        // loader is marked CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isPending() || loader.isRunning())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
    	super.onDestroy();
    }

	    /**
	     * Extra keys used by request intents and by broadcasts. Their prefix differs from the one
	     * getActionPrefix returns.
	     */
	    public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
	    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
	    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";

        private LocalBroadcastManager broadcastManager;
        /**
         * Volatile because the worker thread writes it while main-thread callbacks such as
         * onDestroy read it.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set only by a CANCEL request; it is checked after a load and before an expand.
         */
        private volatile boolean cancelled = false;
        private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
        private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
        private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	    /**
	     * 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day; used when a LOAD intent has no max-age
	     * extra.
	     */
	    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	    /**
	     * Replaced on every load and save, and the expander on every expand. Volatile so that
	     * cancellation from onStartCommand and onDestroy reaches the latest instance.
	     */
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistExpander expander; 

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio52404_PlaylistManager() { super("Audio52404_PlaylistManager"); }

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // LOADING is recorded before the parameters are checked, so isLoadingOrExpanding
	            // is true for the whole request.
	            setStatus(PlaylistStatus.LOADING);
	            
	            // Get the parameters.
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            
                // Check for a valid filename parameter.
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	            else {
		            // Try to load the playlist and broadcast the outcome.
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation can come from the flag, the loader or the expander.
                    // onStartCommand sets all three on the main thread while this worker is
                    // blocked in loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The user cancelled the load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sendBroadcast, so receivers that read
                                // getCurrentPlaylist get this playlist.
                                Audio52404_PlaylistManager.currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        }
                        else {
                            // A null, uncancelled result goes out as NOT_LOADED, and the status
                            // extra carries the reason loadPlaylist set.
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
	            }
	        }
	        else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand the current playlist.
                Playlist playlist = null;
                // Expansion starts from the playlist left by the last load or expand; without one
                // it ends in ERROR_EXPANDING with no ids.
                Playlist unexpandedPlaylist = Audio52404_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    
                    // Get the parameters.
                    int iFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int iTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int iDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int iTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saveAfterExpanding to false. A null filename still
                    // reads the extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // Check whether the user cancelled the expand.
                    if (cancelled) {
                        // The user cancelled the expand.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else {
                        if (unexpandedPlaylist != null) {
                            // Get the string arrays for expanding the playlist.
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field so a CANCEL arriving during addTracks can
                                // reach it.
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                                if (expander != null)
                                {
                                    String[] filenames = resources.getStringArray(iFilesResId);
                                    String[] titles = resources.getStringArray(iTitlesResId);
                                    String[] descriptions = resources.getStringArray(iDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(iTrackTypesResId);

                                    // Expand the playlist.
                                    expander.repeatMode = unexpandedPlaylist.repeatMode;
                                    // Playback state is copied onto the expander before addTracks(),
                                    // so the expanded playlist resumes at the same track,
                                    // position, repeat and shuffle settings.
                                    expander.currentIndex = unexpandedPlaylist.currentIndex;
                                    expander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                    expander.position = unexpandedPlaylist.position;

                                    expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                    // Assigns the same items reference, so the expander starts
                                    // from the existing tracks rather than a copy.
                                    expander.items = unexpandedPlaylist.items;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    
                    // Check whether the user cancelled the expander.
                    if (expander != null && expander.isCancelled()) {
                        // The user cancelled the expand.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before PLAYLIST_EXPANDED goes out and before
                        // any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio52404_PlaylistManager.currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        
                        // Save the playlist, and broadcast the outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if no load or expand has set it,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                Playlist playlist = Audio52404_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
	        else if (ACTION_CANCEL.equals(action)) {
                // The cancel action is handled in onStartCommand.
            }
	    }
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop whatever is currently running.
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
