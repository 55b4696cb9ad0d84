/*
 * Runs playlist work off the main thread as an IntentService, handling load, expand, save and
 * cancel intents. Each step records a PlaylistStatus both in the volatile field and in private
 * shared prefs, so the static isLoading, isExpanding and isSaving helpers can check progress from
 * any ContextWrapper. Outcomes go out as local broadcasts. The playlist that a load or expand
 * produces is kept in the static currentPlaylist, which expand and save read, so those actions
 * need a prior load or a call to setCurrentPlaylist. Cancel is caught in onStartCommand on the
 * main thread, because onHandleIntent takes queued intents one at a time.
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

public class Audio51975_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.mivorio.dev341420.app417183.Audio51975.PlaylistManager.";
	/**
	 * The extra prefix leaves out the Audio51975 segment that the action prefix has, so extra keys
	 * and action names come from different strings.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev341420.app417183.PlaylistManager.";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio51975.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; setStatus keeps it in step with the prefs copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the status from shared prefs.
	 * @param context the context to get shared prefs from
	 * @return the playlist status
	 */
	final static PlaylistStatus readStatus(final ContextWrapper context) {

		// With no stored key the result is UNKNOWN; a stored string that is not an enum name makes
		// valueOf throw IllegalArgumentException.
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs != null && prefs.contains(PREF_STATUS) ?
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

    public Audio51975_PlaylistManager() {
        super("Audio51975_PlaylistManager");
    }

    final static boolean isLoading(final ContextWrapper context) {

    	final PlaylistStatus status = readStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    final static boolean isExpanding(final ContextWrapper context) {

    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    final static boolean isSaving(final ContextWrapper context) {

    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
    public void onCreate () {

		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {

    	// While saving, the loader is left alone so the file write can finish; only a loader that
    	// is still loading or saving gets cancelled.
    	if (status != PlaylistStatus.SAVING) {

    		if (loader != null && (loader.isLoading() || loader.isSaving())) {

    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {

    		expander.cancel();
    	}

    	super.onDestroy();
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus value) {

    	status = value;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }

    private void broadcastError(final String filename, final String playlistId) {

    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The current status goes along so receivers can tell which phase failed, e.g.
    	// CANCELLED_LOADING versus ERROR_SAVING.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {

    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {

    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	localBroadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// The time is taken before the load, so a slow read does not inflate the age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					final long age = timeNow - loader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. Example: max
					// 86,400,000 ms and a file stamped 25 hours ago gives age 90,000,000, so
					// status is STALE and null is returned; a timestamp in the future gives a
					// negative age, which is also stale.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {

						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {

						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {

				// Returns null in every failure case; if the loader was cancelled or failed
				// without throwing, status stays LOADING and the caller decides.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default max age is 24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent
            	// passes 0 to skip the check.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	if (filename != null && !"".equals(filename)) {

	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

	        		// Cancellation is checked before the result, so a playlist that was read
	        		// before a cancel arrived is still reported as cancelled.
	        		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {

	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (playlist != null) {

	    				if (playlist != null) {

			    			final Intent notPlayingIntent = new Intent();
			    			notPlayingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    			notPlayingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = playlist;
			    			notPlayingIntent.putExtra(EXTRA_FILENAME, filename);
			    			notPlayingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			localBroadcastManager.sendBroadcast(notPlayingIntent);
	    				}
	        		} else {

		            	final Intent notPlayingIntent = new Intent();
		    			notPlayingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			notPlayingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
		    			// LOADING when the loader failed without an exception.
		    			notPlayingIntent.putExtra(EXTRA_STATUS, status.name());
		    			notPlayingIntent.putExtra(EXTRA_FILENAME, filename);
		    			localBroadcastManager.sendBroadcast(notPlayingIntent);
	        		}
            	} else {

            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (playlist != null) {

	            	final String playlistId = playlist.id;
	            	// The four resource ids default to 0, and getStringArray throws
	            	// Resources.NotFoundException for an id that does not exist, so callers must
	            	// supply all of them.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, but savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	final boolean savePlaylistAfterExpanding = !"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	final Playlist expandedPlaylist;

	            	if (cancelled) {

	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	            	} else if (playlist != null) {

	            		final Resources res = getResources();

	            		if (res != null) {

	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

	            			if (expander != null) {

			                	final String[] files = res.getStringArray(filesResId);
			                	final String[] titles = res.getStringArray(titlesResId);
			                	final String[] descriptions = res.getStringArray(descriptionsResId);
			                	final String[] trackTypes = res.getStringArray(trackTypesResId);

			                	// The expander starts from the current playlist's fields and items
			                	// before the resource tracks are added, so the built playlist
			                	// keeps the existing content.
			                	expander.description = playlist.description;
			                	expander.imageUrl = playlist.imageUrl;
			                	expander.author = playlist.author;
			                	expander.link = playlist.link;
			                	expander.ownerClassName = playlist.ownerClassName;
			                	expander.items = playlist.items;
			                	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            			} else {

		            			expandedPlaylist = null;
	            			}
	            		} else {

	            			expandedPlaylist = null;
	            		}
	            	} else {

	            		expandedPlaylist = null;
	            	}

	            	// Cancellation wins over a built result, as in the load branch.
	            	if (expander != null && expander.isCancelled()) {

	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {

	        			setStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(expandedPlaylist);

		    			if (expandedPlaylist != null) {

		    				final Intent playIntent = new Intent();
		    				playIntent.setAction(BROADCAST_EXPANDED);
		    				playIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = expandedPlaylist;
		    				playIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    				localBroadcastManager.sendBroadcast(playIntent);
		    			}
		    			// The save happens after the EXPANDED broadcast, so receivers hear of the
		    			// expansion before SAVING and SAVED are recorded.
		    			if (savePlaylistAfterExpanding) {

		    				savePlaylist(expandedPlaylist, filename);
		    			}
	            	} else {

	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	            	}
            	} else {

        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {

            	setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null currentPlaylist or an empty filename ends with ERROR_SAVING and an error
        		// broadcast.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            	// cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while onHandleIntent is busy, so
     * a cancel can reach the running loader and expander. stopSelf then leads to onDestroy, and
     * the cancel intent is still passed on to the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {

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
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader, which replaces the field onDestroy and onStartCommand
     * look at; status goes SAVING then SAVED, or ERROR_SAVING with an error broadcast when the
     * input is missing or an IOException is thrown.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

		// Save the playlist
    	if (playlist != null && filename != null && !"".equals(filename)) {

    		setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

        		try {

        			loader.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			final Intent intent = new Intent();
        			intent.setAction(BROADCAST_PLAYLIST_SAVED);
        			intent.addCategory(Intent.CATEGORY_DEFAULT);
        			intent.putExtra(EXTRA_FILENAME, filename);
        			localBroadcastManager.sendBroadcast(intent);
        		} catch (final IOException e) {

        			e.printStackTrace();
            		setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(filename, null);
        		}
			}
    	} else {

    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

    /**
     * Creates an intent to load a playlist on another thread.
     * @param context the context for the intent.
     * @param filename the filename of the playlist to load.
     * @return the intent
     */
    final static Intent createLoadIntent(final Context context, final String filename) {

    	// Max age 0 turns off the staleness check, so the file is used however old it is.
    	final Intent playlistIntent = new Intent(Audio51975_PlaylistManager.ACTION_LOAD, null, context,
    			Audio51975_PlaylistManager.class);
    	playlistIntent.putExtra(Audio51975_PlaylistManager.EXTRA_FILENAME, filename);
    	playlistIntent.putExtra(Audio51975_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return playlistIntent;
    }

    final static Playlist getCurrentPlaylist() {

    	return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that later expand and save intents will use.
     */
    final static void setCurrentPlaylist(final Playlist value) {

    	currentPlaylist = value;
    }

    /**
     * Gets the prefix for actions for the playlist manager.
     * @return the prefix for actions
     */
    public final static String getActionPrefix() {

    	return ACTION_PREFIX;
    }
}
