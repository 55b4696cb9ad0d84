/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. A load builds a PlaylistLoader, checks the
 * file's age, publishes the result in the static shared playlist and notifies AudioService. An
 * expand takes that shared playlist, feeds it to a PlaylistExpander together with four
 * string-array resources, republishes the result and can save it. Each status change goes both to
 * a volatile field and to SharedPreferences, so other components can read it through the static
 * helpers without binding. Cancel intents are acted on in onStartCommand, ahead of the queue, by
 * setting flags that the queued work checks.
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

public class Audio51838_PlaylistManager				extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is replaced only by a successful load or
	 * expand, or through setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;	// shareable data
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save, so that cancel and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; the load path checks it after loading and the expand path checks it
	 * before building the expander.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate() {
		super.onCreate ();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}
	
	/**
	 * A running save is left alone; a load is only flagged as CANCELLED, and the loader itself has
	 * to notice the flag.
	 */
	@Override
	public void onDestroy() {
		// Dont stop a save request
		if (status != PlaylistStatus.SAVING) {
			// If we stop the service, the playlist loader is also terminated
			if (loader != null && (loader.isLoading () || loader.isSaving ())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // async cancel
			}
		}
		// If the playlist is being expanded, cancel it
		if (expander != null && (expander.isPending () || expander.isRunning ())) {
			expander.cancel ();
		}
		super.onDestroy ();	
	}
	
	
	//
	// Parameter passing
	//
	static Intent createLoadIntent (Context context, String filename) {
		Intent i = new Intent (Action_Load, null, context, Audio51838_PlaylistManager.class);
		i.putExtra (Extra_Filename, filename);
		// A max age of 0 disables the age check
		i.putExtra (Extra_MaxAgeMillis, 0l);
		return i;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction ();
			if (Action_Load.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				String filename = intent.getStringExtra (Extra_Filename);
				// Default of 1000 × 60 × 60 × 24 = 86,400,000 ms, so a file written more than a
				// day before the load started counts as stale.
				long maxAge = intent.getLongExtra (Extra_MaxAgeMillis, 1000l * 60 * 60 * 24);
				if (filename == null || "".equals (filename)) {
					// Invalid filename
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				} else {
					Playlist playlist = loadPlaylist (filename, maxAge);
					// A playlist that did load is still discarded if a cancel arrived in the
					// meantime, either through the flag or through the loader or expander state.
					if (!cancelled && (loader == null || !loader.isCancelled ()) && (expander == null || !expander.isCancelled ())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent ();
								broadcast.setAction (Action_Broadcast_PlaylistLoaded);
								broadcast.addCategory (Intent.CATEGORY_DEFAULT);
								sharedPlaylist = playlist;
								broadcast.putExtra (Extra_Filename, filename);
								broadcast.putExtra (Extra_PlaylistId, playlist.id);
								broadcastManager.sendBroadcast (broadcast);
							}
						} else {
							Intent broadcast = new Intent ();
							broadcast.setAction (Action_Broadcast_PlaylistNotLoaded);
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							// Status holds the reason that loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra (Extra_Status, status.name ());
							broadcast.putExtra (Extra_Filename, filename);
							broadcastManager.sendBroadcast (broadcast);					
						}					
					} else {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
				}
			} else if (Action_Expand.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// The static reference is copied into a local once, so a later replacement cannot
				// change which playlist this run expands.
				Playlist playlistToExpand = sharedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlistToExpand == null) {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, (String)null);
				} else {
					playlistId = playlistToExpand.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for that id, so callers must send all four ids.
					int filesId = intent.getIntExtra (Extra_FilesResId, 0);
					int titlesId = intent.getIntExtra (Extra_TitlesResId, 0);
					int descriptionsId = intent.getIntExtra (Extra_DescriptionsResId, 0);
					int trackTypesId = intent.getIntExtra (Extra_TrackTypesResId, 0);
					String filename = intent.getStringExtra (Extra_Filename);
					// An empty filename forces saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals (filename) ? false : intent.getBooleanExtra (Extra_SaveAfterExpanding, false);
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistToExpand.id);
						return;
					} else {
						// Expand the playlist in place
						if (playlistToExpand != null) {
							Resources resources = getResources ();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander (playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] files = resources.getStringArray (filesId);
									String[] titles = resources.getStringArray (titlesId);
									String[] descriptions = resources.getStringArray (descriptionsId);
									String[] trackTypes = resources.getStringArray (trackTypesId);
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.genre = playlistToExpand.genre;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.ownerClassName = playlistToExpand.ownerClassName;
									// The expander starts from the existing items and metadata
									// before addTracks receives the four resource arrays.
									expander.items = playlistToExpand.items;
									expandedPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();
								}
							}
						}
					}
						
					// Cancellation is checked after build, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						
		        		// AudioService is told before the shared playlist is replaced, and
		        		// receives the expanded playlist.
		        		AudioService.onPlaylistExpanded (expandedPlaylist);
		        		
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent ();
							broadcast.setAction (Action_Broadcast_PlaylistExpanded);
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after AudioService has been
							// told, which keeps the order given in the comment above.
							sharedPlaylist = expandedPlaylist;
							broadcast.putExtra (Extra_PlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast (broadcast);
						}
						// The save runs synchronously on this worker thread, so the next queued
						// intent waits until it finishes.
						if (saveAfterExpanding) {
							savePlaylist (expandedPlaylist, filename);
						}
					} else {
						// Nothing created
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					} 
				}
			} else if (Action_Save.equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				// Saves whichever playlist is shared at this moment; if there is none, or the
				// filename is missing, this ends as ERROR_SAVING.
				savePlaylist (sharedPlaylist, intent.getStringExtra (Extra_Filename));
			} else if (Action_Cancel.equals (action)) {
				// Handled in onStartCommand
			}
			
		}
	}	
	public Audio51838_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super ("Audio51838_PlaylistManager");
	}

	
	// Loads a playlist from file; returns null if it is stale, missing or could not be loaded
	// A positive max age is checked against the time the file was written
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				// The start time is taken before loading, so age is measured from the request
				// rather than from when the read finished.
				long loadStart = System.currentTimeMillis ();
				loader.load (this, filename);
				// If the load is cancelled or fails without an exception, this returns null. A
				// failure sets ERROR_LOADING; a cancel is reported by the caller.
				if (!loader.isCancelled () && !loader.hasFailed ()) {
					// For example, with maxAge 86,400,000 and a file stamped 90,000,000 ms before
					// the start, the age is too large and the result is STALE. A timestamp later
					// than the start gives a negative age, which is also stale unless maxAge is 0
					// or less.
					long age = loadStart - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.read (this);	// note, playlist might be older than start, not just loaded, but no matter					
						setStatus (PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent publishes the
						// playlist as the shared one.
						AudioService.onPlaylistLoaded (playlist);
					} else {
						setStatus (PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed ()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	

	
	
	//
	// Static methods to read status
	//
	// Read overall status from Preferences (rather than calling this.status)
	static PlaylistStatus readStatus (ContextWrapper context) {
		// Reads the persisted status, so the answer is available even when the service is not
		// running. valueOf throws if the stored text is not a constant name, but setStatus only
		// ever writes names.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences (SharedPrefsId, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains (Status)) {
			status = PlaylistStatus.valueOf (sharedPrefs.getString (Status, PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	} 
	static boolean isExpanding (ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus (context);
	}
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	

	
	// Saves a playlist with filename
	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, and an IOException all fall through to
		// ERROR_SAVING; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals (filename)) {
			setStatus (PlaylistStatus.SAVING);
			// Replacing the loader lets cancel and onDestroy reach the save that is running now.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader != null) {
				try {
					loader.save (this, filename);
					setStatus (PlaylistStatus.SAVED);					

					Intent broadcast = new Intent ();
					broadcast.setAction (Action_Broadcast_PlaylistSaved);
					broadcast.addCategory (Intent.CATEGORY_DEFAULT);
					broadcast.putExtra (Extra_Filename, filename);
					broadcastManager.sendBroadcast (broadcast);	
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	
	
	//  
	// Status management
	//
	
	// Status is saved into the PlaylistManager SharedPreferences
	private void setStatus (PlaylistStatus status) {
		// commit writes synchronously, so the static readers see the new status as soon as this
		// returns.
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences (SharedPrefsId, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit ();
			if (editor != null) {
				editor.putString (Status, status.name ());
				editor.commit ();
			}
		}		
	}
	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent ();
		broadcast.setAction (Action_Broadcast_Error);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcasting an error.
		broadcast.putExtra (Extra_Status, status.name ());
		if (filename != null) {
			broadcast.putExtra (Extra_Filename, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra (Extra_PlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast (broadcast);		
	}
	
	
	// Cancel requests are handled immediately instead of being queued
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
		// work is still running. The intent is still queued by super, and onHandleIntent then
		// ignores it.
		if (intent != null 
				&& Action_Cancel.equals (intent.getAction ())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel ();
			}
			// Stopping the service leads to onDestroy, which repeats the cancel checks.
			stopSelf ();			
		}
		return super.onStartCommand (intent, flags, startId);
	}
	
	
	
	// Static sharing of Playlist
	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}
	static void setSharedPlaylist (Playlist playlist) {
		sharedPlaylist = playlist;
	}

	


	// Load a playlist
	static final String Action_Load = getActionPrefix () + "action.LOAD";

	/**
	 * An expand intent carries the four resource-id extras and, optionally, a filename and the
	 * save-after-expanding flag.
	 */
	static final String Action_Expand = getActionPrefix () + "action.EXPAND";

	// Save a playlist
	static final String Action_Save = getActionPrefix () + "action.SAVE";
	static final String Action_Cancel = getActionPrefix () + "action.CANCEL";	

	
	// Prefix for actions and broadcasts
	public static String getActionPrefix () {
		// Action and broadcast names share this prefix, while extras use the separate
		// Extra_Prefix.
		return "com.mivorio.dev341420.app417183.Audio51838.PlaylistManager" + ".";
	}
	// Extra keys for all actions
	static final String Extra_Prefix = "com.mivorio.dev341420.app417183.PlaylistManager" + ".extra.";
	// Filename
	static final String Extra_Filename = Extra_Prefix + "FILENAME";
	// The resource files to use for expanding a playlist
	static final String Extra_FilesResId = Extra_Prefix + "FILES_RES_ID";
	static final String Extra_TitlesResId = Extra_Prefix + "TITLES_RES_ID";
	static final String Extra_DescriptionsResId = Extra_Prefix + "DESCRIPTIONS_RES_ID";
	static final String Extra_TrackTypesResId = Extra_Prefix + "TRACK_TYPES_RES_ID";
	static final String Extra_SaveAfterExpanding = Extra_Prefix + "SAVE_AFTER_EXPANDING";
	// When loading use this to check if the age of the loaded file is within tolerance
	static final String Extra_MaxAgeMillis = Extra_Prefix + "MAX_AGE_MILLISECS";	

	
	// Broadcast status 
	static final String Broadcast_Prefix = getActionPrefix () + "broadcast.";
	static final String Action_Broadcast_Error = Broadcast_Prefix + "ERROR";
	static final String Action_Broadcast_PlaylistNotLoaded = Broadcast_Prefix + "PLAYLIST_NOT_LOADED";
	static final String Action_Broadcast_PlaylistLoaded = Broadcast_Prefix + "PLAYLIST_LOADED";
	static final String Action_Broadcast_PlaylistSaved = Broadcast_Prefix + "PLAYLIST_SAVED";
	static final String Action_Broadcast_PlaylistExpanded = Broadcast_Prefix + "PLAYLIST_EXPANDED";
	
	
	/**
	 * The preferences file name and the key below store the status that setStatus writes and
	 * readStatus reads.
	 */
	static final String SharedPrefsId = "com.mivorio.dev341420.app417183.Audio51838.PlaylistManager";
	static final String Status = "STATUS";
	static final String Extra_Status = Extra_Prefix + "STATUS";
	static final String Extra_PlaylistId = Extra_Prefix + "PLAYLIST_ID";
}
