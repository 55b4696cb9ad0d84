/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Each job records its progress as a PlaylistStatus
 * in a volatile field and in a private SharedPreferences file, so static helpers such as isLoading
 * can query it from other components through readStatus. A load reads a file, rejects it when
 * older than a maximum age, and publishes it as the static current playlist. An expand needs that
 * current playlist, appends tracks built from four string-array resources, replaces the current
 * playlist with the result, and can chain into a save. Cancel intents are handled in
 * onStartCommand on the main thread, flagging the running loader or expander while queued jobs run
 * one at a time.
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

public class Audio51856_PlaylistManager extends IntentService {
	// Actions this IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.action.CANCEL";

	// Used to return data to any recipients that are running and
	// listening for it. This is how data is "returned" from the
	// IntentService
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager.broadcast.ERROR";

	// Sends the broadcasts only to receivers within this process
	private LocalBroadcastManager broadcastManager;

	// Defines the keys to be used with the intents and SharedPreferences
	public static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the status enum name in the preferences file.
	 */
	private static final String PREF_STATUS = "STATUS";
	// The name of the SharedPreferences file.
	private static final String PREFERENCES = "com.mivorio.dev341420.app417183.Audio51856.PlaylistManager";
	/**
	 * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; an expand or save acts on whatever was stored here last.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read or change them on the
	 * main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * sendError and the NOT_LOADED broadcast read this field, so setStatus must run before those
	 * broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio51856_PlaylistManager() {
		// Name the worker thread (used for debugging)
		super("Audio51856_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so this intent accepts a file of
	 * any age; without the extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context,
			String fullyQualifiedPath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio51856_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fullyQualifiedPath);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	// Load a playlist from storage
	private Playlist loadPlaylist(String fullyQualifiedPath, long maxAgeMilliseconds) {
		long currentTimeMillis;
		long fileAgeMilliseconds;
		Playlist result = null;
		// Kept in a field so a cancel can mark it during the load. Returns null when the file is
		// stale, missing, failed or cancelled; a cancelled load leaves the status at LOADING for
		// onHandleIntent to turn into CANCELLED_LOADING.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the load's own duration is not counted as
				// file age.
				currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, fullyQualifiedPath);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					fileAgeMilliseconds = currentTimeMillis - playlistFile.timestamp;
					// Example: max age 86400000 and a timestamp 90000000 ms earlier give an age
					// above the limit, so the result is STALE and null. A timestamp in the future
					// gives a negative age and is also stale; a max age of 0 or less skips the
					// check.
					if (maxAgeMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored string must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getPrefsName() {
		return PREFERENCES + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename; success broadcasts SAVED and
	 * returns early to skip that tail.
	 */
	private void savePlaylist(Playlist playlist, String toFile) {
		if (playlist != null && toFile != null && !"".equals(toFile)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, toFile);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, toFile);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(toFile, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the status first; the filename and playlist
	 * id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Check if a playlist is currently expanding
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, so this is true for the whole of a load or an expand.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus readStatus = readStatus(wrapper);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus readStatus = readStatus(wrapper);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is left to
		// finish; a pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load a playlist from storage
				setStatus(PlaylistStatus.LOADING);
				final String fullyQualifiedPath = intent
						.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds when the intent has no max-age extra.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MS, 86400000L);
				if (fullyQualifiedPath == null
						|| "".equals(fullyQualifiedPath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fullyQualifiedPath, null);
				} else {
					Playlist playlist = loadPlaylist(fullyQualifiedPath, maxAgeMilliseconds);
					// Any of the three cancel signals is reported as CANCELLED_LOADING, even when
					// a playlist was read.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(fullyQualifiedPath, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							Audio51856_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fullyQualifiedPath);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status, for example STALE or NOT_FOUND, tells receivers why no
							// playlist was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fullyQualifiedPath);
							broadcastManager.sendBroadcast(broadcastIntent);
							return;
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Needs a current playlist from an earlier load or from setCurrentPlaylist;
				// without one the expand ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				Playlist result = null;
				String playlistTitle = playlist.id;
				// These ids default to 0. Each must name a string-array resource, because
				// getStringArray throws Resources.NotFoundException for an unknown id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(destinationFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					result = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in a field so onStartCommand or onDestroy can cancel it while
						// addTracks or build runs.
						expander = new Playlist.PlaylistExpander(playlist.id,	playlist.title);
						if (expander == null) {
							result = null;
						} else {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata and existing items come from the current playlist, so the
							// built result keeps them, with the resource tracks added through
							// addTracks.
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.ownerClassName = playlist.ownerClassName;
							expander.items = playlist.items;
							result = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build because a cancel can arrive during it; the error broadcast
				// carries the playlist id.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistTitle);
					return;
				}
				if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistTitle);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the current playlist is replaced and EXPANDED
				// is broadcast, and only then is the same result saved when requested.
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio51856_PlaylistManager.currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpand) {
					savePlaylist(result, destinationFilename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current at the time this queued intent runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches the
		// running job at once instead of waiting in the queue; the intent is still passed to
		// super, and onHandleIntent does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
