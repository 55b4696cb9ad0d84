/*
 * Runs a music player screen that lists the tracks of one playlist and drives a bound audio
 * playback service and an audio cache service through intents and direct calls. The playlist is
 * built straight from string array resources, or, when it can be expanded, loaded, expanded and
 * saved by a separate playlist manager service that replies through local broadcasts. Local
 * broadcast receivers registered in onStart and removed in onStop keep the seek bar, time labels,
 * title and play or pause buttons in step with the player. Long-pressing a row opens a context
 * menu whose group id selects the action and whose item id carries the row index, leading to
 * ringtone setting, sharing, downloads or a track info dialog. The ringtone flow first asks for
 * the system settings write grant and then the storage permission, holding the pending action in
 * two fields across both steps.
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
 * Acts as the click listener for the control buttons and as both the item click and item context
 * listener handed to PlaylistAdapter in refreshList, so every row tap and long press comes back
 * into this class.
 */
public class Audio74422 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * These three codes serve both as pendingRequestCode values and as the request codes passed to
     * requestPermissions, so onRequestPermissionsResult and ensureStoragePermissionAndSet can map
     * each one back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Passed to startActivityForResult when opening the system screen for writing settings;
     * onActivityResult matches on it to resume the pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds, sent as the max age extra of a playlist
     * load request; onCreate sends 0 instead while a track info dialog is being restored.
     */
    private static final long PLAYLIST_LOAD_VALID_DURATION = 24 * 60 * 60 * 1000L; // one day

    /**
     * The two dialog ids used with showDialog and removeDialog; onCreateDialog builds each one and
     * onPrepareDialog fills the info view or starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    private SeekBar seekBar;
    /**
     * serviceBound turns true only once the playback connection reports in, while
     * serviceBindRequested turns true as soon as bindService is called; onStart binds only when
     * both are false and onStop unbinds when either is true, which keeps bind and unbind calls
     * paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * refreshInProgressWhenReady records that the spinner was asked for before that item existed,
     * so the menu can start it once it is built.
     */
    private boolean needRefreshAction;
    private boolean refreshInProgressWhenReady;
    /**
     * When true and no autoPlayTrack is set, a service connection or list refresh plays track 0
     * and then clears this flag.
     */
    private boolean rotation;
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * -1 in either field means no ringtone action is waiting; together they carry the chosen
     * action code and row index across the settings screen, the rationale dialog and the
     * permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheInfo;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * accentColor and dimColor start with the same literal and are replaced by applyToolbarColors,
     * which onCreate calls before any indicator is drawn.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private int dimColor = 0xdfffffff;
    private String statusText;
    private Toast toast = null;

    /**
     * The blinker toggles the current time label while playback is paused; blinkVisible is the
     * visibility the next tick applies.
     */
    private BlinkController blinker;
    private boolean blinkVisible = false;
    private Runnable progressUpdater;

    private final Handler handler = new Handler();

    /**
     * Row to start playing once both the playlist and the service are ready; read from the
     * launching intent only on a fresh start, and set back to -1 after use so it fires once.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources need the playlist manager to expand them; saved and restored
     * so a recreated screen keeps the same load path.
     */
    private boolean playlistExpandable;

    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver.getAccent, and the share
     * fallbacks later pass it to ThemeResolver.getLabel.
     */
    int defaultColor = -1;
    /**
     * The track info fields below are written by fillTrackInfo, shown by onPrepareDialog and
     * carried across recreation in the saved instance state.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog is up, and restored
     * as a parcelable so a recreated screen can restart the fetch.
     */
    AudioItem trackInfoItem;
    InfoFetchTask trackInfoTask;
    /**
     * Compared by isNewBadUrl to decide whether a live stream's status page is fetched; volatile,
     * so any thread reads the latest value written.
     */
    volatile String lastBadUrl;

    /**
     * Set once in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds the two service connections and both runnables once per instance, so the same
     * connection objects can later be passed to both bindService and unbindService.
     */
    public Audio74422() {

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and the service read through its reference;
                // the checks below allow for audioService still being null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                refreshPlaybackUi();

                // A service that is already paused on this playlist starts the time label blinking
                // straight away, matching what the Paused broadcast would do.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // If the service already holds a non-empty playlist that matches this one, the
                // screen adopts the service's instance so both share one current index and state;
                // if the service holds nothing or an empty list, it is given this playlist; a
                // non-matching service playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A requested track from the launching intent takes priority over the rotation
                    // case; both flags are cleared so the play happens once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        rotation = false;
                    } else if (rotation) {
                        playTrack(0);
                        rotation = false;
                    }
                }

                // The shuffle and repeat indicators are redrawn from the stored modes now that the
                // service is reachable.
                updateIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The current cache file is set before the load request, then a sync pass
                // reconciles the rows with the cache once the service is there.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestLoad("Audio74422_cache.dat");
                startCacheSyncTask();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                // Drops cached session data so nothing stale outlives the cache service.
                cacheInfo = null;
            }
        };

        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                // Each tick applies blinkVisible and then flips it; starting from false, the first
                // tick hides the label, the second shows it, and so on.
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 1000 ms while the service reports playing and stops
                // reposting once it does not, so no separate cancel is needed; the local named
                // duration holds the playback position.
                if (audioService != null) {
                    if (seekBar != null) {
                        int duration = audioService.getPosition();
                        // A position of -1 means none is known, and the label then shows "0:00".
                        if (duration != -1) {
                            seekBar.setProgress(duration);
                            setTimeCurrent(TimeFormatter.format(duration));
                        } else {
                            seekBar.setProgress(duration);
                            setTimeCurrent("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio74422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached depends only on the shared theme checker's
        // answer for "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the control views must exist before listeners are attached, the
        // recycler needs its layout manager before refreshList sets an adapter, and saved state
        // must be read before choosing how to load the playlist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio74422_activity_title);

        // With NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady later looks
        // the controls up by R.id.music_controls as a LinearLayout, which relies on
        // the layout's root carrying that id and type.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            // If inflation yields no view the stub is hidden so it takes no space.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up once and reused; updatePlayPauseButtons uses the same
        // lookup-if-null pattern.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The recycler is expected in the layout, as later calls use it without a null check;
        // fixed size lets it skip relayout when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still at its -1 sentinel.
        if (defaultColor == -1) {
            defaultColor = ThemeResolver.getAccent(this);
        }

        // True when a track info dialog was showing or a fetch was in progress before recreation;
        // the playlist load then uses a max age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back in the title slot at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Extras are read only on a fresh start, so a recreated screen does not replay the launch
        // request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        rotation = false;

        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from it and a plain one is built here; otherwise a request is already running and its
        // result arrives through PlaylistManagerReceiver.
        if (!Audio74422_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio74422_track_types,
                    R.array.Audio74422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a normal start calls loadPlaylist(86,400,000), while a restore with
                // a track info dialog open calls loadPlaylist(0).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_LOAD_VALID_DURATION : 0L);
            } else {
                // A plain playlist is built synchronously from the four parallel string arrays,
                // with shuffle and repeat modes taken from the stored preferences, and shown at
                // once through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio74422/playlist_414565_341420_74422";
                expander = expander.addTracks(
                        this,
                        R.array.Audio74422_track_files,
                        R.array.Audio74422_track_titles,
                        R.array.Audio74422_track_descriptions,
                        R.array.Audio74422_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes whether the
            // list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio74422_track_types,
                        R.array.Audio74422_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the running request is an expansion, the refresh spinner is shown, or marked
            // pending until the menu exists.
            if (Audio74422_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation(); // store orientation
        }
        // Passing -1 applies the theme's toolbar colors until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the refresh animation on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // Also clears the pending flag, so a later onCreateOptionsMenu does not restart the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgressWhenReady = false;
    }

    /**
     * Updates the UI of the buttons and title bar.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live values are shown only when the service holds this playlist; any other case
            // falls to the reset branch below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text is
                    // set, or it reads "no track"; playTrack clears trackTitleView to force this
                    // update while leaving other status text in place.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int duration = audioService.getPosition();
                    String timeStr;
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setTimeCurrent(timeStr);

                    // For example, a 3-minute track with a known duration shows its total time; -1
                    // shows "0:00".
                    duration = audioService.getDuration();
                    timeStr = duration != -1 ? TimeFormatter.format(duration)
                            : "0:00";
                    setTimeTotal(timeStr);

                    // Starts the self-reposting progress updater; the Playing broadcast calls this
                    // method as well.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each refresh; user drags seek the service only when
                // it holds this playlist, but always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound so any playing state drawn in them is refreshed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the current playlist in the background. When it is expanded the PlaylistManagerReceiver will refresh
     * the display.
     */
    private void expandPlaylist() {
        // The manager keeps the playlist statically: an empty one built from the same path and
        // stored modes is set as current before the service starts, and the receiver later reads
        // the expanded result back with getCurrentPlaylist.
        Intent i = new Intent("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio74422_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio74422/playlist_414565_341420_74422";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio74422_PlaylistManager.setCurrentPlaylist(expander.build());
        // The extras pass resource ids for the four parallel arrays, not their contents, plus the
        // file name, and ask for a save once expansion ends.
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio74422_track_files);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio74422_track_titles);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio74422_track_descriptions);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio74422_track_types);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74422_playlist.json");
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Plays the track that was selected in the list.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventPrefix = getEventPrefix();

            String category = getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int position) {
        // The playlist cursor moves even when no service is bound, so a later play starts from
        // this row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and the service
        // reference exists; the service gets this playlist and the track index travels in the
        // intent.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
            startService(i);
            // Clearing the cached title view lets refreshPlaybackUi replace the title with the new
            // track's name.
            trackTitleView = null;
            // If the connection has not come up, binding is requested and the UI refresh is left
            // to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        // Both the playlist and the cache service must exist; the task is kept in cacheSyncTask so
        // onStop can cancel it.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshList() {
        // A sync pass is started on each refresh so cache state matches the rows being shown.
        startCacheSyncTask();
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and afterwards only given the new playlist, keeping
        // the recycler's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio74422));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by savePreferences under "listIndex" in the
        // activity's own preferences, or row 0 if none was saved.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play only fires when the service is stopped, or paused on a different playlist; for
        // example, autoPlayTrack 3 with the service paused on this same playlist leaves playback
        // alone and only resets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (rotation) {
                boolean isSame = playlist.matches(audioService
                        .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                // With neither an auto-play request nor rotation, nothing more is done and the
                // rotation flag is left as is.
                return;
            }
            rotation = false;
        }
    }


    /**
     * customizing menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar or removed; the refresh item survives only when
        // needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (refreshInProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio items are checked from the stored modes each time the menu opens, so the menu
        // reflects indicator taps made since.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any other value check repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the toolbar colors once the swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int titleFontColor) {
        // -1 means no status color was supplied, and the control strip keeps its background.
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleFontColor);
    }

    private void applyToolbarColors(int fontColor) {
        // -1 takes the accent from the theme's toolbar style; any other value is the title font
        // color passed in.
        if (fontColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, theme));
            }
        } else {
            accentColor = fontColor;
        }

        // The dim color starts as the accent and, when a toolbar theme resolves, is blended from
        // that theme and the accent.
        dimColor = accentColor;

        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, theme), accentColor);
        }

        // Playback controls, title and time labels use the accent color; the shuffle and repeat
        // indicators use the dim color here, and updateShuffleIndicator and updateRepeatIndicator
        // recolor them by mode.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Checks whether we have the WRITE_SETTINGS permission in API Level 23+
     */
    private boolean canWriteSettings() {
        // Below API level 23 no separate grant exists, so writing settings is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(final int requestCode, final int requestIndex) {
        // The action and row are stored first so the dialog's buttons and onActivityResult can
        // resume or clear them.
        pendingRequestCode = requestCode;
        pendingRequestIndex = requestIndex;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both buttons, so the button id decides: OK opens the
                // app's write-settings screen, and anything else drops the pending action.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Callback from requesting the WRITE_SETTINGS permission in API Level 23+
     *
     * @param requestCode The request code passed to startActivityForResult.
     * @param resultCode  The result code returned by the child activity.
     * @param data        An Intent which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the grant is re-read with canWriteSettings, and only when both
        // pending values are set does the flow go on to the storage permission step.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                        ensureStoragePermissionAndSet(pendingRequestCode, pendingRequestIndex);
                    }
                } else { // the user refused to grant the permission
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled stays false for items not dealt with here, and those go to the superclass at the
        // end.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // Say what's playing, adding the track's link where it has one.
                String shareText = "";
                // A playing track gives the listening_to text with its title, followed after a
                // space by the URI when the item is remote; the "no track" placeholder title is
                // skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getCurrentTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += aItem.uri;
                    }
                } else {
                    // Nothing is playing so grab the current track from
                    // the track list, if there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // With nothing playing, the playlist's current row is described by
                        // buildNowPlayingText.
                        AudioItem aItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(aItem);
                    }
                }

                // If no text could be built, the fallback uses the label ThemeResolver returns for
                // defaultColor.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, defaultColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and player state before asking the manager to expand
                // the playlist again.
                savePreferences();
                expandPlaylist();
                String eventPrefix = getEventPrefix();

                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;

        }

        // Unhandled items return whatever the superclass decides; handled ones return true.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids encode the row, which onContextItemSelected
        // reads back; for example, long-pressing row 5 adds the ringtone entry as group 1, item 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // The track info entry, group 6, is only offered when the row has an item; otherwise
            // the header falls back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as checked by canSetRingtone.
            if (showRingtoneOption && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void ensureStoragePermissionAndSet(int requestCode, int requestIndex) {
        // Stored again so that the requestPermissions result and the rationale dialog see the same
        // pending action.
        pendingRequestCode = requestCode;
        pendingRequestIndex = requestIndex;

        boolean granted = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, the rationale dialog is shown when Android asks for it,
        // otherwise the permission is requested at once; either way the grant comes back to
        // onRequestPermissionsResult with the action code as request code.
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio74422.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);

                return;
            } else {
                ActivityCompat.requestPermissions(Audio74422.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // With permission already granted the action runs now; codes other than the three
            // ringtone ones do nothing, and the pending fields are cleared in all cases.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneOrSound(requestIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneOrSound(requestIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_REQUEST_CODE:
                    setRingtoneOrSound(requestIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button id;
        // dismissing by back or outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ringtones can only be set on devices that have a phone.
     */
    private boolean canSetRingtone() {
        // Starts true, so a missing telephony manager still allows setting a ringtone.
        boolean canSetRingtone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            canSetRingtone = false;
        }

        return canSetRingtone;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position given when the menu was built; -1 leaves the item to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            // Groups that reach break instead of returning fall through to the return true after
            // the switch; only unknown groups go to the superclass.
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the sound only after the settings write grant and then the
                // storage permission; each step can pause the flow for the user.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(NOTIFICATION_REQUEST_CODE, position);
                        } else {
                            requestSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionAndSet(ALARM_REQUEST_CODE, position);
                        } else {
                            requestSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        // Shares the chosen row's description, falling back to the generic label
                        // text, and reports a missing playlist or item with a toast.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem aItem = playlist.getItem(position);
                            if (aItem != null) {
                                String shareText = buildNowPlayingText(aItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.getLabel(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            aItem.type.isLiveStream();
                            trackInfoItem = aItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        // Downloads the track and then plays it; live streams and non-downloadable
                        // items are skipped.
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // Play from download.
                            Intent i;
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since PendingIntents that differ only in
                            // extras are treated as the same.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String track = aItem.title;

                            // Play downloaded track when it is available.
                            i = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent names the row, the playlist id, the manager's action
                            // prefix and the title, so the service can play the track once the
                            // download completes.
                            i.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
                            i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio74422_PlaylistManager.getActionPrefix());
                            if (track != null && !track.isEmpty()) {
                                i.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", track);
                            }

                            // The service also gets a PendingIntent that reloads the saved
                            // playlist file, with its own fresh request code.
                            Intent loadIntent = Audio74422_PlaylistManager.createLoadIntent(this,
                                    "Audio74422_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);

                            i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    i, 0);
                            if (pi != null) {
                                // A bound cache service starts the download directly with the play
                                // intent; otherwise a DOWNLOAD intent with autoplay on carries the
                                // same PendingIntent to the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(aItem.uri, false, true, pi);
                                } else {
                                    i = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI",
                                            aItem.uri);
                                    i.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT",
                                            pi);
                                    startService(i);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            String eventPrefix = getEventPrefix();
                            String category = getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {

                            // Downloads without playing, by direct call when the cache service is
                            // bound or by a DOWNLOAD intent with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(aItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI",
                                        aItem.uri);
                                i.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                startService(i);
                            }

                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            audioCacheService.cancelDownload(aItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15: {
                    // Both groups simply play the chosen row.
                    playTrack(position);
                    String eventPrefix = getEventPrefix();
                    String category = getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                    // Pausing and stopping only act when the service holds this playlist and the
                    // row is its current one.
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.matches(audioService
                                .getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSame = playlist.matches(audioService
                                .getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // Resets a track to its start: the playing current row is also seeked to
                        // 0, and the cache's saved progress for the row is set to 0 when the cache
                        // service is bound.
                        boolean starting = false;
                        boolean isSame = playlist.matches(audioService
                                .getPlaylist());
                        if (isSame && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            starting = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            starting = true;
                        }

                        if (starting) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            // Deletes the cached file by direct call when the cache service is
                            // bound, otherwise through a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(aItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI",
                                        aItem.uri);
                                startService(i);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The text is built as the title, then artist, album and year in brackets where present, then
     * the URI for remote items. For example, title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)". With no title, the URI is used alone. The result is passed through the
     * listening_to string; an empty track text gives an empty string.
     */
    private String buildNowPlayingText(AudioItem aItem) {
        // An empty result means neither a title nor a URI was found.
        String track = "";
        if (aItem != null) {
            String title = aItem.title;
            if (title != null && title.length() > 0) {
                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                track = title;

                // For example, album "B" and year "2001" with no artist give "Song (B, 2001)"; an
                // artist alone gives "Song (A)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }

                // Remote items then get their URI after a space, for example "Song (A) " followed
                // by the URI.
                if (aItem.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += aItem.uri;
                }
            } else {
                String source = aItem.uri;
                if (source != null && source.length() > 0) {
                    track = aItem.uri;
                }
            }
        }

        return track.length() == 0 ? "" : getString(R.string.listening_to, track);
    }


    @Override
    protected void onDestroy() {
        // The running fetch is cancelled with interruption so it does not report into a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, and onCreate treats its presence as a
        // pending info request.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // none is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The result is matched by the action code used as request code; an empty grant array, as
        // from an interrupted request, counts as a denial.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced: an EXPANDED status triggers a fresh expansion,
        // a SAVED one reloads the file with a one-day max age, and other statuses leave the list
        // as is.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio74422_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_LOAD_VALID_DURATION);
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
        // Stays true until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together and only when no binding exists or is pending; onStop
        // unbinds both together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Shows the idle state until the service connection arrives and refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio74422_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together, since onStart binds them together.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinking();
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears the pending spinner flag.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections shows its heading, divider and text when its field is
        // non-empty and hides all three when it is empty or null; the title alone falls back to a
        // fixed string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description's layout, since scrolling before layout would have nothing
                        // to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For live streams, the stream status page is fetched only when this URI differs from
            // lastBadUrl; otherwise an empty result is shown straight away. Assets are read
            // through a file descriptor, and any other item is fetched by URL. Every path stores
            // the running task in trackInfoTask so cancelling the progress dialog can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the stream status page if it already failed for this stream.
                    if (isNewBadUrl(item.uri)) {
                        // A fresh URI gets its stream status page fetched; a URI equal to
                        // lastBadUrl shows the dialog with empty metadata.
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new ItemLookupCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback listener = new Audio74422TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    // openFd throws IOException when the asset is missing or stored compressed;
                    // the dialog then shows with null metadata.
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        // The asset path is assetFolder + "/" + uri, or the bare uri when the
                        // folder is null or empty. For example, folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String path = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The dialog is shown from a posted runnable, after the current dialog
                        // preparation has finished.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by URI through a FileInfoTask.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // There is no item to fetch, for example after a restore without one, so the progress
            // dialog is removed on the next loop pass, with a toast that there is no track info.
            if (handler != null) {
                handler.post(new TrackInfoFailureRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info view is inflated once per dialog creation and kept in trackInfoView; OK or
        // cancel clears showingTrackInfo so the dialog is not reopened after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request creates a
                // fresh one; with no task running, the dialog is only dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    private void savePreferences() {
        // The first fully visible row is saved; -1, returned when no row is fully visible, becomes
        // 0.
        if (layoutManager != null) {
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current row are saved only when a playlist exists; commit
                    // writes them synchronously.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a playlist that matches this screen's playlist.
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
        // A null or empty path is false; otherwise the cache service maps the name to a path and
        // the file must exist.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it is saved and restored with the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time label has been found; after stopping, the label is made visible
        // again because the blinker may have left it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so returning to the list restores it.
        savePreferences();
        retainingInstance = false;
    }

    private String getRingtoneTypeLabel(int type) {
        int messageId;

        // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(messageId);
    }

    private void setRingtoneOrSound(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();

        // Checks run in order: external storage mounted, a playlist exists, the row is valid, the
        // item is not a live stream, and a ringtone needs a phone radio; each failure shows a
        // toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem aItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (aItem != null) {
                if (aItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work is handed to SetRingtoneService with the item, the playlist folder and
                // the sound type; its results come back as local broadcasts.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", aItem);
                i.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Choosing SHUFFLE reorders this playlist at once, so playback order is random from the
        // start.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();// So this is random from the start.
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode; it is reshuffled only when its order differs
        // from this playlist's or no playlist exists, so one shared instance is not shuffled
        // twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back; the toast
        // appears only when a message is given, as from the indicator button.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to both the service and this playlist, then is stored under REPEAT_MODE
        // for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout slot onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Receives the results of loading, saving and expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The same check runs before the playlist is replaced: it is true only when the
            // service exists and holds no playlist or one matching the old playlist, so same also
            // implies audioService is non-null.
            if ("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    same = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot and takes the stored
                // repeat and shuffle modes before being synced, shown and saved.
                Playlist newPlaylist = Audio74422_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // A service already on this screen's playlist is moved onto the new instance.
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            } else if ("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expansion result is handled like a load, without the save, since
                // expandPlaylist asked the manager to save after expanding; the spinner stops
                // either way.
                boolean same = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio74422_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            } else if ("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must be a PlaylistStatus constant, since valueOf throws
                // otherwise; only an expansion error stops the spinner.
                String statusText = intent
                        .getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is a different instance and does not match the new one is left
        // untouched, and the method returns before handing over the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while the new playlist holds the item being
                    // played there. If it is -1 or points elsewhere, the playing item is looked up
                    // in the new playlist, first by equality and then by URI. For example, if a
                    // reload moved the playing track from row 4 to row 2, the lookup finds 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, and the service is then
                // switched to it with a start index of 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startRefreshAnimation() {
        // With no refresh item yet, the request is recorded in refreshInProgressWhenReady and
        // onCreateOptionsMenu starts the spinner later.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgressWhenReady = pending;
    }

    private void loadPlaylist(long duration) {
        // The manager loads the saved playlist file, and duration is passed on as the file's max
        // age in milliseconds.
        Intent i = new Intent("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.action.LOAD",
                null, this, Audio74422_PlaylistManager.class);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74422_playlist.json");
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(i);
    }

    /**
     * Updates the UI of the buttons depending on the state of the player.
     *
     * @param isPlaying true if playing, otherwise paused
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this playlist; every
        // other case shows the play button.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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

    private void updateIndicators() {
        // Both indicators follow the stored modes, not the playlist's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            // SEQUENTIAL and unknown modes draw the shuffle icon in the dim color; SHUFFLE keeps
            // the current icon and uses the accent color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the same icon as OFF but
            // in the accent color.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the SAVE request starts, as
        // the request carries only the file name.
        Intent i = new Intent("com.mivorio.dev341420.app417183.Audio74422.PlaylistManager.action.SAVE",
                null, this, Audio74422_PlaylistManager.class);
        i.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74422_playlist.json");
        Audio74422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is read, with OFF as the default; valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : audioService != null
                    ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
        // key.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null
                    ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void fillTrackInfo(AudioItem track, AudioResult meta) {
        String title, album, artist, year, description, shoutcast;
        // Real stream metadata extends the title and fills the stream status block, while an empty
        // or null result keeps only the item's title and description; album, artist and year stay
        // empty either way, so those dialog sections are hidden.
        if (meta != null && meta != AudioResult.empty()) {
            String separator = System.getProperty("line.separator");
            // For example, title "Radio" with song title "Tune" becomes "Radio", two line
            // separators, then "Tune".
            title = meta.getSongTitle().length() > 0
                    ? track.title + separator + separator + meta.getSongTitle() : track.title;
            // A non-zero status reads as online; listener counts, peak, maximum and bitrate follow
            // on separate lines.
            shoutcast = (meta.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + separator;
            shoutcast += getString(R.string.metadata_current_listeners, meta.currentListeners,
                    meta.uniqueListeners) + separator;
            shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners) + separator;
            shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners) + separator;
            shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
            album = "";
            artist = "";
            year = "";
            description = track.description;
        } else {
            title = track.title;
            album = "";
            artist = "";
            year = "";
            shoutcast = "";
            description = track.description;
        }
        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    void showTrackInfo(final AudioItem track, final AudioResult meta) {
        // The fetch is marked finished at once, and the dialog swap happens on the handler's
        // thread, as fetch callbacks may arrive elsewhere.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, and the scroll
                    // offset is reset so a new dialog opens at its top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(track.uri);
                }
            });
        }
    }

    private boolean isNewBadUrl(String url) {
        // A null URL is never new; for example, with lastBadUrl "a", "b" is new and "a" is not.
        return url != null && !url.equals(lastBadUrl);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrentPlaylist();
            if (!playingCurrent) {
                return;
            }

            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, as valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // Stopped clears the title unless it already reads "no track".
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are rebound after every state change.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent
                        .getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" text.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // The newTitle is probably just the last track played which we don't want.
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String status = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished cache load triggers a fresh sync pass so rows show their cached state.
            startCacheSyncTask();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk
     * and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSyncTask before execute; the background pass reads the activity's
         * fields through this reference.
         */
        Audio74422 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The reconciliation returns true when any cache state was changed, and onPostExecute
            // then rebinds the rows.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = BackgroundSettings.isStorageAvailable();
                boolean downloadAllowed = BackgroundSettings.isAutoDownloadEnabled();
                // With a service, each row also gets its playing state; without one only pinning
                // is reconciled.
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean isSame = currentPlaylist.matches(service.getPlaylist());
                    // When the service holds another playlist, isCurrent is computed against an
                    // empty item.
                    AudioItem current = isSame ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item loses its pin when storage is unavailable or its
                                // file is gone; an unpinned DOWNLOADED item is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream; a row marked
                                // PLAYING or STREAMING that is not the current one becomes
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when neither.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState playerStatus;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // For example, a DOWNLOADED row whose file exists is pinned and marks a
                    // change; on the next pass it is pinned with its file present and is skipped.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is a Boolean, as onPostExecute expects.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are rebound only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // This named file holds the shuffle and repeat modes, kept apart from the activity's own
        // preferences file that holds the scroll position and player state.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", MODE_PRIVATE);
        return sp;
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so rapid taps replace its text rather than queue separate
            // messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and asks for its current row, or row 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    i.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(i);
                    String eventPrefix = getEventPrefix();

                    String category = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // only move this playlist's cursor and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles the stored mode: from SEQUENTIAL it turns shuffle on
                // and says so, from any other mode it turns shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                applyShuffleMode(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                        getString(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Marks the track info fetch as finished, as showTrackInfo does. */
    void checkCachedLogos() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new track info dialog opens at its top. */
    void updateMenuStatus() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do here: onPrepareDialog fills dialog 2's views from the track info fields. */
    void getTrackLinkLogo() {
    }
}
