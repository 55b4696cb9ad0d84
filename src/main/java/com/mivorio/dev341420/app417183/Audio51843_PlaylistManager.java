/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage's PlaylistStatus is kept in a field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers. A load reads a file, rejects it if
 * older than the allowed age, and stores the result in the static currentPlaylist. An expand needs
 * that stored playlist, appends tracks built from four string-array resources, and can then save
 * the result. Outcomes go out as local broadcasts carrying only a filename, playlist ID and status
 * name, while cancel requests are handled in onStartCommand on the main thread through volatile
 * fields the worker checks.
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

public class Audio51843_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.";
	/**
	 * Every broadcast action starts with this prefix, so a receiver can match them using
	 * getActionPrefix().
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use a prefix separate from the action prefix, so receivers must read extras
	 * through these constants rather than building keys from getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * The action prefix with its trailing '.' dropped; setStatus and getStatus must use the same
	 * file name for the polled status to match.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);

	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static so callers can fetch the playlist by getCurrentPlaylist() after a broadcast that
	 * carries only its ID.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it requires maxAge > 0), so
	 * any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Audio51843_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return serviceIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * for a name that is not a PlaylistStatus constant; setStatus writes only enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whichever loader or expander the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the last setStatus call and is sent as EXTRA_STATUS, so receivers can tell which
	 * stage failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio51843_PlaylistManager() {
		super("Audio51843_PlaylistManager");
	}

	/**
	 * Filename and playlist ID are attached only when non-null; the status extra names the failing
	 * stage, such as CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled. A
	 * cancelled load sets no status here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long now, age;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			Playlist playlist = null;
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now is taken before load(), so the age covers the file's timestamp up to the
					// start of the load.
					age = now - loader.timestamp;

					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE with no playlist. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if (maxAge > 0l && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is read, and AudioService gets it before
						// onHandleIntent sends the loaded broadcast.
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, its superclass, so that a missing file
				// reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		}

		return null;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created here so the broadcaster exists before any onHandleIntent call uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so the write can finish. Otherwise a loader still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if still loading
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expander if still expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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

				// Load playlist from file
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;

				// A null or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// If any of the three cancel signals is set, the result is CANCELLED_LOADING
					// and an error broadcast instead of a loaded or not-loaded one.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// Tell others that the playlist could not be loaded
						if (playlist == null) {
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {

							if (playlist != null) {
								// Tell others that the playlist is ready
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the playlist here and send only its ID
								currentPlaylist = playlist;

								// currentPlaylist is assigned before sendBroadcast, so a receiver
								// that calls getCurrentPlaylist() sees the new playlist.
								broadcastIntent
										.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand loaded playlist
				final Playlist currentPlaylist = getCurrentPlaylist();

				// Make sure playlist actually loaded
				if (currentPlaylist != null) {
					Playlist playlist = null;
					// The ID is kept here for the error broadcasts sent after the expander runs.
					String playlistId = currentPlaylist.id;

					// Get resource IDs of input arrays from Intent
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					// A missing resource extra gives ID 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A null filename passes this check. When saving is requested, savePlaylist
					// then rejects the null filename with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion starts stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}

					else if (currentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title);

							if (expander != null) {

								// Get input arrays for tracks
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] trackTypes = resources
										.getStringArray(trackTypesId);

								// Create expanded playlist
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;

								expander.ownerClassName = currentPlaylist.ownerClassName;
								// The expander takes the current playlist's items, so addTracks
								// adds the new tracks after the existing ones.
								expander.items = currentPlaylist.items;
								playlist = expander.addTracks(files, titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}

					// A cancel that lands during addTracks or build shows up here and takes
					// precedence over any built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							// The order is: EXPANDED status, AudioService notified, broadcast
							// sent, then an optional save, which moves the status on to SAVING and
							// then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Notify the audio service
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								// Tell others that the playlist has been
								// expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Keep the playlist here and send only its ID
								Audio51843_PlaylistManager.currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save the playlist
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							// A null result means getResources() returned null, so nothing was
							// built.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Expansion needs a playlist from an earlier load or expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, this is null, and savePlaylist reports ERROR_SAVING.
				final Playlist currentPlaylist = getCurrentPlaylist();

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls onStartCommand on the main thread before queueing the intent. A cancel
	 * therefore reaches running work at once instead of waiting behind it, and the intent is still
	 * queued and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() leads to onDestroy, which cancels any loader or expander again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success returns early after the saved broadcast. Invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or onDestroy targets this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Tell others playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Invalid input or error encountered while saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

}
