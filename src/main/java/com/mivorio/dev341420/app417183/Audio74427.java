/*
 * Runs a playlist screen whose rows, transport buttons, seek bar and mode toggles drive a bound
 * AudioService, while an AudioCacheService tracks the download state of each track. The playlist
 * is either built at once from resource arrays or requested from Audio74427_PlaylistManager
 * through LOAD and EXPAND service intents. Their replies arrive as local broadcasts in
 * PlaylistManagerReceiver and are then reconciled with whatever playlist the service already
 * holds. onStart binds both services and registers four receivers, and onStop saves the playlist,
 * cancels the cache task and undoes the binding and registration, so service calls sit behind null
 * checks. Playback changes come back through AudioServiceReceiver and a self-rescheduling progress
 * runnable, and CacheSyncTask reconciles cache states off the main thread.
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
import android.support.v4.content.ContextCompat;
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

public class Audio74427 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener {
    /**
     * Background color from the last swatch value other than -1 received in onToolbarSwatchReady,
     * painted onto the music_controls layout.
     */
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and it is compared with the no_track string to decide whether a service title
     * may overwrite what is shown.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null only in onDestroy.
     * onServiceDisconnected clears just serviceConnected, so this reference can outlive the
     * connection.
     */
    private AudioService audioService;
    /**
     * Set from the cache binder in cacheConnection. CacheSyncTask reads it on a background thread.
     */
    private AudioCacheService cacheService;
    /**
     * The four receivers are each created and registered in onStart only while null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Obtained in onCreate. All four receivers register through it, so they only see broadcasts
     * sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent sync task, cancelled and cleared in onStop. startCacheSyncTask overwrites it
     * with each new task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, created in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, captured on save and restored by a posted scrollTo.
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by setTrackInfo and restored from the bundle. A null or empty
     * value hides that section's heading, divider line and text in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info dialog 3 must fetch, set from context menu group 6. It is saved as a
     * Parcelable under "GettingTrackInfo", and onCreate treats a restored value as a fetch that
     * was in flight.
     */
    AudioItem gettingTrackInfo;
    /**
     * The AsyncTask currently fetching info. It is cancelled when dialog 3 is cancelled or the
     * activity is destroyed.
     */
    InfoFetchTask trackInfoTask;
    /**
     * A live stream uri whose info is not queried: dialog 3 shows an empty result at once when the
     * item's uri equals it. It is saved and restored under "LastBad7Html". Declared volatile, so a
     * write on one thread is visible to reads on others.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources must be expanded by the playlist manager. onStop then saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service exist. It is cleared after
     * that attempt, and onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null when the menu has no refresh action or is
     * not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spin requested before the menu existed. onCreateOptionsMenu starts the
     * spin when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up. OK or cancel clears it, and it decides whether
     * onPrepareDialog fills the view and whether the scroll position is saved.
     */
    boolean showingTrackInfo;
    /**
     * The page's playlist. onServiceConnected can swap in the service's own instance, and the
     * manager receiver replaces it with a loaded or expanded one.
     */
    private Playlist playlist;
    private AudioCache pendingAudioCache;
    /**
     * Views looked up lazily by their setters. onStop nulls trackTitleView and seekBar, so the
     * next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeResolver.getAccent, and the share
     * fallback passes it to ThemeResolver.getLabel.
     */
    int accentColor = -1;
    /**
     * Request code (1, 2 or 3) and track index of the sound-setting flow. They are kept across the
     * confirm dialog, the settings screen and the permission result; -1 in either means nothing is
     * pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created on first use by showToast and reused for later messages.
     */
    private Toast toast = null;
    /**
     * Tint for the player icons and texts, and a second tint for the shuffle and repeat
     * indicators. Both start at the same constant and are replaced by applyToolbarColor.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceConnected is set in onServiceConnected, and serviceBinding when a bind is requested.
     * Either one keeps onStart from binding a second time, and onStop unbinds when either is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Context menu flags, checked when the menu is built and again when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is shown as an always-visible action; otherwise the item is
     * removed from the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. It is used to run dialog
     * steps after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Static, so it is shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start. -1 means none, and the
     * field is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, the UI is refreshed, the page and service playlists are reconciled, and any
     * pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef supplies the instance.
            // The null checks below allow that reference to be empty.
            Audio74427.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio74427.this.serviceConnected = true;
            // Runs after audioService is set, so the seek bar and buttons reflect the service's
            // state.
            Audio74427.this.updatePlayerUi();
            Audio74427.isSeekBarLogEnabled();
            // A service paused on this page's playlist makes the current time blink.
            if (Audio74427.this.audioService != null
                    && Audio74427.this.isPlayingCurrentPlaylist()
                    && Audio74427.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio74427.this.startTimeBlink();
            }
            // Both sides are needed to reconcile. If the service holds a non-empty playlist that
            // matches the page's, the page adopts the service's instance, so both share one
            // current index and state. An empty or missing service playlist is replaced by the
            // page's. A non-empty service playlist that does not match is left alone.
            if (Audio74427.this.playlist != null && Audio74427.this.audioService != null) {
                Playlist servicePlaylist = Audio74427.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio74427.this.playlist.matches(servicePlaylist)) {
                        Audio74427.this.playlist = servicePlaylist;
                        Audio74427.this.audioService.startIndex = 0;
                        // isCacheSyncEnabled returns false, so autoplay is switched off here and
                        // in the branch below.
                        Audio74427.this.audioService.setAutoPlay(Audio74427.isCacheSyncEnabled());
                        Audio74427.isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio74427.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio74427.this.audioService.setPlaylist(Audio74427.this.playlist);
                    Audio74427.this.audioService.startIndex = 0;
                    Audio74427.this.audioService.setAutoPlay(Audio74427.isCacheSyncEnabled());
                }
                Audio74427.isCacheSyncEnabled();
                // An explicit track from the launch intent wins over the autoPlayFirst request.
                // Both are cleared, so a later reconnect does not play again.
                if (Audio74427.this.autoPlayTrack >= 0) {
                    Audio74427.this.playTrack(Audio74427.this.autoPlayTrack);
                    Audio74427.this.autoPlayTrack = -1;
                    Audio74427.this.autoPlayFirst = false;
                } else if (Audio74427.this.autoPlayFirst) {
                    Audio74427.this.playTrack(0);
                    Audio74427.this.autoPlayFirst = false;
                }
            }
            // The indicators come from the saved preferences, not from the service.
            Audio74427.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference.
            Audio74427.this.serviceConnected = false;
        }
    };
    /**
     * On connect, the cache service is given its file names and a cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio74427.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio74427.this.cacheBound = true;
            // The current file and the file to load are named differently: "audio_cache.dat" and
            // "Audio74427_cache.dat".
            Audio74427.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio74427.this.cacheService.requestLoad("Audio74427_cache.dat");
            // Runs only if the playlist already exists. Otherwise a later refreshPlaylistView or
            // the cache LOADED broadcast starts the sync.
            startCacheSyncTask();
            Audio74427.isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound and pendingAudioCache are cleared; cacheService keeps its reference.
            Audio74427.this.cacheBound = false;
            Audio74427.this.pendingAudioCache = null;
            Audio74427.isCacheSyncEnabled();
        }
    };
    /**
     * Each run flips the current time text between visible and invisible. BlinkController decides
     * when runs happen, and stopTimeBlink restores visibility.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            TextView textView;
            int visibility;
            // If the time view has not been looked up yet, the tick does nothing and blinkVisible
            // is not flipped.
            if (Audio74427.this.currentTimeView != null) {
                if (Audio74427.this.blinkVisible) {
                    textView = Audio74427.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = Audio74427.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                Audio74427.this.blinkVisible = !Audio74427.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position and reposts itself one second
     * later while the service plays. The loop ends at the first run after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            // With no service or no seek bar, the runnable stops without reposting.
            if (Audio74427.this.audioService != null) {
                if (Audio74427.this.seekBar != null) {
                    position = Audio74427.this.audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio74427.this.seekBar.setProgress(position);
                        Audio74427.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio74427.this.seekBar.setProgress(position);
                        Audio74427.this.setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar, so it runs on the main thread like the
                    // rest of the UI updates.
                    if (Audio74427.this.audioService.isPlaying()) {
                        Audio74427.this.seekBar.postDelayed(Audio74427.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio74427.isSeekBarLogEnabled();
            }
        }
    };

    /**
     * Fixed flags: isProgressUpdateEnabled and isNowPlayingTextEnabled return true, and
     * isSeekBarLogEnabled returns false.
     */
    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isSeekBarLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false. This value is passed to setAutoPlay when the service connects.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Builds the share text. Non-empty artist, album and year values are listed in that
     * order, comma separated, in parentheses after the title, and the uri is appended when the
     * item has a link. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
     * With an empty title only the uri is used, without the link check; with neither, the result
     * is an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a lone title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // Without an artist, the album leads and the year follows after a comma.
                        // With only a year, say "2001", the text is "Song (2001)"; album "B" and
                        // year "2001" give "Song (B, 2001)".
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // isRemote decides whether the uri is appended after a space: a remote item titled
                // "Song (A)" at uri U gives "Song (A) U".
                shareText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // The built text fills the single argument of the listening_to string. An empty result
        // stays empty, so callers can substitute their own fallback.
        return shareText.length() == 0 ? ""
                : super.getString(com.mivorio.dev341420.app417183.R.string.listening_to, shareText);
    }

    /**
     * Last step before setAsSound. Request codes 1, 2 and 3 stand for ringtone, notification and
     * alarm. The code and track index go into fields first, because onRequestPermissionsResult
     * receives only the code and reads the index back from permissionTrackIndex.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // checkSelfPermission returns PERMISSION_GRANTED when the permission is already held.
        // Only then does the switch below run at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first, and its OK button makes the real request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(super.getString(com.mivorio.dev341420.app417183.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // The negative button or a cancel drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio74427.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio74427.this.permissionRequestCode);
                                        break;
                                    default:
                                        Audio74427.this.permissionRequestCode = -1;
                                        Audio74427.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio74427.this.permissionRequestCode = -1;
                                Audio74427.this.permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // With no rationale needed, the request goes out at once and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Example: request 2 for track 5, with the permission already held, calls setAsSound(5,
        // TYPE_NOTIFICATION) right away.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pair is cleared after the direct path, so a later onActivityResult cannot repeat the
        // action.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks Audio74427_PlaylistManager to read Audio74427_playlist.json no older than
     * maxAgeMillis milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.action.LOAD", null,
                this, Audio74427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME",
                "Audio74427_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // Nothing comes back from this call. PlaylistManagerReceiver handles the reply, and on
        // PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
        startService(intent);
    }

    /**
     * Fills the texts for dialog 2 from the item and an optional stream result. The comparison
     * with AudioResult.empty() is by identity, so only null or that exact object counts as no
     * result.
     */
    private void setTrackInfo(AudioItem audioItem, AudioResult audioResult) {
        String shoutcastText;
        if (audioResult != null && audioResult != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the item title and song title are separated by a blank line: item
            // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
            this.trackTitle = audioResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + audioResult.getSongTitle()
                    : audioItem.title;
            // Builds five lines: online or offline from status (any non-zero value is online),
            // current and unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(audioResult.status != 0
                            ? com.mivorio.dev341420.app417183.R.string.metadata_status_online
                            : com.mivorio.dev341420.app417183.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev341420.app417183.R.string.metadata_current_listeners,
                            Integer.valueOf(audioResult.currentListeners),
                            Integer.valueOf(audioResult.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev341420.app417183.R.string.metadata_peak_listeners,
                            Integer.valueOf(audioResult.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev341420.app417183.R.string.metadata_max_listeners,
                            Integer.valueOf(audioResult.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev341420.app417183.R.string.metadata_bitrate,
                            Integer.valueOf(audioResult.bitrate))).toString();
        } else {
            this.trackTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        // Artist, album and year are cleared in both branches, so dialog 2 hides those sections
        // after any fetch; the description comes from the item.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Entry point for finished fetches. The fetch fields are cleared at once, and the dialog swap
     * is posted to the handler, so it runs on the main thread after the caller returns, whichever
     * thread calls.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: progress dialog 3 is removed, the texts are set, and then
                    // showDialog(2) runs onPrepareDialog, which reads those texts and the reset
                    // scroll.
                    Audio74427.this.removeDialog(3);
                    Audio74427.this.setTrackInfo(audioItem, audioResult);
                    Audio74427.this.trackInfoScrollY = 0;
                    Audio74427.this.showingTrackInfo = true;
                    Audio74427.this.showDialog(2);
                    Audio74427.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    // The track info helpers' steps: drop the finished fetch, rebuild the info dialog, start at the top.
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
    }

    void hideTrackDialogs() {
        removeDialog(2);
    }

    void updateTrackViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the accent tint. SHUFFLE keeps the current
     * drawable and switches to the icon tint, so the two tints mark the mode as off or on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(
                com.mivorio.dev341420.app417183.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the page's playlist and to the service's, reshuffling on SHUFFLE. It
     * then updates the icon, persists the name under PLAYLIST_MODE and shows the message if there
     * is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when it is a different object from the page's,
            // because a shared instance was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes the value before returning, so getShuffleMode reads the new mode on the
        // next call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service first, then to the page's playlist, then to the indicator,
     * and finally to REPEAT_MODE in the preferences file that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell OK from Cancel by the which
        // argument. A cancel, such as a back press, goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; type 3, for example, gives "Invalid type: 3".
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.mivorio.dev341420.app417183.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.mivorio.dev341420.app417183.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.mivorio.dev341420.app417183.R.string.alarm_sound);
            default:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Invalid type: ");
                stringBuilder.append(type);
                throw new IllegalArgumentException(stringBuilder.toString());
        }
    }

    /**
     * statusText is stored before the view lookup, so saves and comparisons see the text even when
     * the layout has no title view.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(
                    com.mivorio.dev341420.app417183.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * The expander's settings are handed over with setCurrentPlaylist before the EXPAND intent is
     * sent. path and ownerClassName must stay identical to those in onCreate so both paths
     * describe the same playlist. The spinner started here stops on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio74427_PlaylistManager.class);
        // The expander carries the same settings as the direct build in onCreate. The built
        // playlist reaches the manager through the static setCurrentPlaylist, not through the
        // intent.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio74427/playlist_414565_341420_74427";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio74427_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The intent names the four resource arrays to expand and the JSON file to save to
        // afterwards.
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev341420.app417183.R.array.Audio74427_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev341420.app417183.R.array.Audio74427_track_titles);
        intent.putExtra(
                "com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev341420.app417183.R.array.Audio74427_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev341420.app417183.R.array.Audio74427_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME",
                "Audio74427_playlist.json");
        intent.putExtra(
                "com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spin, or marks it for later if the menu item does not exist yet.
        startRefreshAnimation();
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        if (this.playlist != null && this.cacheService != null) {
            // A new task is built on each call, since an AsyncTask can be executed only once.
            this.cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Starts a cache sync, binds the playlist to the list, restores the saved scroll row and runs
     * any pending autoplay.
     */
    private void refreshPlaylistView() {
        startCacheSyncTask();
        // Without a list view nothing else runs, autoplay included.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the row layout; later calls only swap the
        // playlist in.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.mivorio.dev341420.app417183.R.layout.audio_list_row_audio74427));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaybackState during onPause. getPreferences is private
        // to this activity, unlike the file returned by getPrefs.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !matches). Playback starts when the
                // service is stopped, or when it is paused on some other playlist; a service
                // that is already playing is never interrupted.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(this.autoPlayTrack);
                }
                // The index is dropped whether or not it played, so when the service is busy the
                // request is discarded rather than retried.
                this.autoPlayTrack = -1;
            } else {
                // With no first-track request there is nothing to start, and the method ends here.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Also reached after an autoPlayTrack attempt, so both requests are spent together.
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file in mode 0 (private), holding PLAYLIST_MODE and REPEAT_MODE. The list
     * position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev341420.app417183.AudioActivity", 0);
    }

    /**
     * Prefers the saved mode. getString falls back to OFF, so a non-null prefs object yields a
     * mode or a valueOf exception for a name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks are reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default; a missing PLAYLIST_MODE key
     * reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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
     * Writes the list position to the activity's own preferences, plus the player state and
     * current index when there is a playlist. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        int firstCompletelyVisibleItemPosition;
        if (this.layoutManager != null) {
            firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example when one tall row fills the
            // screen; 0 is stored then.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // playerState is stored by enum name and currentTrack as the playlist's
                    // current index, which may be -1.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching the page's; the service may be
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager counts as
     * having phone service, so the ringtone option stays available.
     */
    private boolean hasPhoneService() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Once the menu is built, the refresh item's action view becomes the progress layout.
     * Otherwise startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view and the pending flag together, so a spin requested before the menu
     * existed is also dropped.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the current time.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev341420.app417183.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resyncs the player bar with the service. With the service on this playlist, the bar is
     * enabled and set from duration and position; otherwise everything is reset to the no_track
     * state.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call, unlike the other views, which their setters
        // cache.
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev341420.app417183.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a current track, the bar is enabled but left at 0, and it still gets a
                // listener below.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when the title view is not cached, no
                    // status is known, or the status is no_track. playTrack forces the first case
                    // by nulling the view; otherwise a now-playing text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(super.getString(com.mivorio.dev341420.app417183.R.string.no_track))) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The updater is scheduled only while playing; from then on it reposts itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for setProgress calls from the updater, so those never
                        // seek. A seek is sent only when the service plays this playlist, but the
                        // time text follows the thumb in either case.
                        if (fromUser && Audio74427.this.audioService != null) {
                            if (Audio74427.this.isPlayingCurrentPlaylist()) {
                                Audio74427.this.audioService.seekTo(progress);
                            }
                            Audio74427.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist
                // match again.
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Reached when no service exists or the service is on another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(super.getString(com.mivorio.dev341420.app417183.R.string.no_track));
            stopTimeBlink();
            // The rows are redrawn so none still shows a playing state; recyclerView must already
            // be set.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.action.SAVE", null,
                this, Audio74427_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME",
                "Audio74427_playlist.json");
        // The playlist itself travels through the static setCurrentPlaylist, and the intent
        // carries only the file name.
        Audio74427_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starting needs only the controller; the runnable skips ticks until the time view exists.
     */
    private void startTimeBlink() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Stopping needs the time view too. It is then made visible, so a blink never leaves it
     * hidden.
     */
    private void stopTimeBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are redrawn from the persisted modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Checks the file system and is called from CacheSyncTask on a background thread. A null or
     * empty name gives false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The service's selection is carried over only when its list has the same order as
                // the page's current one or matches the new one. Otherwise the method returns and
                // the service keeps its own playlist.
                if (servicePlaylist.hasSameOrder(this.playlist) || servicePlaylist.matches(newPlaylist)) {
                    // The service's index is used only if the new list holds the item the service
                    // is playing there. Otherwise that item is looked up in the new list, first by
                    // equality and then by uri, so a reloaded copy with fresh objects keeps the
                    // same selection.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // The new list also takes the service's state, so it starts with the service's
                // playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist; the new list is then handed over as
            // it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Pause shows only when playing is true and the service is on this playlist. If another page's
     * list is playing, Play still shows here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri as well as for the remembered uri.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Write-settings access is granted on a system screen rather than in a permission dialog.
     * After the user confirms, the settings screen for this package opens with request code 50,
     * and onActivityResult continues from there.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(super.getString(com.mivorio.dev341420.app417183.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                                Audio74427.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio74427.this.permissionRequestCode = -1;
                                Audio74427.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio74427.this.permissionRequestCode = -1;
                        Audio74427.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty texts are ignored. One Toast is created lazily and its text replaced, so each
     * new message reuses it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 takes the toolbar theme's style color when the theme attribute resolves; otherwise
     * toolbarIconColor keeps its value. The accent equals the icon color, or a blend with the
     * toolbar style when the theme resolves. Play, pause, prev, next and the texts take the icon
     * color, and shuffle and repeat take the accent.
     */
    private void applyToolbarColor(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev341420.app417183.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = color;
        }
        this.toolbarAccentColor = this.toolbarIconColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev341420.app417183.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), this.toolbarIconColor);
        }
        ImageView imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev341420.app417183.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev341420.app417183.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.mivorio.dev341420.app417183.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev341420.app417183.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon. OFF uses
     * the accent tint and the two active modes use the icon tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(
                com.mivorio.dev341420.app417183.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, com.mivorio.dev341420.app417183.R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            com.mivorio.dev341420.app417183.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone radio for type 1. ringtoneType must be 1, 2 or 4, because
     * ringtoneTypeName throws for anything else, including inside the error toasts here.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state ends in the
        // no-storage toast at the bottom.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                // An invalid index yields null, which ends in the could-not-get-item toast.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                com.mivorio.dev341420.app417183.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds go ahead on
                    // devices without one.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.mivorio.dev341420.app417183.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work. SetRingtoneReceiver is registered for its
                    // RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    // AudioItem goes in as a Parcelable extra, the same way onSaveInstanceState
                    // stores it.
                    intent.putExtra(
                            "com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra(
                            "com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        com.mivorio.dev341420.app417183.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev341420.app417183.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(
                com.mivorio.dev341420.app417183.R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total time view on first use; a layout without it is ignored.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(
                    com.mivorio.dev341420.app417183.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The selection is set on the local playlist even without a service, so the list marks the
     * track either way. Playback starts only if the adapter has an item at trackIndex and a
     * service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must be non-null, and the adapter must have a non-null item at trackIndex
        // for playback to go ahead.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Autoplay is turned off, and the chosen index goes in the TRACK_INDEX extra of the
            // service's play action.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the title check in updatePlayerUi true, so the new
            // track's title is written.
            this.trackTitleView = null;
            // If not yet connected, this binds with the same intent, creating the service if
            // needed, and onServiceConnected then refreshes the UI.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already connected, so the bar is refreshed directly.
            updatePlayerUi();
        }
    }

    /**
     * Shared by the updater, the broadcasts and the seek listener; the view is looked up on first
     * use.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(
                    com.mivorio.dev341420.app417183.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids select the action in onContextItemSelected, and the item id carries the row
     * position back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a non-null item; otherwise the header falls back
                // to a generic title.
                menu.add(6, position, 0, com.mivorio.dev341420.app417183.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev341420.app417183.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone, matching the check in setAsSound.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.mivorio.dev341420.app417183.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, com.mivorio.dev341420.app417183.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, com.mivorio.dev341420.app417183.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, com.mivorio.dev341420.app417183.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared checker for this activity and "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return super.getString(com.mivorio.dev341420.app417183.R.string.Audio74427_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev341420.app417183.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used by requestSettingsPermission. With write access now granted and a
        // request pending, the storage step resumes with the saved code and track; without access,
        // the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.permissionTrackIndex == -1)) {
                    ensureStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        // super still sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play and pause go to the service; prev and next go to the service
     * only when it is on this playlist, and otherwise move the page's own selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == com.mivorio.dev341420.app417183.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    // The page's current index is played, or 0 when there is no playlist, and the
                    // player type extra is fixed at 0.
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    // Without the service on this list, only the highlighted row moves and nothing
                    // plays.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev341420.app417183.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivorio.dev341420.app417183.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            com.mivorio.dev341420.app417183.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            com.mivorio.dev341420.app417183.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev341420.app417183.R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                com.mivorio.dev341420.app417183.R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                com.mivorio.dev341420.app417183.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivorio.dev341420.app417183.R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches by group id; the item id is the track position set in onCreateItemContextMenu.
     * Any group in the switch that breaks without acting still returns true below, and only
     * unlisted groups and an item id of -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                AudioItem audioItem;
                switch (groupId) {
                    // Groups 1 to 3 first need write-settings access, then storage permission, and
                    // end in setAsSound with the matching type.
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(1, itemId);
                            } else {
                                requestSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(2, itemId);
                            } else {
                                requestSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(3, itemId);
                            } else {
                                requestSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    // Sharing builds a plain-text SEND intent from describeItem. A missing
                    // playlist or item shows a toast and starts nothing.
                    case 4:
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String description = describeItem(audioItem);
                                    // An empty description falls back to listening_to formatted
                                    // with ThemeResolver.getLabel.
                                    String shareText = description.length() == 0
                                            ? getString(com.mivorio.dev341420.app417183.R.string.listening_to,
                                            ThemeResolver.getLabel(this, this.accentColor)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this,
                                            com.mivorio.dev341420.app417183.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        com.mivorio.dev341420.app417183.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Group 11 downloads the track and then plays it. The play intent, wrapped in
                    // a PendingIntent, goes to the cache service as the autoplay intent, and only
                    // items that are downloadable and not live streams qualify.
                    case 11:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // PendingIntents whose intents differ only in extras match each
                                // other, so each one here takes its request code from
                                // IdGenerator.next(), keeping them apart as long as the codes
                                // differ.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent(
                                        "com.mivorio.dev341420.app417183.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra(
                                        "com.mivorio.dev341420.app417183.extra.TRACK_INDEX",
                                        itemId);
                                playIntent.putExtra(
                                        "com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra(
                                            "com.mivorio.dev341420.app417183.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio74427_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE",
                                            title);
                                }
                                // A second PendingIntent wraps the manager's load intent for the
                                // same JSON file and is sent along as an extra.
                                Intent loadIntent = Audio74427_PlaylistManager.createLoadIntent(this,
                                        "Audio74427_playlist.json");
                                playIntent.putExtra(
                                        "com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent,
                                                0));
                                // With flags 0, an existing matching PendingIntent is returned as
                                // it is, extras included.
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // A bound cache service takes the call directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the same
                                    // PendingIntent.
                                    if (this.cacheService != null) {
                                        this.cacheService.startDownload(audioItem.uri, false, true,
                                                service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev341420.app417183.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev341420.app417183.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this,
                                        com.mivorio.dev341420.app417183.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 only downloads; on the intent path AUTOPLAY is false.
                    case 12:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the group falls through
                    // to return true with no action.
                    case 13:
                        if (this.playlist != null && this.cacheService != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop (16 and 17) act only on the row the service is currently on
                    // in this playlist.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // Group 18 rewinds. The row the service is on is sought to 0 and its cached
                    // progress zeroed; any other row has only its cached progress zeroed, which
                    // needs the cache service.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean progressReset = false;
                            if (this.playlist.matches(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                }
                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly or through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item, and showDialog(3) then runs onPrepareDialog, which
                // starts the fetch.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            // Group 6 and every listed group that breaks end here as handled, whether they acted
            // or not.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, and then either builds the
     * playlist from resources or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        ViewStub viewStub;
        Intent intent;
        super.onCreate(bundle);
        // The local broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev341420.app417183.R.string.Audio74427_activity_title);
        // The controls are inflated into the stub before the button lookups below, which would
        // otherwise find nothing. NO_ID lets the inflated root keep the id from its own layout.
        viewStub = (ViewStub) findViewById(com.mivorio.dev341420.app417183.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(
                    com.mivorio.dev341420.app417183.R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(
                    com.mivorio.dev341420.app417183.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(com.mivorio.dev341420.app417183.R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The recycler must exist in the layout; later code uses it without null checks.
        this.recyclerView = (RecyclerView) findViewById(
                com.mivorio.dev341420.app417183.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is not recomputed.
        if (this.accentColor == -1) {
            this.accentColor = ThemeResolver.getAccent(this);
        }
        boolean trackInfoPending = false;
        // Restores the track-info and menu state. trackInfoPending records that a track-info fetch
        // was in flight.
        if (bundle != null) {
            // The keys match those written in onSaveInstanceState.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is neither loading nor expanding, expandability is decided from the
        // track types and files arrays.
        if (!Audio74427_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev341420.app417183.R.array.Audio74427_track_types,
                    com.mivorio.dev341420.app417183.R.array.Audio74427_track_files);
            if (this.playlistExpandable) {
                // A max age of 0 ms is requested when track info was showing or being fetched;
                // otherwise 86400000 ms, which is 24 hours.
                this.needRefreshAction = true;
                loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, using the
                // same path and ownerClassName as expandPlaylist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio74427/playlist_414565_341420_74427";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_files,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_titles,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_descriptions,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start only recomputes the flags and a restored
            // start keeps the bundle's values; the reply broadcast supplies the playlist later.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_types,
                        com.mivorio.dev341420.app417183.R.array.Audio74427_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // An expansion already under way shows the spinner.
            if (Audio74427_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(
                com.mivorio.dev341420.app417183.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // "window" is the window service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 takes the theme's toolbar color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress spinner while fetching;
     * onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView, so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        com.mivorio.dev341420.app417183.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Either way out of dialog 2 clears showingTrackInfo, so it is not
                                // saved as showing.
                                Audio74427.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio74427.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(super
                        .getString(com.mivorio.dev341420.app417183.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption, drops the
                // fetch fields and discards the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task in flight, cancelling does nothing more.
                        if (Audio74427.this.trackInfoTask != null) {
                            Audio74427.this.trackInfoTask.cancel(true);
                            Audio74427.this.trackInfoTask = null;
                            Audio74427.this.gettingTrackInfo = null;
                            Audio74427.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev341420.app417183.R.menu.audio_list_options_menu,
                menu);
        // The share and refresh items are kept or removed according to the flags.
        if (this.shareAsAction) {
            MenuItem shareItem = menu
                    .findItem(com.mivorio.dev341420.app417183.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev341420.app417183.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev341420.app417183.R.id.share);
        }
        // refreshMenuItem is kept only when the refresh action applies, and a spin requested
        // earlier starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu
                    .findItem(com.mivorio.dev341420.app417183.R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev341420.app417183.R.id.refresh);
        }
        // The three-argument super call is the base class's own variant, and its result is
        // returned.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(
                com.mivorio.dev341420.app417183.R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * The fetch is cancelled and the service reference dropped; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // This item shows the no_current_track toast and does nothing else.
            case com.mivorio.dev341420.app417183.R.id.goto_current_track:
                Toast.makeText(this,
                        com.mivorio.dev341420.app417183.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position and state are saved before the expansion replaces the playlist.
            case com.mivorio.dev341420.app417183.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they go to super.
            case com.mivorio.dev341420.app417183.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev341420.app417183.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev341420.app417183.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share text prefers the service's track: listening_to with its title unless that
            // title is no_track, then the uri for remote items. Without a service track, the
            // page's current item is described, and an empty result falls back to the label from
            // ThemeResolver.
            case com.mivorio.dev341420.app417183.R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(
                            getString(com.mivorio.dev341420.app417183.R.string.no_track))) {
                        text = getString(
                                com.mivorio.dev341420.app417183.R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.mivorio.dev341420.app417183.R.string.listening_to,
                        ThemeResolver.getLabel(this, this.accentColor)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            // Shuffle items apply the mode but report unhandled, so super.onOptionsItemSelected
            // also receives them.
            case com.mivorio.dev341420.app417183.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev341420.app417183.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev341420.app417183.R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // For unhandled items, super's answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the saved list position is current before any later onCreate or
        // refresh reads it.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored texts into its view, and dialog 3 starts the fetch that matches
     * the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while marked showing and after onCreateDialog has built it.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View line;
                TextView titleView = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.title_text);
                // An empty or null title shows track_has_no_title.
                if (titleView != null) {
                    titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0
                            ? this.trackTitle
                            : super.getString(
                                    com.mivorio.dev341420.app417183.R.string.track_has_no_title));
                }
                View heading = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.artist_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.artist_line);
                TextView text = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: a null or
                // empty value hides heading, divider line and text, and anything else sets and
                // shows them.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.album_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.album_line);
                text = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.year_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.year_line);
                text = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.shoutcast_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.shoutcast_line);
                text = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.description_heading);
                line = this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView
                        .findViewById(com.mivorio.dev341420.app417183.R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // The saved scroll is restored only in the description branch; with no
                    // description the method returns here.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView
                            .findViewById(com.mivorio.dev341420.app417183.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted, so the scroll runs after the current UI work, once the new text
                        // is in place.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio74427.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Track info fetch. A live stream is queried by uri unless its uri equals lastBadUrl,
            // in which case the dialog opens at once with an empty result.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBad(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio74427ItemCallback(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, AudioResult.empty());
                    return;
                }
                // Files and assets share one listener that carries the item.
                this.gettingTrackInfo = audioItem;
                TrackInfoCallback fileListener = new Audio74427TrackInfoListener(this, audioItem);
                // Assets are opened relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3", and a null or empty folder uses the uri alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed open clears the fetch and posts an empty result, which still
                        // opens dialog 2.
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio74427.this.showTrackInfo(audioItem, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read by uri on a FileInfoTask.
                FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to fetch, so the progress dialog is removed, with a toast. The
            // removal is posted so it runs after the current showDialog call finishes.
            if (this.handler != null) {
                this.handler.post(new Audio74427ToastRunnable(this));
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entries that match the saved modes are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu
                .findItem(com.mivorio.dev341420.app417183.R.id.shuffle_mode);
        SubMenu subMenu;
        MenuItem item;
        if (shuffleModeItem != null) {
            subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev341420.app417183.R.id.shuffle_mode_off
                        : com.mivorio.dev341420.app417183.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu
                .findItem(com.mivorio.dev341420.app417183.R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, or any value not handled below, checks repeat_mode_off.
                int checkedId = com.mivorio.dev341420.app417183.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev341420.app417183.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev341420.app417183.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStoragePermission. A granted first result runs
     * setAsSound with the saved track, and an empty grantResults array, as after an interrupted
     * request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, including those passed to super.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to a stopped screen, an expandable playlist is refreshed: an EXPANDED
        // manager status starts a new expansion, and SAVED reloads the file with a 24-hour max
        // age.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio74427_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only while a fetch is pending, so a restore without it leaves gettingTrackInfo
        // null.
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is captured only while dialog 2 is showing; otherwise the stored field value
        // is saved as it is.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView
                    .findViewById(com.mivorio.dev341420.app417183.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;
        super.onStart();
        // The player type is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens only when the page is neither connected nor already binding; the START
        // action and player type 0 travel in the bind intent.
        if (!(this.serviceConnected || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so onStop unbinds both together.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, with the DEFAULT category.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // Draws the bar from what is already known; onServiceConnected redraws it once the service
        // arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio74427_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled with interruption, and its loops also stop on isCancelled.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a completed or pending connection and clears both binding flags.
        if (this.serviceConnected || this.serviceBinding) {
            unbindService(this.playerConnection);
            unbindService(this.cacheConnection);
            this.serviceConnected = false;
            this.serviceBinding = false;
        }
        // The blink stops with the page, which restores the time text's visibility.
        stopTimeBlink();
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are dropped, so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner stops with the page, and its pending flag is cleared.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, so the controls keep their background. accentColor goes on to
     * applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(
                    com.mivorio.dev341420.app417183.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout for this screen.
        setContentView(com.mivorio.dev341420.app417183.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's replies: loaded and expanded playlists replace the page's, NOT_LOADED
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService decides whether the service is also handed the new playlist.
            boolean updateService = true;
            if ("com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // It is false with no service, or when the service holds a playlist that does not
                // match the page's old one, so a service busy with another list is left alone. It
                // is computed before the page's playlist is replaced.
                if (Audio74427.this.audioService == null
                        || Audio74427.this.audioService.getPlaylist() != null
                        && !Audio74427.this.audioService.getPlaylist().matches(Audio74427.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the replacement, so a fallback to the page's playlist
                // uses the old one; the result then overrides the modes of the loaded list.
                Playlist.RepeatMode repeatMode = Audio74427.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio74427.this.getShuffleMode();
                // The manager hands the playlist over through the static getter, as expandPlaylist
                // and savePlaylist do in the other direction.
                Playlist loaded = Audio74427_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio74427.this.playlist = loaded;
                    Audio74427.this.playlist.repeatMode = repeatMode;
                    Audio74427.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track into the new list.
                    Audio74427.this.syncServicePlaylist(Audio74427.this.playlist);
                    Audio74427.this.refreshPlaylistView();
                    Audio74427.this.updateModeIndicators();
                    // A loaded playlist is saved straight back to the same file.
                    Audio74427.this.savePlaylist();
                    // When updateService is true, audioService is non-null, as the condition above
                    // requires.
                    if (updateService) {
                        Audio74427.this.audioService.setPlaylist(Audio74427.this.playlist);
                        Audio74427.this.audioService.startIndex = 0;
                    }
                    Audio74427.isProgressUpdateEnabled();
                    Audio74427.this.updatePlayerUi();
                    Audio74427.isSeekBarLogEnabled();
                    // A service paused on this list restarts the blink, as on connect.
                    if (Audio74427.this.audioService != null && Audio74427.this.isPlayingCurrentPlaylist()
                            && Audio74427.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio74427.this.startTimeBlink();
                    }
                    Audio74427.isCacheSyncEnabled();
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable file, the playlist is built by expansion instead.
                Audio74427.this.expandPlaylist();
                return;
            }
            // Handled like LOADED but without saving, and the refresh spinner stops even when no
            // playlist arrived.
            if ("com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio74427.this.audioService == null
                        || Audio74427.this.audioService.getPlaylist() != null
                        && !Audio74427.this.audioService.getPlaylist().matches(Audio74427.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio74427.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio74427.this.getShuffleMode();
                Playlist expanded = Audio74427_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio74427.this.playlist = expanded;
                    Audio74427.this.playlist.repeatMode = repeatMode;
                    Audio74427.this.playlist.shuffleMode = shuffleMode;
                    Audio74427.this.syncServicePlaylist(Audio74427.this.playlist);
                    Audio74427.this.refreshPlaylistView();
                    Audio74427.this.updateModeIndicators();
                    if (updateService) {
                        Audio74427.this.audioService.setPlaylist(Audio74427.this.playlist);
                        Audio74427.this.audioService.startIndex = 0;
                    }
                    Audio74427.isCacheSyncEnabled();
                }
                Audio74427.this.stopRefreshAnimation();
                return;
            }
            // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING has an effect,
            // stopping the spinner. valueOf throws for a name outside PlaylistStatus.
            if (!"com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app417183.Audio74427.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio74427.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * On the cache LOADED broadcast a sync runs, so the rows catch up once the cache has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio74427.isCacheSyncEnabled();
            startCacheSyncTask();
        }
    }

    /**
     * Mirrors the service's broadcasts into the player bar, and ignores all of them while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio74427.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws otherwise, a missing
                // extra included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and zeroes the time.
                    case Preparing:
                        if (Audio74427.this.audioService != null) {
                            Audio74427.this.setTrackTitle(Audio74427.this.audioService.getCurrentTitle());
                        }
                        Audio74427.this.updatePlayPauseButtons(true);
                        Audio74427.this.stopTimeBlink();
                        if (Audio74427.this.seekBar != null) {
                            Audio74427.this.seekBar.setProgress(0);
                        }
                        Audio74427.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        Audio74427.this.resetProgress();
                        Audio74427.this.updatePlayPauseButtons(false);
                        Audio74427.this.stopTimeBlink();
                        if (Audio74427.this.statusText != null
                                && !Audio74427.this.statusText.equals(Audio74427.this.getString(com.mivorio.dev341420.app417183.R.string.no_track))) {
                            Audio74427.this.setTrackTitle("");
                        }
                        break;
                    // Playing redraws from the service, which schedules the progress updater while
                    // the service reports playing.
                    case Playing:
                        Audio74427.isProgressUpdateEnabled();
                        Audio74427.this.updatePlayerUi();
                        Audio74427.this.updatePlayPauseButtons(true);
                        Audio74427.this.stopTimeBlink();
                        break;
                    // Paused shows Play and blinks the time.
                    case Paused:
                        Audio74427.this.updatePlayPauseButtons(false);
                        Audio74427.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = Audio74427.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio74427.this.seekBar != null) {
                    // A missing SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    Audio74427.this.seekBar.setProgress(position);
                    Audio74427.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Audio74427.isSeekBarLogEnabled();
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio74427.isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. When the service is stopped, a non-empty
                // text is blanked unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (Audio74427.this.audioService != null
                            && Audio74427.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio74427.this.statusText != null
                            && !Audio74427.this.statusText.equals(Audio74427.this.getString(com.mivorio.dev341420.app417183.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio74427.this.getString(com.mivorio.dev341420.app417183.R.string.no_track);
                }
                Audio74427.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR puts its message in the title when one is
            // present.
            if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio74427.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSyncTask before execute; every field read goes through it.
         */
        Audio74427 activity;

        /**
         * Runs off the main thread and reads the activity's playlist and services directly.
         * Returns whether any cache state changed, so onPostExecute can decide whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage availability and isAutoDownloadEnabled are read once per run.
                boolean storageAvailable = BackgroundSettings.isStorageAvailable();
                boolean networkAvailable = BackgroundSettings.isAutoDownloadEnabled();
                AudioService audioService = activity.audioService;
                // With a service, the pass also reconciles playback states; without one, only pins
                // are checked.
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrentPlaylist, so the item
                    // picked when the lists differ never marks a row as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Only rows whose cache entry is ready are reconciled against disk.
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned row loses its pin when storage is unavailable or its
                                // file is missing.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned row is pinned when its file is
                                    // present and reset to NONE otherwise; either way counts as a
                                    // change.
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued when auto-download is on. A PLAYING
                                // or STREAMING state left on a row that is not the current one
                                // becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service, while a stopped service leaves it unchanged. This step runs
                            // even when the row's cache entry is not ready.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only pinning is reconciled, and rows skipped by continue
                    // count as unchanged.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the run changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean) data;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
