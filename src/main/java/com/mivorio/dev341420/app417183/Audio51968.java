/*
 * An activity that lists one playlist in a RecyclerView and drives a music control bar through a
 * bound AudioService, with an AudioCacheService that tracks per-row download and playback state.
 * The playlist is either built directly from resource arrays in onCreate or requested from a
 * playlist manager service. That service answers with local broadcasts, and
 * PlaylistManagerReceiver swaps the answer in, aligns it with the audio service and refreshes the
 * rows. onStart binds both services and registers four receivers, and onStop saves, cancels the
 * cache sync, unbinds and unregisters them, so those two callbacks must stay paired. The fields
 * playlist, audioService and cacheService are shared by the receivers, the service connections,
 * the background CacheSyncTask and the click handlers. Each of those paths checks for null before
 * using them, because any of the three can arrive in any order.
 */
package com.mivorio.dev341420.app417183;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and also the row-click and
 * row-context-menu listener for the adapter, which is why refreshAdapter passes this three times
 * to PlaylistAdapter.
 */
public class Audio51968 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Set in onCreate and never cleared. playTrack, refreshPlayerUi, onClick and several context
     * actions call recyclerView.getAdapter() without a null check, so they rely on onCreate having
     * found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * A single static ThemeChecker is shared by every instance of the page. isParentReachable asks
     * it to check this activity against "material".
     */
    private static ThemeChecker activityHelper =
            new ThemeChecker();

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * as "StatusText" and restored in onCreate. Several paths compare it with the no_track string
     * to decide whether to overwrite or clear the title.
     */
    private String statusText;

    /**
     * Holds the toolbar swatch background color once onToolbarSwatchReady gets a value other than
     * -1. It is applied to the music_controls bar background.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeResolver. The value is passed to
     * ThemeResolver.getLabel for share-text fallbacks.
     */
    int themeColor = -1;

    /**
     * The menu group (1, 2 or 3) and the row index of a ringtone-type request that is waiting on a
     * permission dialog or the system settings screen. Both are -1 when nothing is pending, and
     * every outcome of the permission chain sets them back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors start at the same constant and are overwritten by applyToolbarColors.
     * selectedColor tints the active controls and text. defaultColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int selectedColor = -536870913;
    private int defaultColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested becomes true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true and then clears both, so a bind that has not connected yet is still
     * undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView trackTitleView;
    /**
     * These five flags start true and are only read here. They decide which context menu and
     * toolbar entries exist, and each handler checks its flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created on the thread that constructs the activity, so posted runnables such as the track
     * info steps run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate. It carries the in-process broadcasts from the audio, ringtone,
     * playlist manager and cache services to the receivers registered in onStart.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Filled by cacheConnection once the binder arrives. Until then the context actions fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Only the most recently started sync task is kept here, and onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list shown in the rows. It stays null until the direct build in onCreate or a manager
     * broadcast supplies one. onServiceConnected can replace it with the service's own instance
     * when the two match, and from then on index changes are shared with the service.
     */
    private Playlist playlist;

    /**
     * 24 × 60 × 60 × 1000 ms, used as the maximum age passed to the manager when loading the saved
     * playlist file.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * The view lookup is cached. onStop and playTrack null trackTitleView so the next call finds
     * the view again. statusText is stored first, so the text survives even when no view exists
     * yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        // Called from refreshAdapter, from the cache connection and from the cache LOADED
        // receiver. Whichever of playlist and cacheService arrives last triggers the first sync.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference from its background
            // thread, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Binds the playlist to the list and starts a pending track if needed
    private void refreshAdapter() {
        // The cache sync starts before the recyclerView check, so it runs even if the list view is
        // missing.
        startCacheSyncTask();
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this page's row layout, and later calls only
        // swap in the new playlist so the adapter and its listeners are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, getRowLayout());
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restores the scroll position that savePlaylistState wrote as "listIndex" and falls back
        // to row 0 when nothing was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // See if we need to start playing the selected track
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the start intent. Despite its name, isNewPlaylist is true
            // when the shown list matches the service's list. For example, with the service
            // stopped the track plays. With the service paused on another page's list the track
            // also plays. With the service paused on this list, or playing anything, nothing
            // starts.
            if (autoPlayTrack >= 0) {
                boolean isNewPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist))
                    playTrack(autoPlayTrack);
                // Both flags are cleared whether or not playback started, so the request fires at
                // most once. If playlist or audioService is still null, the flags stay set for
                // onServiceConnected to use.
                autoPlayTrack = -1;
                pendingPlaylistRefresh = false;
            } else if (pendingPlaylistRefresh) {
                boolean isNewPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isNewPlaylist))
                    playTrack(0);
                pendingPlaylistRefresh = false;
            }
        }
    }
    /**
     * The track info state that dialog 2 shows. onSaveInstanceState stores it and onCreate reads
     * it back, so an open info dialog comes back after recreation.
     */
    @SuppressWarnings("WeakerAccess")
    boolean showingTrackInfo;
    @SuppressWarnings("WeakerAccess")
    int trackInfoScrollY;
    @SuppressWarnings("WeakerAccess")
    View trackInfoView;
    @SuppressWarnings("WeakerAccess")
    String trackInfoTitle;
    @SuppressWarnings("WeakerAccess")
    String trackInfoArtist;
    @SuppressWarnings("WeakerAccess")
    String trackInfoAlbum;
    @SuppressWarnings("WeakerAccess")
    String trackInfoYear;
    @SuppressWarnings("WeakerAccess")
    String trackInfoShoutcast;
    @SuppressWarnings("WeakerAccess")
    String trackInfoDescription;
    /**
     * Non-null while a lookup for this row is pending or running. onCreate uses a restored value
     * to load the playlist with a zero max age.
     */
    @SuppressWarnings("WeakerAccess")
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled by onDestroy and by cancelling the spinner dialog.
     */
    @SuppressWarnings("WeakerAccess")
    InfoFetchTask trackInfoTask;
    /**
     * Saved under "LastBad7Html" and compared by isNewBadUrl. When a stream's uri equals it, the
     * stream lookup is skipped and the dialog shows only the item's own fields. It is volatile, so
     * a write on one thread is visible on the others.
     */
    @SuppressWarnings("WeakerAccess")
    volatile String lastFailedUrl;

    /**
     * True when the playlist comes through the manager service and not from the direct build. It
     * decides whether onRestart reloads or re-expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row is started as soon as both playlist and audio service are ready. It
     * is consumed together with autoPlayTrack.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item. The refresh animation can only
     * be shown through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a start request made before the menu existed, so onCreateOptionsMenu can replay it.
     * It is also saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh menu item is kept or removed. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The pause button is shown only when the caller asks for it and the service holds this page's
     * list. Otherwise the play button is shown. For example, when the service is playing another
     * page's list, this page still shows play.
     */
    private void updatePlayPauseButtons(boolean usePlayOrPause) {
        if (usePlayOrPause && isPlayingCurrentPlaylist())
            usePlayOrPause = true;
        else
            usePlayOrPause = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (usePlayOrPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (usePlayOrPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to format. With
     * title "T", artist "A" and year "Y" the inner text is "T (A, Y)". A remote item also gets " "
     * plus its uri appended, but only when it has a title. Without a title the inner text is just
     * the uri. A null item, or one with neither title nor uri, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses list only the fields that are present, in the order artist,
				// album, year. Artist and album give "T (A, B)", album and year give "T (B, Y)",
				// year alone gives "T (Y)", and no fields leave just "T".
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear)
							description += ", " + year;
					} else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
                // This branch only runs when there is a title, so description is never empty here
                // and the uri always follows a single space.
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // Every non-empty result goes through the listening_to format string, so describeItem
        // never returns raw item text.
        if (description.length() > 0)
            description = getString(R.string.listening_to, description);

        return description;
    }

    /******************************************************************/
    /**************** Ringtone Receiver *******************************/
    /******************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service outcomes are matched by action name, and neither one changes
            // any state of the activity.
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /******************************************************************/
    /**************** Playlist Manager Requests ***********************/
    /******************************************************************/

    private void loadPlaylist(long cacheTimeMillis) {
        // Only the file name and max age travel in the intent. PlaylistManagerReceiver handles the
        // answer: PLAYLIST_LOADED swaps the list in, and PLAYLIST_NOT_LOADED falls through to
        // expandPlaylist.
        Intent loadIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
        loadIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service and asks it to
     * save the result. The path and id match those used for the direct build in onCreate. The
     * skeleton carries the current shuffle and repeat modes.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        // The skeleton is stored through setLoadedPlaylist before startService is called.
        // startService returns without waiting, so the skeleton is in place before the request is
        // handled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = getPlaylistPath();
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        setLoadedPlaylist(expander.build());
        // Only resource ids are sent, not the arrays' contents.
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", getTrackFilesArray());
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesArray());
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsArray());
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesArray());
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        expandIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it. If the
        // menu does not exist yet, the start is recorded and replayed later.
        startRefreshAnimation();
    }

    /******************************************************************/
    /**************** Playlist Manager Receiver ***********************/
    /******************************************************************/

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list and the current shuffle and repeat modes are captured before the playlist
            // field is replaced. That way isNewPlaylist compares the service's list against the
            // list shown before the reload.
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                boolean isNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences, or from the old list and service when
                // preferences are missing. They are then written onto the incoming list, so the
                // user's saved modes take priority over whatever the stored list held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // The list is aligned with the service's current track before the adapter
                    // binds it, so the rows show the right current item straight away.
                    syncWithService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    // The aligned list, with its restored modes, is written back to the playlist
                    // file.
                    savePlaylist();
                    // The service also gets this list and start index 0 when it had no list, or
                    // when its list matched the one shown before the reload.
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays. That
                // rebuild returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // This path matches the loaded path, except that it does not save, because the
                // expand request already asked the manager to save after expanding. It also does
                // not refresh the player controls.
                boolean isNewPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loaded = getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncWithService(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when getLoadedPlaylist returned null.
                stopRefreshAnimation();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, because Enum.valueOf
                    // throws IllegalArgumentException for any other name. Only ERROR_EXPANDING
                    // changes the page, by stopping the refresh spinner.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getActivityTitleString());
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. The scroll position and
     * player state use the per-activity getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode stored under "PLAYLIST_MODE" is the answer whenever preferences are available, and
     * SEQUENTIAL is used when no mode has been stored. The shown list and then the service are
     * asked only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        boolean usePlaylist = false;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String key = "PLAYLIST_MODE";
            // The stored string must be a ShuffleMode constant name, because valueOf throws for
            // anything else. setPlaylistMode writes it with name(), so the two stay in step.
            result = Playlist.ShuffleMode.valueOf(
                    settings.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            usePlaylist = true;
        }

        if (usePlaylist) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
        }

        return result;
    }

    /**
     * Same rules as getShuffleMode, with "REPEAT_MODE" as the key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = Playlist.RepeatMode.OFF;
        boolean usePlaylist = false;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String key = "REPEAT_MODE";
            result = Playlist.RepeatMode.valueOf(
                    settings.getString(key, Playlist.RepeatMode.OFF.name()));
        } else {
            usePlaylist = true;
        }
        if (usePlaylist) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
        }
        return result;
    }

    /**
     * Writes the first fully visible row, the list's playerState name and its current index to
     * this activity's own preferences. commit() is synchronous, so the values are on disk before
     * onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and
            // it is stored as row 0.
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings == null)
                return;
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Only checks that the service holds a list matching this page's list, not whether it is
     * playing. Most UI updates and broadcast handling depend on this check, so the page ignores a
     * service that is busy with another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null)
            return playlist.matches(audioService.getPlaylist());
        return false;
    }

    /**
     * Shuffles both the shown list and the service's list, updates the indicator, persists the
     * mode and shows an optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's list is shuffled again only when its order differs from the shown list's,
        // or when no list is shown. When both already share one order, that order is kept.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(playlistMode);
        // The mode is persisted whether or not a list exists, so getShuffleMode reports it on the
        // next launch.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * SEQUENTIAL resets the icon and uses defaultColor. SHUFFLE keeps the current icon and uses
     * selectedColor. Any other value resets the icon, applies defaultColor and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib == null)
            return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = defaultColor;
                break;
            case SHUFFLE:
                color = selectedColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    /**
     * OFF shows the plain repeat icon in defaultColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain repeat icon, both ending in selectedColor through the final
     * setColorFilter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib == null)
            return;
        int color;
        switch (mode) {
            case OFF:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = defaultColor;
                break;
            case ONE_TRACK:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = selectedColor;
                break;
            case ALL_TRACKS:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ib.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = selectedColor;
                break;
            default:
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ib.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both indicators are drawn from the persisted modes, not from the service.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Decides whether the ringtone entry is offered and whether setting a ringtone is allowed.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service available, the device is treated as having a phone.
        if (manager == null)
            return true;

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty messages are ignored. Because one toast is reused, a second message replaces
     * the first instead of waiting for it to finish.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to animate, so the request is only
     * recorded in progressStartPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    /**
     * Also clears a start that is still waiting, so a later menu creation does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressStartPending = false;
    }

    /******************************************************************/
    /***************** Audio Service Receiver *************************/
    /******************************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this page's list, so another
            // page's playback never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                // Preparing resets the position display and shows the pending title. Playing
                // resyncs everything through refreshPlayerUi. Paused starts the time blink.
                // Stopped resets progress and clears the title.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // For example, after a stop a title such as "Song A" is blanked, while the
                        // no_track text is left in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are rebuilt on every state change because each row shows its own playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null)
                     adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra carries the playback position, which goes straight to the seek bar
                // and, formatted, to the time label.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A real text that arrives after the
                // service has stopped is shown as blank, unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = Audio51968.this.getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is.
                String message = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /******************************************************************/
    /************************ AudioCacheService ***********************/
    /******************************************************************/

    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder is cast to ServiceBinder, and serviceRef supplies the service
                    // instance.
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    // Load the cache engine
                    cacheService.setCurrentFile("audio_cache.dat");
                    // The service is given its current file, then asked to load this page's own
                    // cache file. After that, a sync is started, which runs only if a playlist
                    // already exists.
                    cacheService.requestLoad(getCacheFileName());
                    startCacheSyncTask();
                }

                // Clears the bound flag and the pending cache handle.
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    pendingCacheHandle = null;
                }
            };

    private AudioCache pendingCacheHandle;

    /**
     * Returns false without a service or with a null or empty name. Otherwise it checks the file
     * at the path that the service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles each row's cache entry with the cache settings, the files on disk and the
     * service's playback state. It runs in the background and reports whether anything changed, so
     * the adapter is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute. doInBackground reads the playlist, audio service and cache
         * service through it.
         */
        Audio51968 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Any status or pin change sets this flag, and the flag is the task's result.
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.cacheService != null) {
                // useWifi holds BackgroundSettings.isCacheEnabled() and limitCache holds
                // isAutoDownloadEnabled(). Both are read once so every row is judged with the same
                // values.
                boolean useWifi = BackgroundSettings.isCacheEnabled();
                boolean limitCache = BackgroundSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in for the current
                    // track. isCurrentPlaylist also guards every use of the match below.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Checked on every row, so cancelling in onStop stops the task between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;
                        // Only the rows for which the cache service reports ready are reconciled
                        // below. The playback step after that runs for every row.
                        boolean isCurrentTrack = audioItem.matches(currentTrack);

                        // Check cache update
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned entry loses its pin when caching is off or its file is
                            // gone. For example, a pinned row whose file was deleted becomes
                            // unpinned, and the list redraws.
                            if (cacheItem.pinned) {
                                // Saved item whose file is no longer kept
                                boolean keepFile = useWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (!keepFile) {
                                    activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean specialCache = useWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (specialCache) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the CacheItem fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED entry is downloaded again, but only
                            // for items that can be downloaded and are not live streams. An entry
                            // marked PLAYING or STREAMING that is not the service's current track
                            // of this list is set to STOPPED.
                            if (limitCache && cacheState == CacheItem.CacheState.QUEUED) {
                                // Restart a queued download
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.download(audioItem.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                // Only the current track may be shown as playing
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Now reflect the current playback state
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // For the service's current track, the row becomes STREAMING or
                            // PLAYING while audio plays, and PAUSED while paused. Any other
                            // service state leaves the row untouched and moves on to the next one.
                            CacheItem.CacheState newState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only the pin and download checks run, so no row
                    // gets a playback state.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.uri;

                        // Check cache update
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                // A pinned entry whose file is kept skips the changed flag. Only
                                // entries that are unpinned or reset below count as changes.
                                boolean keepFile = useWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (keepFile)
                                    continue;
                                activity.cacheService.setPinned(uri, false);
                            } else {
                                // Entries that are neither pinned nor DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean specialCache = useWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (specialCache) {
                                    activity.cacheService.setPinned(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Returning true refreshes the list
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. It redraws only when the task was not cancelled, something
            // changed and the list view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each broadcast starts a new sync pass over the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter registered in onStart carries only the cache LOADED action, so
            // this receiver only sees that broadcast.
            startCacheSyncTask();
        }
    }

    /******************************************************************/
    /************************ Audio Service ***************************/
    /******************************************************************/

    private AudioService audioService;

    /**
     * The order matters here. The controls are refreshed first, then the blink starts if the
     * service is paused on this list. After that the lists are reconciled, and only then is any
     * pending auto-play started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef, the same way as for the cache
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
            refreshPlayerUi();
            // A service already paused on this list makes the time label blink, matching the
            // Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                // This block runs only when a shown list also exists. Otherwise the pending play
                // waits for refreshAdapter.
                Playlist viewlist = audioService.getPlaylist();
                // When the service already has a non-empty list that matches this one, the page
                // adopts the service's instance. Both then share one object with the current
                // index, and the adapter is switched to it.
                if (viewlist != null && viewlist.size() != 0) {
                    if (playlist.matches(viewlist)) {
                        playlist = viewlist;
                        audioService.startIndex = 0;
                        // Auto-play is turned off and the start index reset, so handing the list
                        // over does not start playback by itself.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(viewlist);
                    }
                } else {
                    // A service with no list, or an empty one, receives this page's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play request from the start intent is carried out here when the service
                // connects after onCreate, and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    // The pending refresh always starts from the first row.
                    int startTrack = 0;
                    playTrack(startTrack);
                    pendingPlaylistRefresh = false;
                }
            }

            // Make sure the indicator paints properly the first time
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // blinkVisible only flips when the label exists.
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * The visibility applied on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * The view lookup is cached so the once-a-second progress updates do not search the view tree
     * each time.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * The seek bar is found again when onStop has dropped it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the service position, updates the bar and label, and schedules itself again every
     * DELAY_MILLISECS (1000 ms) only while the service is playing. It ends by itself after a pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops without rescheduling when there is no service or no seek bar, for example
            // after onStop clears seekBar.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            {
                // A position of -1 shows "0:00" on the label.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // The next update is posted on the seek bar, so it runs on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DELAY_MILLISECS);
                }
            }
        }
    };
    /**
     * The row to start once playback can begin. It comes from the start intent's "AutoPlayTrack"
     * extra, and -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets the current row, gives the service this list and sends a play intent naming the row.
     * The service is bound if it is not bound yet.
     */
    private void playTrack(int trackNumber) {
        // The shown list's index is updated even when playback cannot start below.
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        // Get audioItem
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so trackNumber is an adapter position.
        // Nothing is started when the adapter has no item there or when the service is not bound.
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(trackNumber);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start the service
            Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            // The play intent is built with the service's own play action and class, so the
            // request reaches the same service instance.
            startIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackNumber);
            startService(startIntent);
            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;

            // Bind to the service if not yet bound
            if (!serviceBound) {
                // Binding with the same start intent makes onServiceConnected refresh the
                // controls. When the service is already bound, the controls are refreshed straight
                // away.
                serviceBindRequested = true;
                bindService(startIntent, audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Updates the service, the shown list and the indicator, then persists the mode under
     * "REPEAT_MODE" so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String extraMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String typeName = "Audio".toLowerCase();
        return typeName + "_event";
    }

    /**
     * Negative row numbers from the adapter are ignored. Any other row starts playing.
     */
    @Override
    public void onItemClick(int trackNumber) {
        if (trackNumber < 0)
            return;

        playTrack(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * These type values (1, 2, 4) differ from the menu group and permission request codes (1, 2,
     * 3). requestStoragePermissionAndSetRingtone and onRequestPermissionsResult translate from one
     * set to the other.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Any value other than the three type constants throws IllegalArgumentException, so callers
     * must pass one of them.
     */
    private String getTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RINGTONE_TYPE:
                labelResId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                labelResId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the row is
     * valid, the item is not a live stream, and either the device has telephony or the type is not
     * a ringtone. The first failure becomes a long toast. On success the item, folder and type go
     * to SetRingtoneService.
     */
    private void setAsRingtone(int trackNumber, int type) {
        String ringtoneError = null;
        boolean getItem = true;
        // getTypeLabel is only reached with the three type constants, which keeps it from
        // throwing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            getItem = false;
            if (ringtoneError == null)
                ringtoneError = getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type));
        }
        if (getItem) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackNumber) ?
                        playlist.getItem(trackNumber) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Without telephony, only notification and alarm sounds can be set.
                        if (isTelephonyAvailable() || type != RINGTONE_TYPE) {
                            Intent setRingtoneIntent = new Intent(Audio51968.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            ringtoneError = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    } else {
                        ringtoneError = getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type));
                    }
                } else {
                    ringtoneError = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                ringtoneError = getString(R.string.error_no_playlist);
            }
        }
        // Only a failure produces a message here. A request that was sent gives no immediate
        // feedback.
        if (ringtoneError != null)
            Toast.makeText(this, ringtoneError, Toast.LENGTH_LONG).show();
    }

    /**
     * Entries use the group ids that onContextItemSelected switches on, and the row index as the
     * item id. For example, the share entry for row 5 has group 4 and id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist == null)
            return;

        // No entries are added for an invalid row, so the menu stays empty.
        if (playlist.isValidIndex(trackNumber)) {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry needs a real item. A missing item only gets a generic
                // header.
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the rule in
            // setAsRingtone.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * The result depends on ThemeChecker's check with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() { return activityHelper.check(this, "material"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /******************************************************************/
    /*************** Runtime Permission Handling **********************/
    /******************************************************************/

    private boolean canWriteSettings() {
        // From API 23 the system must grant the ability to write settings. Earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else return true;
    }

    /**
     * Both buttons share one listener and are told apart by the which argument. Dismissing with
     * back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then explains why access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * the chain. Any other button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The uri names this app's package, so the settings screen opens
                                // on its entry.
                                permIntent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                                startActivityForResult(permIntent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The second step of the ringtone chain. It stores the request, then asks for storage access
     * with an explanation dialog when the system says one is due, or directly otherwise. If access
     * is already granted, the sound is set at once.
     */
    private void requestStoragePermissionAndSetRingtone(int requestCode, int trackIndex) {

        // See if we have a permission
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user and re-request
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field when OK is pressed, so
                                        // the request code matches what onRequestPermissionsResult
                                        // expects.
                                        ActivityCompat.requestPermissions(
                                                Audio51968.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {

                // We can request directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Menu codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other
            // code does nothing except clear the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RINGTONE_TYPE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, NOTIFICATION_TYPE);
                    break;
                case 3:
                    setAsRingtone(trackIndex, ALARM_TYPE);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /******************************************************************/
    /******************** MivorioActivity methods *********************/
    /******************************************************************/

    @Override
    protected void onToolbarSwatchReady(int bgSwatchColor, int textColor) {
        // -1 means no swatch color is available, and then the bar keeps its background. The text
        // color is always handed on to applyToolbarColors.
        if (bgSwatchColor != -1) {
            toolbarColor = bgSwatchColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Works out selectedColor and defaultColor, then tints every control. With color -1 and a
     * toolbar_theme attribute, the style's color becomes selectedColor. Without that attribute,
     * selectedColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int customColorAttr = ThemeUtils.resolveThemeAttr(
                    this, R.attr.toolbar_theme);
            if (customColorAttr != 0) {
                color = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, customColorAttr));
                selectedColor = color;
            }
        } else {
            selectedColor = color;
        }
        // defaultColor equals selectedColor unless toolbar_theme resolves, in which case it is a
        // blend of that style and selectedColor.
        defaultColor = selectedColor;
        int customColorAttr = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (customColorAttr != 0) {
            defaultColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, customColorAttr), selectedColor);
        }

        // Redraw the controls with the selected color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, title and time text use selectedColor. The shuffle and repeat
        // indicators use defaultColor until updateShuffleIndicator or updateRepeatIndicator tint
        // them for their mode.
        if (playButton != null)
            playButton.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(selectedColor);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(selectedColor);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(selectedColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(defaultColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(selectedColor);
    }

    /******************************************************************/
    /******************** android.app.Activity methods ****************/
    /******************************************************************/

    private int lastRotation = -1;

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * resultCode is not used. Access is checked again instead, and if granted and a request is
     * still pending, the chain moves on to storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // A pending request needs both the code and the row. If either was already
                    // cleared, nothing more happens.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermissionAndSetRingtone(
                                permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        // Every result, including request 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays the current row, or
     * row 0 when no list exists. Pause and stop forward to the service. Prev and next either go
     * through the service or just move the shown selection. Shuffle toggles, and repeat steps
     * through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Handing over the list here makes play start this page's list, even when the
                // service was on another one.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this list, it moves tracks itself. Otherwise only the shown
            // list's current row moves back and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // previous is called on the shown list only, so the service and any other list
                    // are not touched.
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // The manual advance only changes the shown list's current row.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the persisted mode.
            Playlist.ShuffleMode newMode;
            String message;
            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(newMode, message);
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example, a
            // tap while ONE_TRACK is active selects ALL_TRACKS and shows the repeating_all_songs
            // message.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the track index; -1 means the entry is not tied to a track and goes to
     * super. Groups 1 to 4 and 6 come from onCreateItemContextMenu. Groups 11 to 19 are per-track
     * download and playback actions, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index that onCreateItemContextMenu stored.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 stores the row as trackInfoItem and shows spinner dialog 3. onPrepareDialog
            // then starts the lookup that belongs to that item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1 to 3 run the same two-step chain. Write-settings access is handled first,
            // and then storage access and the ringtone request follow.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSetRingtone(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            // Share builds the text with describeItem. An item with no title or uri falls back to
            // the themed app label inside listening_to.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Group 11 downloads the row and then plays it. A PendingIntent aimed at AudioService
            // carries the row index, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads this page's playlist file, so playback can start after
            // this page is gone.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Two
                        // PendingIntents with equal intents and the same request code would
                        // resolve to the same token.
                        int playRequestId = IdGenerator.next();
                        Playlist queue = playlist;
                        String trackTitle = audioItem.title;

                        // Intent to play the track once the download completes
                        Intent notificationIntentAfterDownload = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                        notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                        notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", queue.id);
                        }
                        notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", trackTitle);
                        // The load intent comes from the manager class for this page's playlist
                        // file.
                        Intent loadIntent = createLoadIntent(getPlaylistFileName());
                        notificationIntentAfterDownload.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // If getService returns null, no download starts and an error toast is
                        // shown.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, notificationIntentAfterDownload, 0);
                        if (pendingPlayIntent != null) {

                            // A bound cache service gets a direct call. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same pending play intent goes to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true,
                                        pendingPlayIntent);
                            } else {
                                Intent startIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

                // Group 12 downloads without playing afterwards, directly or through a DOWNLOAD
                // intent with AUTOPLAY false. Live streams and items that cannot be downloaded are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                // Create download request
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service, and there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            return true;

            // Groups 16 and 17 pause or stop only when the row is the service's current track of
            // this list. For other rows they do nothing but still report the item as handled.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            return true;

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            return true;

            // Group 18 restarts a row. The current row is seeked to 0 and its stored progress
            // reset. Other rows only get their stored progress reset, and only when the cache
            // service is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean progressChanged = false;
                    boolean isCurrent =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        progressChanged = true;
                    } else {

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            progressChanged = true;
                        }
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;

            // Group 19 deletes the cached file, directly or through a DELETE intent to
            // AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Create delete request
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order here matters. The control bar is inflated before its buttons are wired, the list
     * view exists before any refreshAdapter call, and saved state is restored before the loading
     * decision reads showingTrackInfo. The last call, applyToolbarColors(-1), gives theme-derived
     * colors until a swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getActivityTitleString());

        // The music controls come from a ViewStub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id from its own file, so later findViewById
            // calls for R.id.music_controls reach the inflated bar.
            viewStub.setInflatedId(android.view.View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        // Each control is optional. A missing view is simply not wired.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the next calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme accent is resolved only once per instance.
        if (themeColor == -1)
            themeColor = ThemeResolver.getAccent(this);

        boolean pendingDialogShowing = false;
        // Only recreation restores state. The values come from the keys that onSaveInstanceState
        // wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the info spinner was up, which forces a fresh load below.
            pendingDialogShowing = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto-play row is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Load or expand the data
        pendingPlaylistRefresh = false;
        // If the manager is already loading or expanding (for example after recreation), no second
        // request is sent and only the refresh action state is restored. For an expandable list
        // the load uses a one-day max age, or 0 while the track-info dialog is shown or pending. A
        // non-expandable list is built here from the same resource arrays, path and id as
        // expandPlaylist.
        if (!isLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    getTrackTypesArray(),
                    getTrackFilesArray());

            if (playlistExpandable) {
                needRefreshAction = true;
                long howOld;
                // The pending-dialog check also covers the case where the info dialog was not yet
                // showing but its lookup was under way.
                if (!showingTrackInfo && !pendingDialogShowing)
                    howOld = ONE_DAY_MILLISECS;
                else
                    howOld = 0L;
                loadPlaylist(howOld);
            } else {
                // A non-expandable list is built here and shown at once, with no manager round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = getPlaylistPath();
                expander = expander.addTracks(
                        Audio51968.this,
                        getTrackFilesArray(),
                        getTrackTitlesArray(),
                        getTrackDescriptionsArray(),
                        getTrackTypesArray());
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Binds the rows and starts a cache sync if the cache service is already bound.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here. On recreation the saved value
            // stands. An expand that is still running shows the spinner, which waits for the menu
            // if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        getTrackTypesArray(),
                        getTrackFilesArray());
                needRefreshAction = playlistExpandable;
            }
            if (isExpanding())
                startRefreshAnimation();
        }

        // Defaults to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the contentAdLayout placeholder.
        AdLoader.loadAd(this, placeholder, AdConfig.AdPlacement.CONTENT);

        // Establish the initial orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is recorded in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();

        // Apply the default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Loads the content ad into the same placeholder again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, placeholder, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Marks that a configuration change is retaining the instance. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info lookup is cancelled and its item cleared. The service reference is dropped because
     * onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /******************************************************************/
    /******************* App Compat toolbar methods *******************/
    /******************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown as an action with its icon while sharing is enabled. The
        // refresh item is kept only for expandable lists, and a spinner start that came in early
        // is replayed once the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * handleItem records whether this method dealt with the item. Anything not handled goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handleItem = false;
        int id = item.getItemId();
        switch (id) {
            // The scroll position and state are saved before the rebuild, so refreshAdapter can
            // restore them when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handleItem = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                handleItem = true;
                break;
            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handleItem = true;
                break;
            // The shuffle entries change the mode but leave handleItem false, so the base class
            // also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries count as handled only when a list exists. Even without a list,
            // setRepeatMode is simply not called.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handleItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handleItem = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handleItem = true;
                }
                break;
            // Share prefers the service's current track. For example, the title "Song A" on a
            // remote item gives listening_to("Song A") followed by a space and its uri. Without a
            // track, the shown list's current row is described. The themed app label is the final
            // fallback.
            case R.id.share:
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String shareText = "";
                String title = "";
                // A blank title or the no_track text does not produce listening_to text. A remote
                // item's uri is still shared on its own.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getCurrentTitle();
                    // Match text shown in notification
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    // When the service has no track, the shown list's current row is used,
                    // provided one is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeItem(playlist.getCurrentItem());
                        shareText = title;
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handleItem = true;
                break;
        }
        if (!handleItem) {
            // Let Toolbar defaults apply
            if (super.onOptionsItemSelected(item))
                return true;
        }
        // Handled items return true. Otherwise false is returned, because the base class has
        // already declined.
        return handleItem ? true : false;
    }

    /**
     * The submenu entry that matches the persisted shuffle mode is checked, and so is the one for
     * the repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the menu item that matches the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_on;
                MenuItem mode = subMenu.findItem(modeId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        // Check the menu item that matches the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        // Each repeat mode maps to its own entry, and OFF is the default.
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = subMenu.findItem(modeId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The interval in milliseconds between progress updates, used by refreshPlayerUi and
     * progressUpdater.
     */
    private static final int DELAY_MILLISECS = 1000;

    /**
     * Dialog 2 shows the gathered track info, and dialog 3 is the spinner shown while a lookup
     * runs. Any other id goes to the base class.
     */
    @Override
    @SuppressWarnings("all")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater =
                        LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView. onPrepareDialog fills it, and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Both OK and cancel clear showingTrackInfo, so the dialog is
                                    // not brought back after recreation.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                }
                break;

            // The spinner can be cancelled by the user, which also stops the lookup behind it.
            case 3: {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The lookup is cancelled and the dialog removed, so the next
                        // showDialog(3) builds a new one. onPrepareDialog then starts a fresh
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Case 2 fills the info view from the trackInfo fields. Case 3 picks and starts the lookup for
     * trackInfoItem.
     */
    @Override
    @SuppressWarnings({"deprecation", "all"})
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Set title
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title shows track_has_no_title. Each section below, with its
                    // heading, rule and text, is hidden when its value is null or empty.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView detailText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream-info and description sections all follow the
                    // same show-or-hide pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoArtist);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    detailText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoAlbum);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    detailText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoYear);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    detailText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoShoutcast);
                            detailText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    detailText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (detailText != null) {
                            detailText.setText(trackInfoDescription);
                            detailText.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, so it runs after the
                            // view has been laid out with its new text. A scroll set any earlier
                            // would be lost.
                            final Audio51968 activity = this;
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, activity.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (detailText != null)
                            detailText.setVisibility(View.GONE);
                    }
                }
                }
                break;

            // Runs each time the spinner is prepared, so every showDialog(3) starts one lookup for
            // the stored item.
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    boolean isStream = audioItem.type.isLiveStream();
                    // A live stream gets a stream-info lookup unless its uri matches the last
                    // failed uri. A matching stream shows the dialog with only its own fields.
                    if (isStream) {
                        if (isNewBadUrl(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.ItemCallback callback = createItemCallback(audioItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, AudioResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoCallback callback = createTrackInfoCallback(audioItem);

                        // Asset items are opened from the app's assets. Other items go to
                        // FileInfoTask with their uri.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                // Try to open the AssetFileDescriptor.
                                String audioFile = audioItem.uri;

                                // The playlist folder is prefixed when it is set. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". The shown
                                // playlist must be non-null here.
                                if (playlist.folder != null && !"".equals(playlist.folder))
                                    audioFile = playlist.folder + "/" + audioFile;

                                AssetFileDescriptor afd =
                                        getAssets().openFd(audioFile);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dialog is posted with no extra info.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(createNoInfoRunnable(audioItem));
                                }
                            }
                        } else {
                            // Get info for File/Uri
                            FileInfoTask task = new FileInfoTask(callback);
                            // The task is stored so that cancelling the spinner or onDestroy can
                            // stop it.
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No item to look up, for example after the task was cancelled, so the spinner
                    // is removed and the "unable to get track info" toast shows.
                    if (handler != null) {
                        handler.post(createErrorRunnable());
                    }
                }

                }
                break;
        }
    }

    /**
     * Each pause saves the scroll position and player state and clears the retain mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * The permission result only carries the request code, so the row comes from
     * permissionTrackIndex. Codes 1 to 3 map to the ringtone, notification and alarm types.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted first permission sets the sound. A denial leaves no message.
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE);
                }
            }
            break;

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, NOTIFICATION_TYPE);
                }
            }
            break;

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, ALARM_TYPE);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only expandable lists react to a restart. An EXPANDED status triggers another expand, and
     * SAVED reloads the file with a one-day max age. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status =
                    readStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the info-dialog state, title, spinner and refresh flags, and expandability under the
     * keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending lookup item is saved only while one exists, and onCreate uses it to tell
        // that the spinner was up.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing.
        // Otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then brings the
     * controls in line with the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to services if needed
        if (!serviceBound && !serviceBindRequested) {
            // Flagging before bindService keeps a second onStart from binding again before the
            // connection arrives.
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev341420.app417183.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            // The audio service is bound with a START intent whose PLAYER_TYPE is 0.
            bindService(intent, audioConnection,
                    BIND_AUTO_CREATE);
            // The cache service binding shares the audio binding's flags, so onStop unbinds both
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop nulls them, so a start
        // and stop cycle registers each one once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        // The playlist actions use this page's manager prefix, so only broadcasts from this page's
        // manager reach the receiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Only the cache LOADED broadcast is handled, and it triggers a sync.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Match the current view to the service state
        refreshPlayerUi();
    }

    /**
     * Releases everything onStart set up, and in addition saves the list and stops the cache sync
     * and the spinner.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, so a running
        // manager job is not overlapped.
        if (playlistExpandable) {
            boolean isManaging = isSavingOrExpanding();
            if (!isManaging)
                savePlaylist();
        }

        // Cancelling with interrupt lets the row loop stop early, and onPostExecute is then
        // skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both connections are unbound whenever a bind was requested, even if it never connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and nulled, so the next onStart registers it again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these cached views makes the next lookup find the current ones.
        trackTitleView = null;
        seekBar = null;

        // Also clears any pending spinner start.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * No list travels in the intent. The shown list is stored through setLoadedPlaylist first, and
     * then SAVE is sent with the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
        saveIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the service, keeping its current track
    private void syncWithService(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // A service with no list gets the new one straight away.
            if (current != null) {
                Playlist.validate();
                // The service keeps its current track only when its list has the old shown list's
                // order or matches the new list. Otherwise the method returns without touching the
                // service.
                if (current.hasSameOrder(playlist) || current.matches(newPlaylist)) {
                    int index = current.getCurrentIndex();
                    // The service's index is kept when the new list holds the same item there.
                    // Otherwise the current item is searched for by identity, then by uri. For
                    // example, if the service plays X at index 3 and X now sits at 5, index 5 is
                    // used.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, -1, leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                } else {
                    return;
                }
                // The new list takes the service's playback state, so savePlaylistState records
                // what is really playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The seek bar is looked up again on each call, and the method does nothing without one. When
     * the service holds this list, the controls show its track. Otherwise they reset to an empty
     * state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is written only when no title is shown yet or the title
                // reads no_track. Newer text from broadcasts is left in place.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getCurrentTitle());
                int currentPosition = audioService.getPosition();
                String timeString;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The once-a-second updater is only started while playing. It stops by itself when
                // playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, DELAY_MILLISECS);
            } else {
                seekBar.setProgress(0);
            }
            // Only drags started by the user seek. The list check is repeated at drag time,
            // because the service may have switched lists since the listener was set.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // With no service or another list playing, the bar is disabled and zeroed, and the title
        // reads no_track.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // Rows are redrawn so no row keeps showing a playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Starts the blink, unless the timer is missing.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Stop the blinker
        if (blinkTimer != null && currentTimeView != null) {
            // After stopping, the label is made visible, so a stop during the hidden phase does
            // not leave the time invisible.
            blinkTimer.stop();
            // Make sure the time stays visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Despite its name, returns true for any non-null uri different from lastFailedUrl, and false
     * for null.
     */
    @SuppressWarnings("all")
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The lookup state is cleared at once. The dialog work is posted to the UI thread, which
     * removes the spinner, fills the fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the spinner first keeps it from staying on screen under the info
                    // dialog.
                    removeDialog(3);

                    String combinedInfo = "";
                    // Compared by reference, so only the exact instance returned by
                    // AudioResult.empty() counts as empty. With title "T" and summary "S" the title
                    // becomes "T", two line separators, then "S". The stream-info text lists
                    // online status, current and unique listeners, peak, max and bitrate, one per
                    // line.
                    if (result != null && result != AudioResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle =
                                result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // A non-zero status reads as online and zero as offline.
                        combinedInfo =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        combinedInfo += nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        combinedInfo += nl + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        combinedInfo += nl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        combinedInfo += nl + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always cleared, so only the title, stream info
                    // and the item's own description show.
                    trackInfoShoutcast = combinedInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll resets to the top for every new lookup.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Showing ready
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The page's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** This page's own resources, saved files and playlist service; a page built on this one overrides them. */
    protected int getTrackFilesArray() {
        return R.array.Audio51968_track_files;
    }

    protected int getTrackTitlesArray() {
        return R.array.Audio51968_track_titles;
    }

    protected int getTrackDescriptionsArray() {
        return R.array.Audio51968_track_descriptions;
    }

    protected int getTrackTypesArray() {
        return R.array.Audio51968_track_types;
    }

    protected int getActivityTitleString() {
        return R.string.Audio51968_activity_title;
    }

    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51968;
    }

    protected String getPlaylistFileName() {
        return "Audio51968_playlist.json";
    }

    protected String getCacheFileName() {
        return "Audio51968_cache.dat";
    }

    protected String getPlaylistPath() {
        return "Audio51968/playlist_414565_341420_51968";
    }

    /**
     * The manager class and its prefix must belong to the same manager, because the request
     * actions and the broadcasts the receiver listens for are both built from the prefix.
     */
    protected Class<?> getPlaylistManagerClass() {
        return Audio51968_PlaylistManager.class;
    }

    protected String getPlaylistManagerPrefix() {
        return Audio51968_PlaylistManager.getPrefix();
    }

    /**
     * Lists pass between this page and its manager through this static slot, not inside intents.
     * The slot is written before SAVE and EXPAND are sent and read after the LOADED and EXPANDED
     * broadcasts.
     */
    protected Playlist getLoadedPlaylist() {
        return Audio51968_PlaylistManager.getLoadedPlaylist();
    }

    protected void setLoadedPlaylist(Playlist playlist) {
        Audio51968_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Used by the download-then-play action to build a reload intent for this page's playlist
     * file.
     */
    protected Intent createLoadIntent(String fileName) {
        return Audio51968_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * onRestart reads the manager's last status to decide between expanding again and reloading.
     */
    protected PlaylistStatus readStatus() {
        return Audio51968_PlaylistManager.readStatus(this);
    }

    /**
     * These checks ask the manager's static state, so onCreate and onStop do not start a job while
     * a job of the same kind is running.
     */
    protected boolean isLoadingOrExpanding() {
        return Audio51968_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isExpanding() {
        return Audio51968_PlaylistManager.isExpanding(this);
    }

    protected boolean isSavingOrExpanding() {
        return Audio51968_PlaylistManager.isSavingOrExpanding(this);
    }

    /** The four parts of the track-info step; a page built on this one returns its own. */
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51968TrackItemCallback(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    /**
     * Removes the spinner and shows the info dialog with the item's own fields only.
     */
    protected Runnable createNoInfoRunnable(final AudioItem audioItem) {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                showTrackInfo(audioItem, AudioResult.empty());
            }
        };
    }

    /**
     * The error path used when the spinner is prepared with no item to look up.
     */
    protected Runnable createErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    static void clearTrackInfoLoading(Audio51968 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Resets the stored scroll offset so the next info dialog opens at the top.
     */
    static void updateTrackInfoDisplay(Audio51968 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build a new view.
     */
    static void resetTrackInfoDisplay(Audio51968 audio) {
        audio.removeDialog(2);
    }
}
