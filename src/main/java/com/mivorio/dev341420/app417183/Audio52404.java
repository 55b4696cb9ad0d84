/*
 * Runs an audio playlist screen: onStart binds a playback service and a cache service and
 * registers local broadcast receivers, and onStop undoes both. The playlist is built from resource
 * arrays in onCreate, or loaded and expanded by a playlist manager service that reports back by
 * broadcast. It is shown in a RecyclerView whose rows start playback through the service.
 * Receivers feed playback state, position and cache changes into the seek bar, buttons, title and
 * rows, while a background task brings cache states in line with files on disk. Row menus open a
 * track-info dialog, share text, or set a system sound after permission checks.
 */
package com.mivorio.dev341420.app417183;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio52404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean defaultState = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme matches
     * "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 means not yet resolved. onCreate replaces it with the accent from ThemeResolver, and both
     * share paths pass it to ThemeResolver.getLabel for their fallback text.
     */
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle. It is kept apart from the view so it outlives onStop
     * dropping trackTitleView and can be saved in the instance state. Several paths compare it
     * with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The action and row remembered while a permission dialog or the settings screen is open.
     * Types 1, 2 and 3 stand for ringtone, notification and alarm sound, and -1 in either field
     * means nothing is pending. The type is also used as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * defaultTint colours play, pause, prev, next and the title and time texts. activeTint is
     * derived from it and starts on the shuffle and repeat indicators. applyToolbarColor
     * recomputes both, and onCreate calls it, so these initial values last only until then.
     */
    private int defaultTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding marks a bind call in flight. onStart and playTrackAt check them before
     * binding, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These gate both which context menu entries are added and whether the chosen action runs. All
     * of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. The runnable flips it after each toggle, so the elapsed-time label
     * alternates between hidden and shown.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh start. It is
     * played once both playlist and service are available, either in onServiceConnected or in
     * refreshPlaylistList, and then reset to -1 so it runs once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it stores the service, refreshes the
     * controls, settles which playlist object both sides use, and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cast relies on the service returning a ServiceBinder whose serviceRef yields the
            // AudioService. get() may give null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed as soon as the service is known, before the playlist
            // reconciliation below, so this first refresh uses the service's playlist as it was at
            // connection time.
            updatePlayerUi();
            if (audioService != null) {
                // If the service is paused on this screen's playlist, the blinking elapsed time
                // starts again, matching what the Paused broadcast does while the activity is
                // running.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // A non-empty service playlist that matches ours replaces our own, so activity,
            // adapter and service share one object and its current index. A non-empty one that
            // does not match is left alone, so another screen's playback continues. An empty or
            // absent service playlist is replaced by ours. Both handover branches zero startIndex
            // and switch autoplay off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio52404.this.playlist.matches(servicePlaylist)) {
                        Audio52404.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio52404.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack from the intent wins over a pending refresh, which plays the
                // first row. Both flags are cleared so the start happens only once, even if
                // refreshPlaylistList runs later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from the saved preferences even when no playlist exists
            // yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheStatusTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Once bound, the cache service is pointed at its data file and asked to load this
            // screen's cache file. The sync that follows does nothing until a playlist exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio52404_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheStatusTask = null;
        }
    };
    /**
     * Obtained in onCreate. onStart registers the four receivers on it and onStop unregisters
     * them, so broadcasts only reach a started activity.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    // Toggles the elapsed-time label to make it blink while paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so the toggle does nothing
            // until that has happened once.
            if (currentTimeView != null) {
                int visibility;
                // INVISIBLE hides the label without giving up its layout space, so the controls
                // around it do not shift while it blinks; VISIBLE shows it again.
                if (titleBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Audio52404.this.currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * State of the track-info dialog. It lives in fields so onPrepareDialog can copy it into the
     * views and onSaveInstanceState can carry it across recreation. fillTrackInfo always sets
     * artist, album and year to empty, so their sections show only when restored values are
     * non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until
     * showTrackInfo, a failed asset open, or a cancelled progress dialog clears it. It is saved as
     * GettingTrackInfo, so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    InfoFetchTask trackInfoTask;
    /**
     * volatile, so a read sees the latest write from any thread. It is saved and restored under
     * the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onStop saves, whether onRestart reloads, and whether the refresh action stays in the menu.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row plays once both the playlist and the service are ready. onCreate
     * clears it, and both consumers reset it after use.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set when a configuration change retains the instance, and cleared in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the inflated menu. It is null before the menu exists or when refresh was
     * removed, and showRefreshAction needs it to attach the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner later. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Self-rescheduling poll. Each run moves the seek bar and elapsed label to the service
     * position and posts itself again one second later while playback continues. Once playback is
     * not running the chain ends, and updatePlayerUi starts a new one when playing resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                boolean hasSeekBar = true;
                if (seekBar == null) {
                    hasSeekBar = false;
                }
                if (hasSeekBar) {
                    final int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is given -1 as is, and the
                    // label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the info sheet is meant to be visible. Both ways of closing it clear the flag,
     * and showTrackInfo sets it.
     */
    boolean showingTrackInfo;
    /**
     * Background of the music controls, taken from the toolbar swatch when one arrives.
     */
    private int toolbarSwatchColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the binders in the connection callbacks. Either may be null whenever a method runs,
     * hence the repeated checks, and onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Runs a ringtone, notification or alarm action once storage access is granted. With the
     * permission already held it starts SetRingtoneService at once and clears the pending values.
     * For example, alarm on row 5 calls startSetRingtoneService(5, TYPE_ALARM) and resets both
     * fields to -1. Otherwise it asks for WRITE_EXTERNAL_STORAGE, first with an explanation dialog
     * if the system wants one. The type serves as request code, so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void setMediaAfterPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Pending values are cleared on every path except the positive button,
                            // which keeps them for the permission result callback.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio52404.this.pendingPermissionType = -1;
                                Audio52404.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read rather than the parameter because this
                                // callback runs later, after the user taps OK.
                                ActivityCompat.requestPermissions(Audio52404.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio52404.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio52404.this.pendingPermissionType = -1;
                                Audio52404.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio52404.this.pendingPermissionType = -1;
                        Audio52404.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system dialog opens directly and the pending
                // values stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            }
        } else {
            // Maps the pending type to a RingtoneManager sound type; any other type does nothing
            // but still clears the pending values.
            switch (pendingPermissionType) {
                case 1: {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds that the manager is told to accept for the saved
     * playlist file.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // The manager's answer comes back as one of the broadcasts registered in onStart;
        // PLAYLIST_NOT_LOADED makes the receiver start an expansion instead.
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.action.LOAD", null, this, Audio52404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52404_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Title with artist A and album B gives "Title (A, B)". A remote item adds a space and its
     * uri. With no title the uri alone is used, and a null item, or one with neither title nor
     * uri, gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // The parenthesis lists only the parts present, separated by ", ". For example,
                // artist "A" and year "1999" without an album give "T (A, 1999)", and a year alone
                // gives "T (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                nowPlayingText = text;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to format string. An empty one stays empty,
        // so both share paths can put their own fallback in its place.
        return nowPlayingText.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Fills the fields that onPrepareDialog shows. With a stream result, the song title is added
     * after a blank line, e.g. "Radio", empty line, "Song". The shoutcast section then gets five
     * lines: status, current and unique listeners, peak listeners, max listeners and bitrate.
     * Without a result only the item's title and description are used, and the empty shoutcast
     * text hides that section.
     */
    private void fillTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        String shoutcastText;
        // The != test compares references with the object AudioResult.empty() returns.
        if (audioResult != null && audioResult != AudioResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = audioResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(audioResult.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(audioResult.currentListeners), Integer.valueOf(audioResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(audioResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(audioResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            Integer.valueOf(audioResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state right away. On the main thread it then swaps the progress dialog for
     * the info sheet: removeDialog(3) discards the progress dialog, the fields are filled, the
     * scroll goes back to the top, and showDialog(2) makes onPrepareDialog copy the fields into
     * the views.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio52404.this.removeDialog(3);
                    Audio52404.this.fillTrackInfo(audioItem, audioResult);
                    Audio52404.this.trackInfoScrollY = 0;
                    Audio52404.this.showingTrackInfo = true;
                    Audio52404.this.showDialog(2);
                    Audio52404.this.isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    // Moves the service's current position over to a freshly loaded playlist.
    private void mergePlaylistState(final Playlist newPlaylist) {
        // With no current playlist in the service, the new one is handed over as is. If the
        // service's playlist is neither ours nor the same as the new one, the method returns and
        // the service keeps what it is playing.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                if (current.hasSameOrder(this.playlist) || current.matches(newPlaylist)) {
                    // The current index is kept only while the new playlist has the item the
                    // service is playing there. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by uri. If neither is found the index
                    // stays -1 and is not applied.
                    int index = current.getCurrentIndex();
                    // Example: the service is on index 2 of its list. If item 2 of the new list is
                    // the same item, 2 is kept; if the new list has moved it to 5, indexOf finds
                    // 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // Copies the service's player state, so the new list records whether playback was
                // running or paused.
                newPlaylist.playerState = this.audioService.getState();
            }
            // startIndex is zeroed after the handover, as at every other place in this class that
            // gives the service a playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * False without the cache service or without a file name. Otherwise it checks whether a file
     * exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds a row's menu. Each item's id is the row position and its group is the action: 6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. Info is added only for a non-null item, and
     * ringtone also needs a telephony radio. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed) {
                if (this.hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationSoundAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 1 to 4 and 6 match
     * onCreateItemContextMenu. Groups 11 to 19 download and play, download, cancel, play, pause,
     * stop, reset progress or delete the cached file for that row. Any handled group returns true
     * even if its checks stopped it; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Without WRITE_SETTINGS the settings screen is asked for first. Its result
                    // reaches onActivityResult, which continues with setMediaAfterPermission.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setMediaAfterPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setMediaAfterPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.setMediaAfterPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                // An item that gives no text falls back to listening_to with the
                                // theme label.
                                String shareText = this.buildNowPlayingText(item);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ThemeResolver.getLabel(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Download, then play. The PLAY intent for this row is wrapped in a PendingIntent
                // and given to the cache service together with a pending LOAD intent for the
                // playlist manager, so playback can begin once the file is cached. Each
                // PendingIntent takes its own request code from IdGenerator.next(). With flags 0,
                // an existing PendingIntent with the same code and intent is reused.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            final int playRequestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", Audio52404_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio52404_PlaylistManager.createLoadIntent(this, "Audio52404_playlist.json");
                            final int loadRequestCode = IdGenerator.next();
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is asked for directly.
                                // Otherwise a DOWNLOAD intent starts the service with the same
                                // uri, autoplay flag and PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            // Reached only when the PendingIntent is null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        // A plain download without autoplay; live streams and items that are not
                        // downloadable are skipped.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service, since no intent route exists for it
                // here.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row the same way a tap on it does.
                case 14:
                case 15: {
                    this.playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this screen's playlist and this
                // row is its current one; any other row is ignored.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent startIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(startIntent);
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(startIntent);
                    }
                    break;
                }
                // Resets the row's saved playback position to 0 in the cache service. When the row
                // is the current one, the service also seeks to 0, and this works even without the
                // cache service. Rows are redrawn only if a reset happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean progressReset = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly through the bound cache service or else
                // by a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Two managed dialogs: 2 is the info sheet built around the inflated layout, and 3 is an
     * indeterminate progress dialog shown during a fetch. A dialog is created here once until
     * removeDialog discards it, while onPrepareDialog runs before every display.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both ways of closing clear showingTrackInfo, so it is no longer saved as
                        // showing.
                        Audio52404.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio52404.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling during a fetch stops the task and clears the pending item.
                        // removeDialog discards the dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Runs before each display of a managed dialog. For 2 it copies the info fields into the
     * sheet's views. For 3 it starts a fetch for pendingTrackInfoItem, chosen by item kind: live
     * streams are queried as streams, assets are read from the packaged asset, and anything else
     * is read from its uri. With no pending item it posts a toast runnable.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together. A gone
                // section takes up no space.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out, which
                        // restores an offset kept across recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl is not queried again; it gets the
                    // empty result at once.
                    if (this.isNewBadUrl(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        // The callback object is given both the activity and the item, so the task
                        // can report back for this item.
                        final Audio52404ItemCallback callback = new Audio52404ItemCallback(this, pendingTrackInfoItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingTrackInfoItem, AudioResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingTrackInfoItem;
                final Audio52404TrackInfoListener trackInfoListener = new Audio52404TrackInfoListener(this, pendingTrackInfoItem);
                if (pendingTrackInfoItem.isAsset()) {
                    // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; with
                    // a null or empty folder the uri alone is used.
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        final String uri = pendingTrackInfoItem.uri;
                        final String folder = this.playlist.folder;
                        String assetPath;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + uri;
                        } else {
                            assetPath = uri;
                        }
                        // openFd throws IOException when the asset cannot be opened, for instance
                        // when it is absent or stored compressed.
                        assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio52404NoInfoRunnable(this, pendingTrackInfoItem));
                        }
                        return;
                    }
                }
                // Any other item is read by FileInfoTask using its uri.
                final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio52404ToastRunnable(this));
            }
        }
    }

    private boolean isNewBadUrl(final String url) {
        // True for any non-null uri other than the last one recorded in lastBadUrl, including
        // every uri when nothing is recorded.
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so only newer systems need the
     * user's approval checked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending action, then asks the user to open the system screen for changing
     * settings. OK launches it with request code 50, and onActivityResult resumes the action if
     * the permission is granted by then. Cancel, another button or a dismissal clears the pending
     * values.
     */
    private void requestWriteSettingsThenSet(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio52404.this.pendingPermissionType = -1;
                        Audio52404.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        Audio52404.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio52404.this.pendingPermissionType = -1;
                        Audio52404.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio52404.this.pendingPermissionType = -1;
                Audio52404.this.pendingPermissionTrack = -1;
            }
        });
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            // One Toast is reused so quick repeated taps replace its text instead of queueing new
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets up the controls, the list and the playlist. The playlist arrives one of three ways.
     * Expandable resources start a load from the playlist manager, whose answer comes by
     * broadcast. Fixed resources are built into a Playlist here and shown at once. If the manager
     * is already loading or expanding, nothing new starts and the activity waits for its
     * broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio52404_activity_title);
        // The music controls are inflated into the stub; if inflation gives no view, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; a value other than -1 is kept.
        if (this.themeColor == -1) {
            this.themeColor = ThemeResolver.getAccent(this);
        }
        boolean trackInfoActive;
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            // A fetch that was running is restored, and trackInfoActive is forced true so playlist
            // loading follows the track-info path.
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        final Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so a recreation does not repeat the
        // auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        if (!Audio52404_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio52404_track_types, R.array.Audio52404_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // trackInfoActive is true when track info was showing or being fetched before
                // recreation. In that case the load is started with a maximum age of 0 instead of
                // 86400000 ms.
                if (this.showingTrackInfo || trackInfoActive) {
                    this.startPlaylistLoad(0L);
                } else {
                    this.startPlaylistLoad(86400000L);
                }
            } else {
                // Built locally from the track arrays with automatic expansion and the saved
                // shuffle and repeat modes.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio52404/playlist_414565_341420_52404";
                final Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio52404_track_files,
                        R.array.Audio52404_track_titles, R.array.Audio52404_track_descriptions, R.array.Audio52404_track_types);
                withTracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                // Shows the rows. The cache sync it starts waits until the cache service is bound,
                // and the connection callback starts it again.
                this.refreshPlaylistList();
            }
        } else {
            // After a recreation during a running load, the restored flags are kept; only a fresh
            // start recomputes them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio52404_track_types, R.array.Audio52404_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio52404_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys adjust the music stream's volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // "window" is the same name as Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColor to take the tint from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels a running info fetch so its result does not reach a destroyed activity, and drops
     * the service reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shared file for the shuffle and repeat modes. It is separate from the activity's own
     * preferences, which hold the list position in savePlaylistState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the mode saved under PLAYLIST_MODE, or SEQUENTIAL when nothing is stored. The
     * playlist, service and constant fallbacks below apply only when no preferences object is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio52404_activity_title);
    }

    /**
     * Saves the list position before the activity may be destroyed. retainingInstance is cleared
     * here and set again if onRetainCustomNonConfigurationInstance runs later for a configuration
     * change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist its
     * player state name and current index. These go to the activity's own preferences, and
     * refreshPlaylistList scrolls back to listIndex. commit writes synchronously, so the values
     * are stored before the method returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On return from the stopped state: an EXPANDED status from the manager starts a new
     * expansion, and a SAVED status reloads the saved file. Other statuses, and playlists that are
     * not expandable, do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio52404_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info, refresh and status fields under the keys onCreate reads. The scroll
     * offset is taken from the live view only while the sheet shows; otherwise it is not written,
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Inflates the options and keeps or removes share. Refresh stays only when needRefreshAction
     * is set, and a spinner requested before the menu existed is shown now that refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share action always stays in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries for the saved modes. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = shuffleSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Repeat items count as handled only when a playlist exists,
     * and the shuffle items are acted on but still passed to the superclass, since handled stays
     * false for them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The list position is saved before the expansion replaces the rows.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Prefers the service's current title, unless it is the no_track text, followed by the
            // uri of a remote item. Without a service track it uses the playlist's current item,
            // and finally the theme label.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeResolver.getLabel(this, this.themeColor));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded, so onStart
     * running again without onStop does not bind or register twice, and onStop undoes every step.
     * The final updatePlayerUi shows whatever service state is known before the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bind from starting while the first is still connecting.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound) {
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                final Intent startIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // Both binds depend on the serviceBinding flag. The cache service is bound with a
                // plain intent, without a start action.
                this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, audioCacheFilter);
        }
        this.updatePlayerUi();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. They are live only
     * when the service holds this screen's playlist: the bar's maximum is the duration, progress
     * and labels come from the service, and the poll starts if playback runs. Otherwise everything
     * resets to 0:00, the no_track title and the play button, and the rows are redrawn.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            String timeText;
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title comes from the service only when no title view is cached, nothing
                    // has been shown yet, or no_track is showing, so texts set by broadcasts stay.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    final int total = this.audioService.getDuration();
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTimeText(timeText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service holds this
                // playlist; the elapsed label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio52404.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when audio plays from this screen's playlist. Anything else shows
        // play; the other button is gone entirely.
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds, unregisters every receiver and drops the cached views, so
     * the next onStart begins clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio52404_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds if bound or still binding, and resets both flags so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Dropping these forces new lookups. updatePlayerUi treats a null trackTitleView as a cue
        // to take the title from the service again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Swaps the refresh icon for a progress layout. Before the menu exists, the request is
     * recorded in progressWhenReady so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks the label up on first use and caches it; with no such view the call does nothing.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Dispatches by view id. Play gives the service the playlist and asks it to play the
     * playlist's current index, or 0 without a playlist. Prev and next go to the service when it
     * holds this playlist; otherwise they only move the local selection and redraw the rows.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF again.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    startIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // isPlayingThisPlaylist is true only with a non-null audioService, so the
                    // service calls below always have a service.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                } else if (id == R.id.indicator_repeat) {
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row is
     * valid, the item is not a live stream, and for ringtones that a telephony radio is present.
     * Each failed check shows a toast naming the problem. If all pass, SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Marks the row current. If the adapter has an item there and the service is known, it gives
     * the service the playlist and starts playback of that index. Without a binding it binds again
     * with the same play intent; with one, the controls refresh at once. Without a service nothing
     * plays, though the current index has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (audioListAdapter != null) {
            audioItem = (AudioItem) audioListAdapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Clearing the cached title view makes updatePlayerUi take the title from the
                // service.
                trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlayerUi();
                }
            }
        }
    }

    /**
     * statusText is stored even without a title view, so the text is kept and saved with the
     * instance state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Also makes the label visible, since stopping may leave it in its hidden phase.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks only that the service's playlist matches this screen's, whatever the playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // PHONE_TYPE_NONE means no telephony radio. A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same listener receives both buttons and tells them apart by its which argument. Back or
     * a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positiveButton, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButton).setNegativeButton(android.R.string.cancel, positiveButton).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is. The accent is applied either
     * way, and an accent of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarSwatchColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarColor(accentColor);
    }

    /**
     * With -1, the tint comes from the toolbar theme's style colour, or stays at the previous
     * defaultTint when the theme attribute resolves to 0. activeTint is that tint blended with the
     * toolbar style, or equals it without a theme. The shuffle and repeat indicators start with
     * activeTint, and updateRepeatIndicator and updateShuffleIndicator later choose between the
     * two tints; every other control uses defaultTint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
                this.defaultTint = color;
            }
        } else {
            this.defaultTint = color;
        }
        this.activeTint = this.defaultTint;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeTint = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), this.defaultTint);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.defaultTint);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.defaultTint);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.defaultTint);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio52404.themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the settings screen started by requestWriteSettingsThenSet. The result code is
     * not read; canWriteSettings decides. If granted with an action pending, the flow goes on to
     * the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setMediaAfterPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the manager a new playlist shell through its static current playlist, plus the
     * resource ids of the track arrays, and asks it to expand the shell and then save it to the
     * playlist file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner
     * shows in the meantime.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio52404_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio52404/playlist_414565_341420_52404";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell travels through a static rather than the intent, so it has to be set before
        // startService.
        Audio52404_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio52404_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio52404_track_titles);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio52404_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio52404_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52404_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * As in expandPlaylist, the playlist goes through the manager's static, and only the file name
     * travels in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.action.SAVE", null, this, Audio52404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52404_playlist.json");
        Audio52404_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores it under
     * REPEAT_MODE, and shows the message if one is given. Menu callers pass null to stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shuffling reorders the local playlist first. The service's playlist gets the same mode and
     * is shuffled only when its order differs from the local one, or when there is no local
     * playlist.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // So a service list that already has the local order is not shuffled a second time.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint,
     * and ALL_TRACKS the plain icon in defaultTint. The colorPrimary filter set for ALL_TRACKS is
     * replaced by the tint filter after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.defaultTint;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = this.defaultTint;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses activeTint; SHUFFLE keeps the current icon and uses
     * defaultTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                }
                case SHUFFLE: {
                    tint = this.defaultTint;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        // Called from the cache connection, the cache LOADED broadcast and every list refresh; it
        // does nothing until both the playlist and the cache service exist.
        if (this.playlist != null && this.audioCacheService != null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
     * the saved listIndex. A pending auto-play plays its row only if the service is stopped, or
     * paused on a different playlist, so a session that is still going is not interrupted. The
     * request is used up either way.
     */
    private void refreshPlaylistList() {
        startCacheSyncTask();
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio52404));
        } else {
            final PlaylistAdapter audioListAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                // Example: paused on this same playlist, isStopped is false and isPaused is true
                // but same is true, so nothing plays.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingPlaylistRefresh) {
                    return;
                }
                final boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrackAt(0);
                }
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the pending types set in setMediaAfterPermission, and only
            // the first grant result is read. The alarm case again maps 3 to type 4.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to the superclass, so an old
        // pending action cannot run on a later result.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache service's per-item states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The task reads the activity's playlist and services from its worker
         * thread.
         */
        Audio52404 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the rows until cancelled. For rows the cache service knows, a pinned entry whose
         * file is gone or whose storage is unavailable is unpinned. An unpinned DOWNLOADED entry
         * is pinned if its file exists, or else reset to NONE. With a player, QUEUED entries
         * download when auto-download is on, and PLAYING or STREAMING entries other than the
         * current one become STOPPED. The current row is set to STREAMING, PLAYING or PAUSED.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = BackgroundSettings.isStorageAvailable();
                final boolean autoDownload = BackgroundSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty(), and the
                    // playingThisPlaylist checks below keep every row from being treated as
                    // current.
                    final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.isReady(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisPlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the player is neither playing nor paused, the current
                                    // row keeps its state and does not count as a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded states are checked against
                    // the files on disk.
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isReady(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED
     * updates buttons, title, seek bar and blink by state, then redraws the rows. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio52404.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio52404.this.audioService != null) {
                            Audio52404.this.setTrackTitle(Audio52404.this.audioService.getCurrentTitle());
                        }
                        Audio52404.this.updatePlayPauseButtons(true);
                        Audio52404.this.stopTitleBlink();
                        if (Audio52404.this.seekBar != null) {
                            Audio52404.this.seekBar.setProgress(0);
                        }
                        Audio52404.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio52404.this.seekBar == null) {
                            Audio52404.this.seekBar = (SeekBar) Audio52404.this.findViewById(R.id.seekbar);
                        }
                        if (Audio52404.this.seekBar != null) {
                            Audio52404.this.seekBar.setProgress(0);
                        }
                        Audio52404.this.setCurrentTimeText("0:00");
                        Audio52404.this.updatePlayPauseButtons(false);
                        Audio52404.this.stopTitleBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (Audio52404.this.statusText != null && !Audio52404.this.statusText.equals(Audio52404.this.getString(R.string.no_track))) {
                            Audio52404.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio52404.this.updatePlayerUi();
                        Audio52404.this.updatePlayPauseButtons(true);
                        Audio52404.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio52404.this.updatePlayPauseButtons(false);
                        if (Audio52404.this.titleBlinker != null) {
                            Audio52404.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio52404.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio52404.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    Audio52404.this.seekBar.setProgress(position);
                    Audio52404.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, a non-empty text becomes an empty title unless no_track is
                    // showing; an empty or absent text always becomes no_track.
                    if (Audio52404.this.audioService != null && Audio52404.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio52404.this.statusText != null && !Audio52404.this.statusText.equals(Audio52404.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio52404.this.getString(R.string.no_track);
                }
                Audio52404.this.setTrackTitle(text);
            } else if ("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio52404.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved modes again,
     * carry over the service position, and refresh the rows and indicators. The service gets the
     * new list only if it had none or held the old one. LOADED also saves the list and refreshes
     * the player; EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The handover test runs before this.playlist is replaced, so it compares the
                // service against the old list.
                boolean handOver = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio52404.this.playlist))) {
                    handOver = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Audio52404_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio52404.this.playlist = loaded;
                    Audio52404.this.playlist.repeatMode = repeatMode;
                    Audio52404.this.playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(Audio52404.this.playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(Audio52404.this.playlist);
                        audioService.startIndex = 0;
                    }
                    Audio52404.this.updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio52404.this.playlist))) {
                    handOver = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expanded = Audio52404_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio52404.this.playlist = expanded;
                    Audio52404.this.playlist.repeatMode = repeatMode;
                    Audio52404.this.playlist.shuffleMode = shuffleMode;
                    mergePlaylistState(Audio52404.this.playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handOver) {
                        audioService.setPlaylist(Audio52404.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.Audio52404.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra leaves the spinner as it is; only ERROR_EXPANDING hides
                // it.
                final String status = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each LOADED broadcast from the cache service runs the sync again, so the rows show the cache
     * as just loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startCacheSyncTask();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    void clearTrackInfoTask() {
        // Package-private, so other classes in this package can call these helpers.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void removeTrackInfoDialog() {
        this.removeDialog(2);
    }
}
