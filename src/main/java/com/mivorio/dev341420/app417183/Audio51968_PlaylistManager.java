/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file and
 * keep it only if it is young enough, expand intents build tracks from string-array resources onto
 * the loaded playlist, and save intents write it back. Each step records a PlaylistStatus both in
 * the volatile field and in shared preferences, so static helpers such as isExpanding() can query
 * progress from any context. Results go out as local broadcasts, but the playlist itself stays in
 * the static loadedPlaylist and broadcasts carry only its id. Cancel intents act in
 * onStartCommand(), flagging the loader and expander that the worker checks after each long step.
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

public class Audio51968_PlaylistManager extends IntentService
{
	static final String ACTION_LOAD = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.action.LOAD";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String ACTION_EXPAND = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.action.EXPAND";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_SAVE = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.action.SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String ACTION_CANCEL = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.action.CANCEL";

	static final String EXTRA_STATUS = "com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev341420.app417183.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PREFS_NAME = "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read by onDestroy() on the main thread, hence volatile;
	 * error and not-loaded broadcasts report its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so after a save it holds the saving loader, and a
	 * cancel then flags that loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset by this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance and is reachable through
	 * getLoadedPlaylist(); expand and save both work on whatever it holds when they start.
	 */
	private static Playlist loadedPlaylist;

	public Audio51968_PlaylistManager()
	{
		super("Audio51968_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev341420.app417183.Audio51968.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running save is not cancelled when the service is destroyed; a running load is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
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
				handleActionLoad(intent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				handleActionExpand(intent);
			}
			else if (ACTION_SAVE.equals(action))
			{
				handleActionSave(intent);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				handleActionCancel(intent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// IntentService calls onStartCommand() on the main thread as each intent arrives,
			// while onHandleIntent() works through queued intents one at a time on a worker, so
			// handling cancel here reaches an operation already running instead of waiting behind
			// it.
			if (Audio51968_PlaylistManager.ACTION_CANCEL.equals(action))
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
				stopSelf();
			}
		}
		// The cancel intent is still queued afterwards, and handleActionCancel() ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	private long calcPlaylistMaxAgeMillis()
	{
		// 24 h × 3 600 000 ms per hour; used only when a load intent lacks
		// EXTRA_MAX_AGE_MILLISECS.
		return 86400000L;
	}

	private void handleActionLoad(Intent intent)
	{
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// createLoadIntent() puts 0 here, which loadPlaylist() treats as no age limit.
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, calcPlaylistMaxAgeMillis());

		if (filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		// A cancel can arrive while load() runs; the result is then dropped and reported through
		// broadcastError() with status CANCELLED_LOADING.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if (playlist != null)
		{
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Carries the status loadPlaylist() left, for example STALE when the file was older
			// than maxAgeMillis or NOT_FOUND when it was missing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void handleActionExpand(Intent intent)
	{
		setStatus(PlaylistStatus.EXPANDING);

		String playlistId = null;
		Playlist playlist = null;
		// Read once so the id, metadata and items below all come from the same playlist even if
		// loadedPlaylist is replaced meanwhile.
		final Playlist currentPlaylist = loadedPlaylist;
		if (currentPlaylist != null)
		{
			playlistId = currentPlaylist.id;
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename disables saving; a null one passes this test and is then rejected
		// inside savePlaylist(), which reports ERROR_SAVING.
		boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
			return;
		}
		else
		{
			Resources resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
				if (expander != null)
				{
					// The caller must supply all four array resource ids; each extra defaults to 0
					// when absent.
					String[] templateUrls = resources.getStringArray(filesResId);
					String[] titleTemplates = resources.getStringArray(titlesResId);
					String[] descTemplates = resources.getStringArray(descResId);
					String[] typeTemplates = resources.getStringArray(typesResId);

					// The built playlist starts from the loaded one's metadata and item list
					// before addTracks() runs.
					expander.author = currentPlaylist.author;
					expander.genre = currentPlaylist.genre;
					expander.album = currentPlaylist.album;
					expander.imageUrl = currentPlaylist.imageUrl;
					expander.ownerClassName = currentPlaylist.ownerClassName;
					expander.items = currentPlaylist.items;
					playlist = expander.addTracks(templateUrls, titleTemplates, descTemplates, typeTemplates).build();
				}
			}
		}

		// An expander cancelled from onStartCommand() or onDestroy() during addTracks() is caught
		// here, before its result is published.
		if (expander != null && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told about the expanded playlist before the broadcast goes out.
			AudioService.onPlaylistExpanded(playlist);

			if (playlist != null)
			{
				// receivers pick up the expanded playlist from the static field
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			if (saveAfterExpanding)
			{
				// Saving runs inline on the same worker thread, so status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING before the next queued intent starts.
				savePlaylist(playlist, filename);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
	}

	private void handleActionSave(Intent intent)
	{
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist()
		// reports ERROR_SAVING.
		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	}

	private void handleActionCancel(Intent intent)
	{
		// cancellation is handled in onStartCommand()
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			// The time is taken before load() so the age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				// A cancelled load leaves status unchanged here; handleActionLoad() then reports
				// CANCELLED_LOADING.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Example: with maxAgeMillis 86 400 000 and a file timestamp one hour before now,
			// fileAge is 3 600 000, so the file is read and marked FRESH; at two days old it is
			// STALE and playlist stays null. A timestamp after now gives a negative fileAge, which
			// is STALE unless maxAgeMillis ≤ 0 turns the check off.
			long fileAge = now - loader.timestamp;
			if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
			{
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is caught before its superclass IOException, which keeps
			// NOT_FOUND distinct from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader built from the playlist does the writing; storing it in the field lets
			// onStartCommand() flag it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException from save();
		// the successful path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so a readStatus() call from another component
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			// Enum.valueOf() needs an exact constant name; setStatus() stores status.name(), so
			// every value it writes maps back.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio51968_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// 0 disables the age check in loadPlaylist(), so an existing file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
}
