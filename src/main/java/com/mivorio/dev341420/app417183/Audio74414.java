/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar, and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate, or loaded and expanded by a separate playlist manager service,
 * which answers through local broadcasts that PlaylistManagerReceiver turns into calls to
 * adoptPlaylist and refreshAdapter. Service state reaches the screen from the connection callbacks
 * and from AudioServiceReceiver, which reacts only while the service plays a list that matches
 * this page's list. Row context menus set ringtones through a two-step permission flow, share a
 * track, show a track info dialog filled by background tasks, and control the cache. onStart binds
 * both services and registers every receiver, and onStop releases them.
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

/**
 * One instance is the click listener for every control button and also the row click and row
 * context listener for the adapter, which is why refreshAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio74414 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The six trackInfo strings hold the text of the track info dialog (id 2). They are written by
     * onMetadataLoaded or by the TrackInfoCallback in onPrepareDialog, read back by
     * onPrepareDialog, and saved in onSaveInstanceState so the dialog shows the same text after
     * the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and a restored value makes onCreate treat the info dialog as showing,
     * which makes loadPlaylist use a maximum age of zero.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. It is cancelled when the progress
     * dialog is cancelled and in onDestroy, and set to null as soon as a result arrives.
     */
    InfoFetchTask currentTask;
    volatile String lastBadUrl;
    /**
     * True from the moment the info dialog is filled until its OK button or a cancel closes it;
     * onPrepareDialog fills the sections only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, read from the live ScrollView in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog. New info resets it to zero so a new track starts
     * at the top.
     */
    int trackInfoScrollY;
    private static boolean enabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist comes from the manager service.
     */
    private boolean refreshNeeded;
    /**
     * True when the list is built by the playlist manager service and not straight from resource
     * arrays. It makes onStop save the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both the list and the service are ready; onCreate clears
     * it and it is consumed by the service connection or by refreshAdapter.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private AudioCache loadingTask;
    /**
     * Each run flips the current time text between visible and invisible, so repeated runs make it
     * blink while playback is paused. stopBlinking stops the controller and makes the text visible
     * again, since a stop could land on the invisible half.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int toolbarColor;
    /**
     * activeColor and inactiveColor keep these starting values only until applyToolbarColors runs
     * at the end of onCreate and again whenever the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set before bindService so that onStart and playTrack do not bind
     * twice while a connection is pending. serviceBound is set only once the connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The four context menu flags and shareActionEnabled gate the matching entries both when the
     * menu is built and again when an entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Ringtone request waiting for permissions: the type is 1 for ringtone, 2 for notification and
     * 3 for alarm, the code is the playlist row index, and -1 in both means none. The pair
     * outlives the trip to the system settings screen (request 50) and the permission prompt, and
     * every exit path resets it to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * These views are looked up lazily and cached. onStop and playTrack clear some of them so the
     * next use finds the current view again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a live title may
     * be overwritten.
     */
    private String statusText;
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * A Handler made with no arguments is tied to the Looper of the thread that builds the
     * activity, so runnables posted from fetch callbacks run on that thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position once, shows it on the bar and as text, and posts itself again one second
     * later only while the service still reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 counts as unknown and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. -1
     * means none. The service connection or refreshAdapter plays it once and then resets it,
     * whichever has both list and service first.
     */
    private int autoPlayTrack = -1;
    private boolean activityPaused;
    private AudioService audioService;
    /**
     * Runs when the AudioService binding completes: stores the service, syncs the controls,
     * reconciles the two playlists and then performs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; the null checks below allow for get()
            // giving nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before blinking starts, because refreshPlayerUi calls
            // stopBlinking on the idle path and would otherwise cancel it.
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // If the service already holds a non-empty list that matches this page's list, the
            // page adopts the service's object so both share one current index; a service with no
            // list or an empty one gets this page's list. A non-empty list that does not match is
            // left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the intent wins over the play-first request, and both are
                // cleared here so the auto play fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the saved preference values rather than the modes of the service's
            // list.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
    int accentColor = -1;
    /**
     * On connecting, the cache service is pointed at its files and asked to load, and a first sync
     * of row states runs straight away. Disconnecting clears the bound flag and the loading task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio74414_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadingTask = null;
        }
    };
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds the share text for an item. For example, title "Song", album "Live" and artist "Band"
     * give "Song (Live, Band)", and a shareable uri is appended after a space. An item with no
     * title uses its uri alone, without the parenthesis. The result is wrapped in the listening_to
     * string; an item with neither title nor uri gives an empty string.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String baseTitle = item.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year join in that order with ", ". With only artist and year,
                // "Song" gives "Song (Band, 1999)"; with only a year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    baseTitle += " (";
                    if (hasAlbum) {
                        baseTitle += album;
                        if (hasArtist) {
                            baseTitle += ", " + artist;
                        }
                        if (hasYear) {
                            baseTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        baseTitle += artist;
                        if (hasYear) {
                            baseTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        baseTitle += year;
                    }
                    baseTitle += ")";
                }
                if (item.isRemote()) {
                    if (baseTitle.length() > 0) {
                        baseTitle += " ";
                    }
                    baseTitle += item.uri;
                }
                title = baseTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Runs the ringtone action for type once WRITE_EXTERNAL_STORAGE is granted; otherwise asks for
     * it, with a rationale dialog first when the platform says one should be shown. The request
     * code equals the type (1 to 3) so onRequestPermissionsResult can map it back, while the row
     * index waits in pendingPermissionCode.
     */
    private void handleStoragePermission(final int type, final int code) {
        pendingPermissionType = type;
        pendingPermissionCode = code;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds type unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio74414.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType
                                        );
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionCode = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            } else {
                // No rationale needed: the system prompt is shown at once, and its answer arrives
                // in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type
                );
            }
        } else {
            // Permission already held: the action runs now and the pending pair is reset. A type
            // outside 1 to 3 runs nothing but still resets the pair.
            switch (type) {
                case 1:
                    setRingtoneFromItem(code, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(code, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(code, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age it
     * may have. onCreate and onRestart pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day;
     * onCreate passes 0 when a track info dialog is being restored. The outcome comes back through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.action.LOAD", null, this, Audio74414_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74414_playlist.json");
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            startService(intent);
    }

    /**
     * Receives the result of a live stream info fetch. The task and item fields are cleared at
     * once; the dialog work is posted to the handler, which removes progress dialog 3, builds the
     * title and listener statistics, and shows info dialog 2. With title "Radio" and song "Tune"
     * the title becomes "Radio", two line breaks, then "Tune".
     */
    void onMetadataLoaded(final AudioItem context, final AudioResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result or AudioResult.empty() means nothing was fetched. Only the
                    // item's title is shown, and the statistics section stays empty and hidden.
                    if (result != null && result != AudioResult.empty()) {
                        String line = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = context.title + line + line + result.getSongTitle();
                        } else {
                            trackInfoTitle = context.title;
                        }
                        // A nonzero status gives the online text, zero the offline text; each
                        // statistic then goes on its own line.
                        String shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += line;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = context.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no artist, album or year here, so those sections are emptied
                    // and stay hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = context.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(context.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and tints it active; any other mode resets to the drawable with the inactive tint
     * and returns early. A layout without the indicator is skipped silently.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int iconColor;
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the page's list, shuffling it when turning shuffle on, then on the
     * service's list. The service list is shuffled only when its order differs from the page's
     * list, so when both hold one shared object it is not shuffled a second time. The mode is then
     * shown, stored under "PLAYLIST_MODE" with a synchronous commit, and announced only when a
     * non-empty message is given; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the repeat drawable with the inactive tint, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both tinted active at the end. Any other mode resets to the
     * inactive repeat drawable and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int iconColor;
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the page's list, shows it, stores it under
     * "REPEAT_MODE" with a synchronous commit, and shows the message only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing without a button reaches the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds a list matching this page, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingThisPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no bound cache service or an empty name; otherwise checks the path the cache
     * service gives for that file name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadUrl, so while lastBadUrl is null every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Ringtone changes need two permissions in order: this asks for the system write-settings
     * grant first by opening the settings screen for this package with request code 50, and
     * onActivityResult then continues with handleStoragePermission using the stored pair.
     */
    private void handleWriteSettingsPermission(final int type, final int code) {
        pendingPermissionType = type;
        pendingPermissionCode = code;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the text on
     * screen instead of queueing a Toast for each.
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
     * An argument of -1 means no colour was given: the active colour is taken from the toolbar
     * theme style, or keeps its previous value when the theme attribute does not resolve. The
     * inactive colour is a blend of that style with the active colour, or equals the active colour
     * when there is no style. Active tints the play, pause, previous and next buttons and both
     * time texts; inactive tints shuffle and repeat until the mode icons set their own tint.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                toolbarColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, styleId));
                this.activeColor = toolbarColor;
            }
        } else {
            this.activeColor = toolbarColor;
        }
        this.inactiveColor = this.activeColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.inactiveColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, styleId), this.activeColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type only, that the device can make
     * calls. Each failure shows its own message. On success the item, folder and type go to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int listIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The page's current index moves even when nothing can start. Playback needs both an adapter
     * item and a bound service: the whole page list is handed over and a play request with
     * TRACK_INDEX is sent using the service's own play action. The cached title view is dropped so
     * the next title update finds it again; if not yet bound, a binding is made and its callback
     * refreshes the controls, otherwise they are refreshed now.
     */
    private void playTrack(int position) {
        AudioItem clickedItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            clickedItem = (AudioItem) adapter.getItem(position);
        }
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always gives "audio_event", since "Audio" lowercases to "audio".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps alarm, ringtone and notification types to their label strings and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * A negative index, such as -1, starts nothing.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            playTrack(listIndex);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem contextItem = playlist.getItem(listIndex);
            if (contextItem != null) {
                contextMenu.setHeaderTitle(contextItem.title);
                contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is answered by the shared ThemeChecker with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now held and a
     * ringtone request is waiting, the storage step runs next; otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole page list to the service and starts at the page's current index, or 0
     * with no list, with player type 0. Previous and next go through the service only while it
     * plays this list; otherwise they just move the page's current index and redraw the rows so
     * the highlight follows. Shuffle toggles between its two modes as saved in preferences, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * An item id of -1 carries no row and goes to the superclass. Groups 1 to 3 run the ringtone
     * permission flow, 4 shares, 6 opens track info, and 11 to 19 drive caching and playback. Any
     * group case that breaks out still ends at the final return true; only unknown groups fall
     * through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent;
        switch (item.getGroupId()) {
            // When the write-settings grant is already held the flow goes straight to the storage
            // permission step, otherwise it opens the settings screen first.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        handleWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        handleWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        handleWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                // If buildTrackTitle gives nothing, the share text falls back to a label chosen
                // from the accent colour.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildTrackTitle(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeResolver.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Setting pendingItem before showDialog(3) matters: onPrepareDialog for id 3 reads it
            // to start the fetch, and with no item it posts an error runnable.
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play: the play intent carries the row index, player type 0, the
            // playlist id, the manager prefix, the title when non-empty, and a PendingIntent that
            // reloads the saved playlist. It is wrapped in a PendingIntent for the cache service
            // to fire after downloading. Each PendingIntent gets a fresh IdGenerator code, so two
            // requests are not merged by the platform, which reuses a PendingIntent when code and
            // intent match.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist servicePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        serviceIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", Audio74414_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio74414_PlaylistManager.buildLoadIntent(this, "Audio74414_playlist.json");
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                        PendingIntent playPi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playPi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPi);
                            } else {
                                Intent cacheRequestIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheRequestIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                cacheRequestIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                cacheRequestIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", playPi);
                                startService(cacheRequestIntent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null play PendingIntent ends here with a message; the click is still
                        // consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only. A live stream consumes the click without downloading, and without a
            // bound cache service the request goes as a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs a bound cache service and an item; otherwise the case
            // breaks out.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause acts only when the service's list matches the page and the row is the page's
            // current track, so pausing a row that is not playing does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean serviceIsThisTrack;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        serviceIsThisTrack = true;
                    } else {
                        serviceIsThisTrack = false;
                    }
                    if (serviceIsThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Stop uses the same test as pause: matching list and the row is the current track.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean serviceIsThisTrack;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        serviceIsThisTrack = true;
                    } else {
                        serviceIsThisTrack = false;
                    }
                    if (serviceIsThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Restart: for the playing row the service seeks to 0 and the cache's stored progress
            // for its uri is reset; for any other row only the stored progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean serviceIsThisTrack;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
                        serviceIsThisTrack = true;
                    } else {
                        serviceIsThisTrack = false;
                    }
                    boolean needsRefresh = false;
                    if (serviceIsThisTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        serviceIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio74414_activity_title);

        // The stub is replaced by the control bar layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub basicStub = (ViewStub) findViewById(R.id.music_controls);
        if (basicStub != null) {
            basicStub.setLayoutResource(R.layout.music_controls);
            basicStub.setInflatedId(View.NO_ID);
            View streamControls = basicStub.inflate();
            if (streamControls == null) {
                basicStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and wired to this activity's onClick; a missing button
        // is simply skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton playerButton = (ImageButton) findViewById(R.id.prev);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.next);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }
        playerButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playerButton != null) {
            playerButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The accent colour is resolved only once, while it still holds its -1 starting value.
        if (this.accentColor == -1) {
            this.accentColor = ThemeResolver.resolve(this);
        }

        boolean wasShowingTrackInfo = false;
        // State restored here mirrors the keys written in onSaveInstanceState. The title text is
        // restored at once so the bar shows it before the service connects.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as a showing dialog, which later makes loadPlaylist
            // ask for fresh data.
            if (this.pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        boolean isExpandable;
        // When the manager service is idle, the list is either loaded through it (expandable) or
        // built here from the four resource arrays and shown at once. When the manager is busy,
        // its result arrives by broadcast: the flags are recomputed only on a fresh start, and the
        // refresh spinner shows while it expands.
        if (!Audio74414_PlaylistManager.isLoadingOrExpanding(this)) {
            isExpandable = Playlist.isExpandable(this, R.array.Audio74414_track_types, R.array.Audio74414_track_files);
            this.playlistExpandable = isExpandable;
            if (isExpandable) {
                this.refreshNeeded = true;
                // Zero forces a fresh load when a track info dialog is being restored; otherwise a
                // saved file up to one day old is accepted.
                loadPlaylist(wasShowingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio74414/playlist_414565_341420_74414";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.addTracks(this, R.array.Audio74414_track_files, R.array.Audio74414_track_titles, R.array.Audio74414_track_descriptions, R.array.Audio74414_track_types);
                trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                isExpandable = Playlist.isExpandable(this, R.array.Audio74414_track_types, R.array.Audio74414_track_files);
                this.refreshNeeded = isExpandable;
                this.playlistExpandable = isExpandable;
            }
            if (Audio74414_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Passing -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is built once and cached by the platform until removeDialog(2); its view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running fetch and
     * removes the dialog, so the next showDialog(3) builds a new one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share, when enabled, is always shown as an icon on the bar. The refresh item is kept only
     * when refreshNeeded, and a spinner asked for before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels any running fetch so its callback does not open dialogs for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false, such as both shuffle entries and repeat entries with no
     * playlist, are also passed to the superclass, whose result becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and state are saved before the manager service rebuilds the
            // list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The share text prefers the service's current title, skipping the no_track
            // placeholder, and then appends the item uri for a remote item. For title "Tune" and
            // uri u it is the listening_to text for "Tune", a space, then u. Without a service
            // track the page's current item is used, and an empty result falls back to the accent
            // colour's label.
            case R.id.share:
                Intent intent = null;
                String shareText = "";
                if (!(this.audioService == null || !this.audioService.hasTrack())) {
                    String currentTrack = this.audioService.getCurrentTitle();
                    if (!(
                            currentTrack == null
                            || currentTrack.length() <= 0
                            || currentTrack.equals(getString(R.string.no_track))
                    )) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = buildTrackTitle(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, this.accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaving the screen stores the list scroll, player state and current index for the next
     * visit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.activityPaused = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, listener statistics, description) shows its
     * heading, divider and text only when that text is non-empty; the title falls back to the
     * track_has_no_title string. For dialog 3 the fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    trackInfoTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView summaryTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setText(this.trackInfoArtist);
                        summaryTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                summaryTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setText(this.trackInfoAlbum);
                        summaryTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                summaryTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setText(this.trackInfoYear);
                        summaryTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                summaryTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setText(this.trackInfoShoutcast);
                        summaryTextView.setVisibility(View.VISIBLE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                summaryTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (summaryTextView != null) {
                        summaryTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (summaryTextView != null) {
                    summaryTextView.setText(this.trackInfoDescription);
                    summaryTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog is laid out, since
                    // scrolling an unmeasured view would have no effect. It is restored only when
                    // a description is present, because the branch above returns early without
                    // one.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio74414.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Live streams go to the stream info task unless their uri equals lastBadUrl; other
            // items go to the asset or file task, and every path ends in dialog 2.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new MetadataItemCallback(this, audioItem));
                        this.currentTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // AudioResult.empty() takes the title-only branch in onMetadataLoaded, so the
                    // listener statistics section stays hidden.
                    onMetadataLoaded(audioItem, AudioResult.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Clears the task and item at once and posts the dialog update to the handler. A
                // null info leaves artist, album and year empty, so only title and description
                // show.
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset paths are joined with the playlist folder: folder "music" and uri "a.mp3"
                // give "music/a.mp3"; a null or empty folder leaves the uri as it is.
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    currentTask = assetTask;
                    try {
                        String pathname = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            pathname = folder + '/' + pathname;
                        }
                        // openFd throws IOException when the asset cannot be opened. The catch
                        // below clears the task and pending item and closes the progress dialog,
                        // so the spinner does not stay up, and shows the title-only dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(this, audioItem));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    this.currentTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the saved shuffle and repeat modes in their submenus; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode = null;
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem subItem = shuffleModeSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                int itemId;
                repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatModeSubMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 equal the ringtone types sent by handleStoragePermission. The action
     * runs with the stored row index only when the first result is granted, and the pending pair
     * is reset for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * Only a manager-built list is refreshed: status EXPANDED re-expands it, SAVED reloads it with
     * a one-day maximum age, and any other status leaves it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio74414_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll is read from the live dialog only while it is
     * showing; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Both services are bound under one guard, so onStop can unbind both together. Each receiver
     * is registered only while its field is null, and refreshPlayerUi at the end shows the idle
     * state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBindRequested)) {
            Intent audioServiceIntent;
            this.serviceBindRequested = true;
            // The binding intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            audioServiceIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * A managed list is saved unless the manager is already saving or expanding. The sync task is
     * cancelled, both services unbound, blinking stopped and every receiver unregistered; the
     * cached title view and seek bar are dropped so onStart finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio74414_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        stopBlinking();

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primary of -1 leaves the control bar background as it is; the accent is passed on, where
     * -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            this.toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands a freshly loaded playlist to the bound service while keeping the service's place in
     * it. Callers assign this.playlist before calling, so hasSameOrder() compares the service
     * copy with the new list. When the service holds a different list that is not the same
     * playlist, the method returns early and the service keeps its own list.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (servicePlaylist.hasSameOrder(this.playlist) || servicePlaylist.matches(newPlaylist)) {
                    // The service's current index is kept only while the new list holds the item
                    // the service is playing there. Otherwise the item is searched for in the new
                    // list, first as an object and then by uri. A result of -1 leaves the new
                    // list's current index unchanged.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(newPosition), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = newPlaylist.indexOf(currentItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                } else {
                    return;
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        if (this.playlist != null && this.cacheService != null) {
            // Each call starts a new task; the field keeps only the newest, which is the one
            // onStop cancels.
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Starts a cache sync, creates the adapter on first use or swaps in the current list, and
     * scrolls to the row saved as "listIndex". With a list and a bound service it then handles
     * auto play: the track starts only if the service is stopped, or paused on a different list,
     * so a paused track of this list is not replaced.
     */
    private void refreshAdapter() {
        startCacheSyncTask();
        SharedPreferences prefs;
        int x;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio74414));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                x = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(x);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // The intent track is cleared whether or not it started, so it is tried only
                    // once.
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: returns before the pending flag is reset.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed file name, unlike getPreferences, so the saved shuffle and repeat modes are shared
     * by every activity that opens this name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when no value is stored. Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The fallback to the list's or service's mode applies
     * only when the preferences are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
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
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode: SEQUENTIAL when nothing is stored, and the list and
     * service fallbacks only when the preferences are null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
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
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
     * the player state and current index, in this activity's own preferences file.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int x = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (x == -1) {
                x = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", x);
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlists are compared with matches, not by identity, so a reloaded copy of the same list
     * still counts.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either the service or the page's list is missing.
        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * From API 23 on, writing system settings needs a grant the user gives on a settings screen;
     * earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony manager counts as capable; only PHONE_TYPE_NONE rules out setting a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * With the menu item present, the spinner replaces it now and the pending flag is cleared;
     * without it the flag is set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        boolean keepProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            keepProgress = false;
        }
        this.progressActive = keepProgress;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressActive = false;
    }

    /**
     * Two states. When no service is bound or it plays another list, the bar is disabled and reset
     * to zero with the no_track title, and the rows are redrawn. Otherwise the bar is enabled, its
     * maximum set to the duration, position and times shown, and the one-second progress loop
     * started while playing.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when no view is cached yet or it
                    // shows nothing or the placeholder, so now-playing text from a broadcast is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = this.audioService.getCurrentTitle();
                        setTrackTitleText(trackTitle);
                    }
                    int current = this.audioService.getPosition();
                    String timeString;
                    if (current != -1) {
                        this.seekBar.setProgress(current);
                        timeString = TimeFormatter.format(current);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int totalTime = this.audioService.getDuration();
                    timeString = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(timeString);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list is the one playing; the
                // time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The list goes through the manager's shared slot before the service is started, so it is in
     * place when the SAVE request is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.action.SAVE", null, this, Audio74414_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74414_playlist.json");
            Audio74414_PlaylistManager.setSharedPlaylist(this.playlist);
            startService(intent);
    }

    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitleText(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds an empty list with the path, saved modes and owner class, shares it through the
     * manager, and asks the manager to fill it from the four resource arrays and save it
     * afterwards. The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74414_PlaylistManager.class);
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.path = "Audio74414/playlist_414565_341420_74414";
            playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
            playlistBuilder.shuffleMode = getSavedShuffleMode();
            playlistBuilder.repeatMode = getSavedRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();
            Audio74414_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74414_track_files);
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74414_track_titles);
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74414_track_descriptions);
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74414_track_types);

            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74414_playlist.json");
            intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
    }

    /**
     * Reconciles each row's cache record with storage and with what the service is doing, on a
     * background thread; onPostExecute redraws the rows only if something changed and the task was
     * not cancelled. It reads the activity's fields directly at the moment it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio74414 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService service = this.activity.audioService;
            boolean didAnything = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean storageAvailable = BackgroundSettings.isStorageAvailable();
                boolean downloadAllowed = BackgroundSettings.isAutoDownloadEnabled();
                if (service != null) {
                    boolean currentInPlaylist = currentPlaylist.matches(service.getPlaylist());
                    // When the service plays another list, the current item is an empty item, so
                    // no row counts as current.
                    AudioItem currentItem = currentInPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A pinned row whose file is gone or whose storage is not
                                // available gets unpinned. An unpinned DOWNLOADED row gets pinned
                                // when its file exists and reset to NONE when it does not.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setPinned(uri, false);
                                        didAnything = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didAnything = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only when auto download is on and
                                // the item is downloadable and not a live stream. A row still
                                // marked PLAYING or STREAMING that is not the service's current
                                // item is set to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentInPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    didAnything = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused; in any other service state it is left as it is
                            // and does not count as a change.
                            if (currentInPlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                didAnything = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and file checks run; no playback states are
                    // set.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                didAnything = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return new Boolean(didAnything);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean didAnything = (Boolean) data;
            if (!isCancelled() && didAnything && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each cache LOADED broadcast reruns the row sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSyncTask();
        }
    }

    /**
     * Every broadcast is ignored while the service is not on a list matching this page's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                AudioService.PlaybackState newState;

                int seekValue;
                if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws when the extra is missing or names no state. Stopped
                    // resets the bar and clears a real title, Preparing shows the service's title
                    // with the pause button, Playing does a full refresh that restarts the
                    // progress loop, and Paused starts blinking; the rows are redrawn after any
                    // state.
                    newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    switch (newState) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position broadcast updates the bar only when a seek bar is cached.
                    if (seekBar != null) {
                        seekValue = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekValue);
                        setCurrentTimeText(TimeFormatter.format(seekValue));
                    }
                } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows the placeholder. While the service is
                    // stopped and a real title is showing, the new text is replaced by an empty
                    // one.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitleText(errorMsg);
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the page's list with the one the manager
     * holds, apply the saved modes and pass it on. PLAYLIST_NOT_LOADED starts an expansion,
     * PLAYLIST_SAVED does nothing, and of the error statuses only ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isServicePlaylist = true;
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Computed before the page's list is replaced, so the service is compared with the
                // old list: it counts as following this page when it has no list or a matching
                // one.
                isServicePlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)
                );
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio74414_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is saved back at once; the expanded case skips this because
                    // the expand request already asks the manager to save.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this list resumes the blink that refreshPlayerUi does
                    // not start.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServiceOnPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                isServiceOnPlaylist = audioService != null && (
                        audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)
                );
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio74414_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isServiceOnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager holds no list.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev341420.app417183.Audio74414.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                         switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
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

    /** The track info fetch is over: its task and item are cleared. */
    void clearTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /** The text of a new track starts at the top of the track info dialog. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** The dialog of an earlier track is dropped, so that showDialog(2) builds it again. */
    void showTrackInfo() {
        removeDialog(2);
    }
}
