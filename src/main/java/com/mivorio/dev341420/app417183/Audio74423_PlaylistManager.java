/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is kept in a field and also
 * written to shared preferences, where the static getters read it without a service instance. The
 * playlist is held in a static field: a successful load or expand replaces it, and expand and save
 * only work on it, so one of those or setCurrentPlaylist must come first. Cancel requests are
 * handled in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading and before and after expanding.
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

public class Audio74423_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last setStatus value; broadcastError and onDestroy read it instead of
     * going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker. It is only ever set to
     * true, so once set, every later intent this instance handles sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the last loaded or expanded playlist stays reachable through the static getter
     * between intents and service instances in the same process.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile, like expander, so a cancel on the main thread sees the loader or expander the
     * worker created most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio74423_PlaylistManager() {
        super("Audio74423_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio74423_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancelled
     * open leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
    	Playlist playlist = null;
    	
    	// Stored in the field before loading so that a cancel arriving from onStartCommand during
    	// load() can mark this loader cancelled.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            
        	try {
                
                // The time is taken before load(), so age is measured from the start of the call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    
                	// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
                	// ms before now, age exceeds the limit, so the status is STALE and null is
                	// returned. A negative age, meaning the timestamp is later than now, is also
                	// treated as stale.
                	long age = now - loader.timestamp;
                    
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
                    else {
                    	playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent stores
                        // it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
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
     
    /**
     * Returns UNKNOWN when the STATUS key is absent. valueOf throws if the stored text is not a
     * constant name, so it only works while setStatus writes name() values of the same enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
	/**
	 * True while a load or an expand is in progress according to the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * True while a save or an expand is in progress according to the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	 
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Lets other code provide the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// The status is also persisted so that other components can query it.
	private void setStatus(PlaylistStatus status) {
        
		// The field is written before preferences, so a broadcastError call straight after this
		// sees the new value.
		this.status = status;
        
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a receiver that calls getStatus after the
                // broadcast that follows sees this value.
                editor.commit();
            }
        }
        
        return;
        
    }

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the SAVE action, so that a save triggered after expanding
            // also reports SAVING, which onDestroy checks before cancelling anything.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save reaches this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                
                // Returning here skips the error path below. An IOException from save() falls
                // through to ERROR_SAVING.
                return;

            } catch (IOException e) { e.printStackTrace(); }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
        return;
        
    }

	/**
	 * The status extra comes from the field, so every caller sets the failure status first and
	 * then calls this method.
	 */
	private void broadcastError(String filename, String playlistId) {
        
		Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
        
        return;
        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; an unfinished load is cancelled by
        // setting the loader's state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        // Each intent is handled to completion on the worker thread before the next one starts.
        if (intent != null) {
            
        	final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
            	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
            	// reports true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. createLoadIntent always puts 0,
                // which disables the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING); 
                    broadcastError(filename, null);
                }
                
                else {
                    
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                	// Checked after loading; any cancellation overrides the status loadPlaylist
                	// left. The expander test also covers an expander left from an earlier EXPAND
                	// handled by this instance.
                	if (cancelled 
                			|| (loader != null && loader.isCancelled()) 
                				|| (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); 
                        broadcastError(filename, null);
                    }
                	
                	else if (playlist != null) {

                		if (playlist != null) {
                            
                			Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(com.mivorio.dev341420.app417183.Audio74423_PlaylistManager.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                			// Stored before the broadcast, so receivers calling getCurrentPlaylist
                			// get the new playlist.
                			currentPlaylist = playlist;
                			
                			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            
                            return;
                            
                		}
                        
                	}
                	
                	else {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(com.mivorio.dev341420.app417183.Audio74423_PlaylistManager.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcaster.sendBroadcast(broadcastIntent);
                	}
                    
                }
                
                return;
                
            }
            
            else if (ACTION_EXPAND.equals(action)) {
                
                // Expanding always starts from the static currentPlaylist, not from a playlist
                // passed in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlistExpandeding = currentPlaylist;
                Playlist playlistExpanded = null;
                
                if (playlistExpandeding != null) {
                    
                	final String playlistId = playlistExpandeding.id;
                    
                    // The four resource ids name string arrays read below; a missing extra gives
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                        
                    // A cancel that arrived before this point skips building the expanded playlist
                    // entirely.
                    if (cancelled) { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistExpandeding.id);
                        return;
                    }
                    
                    else {
                        
                    	if (playlistExpandeding != null) {
                            
                    		final Resources res = getResources();
                            if (res != null) {
                                
                            	// Held in the field so onStartCommand or onDestroy can cancel it.
                            	// It takes the current playlist's metadata and items, then
                            	// addTracks receives the four resource arrays and build returns
                            	// the expanded playlist.
                            	expander = new Playlist.PlaylistExpander(playlistExpandeding.id, playlistExpandeding.title);
                                if (expander != null) {
                                    
                                	String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlistExpandeding.description;
                                    expander.imageUrl = playlistExpandeding.imageUrl;
                                    expander.author = playlistExpandeding.author;
                                    expander.link = playlistExpandeding.link;            
                                    
                                    expander.ownerClassName = playlistExpandeding.ownerClassName;
                                    expander.items = playlistExpandeding.items;
                                    playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build(); 
                                }
                            }
                        }
                    }
                            
                    // Cancellation during building wins even when a playlist was produced.
                    if ((expander != null && expander.isCancelled())) { 
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                    else {
                    
                    	if (playlistExpanded != null) {
                            
                    		setStatus(PlaylistStatus.EXPANDED);
                            
                    		// AudioService is called before currentPlaylist is replaced.
                    		AudioService.onPlaylistExpanded(playlistExpanded);
                            
                            if (playlistExpanded != null) {
                                
                            	Intent broadCastIntent = new Intent();
                                broadCastIntent.setAction(com.mivorio.dev341420.app417183.Audio74423_PlaylistManager.PLAYLIST_EXPANDED);
                                broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Replaced before the broadcast for the same reason as after a
                                // load.
                                currentPlaylist = playlistExpanded;
                                
                                broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                broadcaster.sendBroadcast(broadCastIntent);
                                
                            }
                            
                           // Saving comes after the EXPANDED broadcast, so the status moves from
                           // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                           if (saveAfterExpanding) {
                                savePlaylist(playlistExpanded, filename);
                            }
                            
                        } else {
                        	
                            // A null result without cancellation, for example when getResources
                            // returned null, counts as an expand error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            
                        }
                    }
                
                } else { 
                    // There is no current playlist, so the error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING); 
                    broadcastError(null, null);
                }
                
                return;
                
            }
            
            else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING); 
                // A missing filename extra gives null, which savePlaylist reports as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
                
            }
            
            else if (ACTION_CANCEL.equals(action)) {}
            
        }
        
        return;
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy. The intent is still passed to super and later reaches
    	// onHandleIntent, which does nothing for it.
    	if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf(); 
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
        
    }
    
    public static String getActionPrefix() { return PREFIX; }
   
    /**
     * Action and broadcast names are built from this prefix; extras use EXTRA_PREFIX, which is a
     * different string.
     */
    static final String PREFIX = "com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.";
    /**
     * Preferences file holding the single STATUS key that setStatus writes and getStatus reads.
     */
    static final String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio74423.PlaylistManager";
    static final String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.extra.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Only this action and ERROR are public. The loaded, expanded and saved actions can be named
     * outside this class only through getActionPrefix() plus their suffix.
     */
    public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = PREFIX + "broadcast.ERROR";
}
