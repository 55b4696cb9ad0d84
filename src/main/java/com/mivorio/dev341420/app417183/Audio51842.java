/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls and a seek bar, and
 * drives playback and caching through a bound AudioService and AudioCacheService. In onCreate the
 * playlist is either built directly from resource arrays or requested from a playlist manager
 * service, whose answers arrive as local broadcasts that replace the playlist field. onStart binds
 * both services and registers four local receivers, and onStop undoes all of it, so service-driven
 * UI updates happen only between those two calls. Shuffle and repeat modes live in a private
 * SharedPreferences file and are pushed to both the page's playlist and the service's playlist. A
 * per-row context menu offers track info, which is fetched in the background and shown in dialog 3
 * and then dialog 2, as well as setting a phone sound after permission checks, sharing, and cache
 * actions.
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

/**
 * Serves as the click listener for every control button and as the adapter's row-click and
 * row-context-menu listener. Subclasses change the resources, playlist manager and info callbacks
 * through the protected getters at the end of the class.
 */
public class Audio51842 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound turns true only in playbackConnection.onServiceConnected. bindPending is set as
     * soon as bindService is called. Together they stop onStart from binding twice and tell onStop
     * whether an unbind is due, even while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private Toast toast = null;
    private AudioCache cache;
    /**
     * Text and state of the track-info dialog (id 2). showTrackInfo writes these fields,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled
     * after recreation. onPrepareDialog hides any section whose string is null or empty.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private static boolean debugEnabled = true;
    /**
     * isNewBadUrl compares against this value. A live-stream item whose URI equals it gets the
     * title-only dialog instead of a metadata fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * ends or is cancelled, and saved as a Parcelable so a recreated page can see that a fetch was
     * under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. onDestroy cancels it, and so does the progress dialog's cancel
     * listener.
     */
    InfoFetchTask infoTask;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resources. It decides whether onStop saves the list, whether onRestart reloads
     * it and whether the refresh menu item exists.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and bindPlaybackUi can tell whether a real title is showing.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * The pending sound request (1 ringtone, 2 notification, 3 alarm) and the row it applies to.
     * They are kept while a permission dialog or the settings screen is open, and -1 in either
     * field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Icon and text colours for the controls. applyToolbarColor recomputes both. themeColor marks
     * active shuffle or repeat, while tintColor is used for the inactive look of those two
     * indicators.
     */
    private int tintColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentView;
    private TextView totalView;
    /**
     * Set when the refresh spinner was requested before refreshItem existed. onCreateOptionsMenu
     * starts the spinner once the menu is built.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item in the menu. It is set from playlistExpandable, so only lists
     * managed by the playlist service can be refreshed.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * These flags gate both the matching context-menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * -1 means not yet resolved. onCreate fills it from the theme accent, and the share fallback
     * text passes it to ThemeResolver.getLabel.
     */
    int defaultColor = -1;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * A request to play track 0 once both the playlist and the service are ready. refreshList and
     * playbackConnection consume it.
     */
    private boolean pendingAutoPlay;
    private boolean showShareAction = true;

    /**
     * A background pass over the playlist that brings each track's cache entry into line with the
     * files on disk and with the player's live state. If anything changed, it redraws the list.
     * The activity field must be set before execute, as startCacheSyncTask does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Assigned by startCacheSyncTask before execute. Every step of doInBackground and
         * onPostExecute reads through it.
         */
        Audio51842 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes the task result. True means at least one cache entry was changed and the
            // rows need redrawing.
            boolean modifiedCache = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = BackgroundSettings.isCacheEnabled();
                boolean bAutoCache = BackgroundSettings.isAutoDownloadEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // Rows are compared with the service's current item only when the service
                    // holds this same playlist. Otherwise the comparison is against
                    // AudioItem.empty(), so no row counts as the current track.
                    boolean bPlaylistPlaying = playlist.matches(playerService.getPlaylist());
                    AudioItem nowPlaying = bPlaylistPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    modifiedCache = false;
                    // isCancelled is checked on every step, so a cancel from startCacheSyncTask or
                    // onStop ends the loop at the next row.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(nowPlaying);
                            // Only entries the cache service reports as ready are reconciled
                            // against the disk. The player-state update further down runs for the
                            // current track either way.
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry loses its pin when caching is disabled or its
                                // file no longer exists.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        modifiedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedCache = true;
                                }
                                // When auto-download is on, a QUEUED entry starts downloading,
                                // unless its item is not downloadable or is a live stream. A
                                // PLAYING or STREAMING mark on any row other than the one the
                                // service is playing from this list becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (bAutoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!bPlaylistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modifiedCache = true;
                                }
                            }
                            // The service's current track takes its mark from the live player.
                            // Example: the service streams row 2 of this list, so row 2 becomes
                            // STREAMING, and a leftover PLAYING mark on row 4 was already turned
                            // into STOPPED above. A paused player gives PAUSED, and a stopped one
                            // leaves the mark as it is.
                            if (bPlaylistPlaying && isCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modifiedCache = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service bound, only the pin and NONE reconciliation runs.
                    // Each continue skips a row that needs no change, so modifiedCache is set only
                    // for rows that were touched.
                    int trackCount = playlist.size();
                    modifiedCache = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modifiedCache = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Wrapped as a Boolean for onPostExecute, which decides from it whether to redraw the
            // rows.
            return Boolean.valueOf(modifiedCache);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread. A cancelled pass or an unchanged cache leaves the list as it
            // is.
            if (!isCancelled() && result.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // Returns false for a null or empty name or when the cache service is not bound. Otherwise
        // it checks that the file exists at the path the cache service builds for that name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist. maxAge is passed
        // through as the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", (Uri) null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved, and onCreate then forces a fresh playlist load with max
        // age 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // These flags are restored in onCreate, not in onRestoreInstanceState, which only calls
        // super.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int primaryTextColor) {
        // -1 means no title colour was found, so the music_controls background is left untouched.
        // The text colour then goes through applyToolbarColor, which treats -1 as "use the toolbar
        // theme".
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getActivityTitleResource());
        // The controls live in a ViewStub. With the inflated id set to View.NO_ID, the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                // A failed inflation is gone and takes up no space.
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayButtons toggles their
        // visibility. The other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in many handlers, so the layout must
        // provide R.id.recycler.
        this.recycler = findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The accent colour is resolved once and kept across later onCreate calls on the same
        // instance.
        if (this.defaultColor == -1) {
            this.defaultColor = ThemeResolver.getAccent(this);
        }
        boolean playlistExists = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item sets playlistExists, which forces the playlist load below to use
            // max age 0.
            if (this.pendingTrackItem != null) {
                playlistExists = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The intent extras are read only on a fresh start. AutoPlayTrack is a row index that
        // refreshList or playbackConnection plays once both the playlist and the service are
        // present, and -1 means no auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // Whether the list is expandable is derived from the track type and file resource arrays.
        // An expandable list is loaded through the manager and gets the refresh item.
        if (!isPlaylistLoading()) {
            this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Example: on a fresh start the manager may reuse a saved list up to age 86400000.
                // After recreation with the info dialog open or a fetch pending, the age is 0.
                long age = 86400000;
                if (this.showingTrackInfo || playlistExists) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // A fixed list is built in place from the resource arrays with the stored shuffle
                // and repeat modes. refreshList then creates the adapter straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = getPlaylistPath();
                expander = expander.addTracks(this, getTrackFilesArray(), getTrackTitlesArray(), getTrackDescriptionsArray(), getTrackTypesArray());
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after recreation. On a fresh start the flags
            // are recomputed, and the spinner is shown if the manager is expanding. The result
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
                this.refreshNeeded = this.playlistExpandable;
            }
            if (isPlaylistExpanding()) {
                startProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The current display rotation is recorded in displayRotation.
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colours from the toolbar theme until the swatch
        // callback supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content-area ad into contentAdLayout again once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the service reference. The bindings themselves
        // were already released in onStop.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Persists the scroll position, player state and current track through savePreferences.
        // refreshList reads listIndex back to restore the scroll.
        super.onPause();
        savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and the service's playlist
        // matches it. The controls, receivers and seek bar use this to decide whether to talk to
        // the service or only change the local list.
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        // Binds both services in one step, guarded by the two flags. Each receiver is registered
        // only while its field is null, so a second onStart without an onStop does not register it
        // twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", (Uri) null, this, AudioService.class);
            // BIND_AUTO_CREATE starts the service if needed. The START action intent is only used
            // to identify the binding here.
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE: binding creates the service if it is not running.
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process reach them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager's action names are built from its prefix, so a subclass with
            // its own manager receives only that manager's broadcasts.
            IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            // A LOADED broadcast from the cache service triggers a new CacheSyncTask pass.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // Shows the current playback state if the service is already connected, or the disabled
        // "no track" state if it is not.
        bindPlaybackUi();
    }

    private static String getEventAction() {
        // Lower-casing "Audio" and appending "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ThemeChecker with the key "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getActivityTitleResource());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStop() {
        // The order is: save an expandable list unless the manager is already saving, cancel the
        // sync pass, unbind both services, unregister all four receivers, drop cached views, and
        // remove the spinner.
        super.onStop();
        if (this.playlistExpandable && !isPlaylistSaving()) {
            savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that is still pending also counts, so a connection requested but not yet
        // established is still released.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.playbackConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cleared so bindPlaybackUi and setTrackTitle look the views up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View v) {
        final Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands the page's playlist to the service and sends the play action for the
                // playlist's current index, or 0 without a playlist. Nothing happens while the
                // service is not bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                // Pause and stop only forward the service's own action, and only while the service
                // is bound.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // If the service is playing this list, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows are redrawn to show
                // the new position. Without a playlist a toast reports the error.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Mirrors the previous-track logic: the service advances when it plays this list.
                // Otherwise the local list advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode comes from the preferences and is flipped to the other value.
                // setShuffleMode stores it and shows the toast.
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between sequential and shuffle only
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: two taps
                // starting from OFF leave ALL_TRACKS stored and show the "repeating all songs"
                // toast.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position >= 0) {
            playTrack(position);
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Unless showShareAction is false, share is promoted to an always-shown toolbar action
        // with its own icon. Otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is started now that refreshItem is set.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;
        // Checks the submenu entry that matches the stored mode. The repeat switch's default
        // branch covers OFF.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (!(shuffleModeItem == null || (subMenu = shuffleModeItem.getSubMenu()) == null)) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                menuItem = subMenu.findItem(R.id.shuffle_mode_off);
            } else {
                menuItem = subMenu.findItem(R.id.shuffle_mode_on);
            }
            MenuItem shuffleItem = menuItem;
            if (shuffleItem != null) {
                shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                MenuItem repeatItem = menuItem;
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // The goto_current_track entry only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position first, then asks the manager to expand the list again from
            // resources, with the spinner running.
            savePreferences();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            // Each repeat submenu entry needs a playlist. Without one the item is not handled here
            // and goes to super.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Example: the service is playing a remote item titled T. The message is then
            // listening_to(T), a space and the URI. A title equal to the "no track" text is
            // skipped. Without a service track, the playlist's current item is described through
            // getNowPlayingText.
            String message = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String caption = this.audioService.getCurrentTitle();
                if (caption != null && caption.length() > 0 && !caption.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, new Object[]{caption});
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                message = getNowPlayingText(this.playlist.getCurrentItem());
            }
            // If nothing could be described, the text names the label ThemeResolver returns for
            // defaultColor.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, new Object[]{ThemeResolver.getLabel(this, this.defaultColor)});
            }
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", message);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            // Stop is sent only while the service is bound, but the menu item counts as handled
            // either way.
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void expandPlaylist() {
        // Publishes a freshly built empty-config playlist, with path, modes and owner class, as
        // the manager's last playlist. It then sends EXPAND with the resource array ids and asks
        // for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", (Uri) null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = getPlaylistPath();
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", getTrackFilesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        // A running pass is cancelled and replaced. A cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so only the newest pass redraws the list.
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    private void refreshList() {
        // A sync pass is started first. The adapter is created on the first call and only given
        // the new playlist on later calls, which keeps the RecyclerView's adapter instance.
        startCacheSyncTask();
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, getRowLayout()));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The scroll position saved by savePreferences is restored, defaulting to row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // Auto-play runs only when the service is stopped, or is paused on some other
                // list. Example: with AutoPlayTrack 3 and a stopped service, row 3 plays and
                // autoPlayTrack resets to -1. A request is consumed even when the service is busy,
                // so it does not fire later.
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Without a pending request there is nothing else to do, and pendingAutoPlay
                    // is left unchanged.
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid row. Each entry uses the row position as its item id
        // and the action as its group id, which onContextItemSelected decodes. Group 6 is track
        // info, 1 to 3 are the phone sounds and 4 is share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioTrack = this.playlist.getItem(position);
            if (audioTrack != null) {
                int trackInfoTitleId = R.string.audio_context_menu_track_info;
                menu.setHeaderTitle(audioTrack.title);
                menu.add(6, position, 0, trackInfoTitleId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry appears only on devices that hasPhone reports as having a phone.
            if (this.allowRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index and the group id carries the action. An id of -1 goes
        // straight to super.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                switch (groupId) {
                    // For each phone sound, WRITE_SETTINGS is checked first. If it is missing,
                    // requestWriteSettings stores the request and shows the settings prompt.
                    // Otherwise setAsSound runs, which also checks storage permission.
                    case 1:
                        if (!this.allowRingtone) {
                            break;
                        } else if (!canWriteSettings()) {
                            requestWriteSettings(1, index);
                            return true;
                        } else {
                            setAsSound(1, index);
                            return true;
                        }
                    case 2:
                        if (!this.allowNotification) {
                            break;
                        } else if (!canWriteSettings()) {
                            requestWriteSettings(2, index);
                            return true;
                        } else {
                            setAsSound(2, index);
                            return true;
                        }
                    case 3:
                        if (!this.allowAlarm) {
                            break;
                        } else if (!canWriteSettings()) {
                            requestWriteSettings(3, index);
                            return true;
                        } else {
                            setAsSound(3, index);
                            return true;
                        }
                    case 4:
                        // Shares getNowPlayingText for this row, or the label fallback when that
                        // text is empty. A missing item or playlist shows a toast, and the item
                        // then falls through to return true at the end.
                        if (this.allowShare) {
                            if (this.playlist != null) {
                                AudioItem audioTrack = this.playlist.getItem(index);
                                if (audioTrack != null) {
                                    String message = getNowPlayingText(audioTrack);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, new Object[]{ThemeResolver.getLabel(this, this.defaultColor)});
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", message);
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
                    case 11:
                        // Builds a PendingIntent that plays this row through AudioService,
                        // carrying the playlist id, the manager prefix, the title and a pending
                        // load intent for this list. It hands this to the cache service to fire
                        // after the download. Fresh IdGenerator request codes keep the two
                        // PendingIntents distinct.
                        if (this.playlist != null) {
                            AudioItem audioTrack = this.playlist.getItem(index);
                            if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioTrack.title;
                                Intent playIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                                }
                                Intent playlistIntent = buildLoadIntent(getPlaylistFileName());
                                playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioTrack.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioTrack.uri);
                                    intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // Downloads the row without auto-play, either through the bound cache
                        // service or through a DOWNLOAD intent with AUTOPLAY false.
                        if (this.playlist != null) {
                            AudioItem audioTrack = this.playlist.getItem(index);
                            if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioTrack.uri);
                                    return true;
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioTrack.uri);
                                    downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service. Without it the item
                        // falls through to return true with no effect.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioTrack = this.playlist.getItem(index);
                            if (audioTrack != null) {
                                this.audioCacheService.cancelDownload(audioTrack.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the selected row.
                        playTrack(index);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only when this row is the service's current track in
                        // this same list. Auto-play is turned off first.
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(audioIntent);
                            return true;
                        }
                        break;
                    case 18:
                        // Resets the row's saved position to 0. For the track now playing from
                        // this list, the player also seeks to 0.
                        if (this.audioService != null && this.playlist != null) {
                            boolean modified = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                // This item is the one currently playing
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                                }
                                modified = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the row's cached file, through the bound service or through a
                        // DELETE intent when the service is not bound.
                        if (this.playlist != null) {
                            AudioItem audioTrack = this.playlist.getItem(index);
                            if (audioTrack != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioTrack.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioTrack.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Track info: the item is remembered in pendingTrackItem and progress dialog 3 is
                // shown. Its onPrepareDialog then starts the fetch.
                AudioItem audioTrack = this.playlist.getItem(index);
                if (audioTrack != null) {
                    audioTrack.type.isLiveStream();
                    this.pendingTrackItem = audioTrack;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted, the stored sound request resumes. Otherwise it is discarded.
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    setAsSound(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the page refreshes its ads and resumes from the manager's last
        // status. EXPANDED expands again, and SAVED reloads with max age 86400000. Any other
        // status leaves the list as it is.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = readPlaylistStatus();
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request codes setAsSound passed to requestPermissions, mapped to
        // the matching RingtoneManager type. The pending request is cleared after any result,
        // whether granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    private void bindPlaybackUi() {
        // Enables the seek bar only while the service plays this page's list. It then fills the
        // maximum, position, times and title, and attaches the seek listener. Otherwise it resets
        // every control to the "no track" state.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean bEnable = false;
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                bEnable = true;
            }
            if (bEnable) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the current one only when no real title is
                    // showing: statusText is null, equals the "no track" text, or the title view
                    // is not cached.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int seekPosition = this.audioService.getPosition();
                    // A position of -1 from the service means unknown, so the bar and label show
                    // 0.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalSeconds = this.audioService.getDuration();
                    if (totalSeconds != -1) {
                        setTotalTime(TimeFormatter.format(totalSeconds));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // seekUpdater then reposts itself every 1000 ms for as long as the service
                        // keeps playing.
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from code also reach this listener with fromUser
                        // false. Only drags by the user seek.
                        if (fromUser) {
                            Audio51842 audio51842 = Audio51842.this;
                            if (audio51842.audioService != null) {
                                // The player seeks only while this list is the one playing, but
                                // the time label follows the thumb either way.
                                if (audio51842.isPlayingCurrentPlaylist()) {
                                    audio51842.audioService.seekTo(progress);
                                }
                                audio51842.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // Not playing this list: the bar is disabled, the times and title are reset, any blink
            // is stopped and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this list. Example: a playing broadcast about another list still shows
        // play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and cached. A missing view is skipped silently.
        if (this.currentView == null) {
            this.currentView = findViewById(R.id.time_current);
        }
        if (this.currentView != null) {
            this.currentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalView == null) {
            this.totalView = findViewById(R.id.time_total);
        }
        if (this.totalView != null) {
            this.totalView.setText(time);
        }
    }

    private void playTrack(int index) {
        // The local current index moves even when nothing can be played.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioTrack = null;
        // The item comes from the adapter at the same index. Without an adapter item or a bound
        // service, no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (adapter != null) {
            audioTrack = (AudioItem) adapter.getItem(index);
        }
        if (audioTrack != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            // The service adopts this playlist, and the play action names the row through the
            // TRACK_INDEX extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            this.titleView = null;
            // If the service is not bound yet, it is bound with the same intent and the UI refresh
            // waits for onServiceConnected. Otherwise it runs now.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlaybackUi();
        }
    }

    void showTrackInfo(AudioItem item, AudioResult result) {
        // Called by the fetch callbacks when a fetch ends. It clears the fetch state at once, then
        // on the UI handler closes progress dialog 3, builds the texts and opens dialog 2.
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            final AudioItem fitem = item;
            final AudioResult fresult = result;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio51842.this.removeDialog(3);
                    String title;
                    // AudioResult.empty() marks that no result came back. In that case only the
                    // item title and description are shown, and the stream section stays blank.
                    if (fresult != null && fresult != AudioResult.empty()) {
                        String system = System.getProperty("line.separator");
                        Audio51842 audio51842 = Audio51842.this;
                        // Example: item title A and stream song title B give A, two line
                        // separators, then B. An empty song title leaves A alone.
                        if (fresult.getSongTitle().length() > 0) {
                            title = fitem.title + system + system + fresult.getSongTitle();
                        } else {
                            title = fitem.title;
                        }
                        audio51842.trackInfoTitle = title;
                        // The stream section is five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        Audio51842.this.trackInfoShoutcast = Audio51842.this.getString(fresult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + system + Audio51842.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(fresult.currentListeners), Integer.valueOf(fresult.uniqueListeners)}) + system + Audio51842.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(fresult.peakListeners)}) + system + Audio51842.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(fresult.maxListeners)}) + system + Audio51842.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(fresult.bitrate)});
                    } else {
                        Audio51842.this.trackInfoTitle = fitem.title;
                        Audio51842.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // rather than showing a previous track's values.
                    Audio51842.this.trackInfoArtist = "";
                    Audio51842.this.trackInfoAlbum = "";
                    Audio51842.this.trackInfoYear = "";
                    Audio51842.this.trackInfoDescription = fitem.description;
                    // The scroll offset is reset to 0, so a new info dialog opens at the top.
                    Audio51842.this.trackInfoScrollY = 0;
                    Audio51842.this.showingTrackInfo = true;
                    Audio51842.this.showDialog(2);
                    Audio51842.this.isNewBadUrl(fitem.uri);
                }
            });
        }
    }

    private boolean hasPhone() {
        // Looks up the telephony service by its name "phone".
        TelephonyManager tele = (TelephonyManager) getSystemService("phone");
        // No TelephonyManager counts as having a phone. PHONE_TYPE_NONE means there is no radio.
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 wraps the inflated trackInfoView, which is kept in a field so onPrepareDialog
        // and onSaveInstanceState can reach its views. OK or cancel clears showingTrackInfo, so a
        // closed dialog is not restored.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio51842.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio51842.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running fetch,
            // forgets the item and removes the dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio51842.this.infoTask != null) {
                            Audio51842.this.infoTask.cancel(true);
                            Audio51842.this.infoTask = null;
                            Audio51842.this.pendingTrackItem = null;
                            Audio51842.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final ScrollView sv;
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each of the
        // five sections shows its heading, divider and text together, or hides all three when its
        // string is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    int noTitleId = R.string.track_has_no_title;
                    // A null or empty title shows the "track has no title" text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(noTitleId));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog has laid out its text. This happens only in the branch
                        // where the description is shown.
                        sv = this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio51842.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // Dialog 3 starts the fetch that matches the item's kind: StreamInfoTask for live
            // streams, AssetMetadataTask for assets and FileInfoTask otherwise. Each is stored in
            // infoTask so cancelling the dialog can stop it.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For live streams, metadata is fetched only when the URI differs from
                // lastBadUrl. A matching URI gets the title-only dialog straight away.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        // The callback comes from the overridable createItemCallback, so a
                        // subclass can handle stream results differently.
                        StreamInfoTask streamTask = new StreamInfoTask(createItemCallback(item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose URI equals lastBadUrl goes straight to the title-only
                    // dialog through AudioResult.empty().
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback callback = createTrackInfoCallback(item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // The asset path is the playlist folder joined to the item URI. Example:
                        // folder a and URI b.mp3 give a/b.mp3. A null or empty folder uses the URI
                        // alone.
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        if (!(assetFolder == null || "".equals(assetFolder))) {
                            assetName = assetFolder + "/" + assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(createNoInfoRunnable(item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(callback);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the error runnable is posted.
            if (this.handler != null) {
                this.handler.post(createErrorRunnable());
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later checks
        // still see the text.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void resetBlink() {
        // Stops the blinker and forces the time label visible, since a blink can leave it
        // INVISIBLE.
        if (this.blinker != null && this.currentView != null) {
            this.blinker.stop();
            this.currentView.setVisibility(View.VISIBLE);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffles, String message) {
        // The page's list takes the mode and is shuffled when the mode is SHUFFLE. The service's
        // list takes the same mode, and is reshuffled only if there is no page list or its order
        // differs from the page list's order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffles;
            if (shuffles == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlistToShuffle = null;
        if (this.audioService != null) {
            playlistToShuffle = this.audioService.getPlaylist();
        }
        if (playlistToShuffle != null) {
            playlistToShuffle.shuffleMode = shuffles;
            if (shuffles == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlistToShuffle.hasSameOrder(this.playlist) : true)) {
                playlistToShuffle.shuffle();
            }
        }
        updateShuffleIcon(shuffles);
        // The mode's name is stored under PLAYLIST_MODE with commit, which writes synchronously.
        // The menu paths pass a null message, so only the button shows a toast.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffles.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file, separate from the activity-scoped getPreferences file
        // that holds listIndex.
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name decides, with SEQUENTIAL as the default when none is stored. valueOf
        // throws on a name that is not a constant. The playlist, service and default fallbacks
        // apply only when no preferences object is returned.
        Playlist.ShuffleMode shuffles = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffles = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffles == null) {
            if (this.playlist != null) {
                shuffles = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffles = this.audioService.getShuffleMode();
            } else {
                shuffles = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffles;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffles) {
        // SHUFFLE keeps the current drawable and tints it themeColor. Any other mode sets the
        // shuffle drawable tinted tintColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffles) {
                case SHUFFLE:
                    button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the page's list and the icon all take the new mode. It is then committed
        // under REPEAT_MODE, and the toast shows only when a message is given.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Mirrors getShuffleMode: the stored REPEAT_MODE name decides, defaulting to OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
        // tinted themeColor. OFF and any other mode use the plain drawable tinted tintColor.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Makes the service adopt the freshly loaded playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no list, the new one is handed over directly. If the service holds
        // a list unrelated to both the page's list and the new one, the method returns without
        // changing anything.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                if (currentPlaylist.hasSameOrder(this.playlist) || currentPlaylist.matches(newPlaylist)) {
                    // Example: the service reports index 4, but row 4 of the new list is a
                    // different item. indexOf then finds the service's item at 7 and row 7 becomes
                    // current. If the item is found neither as an item nor by URI, the index is
                    // -1, isValidIndex fails and the new list keeps its own index.
                    int indexToPlay = currentPlaylist.getCurrentIndex();
                    // The service's stored index is used only if the new list holds the item the
                    // service reports as current there. Otherwise that item is searched for in the
                    // new list, first as an item and then by URI, where -1 means not found.
                    if (indexToPlay == -1 || !AudioItem.areSame(newPlaylist.getItem(indexToPlay), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            indexToPlay = newPlaylist.indexOf(audioItem);
                            if (indexToPlay == -1) {
                                indexToPlay = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(indexToPlay)) {
                        newPlaylist.setCurrentIndex(indexToPlay);
                    }
                } else {
                    return;
                }
                // The new list takes over the service's playback state before the service adopts
                // it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this page's playlist, so
            // another page's playback does not change these controls.
            if (Audio51842.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState name, which valueOf turns back into
                    // the constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and resets the
                        // position to 0:00.
                        case Preparing:
                            if (Audio51842.this.audioService != null) {
                                Audio51842.this.setTrackTitle(Audio51842.this.audioService.getCurrentTitle());
                            }
                            Audio51842.this.updatePlayButtons(true);
                            Audio51842.this.resetBlink();
                            if (Audio51842.this.seekBar != null) {
                                Audio51842.this.seekBar.setProgress(0);
                            }
                            Audio51842.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio51842.this.seekBar == null) {
                                Audio51842.this.seekBar = Audio51842.this.findViewById(R.id.seekbar);
                            }
                            if (Audio51842.this.seekBar != null) {
                                Audio51842.this.seekBar.setProgress(0);
                            }
                            Audio51842.this.setCurrentTime("0:00");
                            Audio51842.this.updatePlayButtons(false);
                            Audio51842.this.resetBlink();
                            // Stopped clears the title unless it is already the "no track" text.
                            if (Audio51842.this.statusText != null && !Audio51842.this.statusText.equals(Audio51842.this.getString(R.string.no_track))) {
                                Audio51842.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole playback UI through bindPlaybackUi,
                            // which also restarts seekUpdater.
                            Audio51842.this.bindPlaybackUi();
                            Audio51842.this.updatePlayButtons(true);
                            Audio51842.this.resetBlink();
                            break;
                        case Paused:
                            // Paused shows the play button and starts blinking the time label.
                            Audio51842.this.updatePlayButtons(false);
                            if (Audio51842.this.blinker != null) {
                                Audio51842.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change, so per-row state indicators
                    // follow the player.
                    RecyclerView.Adapter adapter = Audio51842.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio51842.this.seekBar != null) {
                        // The position update is applied only when the seek bar is cached.
                        int current = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                        Audio51842.this.seekBar.setProgress(current);
                        Audio51842.this.setCurrentTime(TimeFormatter.format(current));
                    }
                } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" text. Text arriving while the service is
                    // stopped and a real title is showing is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = Audio51842.this.getString(R.string.no_track);
                    } else if (Audio51842.this.audioService != null && Audio51842.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio51842.this.statusText != null && !Audio51842.this.statusText.equals(Audio51842.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio51842.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio51842.this.setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has finished loading, so the rows are reconciled with it.
            startCacheSyncTask();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Audio51842.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Whether the service is playing this page's list is decided before the list is
                // replaced. A service with no list counts as playing it.
                boolean playingItem = true;
                if (Audio51842.this.audioService == null || (Audio51842.this.audioService.getPlaylist() != null && !Audio51842.this.audioService.getPlaylist().matches(Audio51842.this.playlist))) {
                    playingItem = false;
                }
                Playlist.RepeatMode repeatMode = Audio51842.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51842.this.getShuffleMode();
                // The manager's last playlist becomes the page's list, with the stored repeat and
                // shuffle modes forced onto it.
                Playlist newPlaylist = Audio51842.this.getLastPlaylist();
                if (newPlaylist != null) {
                    Audio51842.this.playlist = newPlaylist;
                    Audio51842.this.playlist.repeatMode = repeatMode;
                    Audio51842.this.playlist.shuffleMode = shuffleMode;
                    // The service is brought in line first, then the rows, icons and saved copy
                    // are refreshed.
                    Audio51842.this.syncServicePlaylist(Audio51842.this.playlist);
                    Audio51842.this.refreshList();
                    Audio51842.this.updateShuffleIcon(Audio51842.this.getShuffleMode());
                    Audio51842.this.updateRepeatIcon(Audio51842.this.getRepeatMode());
                    Audio51842.this.savePlaylistState();
                    if (playingItem) {
                        Audio51842.this.audioService.setPlaylist(Audio51842.this.playlist);
                        Audio51842.this.audioService.startIndex = 0;
                    }
                    // After a load, the playback UI is rebuilt, and the time label blinks if the
                    // service is paused on this list.
                    Audio51842.this.bindPlaybackUi();
                    if (Audio51842.this.audioService != null && Audio51842.this.isPlayingCurrentPlaylist() && Audio51842.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio51842.this.blinker != null) {
                        Audio51842.this.blinker.start();
                    }
                }
            } else if ((Audio51842.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list could be loaded, so the list is expanded from resources instead.
                Audio51842.this.expandPlaylist();
            } else if ((Audio51842.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // An expanded list is adopted the same way as a loaded one, without the save or
                // the UI rebind. The spinner stops whether or not a list arrived.
                boolean playingItem = true;
                if (Audio51842.this.audioService == null || (Audio51842.this.audioService.getPlaylist() != null && !Audio51842.this.audioService.getPlaylist().matches(Audio51842.this.playlist))) {
                    playingItem = false;
                }
                Playlist.RepeatMode repeatMode = Audio51842.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio51842.this.getShuffleMode();
                Playlist newPlaylist = Audio51842.this.getLastPlaylist();
                if (newPlaylist != null) {
                    Audio51842.this.playlist = newPlaylist;
                    Audio51842.this.playlist.repeatMode = repeatMode;
                    Audio51842.this.playlist.shuffleMode = shuffleMode;
                    Audio51842.this.syncServicePlaylist(Audio51842.this.playlist);
                    Audio51842.this.refreshList();
                    Audio51842.this.updateShuffleIcon(Audio51842.this.getShuffleMode());
                    Audio51842.this.updateRepeatIcon(Audio51842.this.getRepeatMode());
                    if (playingItem) {
                        Audio51842.this.audioService.setPlaylist(Audio51842.this.playlist);
                        Audio51842.this.audioService.startIndex = 0;
                    }
                }
                Audio51842.this.stopProgress();
            } else if (!(Audio51842.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
                    && (Audio51842.this.getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51842.this.stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action) || "com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setAsSound(final int requestCode, final int itemIndex) {
        // The request is stored first, so the permission callbacks can resume it. The request code
        // (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code that
        // onRequestPermissionsResult maps back.
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // If the user has already refused once, an explanation dialog comes first. OK asks for
            // the permission, while the negative button or a cancel discards the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio51842.this.permissionRequestCode = -1;
                                Audio51842.this.permissionItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51842.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio51842.this.permissionRequestCode);
                                return;
                            default:
                                Audio51842.this.permissionRequestCode = -1;
                                Audio51842.this.permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio51842.this.permissionRequestCode = -1;
                        Audio51842.this.permissionItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        Audio51842 audio51842 = this;
        // With storage permission granted, the request runs at once and the stored request is then
        // cleared.
        switch (requestCode) {
            case 1:
                audio51842.setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                audio51842.setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                audio51842.setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    private void requestWriteSettings(final int permissionRequestCode, final int itemIndex) {
        // The stored request survives while the settings screen is open. OK opens the
        // write-settings screen for this app's package with request code 50, which
        // onActivityResult handles. The negative button or a cancel discards it.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int confirm) {
                switch (confirm) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio51842.this.permissionRequestCode = -1;
                        Audio51842.this.permissionItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        Audio51842.this.startActivityForResult(settings, 50);
                        return;
                    default:
                        Audio51842.this.permissionRequestCode = -1;
                        Audio51842.this.permissionItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio51842.this.permissionRequestCode = -1;
                Audio51842.this.permissionItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and the which argument tells them apart. A back
        // press or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions report true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private String getSoundTypeName(int type) {
        // Names the sound type for toast messages. Any type other than these three throws
        // IllegalArgumentException.
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private String getNowPlayingText(AudioItem item) {
        // Example: title T with album A and year Y but no artist gives "T (A, Y)". A remote item
        // adds a space and its URI. The result is wrapped in listening_to.
        String nowPlayingText = "";
        if (item != null) {
            String receivedTitle = item.title;
            // With no title, the URI alone is used. With neither, the result is an empty string.
            if (receivedTitle == null || receivedTitle.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = receivedTitle + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    receivedTitle = text + ")";
                }
                if (item.isRemote()) {
                    if (receivedTitle.length() > 0) {
                        receivedTitle = receivedTitle + " ";
                    }
                    receivedTitle = receivedTitle + item.uri;
                }
                nowPlayingText = receivedTitle;
            }
        }
        // The result is wrapped in listening_to; a null item or an empty text gives "".
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    private void applyToolbarColor(int primaryColor) {
        int themeAttr;
        int color = primaryColor;
        // -1 takes the colour from the toolbar_theme style when that attribute resolves. Otherwise
        // themeColor keeps its current value.
        if (color == -1) {
            themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, themeAttr));
                this.themeColor = color;
            }
        } else {
            this.themeColor = color;
        }
        // tintColor blends the toolbar theme style with themeColor when the attribute resolves,
        // and otherwise equals themeColor. Shuffle and repeat use tintColor, and the other
        // controls and labels use themeColor.
        this.tintColor = this.themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), this.themeColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.themeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeColor);
        }
    }

    private void setSound(int index, final int type) {
        // Setting a sound requires mounted external storage, a playlist and a valid row. Live
        // streams are refused, and so is a ringtone on a device without a phone.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Audio51842 audio51842 = this;
                        Toast.makeText(audio51842, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work, given the item, the playlist folder
                        // and the RingtoneManager type. It answers with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Audio51842 audio51842 = this;
            Toast.makeText(audio51842, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private void startProgress() {
        // If the menu is not built yet, progressPending remembers the request, and
        // onCreateOptionsMenu starts the spinner later.
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        this.progressPending = pending;
    }

    private void stopProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    private boolean isNewBadUrl(String url) {
        // Null gives false. Any URI different from lastBadUrl gives true.
        return url != null && !url.equals(this.lastBadUrl);
    }

    private void savePreferences() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored as listIndex, with -1 (no such row) stored as
            // 0. The player state and current index are stored only when a playlist exists.
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void savePlaylistState() {
        // The page's list is published through setLastPlaylist before the SAVE request is sent to
        // the manager.
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", (Uri) null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setLastPlaylist(this.playlist);
        startService(intent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps change its text instead of queuing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service. Once it is stored, the playback UI is
            // refreshed, and the time label blinks if the service is paused on this list.
            ServiceBinder binder = (ServiceBinder) service;
            Audio51842.this.audioService = (AudioService) binder.serviceRef.get();
            Audio51842.this.serviceBound = true;
            Audio51842.this.bindPlaybackUi();
            if (Audio51842.this.audioService != null && Audio51842.this.isPlayingCurrentPlaylist() && Audio51842.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio51842.this.blinker != null) {
                Audio51842.this.blinker.start();
            }
            if (!(Audio51842.this.playlist == null || Audio51842.this.audioService == null)) {
                Playlist newPlaylist = Audio51842.this.audioService.getPlaylist();
                // A service with an empty or missing list adopts the page's list. A matching
                // service list replaces the page's own, so the page shows the service's current
                // index and state.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    Audio51842.this.audioService.setPlaylist(Audio51842.this.playlist);
                    Audio51842.this.audioService.startIndex = 0;
                    Audio51842.this.audioService.setAutoPlay(false);
                } else if (Audio51842.this.playlist.matches(newPlaylist)) {
                    Audio51842.this.playlist = newPlaylist;
                    Audio51842.this.audioService.startIndex = 0;
                    Audio51842.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio51842.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending auto-play runs now that both the playlist and the service exist.
                if (Audio51842.this.autoPlayTrack >= 0) {
                    Audio51842.this.playTrack(Audio51842.this.autoPlayTrack);
                    Audio51842.this.autoPlayTrack = -1;
                    Audio51842.this.pendingAutoPlay = false;
                } else if (Audio51842.this.pendingAutoPlay) {
                    Audio51842.this.playTrack(0);
                    Audio51842.this.pendingAutoPlay = false;
                }
            }
            Audio51842.this.updateShuffleIcon(Audio51842.this.getShuffleMode());
            Audio51842.this.updateRepeatIcon(Audio51842.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, and audioService keeps its last reference.
            Audio51842.this.serviceBound = false;
        }
    };

    private final Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms while the service plays. It stops once playback stops
            // or onStop clears seekBar.
            if (Audio51842.this.audioService != null && Audio51842.this.seekBar != null) {
                int current = Audio51842.this.audioService.getPosition();
                if (current != -1) {
                    Audio51842.this.seekBar.setProgress(current);
                    Audio51842.this.setCurrentTime(TimeFormatter.format(current));
                } else {
                    Audio51842.this.seekBar.setProgress(current);
                    Audio51842.this.setCurrentTime("0:00");
                }
                if (Audio51842.this.audioService.isPlaying()) {
                    Audio51842.this.seekBar.postDelayed(Audio51842.this.seekUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Created on the thread that builds the activity. showTrackInfo and the fetch fallbacks post
     * their UI work to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The row to auto-play from the launch intent. -1 means none.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at its data file, then asked to load this page's cache
            // file, whose LOADED broadcast triggers another sync. A first sync pass also starts
            // straight away.
            Audio51842.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio51842.this.cacheServiceBound = true;
            Audio51842.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio51842.this.audioCacheService.requestLoad(Audio51842.this.getCacheFileName());
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio51842.this.cacheServiceBound = false;
            Audio51842.this.cache = null;
        }
    };

    // Toggles the current-time label to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio51842.this.currentView != null) {
                if (Audio51842.this.blinkVisible) {
                    Audio51842.this.currentView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the label's space so the row does not shift while blinking.
                    Audio51842.this.currentView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the flag, so the label alternates between visible and invisible.
                Audio51842.this.blinkVisible = !Audio51842.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    void resetInfoDialog() {
        this.infoTask = null;
        this.pendingTrackItem = null;
    }

    void decorateInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    void countTimerForInfoDialog() {
        // removeDialog discards the cached info dialog, so the next showDialog(2) goes through
        // onCreateDialog again.
        removeDialog(2);
    }

    /** The four parts of the track-info step; a page built on this one returns its own. */
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new AudioSelectionListener(this, item);
    }

    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioDefaultInfoTask(this, item);
    }

    protected Runnable createErrorRunnable() {
        return new AudioInfoErrorTask(this);
    }

    /** This page's own values and playlist service; a page built on this one overrides them. */
    protected int getActivityTitleResource() {
        return R.string.Audio51842_activity_title;
    }

    protected int getTrackFilesArray() {
        return R.array.Audio51842_track_files;
    }

    protected int getTrackTitlesArray() {
        return R.array.Audio51842_track_titles;
    }

    protected int getTrackDescriptionsArray() {
        return R.array.Audio51842_track_descriptions;
    }

    protected int getTrackTypesArray() {
        return R.array.Audio51842_track_types;
    }

    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51842;
    }

    protected String getPlaylistPath() {
        return "Audio51842/playlist_414565_341420_51842";
    }

    protected String getPlaylistFileName() {
        return "Audio51842_playlist.json";
    }

    protected String getCacheFileName() {
        return "Audio51842_cache.dat";
    }

    protected Class<?> getPlaylistManagerClass() {
        return Audio51842_PlaylistManager.class;
    }

    protected String getPlaylistManagerPrefix() {
        // Every action and broadcast exchanged with the manager starts with this prefix, for
        // example the prefix followed by "action.LOAD".
        return Audio51842_PlaylistManager.getPrefix();
    }

    protected boolean isPlaylistLoading() {
        return Audio51842_PlaylistManager.isLoading(this);
    }

    protected boolean isPlaylistExpanding() {
        return Audio51842_PlaylistManager.isExpanding(this);
    }

    protected boolean isPlaylistSaving() {
        return Audio51842_PlaylistManager.isSaving(this);
    }

    protected PlaylistStatus readPlaylistStatus() {
        return Audio51842_PlaylistManager.readStatus(this);
    }

    protected Playlist getLastPlaylist() {
        // The playlist the manager last published. PlaylistManagerReceiver adopts it after a load
        // or an expansion.
        return Audio51842_PlaylistManager.getLastPlaylist();
    }

    protected void setLastPlaylist(Playlist playlist) {
        Audio51842_PlaylistManager.setLastPlaylist(playlist);
    }

    protected Intent buildLoadIntent(String filename) {
        return Audio51842_PlaylistManager.buildLoadIntent(this, filename);
    }
}
