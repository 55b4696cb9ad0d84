/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome to in-process receivers by local broadcast. onHandleIntent dispatches on the intent
 * action. A load reads a file through PlaylistLoader with a freshness check, an expand adds tracks
 * from string-array resources to the static lastPlaylist through PlaylistExpander, and a save
 * writes lastPlaylist. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so readStatus and the static is* helpers can query it without a service
 * instance. Cancellation is handled in onStartCommand, which sets a flag and cancels the current
 * loader or expander.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev341420.app417183.Playlist.PlaylistExpander;
import com.mivorio.dev341420.app417183.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio51967_PlaylistManager extends IntentService {

	/**
	 * Dispatched in onHandleIntent, except CANCEL, which is acted on in onStartCommand.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process see them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.ERROR";
	
	/**
	 * FILENAME and PLAYLIST_ID are read from incoming intents and are also put on outgoing
	 * broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Names the private preferences file holding the last status, and is the base of getKeyPrefix.
	 */
	private static final String PREFS_APP_NAME = "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000; //one day
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these while the worker thread
	 * runs onHandleIntent.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later EXPAND or
	 * SAVE intent in the same process, even after the service is destroyed in between.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio51967_PlaylistManager() {
		super("Audio51967_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the staleness check and accept a saved
	 * file of any age.
	 */
	static Intent createLoadIntent(final Context ctxt, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio51967_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a null or empty name
				// briefly shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				if(filename != null) {
					if(!"".equals(filename)) {
						final Playlist playlist = loadPlaylist(filename, maxAge);
						// Any cancel signal outweighs the result, even a non-null playlist, which
						// then is not stored or broadcast as loaded.
						if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
						
						if(playlist != null) {
							if (playlist != null) {
								final Intent bcastIntent = new Intent();
								bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored so that later EXPAND and SAVE intents work on this
								// playlist.
								lastPlaylist = playlist;
								bcastIntent.putExtra(EXTRA_FILENAME, filename);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// The status sent here holds loadPlaylist's reason: STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING when the loader failed or was
							// cancelled without an exception.
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						return;
					}
				} 
				// Reached only when the filename extra is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist kept by the last load, expand or
				// setLastPlaylist call.
				Playlist playlist = lastPlaylist;
				if(playlist != null) {
					final String oldId = playlist.id;
					// All four IDs default to 0 and must name string-array resources;
					// getStringArray throws Resources.NotFoundException for an ID it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True when saving was requested and the name is not empty. A null name still
					// gives true, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean willBeSaved = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist newPlaylist = null;
					// The cancelled flag is never cleared, so once set, every later expand on this
					// instance stops here.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the old id, title, metadata and items, and build()
							// then produces the new playlist from them together with the added
							// tracks.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] types  = res.getStringArray(typesResId);
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.ownerClassName = playlist.ownerClassName;
								expander.items = playlist.items;
								newPlaylist = expander.addTracks(files, titles, descrs, types).build();
							}
						}
					}
					
					// A cancel that arrives during addTracks or build is reported even if a new
					// playlist came back.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					}
					
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// lastPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent bcastIntent = new Intent();
							bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Saving runs after the expanded broadcast and overwrites the EXPANDED
						// status with SAVING, then SAVED or ERROR_SAVING.
						if(willBeSaved) {
							savePlaylist(newPlaylist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
					return;
				}
				// No playlist has been loaded or set, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null lastPlaylist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that is already running. The CANCEL intent itself is still queued, and
		// onHandleIntent ignores it.
		if(intent != null && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if(loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader != null)
			{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null on every failure path, leaving the reason in status. The age is measured from
	 * the moment before loading starts. With a max age of 86,400,000 ms and a timestamp 86,400,001
	 * ms old, the result is STALE. A timestamp in the future, with a negative age, is stale as
	 * well. A max age of 0 or below disables the check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null)
		{
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed or cancelled loader leaves the status at LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				final long age = now - loader.timestamp;
				if(maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_APP_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_APP_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first. The filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus myStatus = readStatus(ctxt);
		return (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		final PlaylistStatus myStatus = readStatus(ctxt);
		return (myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the preferences file name followed by a dot.
	 */
	public static String getKeyPrefix() {
		return PREFS_APP_NAME + '.';
	}
}
