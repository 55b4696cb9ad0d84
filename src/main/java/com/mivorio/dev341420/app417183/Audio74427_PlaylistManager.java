/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts carrying the filename, playlist id or status
 * as extras. Each step writes a PlaylistStatus both to a volatile field and to private shared
 * preferences, so the static query methods can read progress from any context. A loaded or
 * expanded playlist is kept in a static field that other classes read and replace through the
 * getter and setter. Cancel intents are handled in onStartCommand on the main thread, which flags
 * the loader and expander the worker is using.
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

public class Audio74427_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // action prefix without the trailing .

    /**
     * Key under which setStatus stores the status enum name and getStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Created in onCreate; local broadcasts reach only receivers inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; it is set just before the loaded or expanded
     * broadcast goes out, so receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * Mirrors the last status passed to setStatus; broadcastError reports this value, so each
     * caller sets the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio74427_PlaylistManager() {
        super("Audio74427_PlaylistManager");
    }

    /*************************************************************************************************
     * Static methods
     *************************************************************************************************/

	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, so a load built here
        // accepts a file of any age.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio74427_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is persisted by a running service, so this can be called without a reference
        // to the service.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*************************************************************************************************
     * Override superclass methods
     *************************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent takes queued intents one by one, so a cancel must be acted on here to
        // reach a load or expand already in progress.
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        // The superclass still queues the intent, a cancel one included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // unless a save is in progress, cancel any pending file operation
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if playlist is in process of expanding, cancel it
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = startIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; createLoadIntent always sends 0 instead.
                long maxAgeMillisecs = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, which has no filename extra when it was null.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null for a stale, missing, unreadable, failed or cancelled
                // file and has already set the matching status.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any one of the three cancellation signals turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (!cancelled
                        && ((playlistFile == null) || !playlistFile.isCancelled())
                        && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
	                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
	                        intent.putExtra(EXTRA_FILENAME, filename);
	                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(intent);
						}
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, for example STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist; with
				// none there, it ends with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;	
				}
		        // These ids name string array resources of track files, titles, descriptions and
		        // types; absent extras give 0.
		        int filesResId = startIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = startIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = startIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = startIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = startIntent.getStringExtra(EXTRA_FILENAME);
		        // Saving needs both the flag and a filename other than empty; a null filename
		        // passes this test and savePlaylist then ends with ERROR_SAVING.
		        boolean saveAfterExpanding = !"".equals(filename) && startIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
				} else {
					// Now do the expansion
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
                            // The expander takes the current playlist's id, title, metadata and
                            // existing items, then addTracks receives the four resource arrays and
                            // build produces the expanded playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
    							String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.items = playlist.items;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
						}
                    }
				}

                // Was the expansion cancelled?
                if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError((String)null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static playlist is replaced before the
					// broadcast, and only then does the optional save run, which moves the status
					// on to SAVING and then SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = startIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever getCurrentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
        }
    }

    /**
     * Loads through a new loader kept in playlistFile so a cancel can reach it, and returns the
     * playlist only when it is fresh; every other path returns null after setting a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
            // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before now,
            // the age exceeds the limit and the file is STALE without being read; a timestamp
            // later than now gives a negative age, also STALE; a max age of 0 skips both tests.
            long fileAgeMillis = now - playlistFile.timestamp;
            if ((maxAgeMillisecs > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // Tell the audio service this is the playlist
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // Caught before the general IOException case, since it is a subclass, so a missing
            // file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

	/**
	 * Writes through a loader built from the playlist; saved turns true only when save returns
	 * without throwing, so a null playlist, a null or empty filename or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!("".equals(filename)))) {
			// While status is SAVING, onDestroy leaves the loader alone so the write can finish.
			setStatus(PlaylistStatus.SAVING);
			// Create the audio playlist saver
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Updates the field first, then writes synchronously with commit, so a getStatus call that
     * follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

	/**
	 * Sends BROADCAST_ERROR with the current status and only the non-null identifiers, so
	 * receivers must treat filename and playlist id as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
