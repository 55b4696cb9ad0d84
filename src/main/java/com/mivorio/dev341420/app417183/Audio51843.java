/*
 * Runs a playlist screen: tracks are listed in a RecyclerView, playback goes to a bound
 * AudioService, and downloaded copies are tracked by a bound AudioCacheService. The playlist comes
 * either straight from resource arrays in onCreate or from Audio51843_PlaylistManager through
 * local broadcasts. It is then reconciled with the service's playlist, pushed into the adapter and
 * checked against the cache by CacheSyncTask. onStart binds both services and registers four local
 * receivers; onStop saves an expandable playlist, unbinds the services and unregisters the
 * receivers. Buttons and menus become service intents, the modes persist in shared preferences,
 * and track details pass through a progress dialog before the info dialog.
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

public class Audio51843 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Managed dialog ids for showDialog. 2 is the finished track info dialog and 3 is the
     * indeterminate progress dialog. Showing 3 makes onPrepareDialog start the metadata fetch, and
     * the fetch callbacks shown here remove 3 and then show 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WORKING = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable returns its check for this activity with the
     * argument "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last toolbar colour other than -1 passed to onToolbarSwatchReady; it is painted as the
     * background of the music controls.
     */
    private int toolbarColor;
    /**
     * Text last handed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with instance state, and several paths compare it with the no_track string to
     * decide whether the shown title may be replaced.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in playerConnection. It is null before the first
     * connection and after onDestroy, and it is kept after a disconnect, so callers test it for
     * null rather than relying on serviceBound.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache sync runs at a time: startCacheSyncTask cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * It stays null until the info dialog is first created. onPrepareDialog fills its text views
     * from it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView; // view inflated in onCreateDialog
    /**
     * Content of the info dialog: the scroll offset and six text sections. fillStreamInfo or the
     * file and asset callback fills them before the dialog is shown. They round-trip through
     * instance state so the dialog can be redrawn after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; it is cleared when the
     * fetch ends or is cancelled. It is saved as a parcelable, and onCreate treats a restored
     * value as a track info restore, which makes the playlist load with a max age of 0.
     */
    AudioItem pendingItem;
    // the running track info task, so it can be cancelled
    InfoFetchTask infoTask;
    /**
     * Stream uri compared by isNewBadUrl: a live stream with this uri skips the fetch and gets
     * empty info. Because it is volatile, a write from any thread is seen by reads on the UI
     * thread. It is carried across recreation in instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist is handled by Audio51843_PlaylistManager (loaded, expanded and saved
     * as JSON) rather than built directly from resource arrays. It gates the save in onStop and
     * the reload in onRestart, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and no track index is waiting, the first track starts once both the playlist and
     * the service are present (in updateList or playerConnection). Both places clear it after
     * acting, and onCreate resets it to false.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options menu refresh item whose action view becomes a progress layout during expansion. It
     * is null before the menu exists or when the menu drops the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before refreshItem existed.
     * onCreateOptionsMenu replays it, hideRefreshAction clears it, and it is saved with instance
     * state.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps its refresh entry; it is set for expandable playlists in
     * onCreate and restored across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This page's playlist. When the service already holds a matching list, playerConnection swaps
     * in the service's instance, so from then on both share one object and its current index.
     */
    private Playlist playlist;
    private CacheSession connectionTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from ThemeResolver.getAccent, and both share
     * paths pass it to ThemeResolver.getLabel for their fallback text.
     */
    int appTheme = -1;
    /**
     * Sound assignment waiting on a permission prompt. pendingType is 1 for ringtone, 2 for
     * notification or 3 for alarm, and it doubles as the permission request code; pendingIndex is
     * the track position. -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarTheme. normalColor tints play, pause, the skip buttons and the text
     * labels; activeColor tints the shuffle and repeat indicators.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceStarting is set when a bind has been requested, and serviceBound once the connection
     * arrives. onStart skips binding while either is set; onStop unbinds both connections when
     * either is set and then clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. The ringtone entry also needs a phone, and shareActionEnabled
     * decides whether the share entry stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink runnable will apply to the current time label; it flips on every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper. The track info code posts through it to touch dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh start, -1 for none. updateList or
     * playerConnection plays it once and then resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the page to the player. On connect it takes the service, refreshes the controls and
     * reconciles the two playlists; on disconnect it clears only the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; another
            // binder type would throw ClassCastException here.
            Audio51843.this.service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio51843.this.serviceBound = true;

            // The controls are refreshed before the playlist reconciliation below, so they first
            // show what the service already plays.
            updateControls();
            isProgressLogging();

            // if the service was already paused on this playlist, show it
            if (Audio51843.this.service != null && isPlayingPlaylist()
                    && Audio51843.this.service.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty list that matches this page's list, the service
            // instance is adopted here and given to the adapter. If it holds no list or an empty
            // one, this page's list is given to the service. A non-empty list that does not match
            // is left alone on both sides.
            if (Audio51843.this.playlist != null && Audio51843.this.service != null) {
                final Playlist audioPlaylist = Audio51843.this.service.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Audio51843.this.playlist.matches(audioPlaylist)) {
                        Audio51843.this.playlist = audioPlaylist;
                        Audio51843.this.service.startIndex = 0;
                        Audio51843.this.service.setAutoPlay(shouldAutoPlay());
                        shouldAutoPlay();

                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio51843.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // service doesn't have a playlist yet
                    Audio51843.this.service.setPlaylist(Audio51843.this.playlist);
                    Audio51843.this.service.startIndex = 0;
                    Audio51843.this.service.setAutoPlay(shouldAutoPlay());
                }
                shouldAutoPlay();

                // A requested track index wins over resumeFromStart. Both are cleared after use,
                // so a later reconnect does not start playback again.
                if (Audio51843.this.autoPlayTrack >= 0) {
                    playTrack(Audio51843.this.autoPlayTrack);
                    Audio51843.this.autoPlayTrack = -1;
                    Audio51843.this.resumeFromStart = false;
                } else if (Audio51843.this.resumeFromStart) {
                    playTrack(0);
                    Audio51843.this.resumeFromStart = false;
                }
            }

            // The shuffle and repeat indicators are redrawn from the stored modes once the service
            // is known.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; the service reference stays as it was.
            Audio51843.this.serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its data files, asks it to load them and starts a
     * sync. The LOADED broadcast caught by AudioCacheServiceReceiver starts another sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            Audio51843.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio51843.this.cacheBound = true;
            Audio51843.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio51843.this.cacheService.requestLoad("Audio51843_cache.dat");
            // Starts only if the playlist is already present; otherwise updateList starts it when
            // the list arrives.
            startCacheSyncTask();
            shouldAutoPlay();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio51843.this.cacheBound = false;
            Audio51843.this.connectionTask = null;
            shouldAutoPlay();
        }
    };

    /**
     * Each run flips the current time label between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking stops the controller and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (Audio51843.this.currentTimeView != null) {
                if (Audio51843.this.blinkVisible) {
                    Audio51843.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio51843.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio51843.this.blinkVisible = !Audio51843.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service's position. It re-posts itself 1000
     * ms later only while the service reports playing, so the loop stops by itself on pause or
     * stop; updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio51843.this.service != null) {
                if (Audio51843.this.seekBar != null) {
                    final int position = Audio51843.this.service.getPosition();
                    // A position of -1 means the service has none; the bar receives -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        Audio51843.this.seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        Audio51843.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (Audio51843.this.service.isPlaying()) {
                        Audio51843.this.seekBar.postDelayed(Audio51843.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is re-posted, which ends the loop until
                // updateControls looks the bar up again.
                isProgressLogging();
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", artist "Band", empty album, year
     * "1999" and uri U give "Song (Band, 1999) U". With no title, only the uri is used. The result
     * goes through the listening_to format, but an empty item yields an empty string.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                shareText = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                // The uri is appended only for remote items. When the title is empty, the uri is
                // used alone whatever the item's kind: title "" and uri U give U.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }
        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * Records the request in the pending fields, then either assigns the sound at once when
     * storage permission is held or asks for that permission. The type (1 ringtone, 2
     * notification, 3 alarm) is also the permission request code, so onRequestPermissionsResult
     * can map the answer back and use pendingIndex. Callers check write-settings access first.
     */
    private void requestStorageAndSetSound(final int type, final int menuId) {
        this.pendingType = type;
        this.pendingIndex = menuId;
        // if we have permission to save to disk, set the sound right away
        // otherwise, request permission and let onRequestPermissionsResult take care of it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first. OK requests the
            // permission with pendingType as the request code; Cancel, other buttons or dismissal
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio51843.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio51843.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio51843.this.pendingType = -1;
                                Audio51843.this.pendingIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface parent) {
                        Audio51843.this.pendingType = -1;
                        Audio51843.this.pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // With no rationale the permission is requested straight away; the pending fields stay
            // set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // With permission held, the type is mapped to its RingtoneManager constant. An unknown
        // type does nothing, and the pending fields are cleared in both cases.
        switch (type) {
            case 1:
                setRingtone(menuId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(menuId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(menuId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks Audio51843_PlaylistManager to load the saved playlist JSON, passing the max age as an
     * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands the playlist on the latter. onCreate and onRestart pass
     * 86,400,000 ms (one day); onCreate passes 0 when it restores the info dialog.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.action.LOAD", null, this,
                Audio51843_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51843_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // fills the track info fields for a live stream
    private void fillStreamInfo(final AudioItem item, final AudioResult info) {
        // info counts as present only when it is not the very object returned by
        // AudioResult.empty(); the check is by identity. The current song follows the title
        // after a blank line: "Radio", separator, separator, "Song". Artist, album and year are
        // always blanked for streams.
        String shoutcastText;
        if (info != null && info != AudioResult.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines joined by the system separator: the status (online when status is
            // nonzero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted through its string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item, not the stream, so it stays visible even
        // when the stream info is empty.
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a stream fetch. The task and pending item are cleared at once on the calling thread,
     * and the dialog swap is posted to the handler. The posted run removes the progress dialog,
     * fills the stream fields, scrolls the info to the top and shows the info dialog.
     */
    void showShoutcastInfo(final AudioItem item, final AudioResult info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_WORKING);
                    fillStreamInfo(item, info);
                    Audio51843.this.trackInfoScrollY = 0;
                    Audio51843.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeColor, and SHUFFLE keeps the current drawable in
     * normalColor, so the two modes differ by tint. Any other mode takes the default branch, which
     * returns after applying its own tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeColor;
                    break;
                case SHUFFLE:
                    color = this.normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this page's playlist and on the service's playlist, shuffling each once
     * when the mode is SHUFFLE. It then redraws the indicator, stores the mode name under
     * PLAYLIST_MODE and shows message when it is non-empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service holds this very instance, the list was already shuffled above, so
            // it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value on the next
                // click.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor, and
     * ALL_TRACKS the repeat icon in normalColor. The primary-colour filter set for ALL_TRACKS is
     * replaced by the tint applied after the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this page's playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE in the named preferences and shows message when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.service != null) {
            this.service.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells OK from Cancel by its which argument. The
     * cancel listener covers Back and touches outside the dialog, where no button is pressed.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dlg = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Pause is shown only when the service is playing this page's playlist; otherwise play is
     * shown. Both buttons are looked up lazily and then cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isStateLogging() {
        return true;
    }

    /**
     * True only with a cache service and a non-empty path whose resolved cache file exists on
     * disk.
     */
    private boolean cachedFileExists(final String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadUrl. onPrepareDialog uses this to skip the
     * metadata fetch for the stream uri recorded there.
     */
    private boolean isNewBadUrl(final String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    private static String formatTime(final int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Write-settings access is granted on a system settings screen, not through a runtime prompt.
     * OK opens that screen with request code 50, and onActivityResult continues the request;
     * Cancel, other buttons or dismissal clear the pending fields.
     */
    private void requestSettingsPermission(final int type, final int menuId) {
        this.pendingType = type;
        this.pendingIndex = menuId;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        Audio51843.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio51843.this.pendingType = -1;
                        Audio51843.this.pendingIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface parent) {
                Audio51843.this.pendingType = -1;
                Audio51843.this.pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // brings the loaded playlist in line with what the audio service is playing
    private void syncWithServicePlaylist(final Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list. When the service has no playlist, the
        // loaded one is handed over without any index matching.
        if (this.service != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // A service list that has neither the same order as the page's list nor a match
                // with the loaded one keeps playing: the method returns without touching the
                // service.
                if (servicePlaylist.hasSameOrder(this.playlist) || servicePlaylist.matches(loadedPlaylist)) {
                    // The service's own index is kept only when the loaded list's item there is the
                    // service's current track. Otherwise the loaded list is searched by item, then
                    // by uri.
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on its index 4, but the loaded list holds the
                    // current track at 2. The item at 4 differs, so indexOf finds 2 and the loaded
                    // list's current index becomes 2. If neither search finds the track, the
                    // loaded index stays unchanged.
                    if (targetIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(targetIndex), this.service.getCurrentItem())) {
                        final AudioItem serviceItem = this.service.getCurrentItem();
                        if (serviceItem != null) {
                            targetIndex = loadedPlaylist.indexOf(serviceItem);
                            if (targetIndex == -1) {
                                targetIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(targetIndex)) {
                        loadedPlaylist.setCurrentIndex(targetIndex);
                    }
                } else {
                    return;
                }
                // The player state is copied so the loaded list reports the same state as the
                // service.
                loadedPlaylist.playerState = this.service.getState();
            }
            // startIndex is reset to 0 after each hand-over, as the other setPlaylist calls here
            // do.
            this.service.setPlaylist(loadedPlaylist);
            this.service.startIndex = 0;
        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isProgressLogging() {
        return false;
    }

    /**
     * Picks the two tints and applies them. With -1 the colour comes from the theme's
     * toolbar_theme style; if that attribute is missing, normalColor keeps its previous value.
     * activeColor is normalColor blended with the toolbar style, or simply normalColor without the
     * attribute. The play, pause and skip buttons, the title and the time labels take normalColor;
     * shuffle and repeat take activeColor.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                toolbarColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarAttr));
                this.normalColor = toolbarColor;
            }
        } else {
            this.normalColor = toolbarColor;
        }

        this.activeColor = this.normalColor;
        final int toolbarAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0) {
            this.activeColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarAttr), this.normalColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, an item is at index,
     * the item is not a live stream, and the device has a phone for ringtones; the first failure
     * shows its toast. On success SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // a ringtone requires a phone
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this one.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private static boolean isTextLogging() {
        return true;
    }

    /**
     * The playlist's current index is set even with no service. Playback starts only when the
     * adapter has an item at index and the service is known. setAutoPlay(false) is set before
     * the play intent, and the play intent carries the index as an extra.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startIndex = 0;
            this.service.setAutoPlay(false);

            final Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateControls treat the title as stale and
            // write the new track's title.
            this.trackTitleView = null;

            // If the service is not bound yet, it is bound with the same play intent and the bind
            // is marked as starting, which leaves the control refresh to playerConnection. When it
            // is already bound, the controls are refreshed right away.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static boolean shouldAutoPlay() {
        return false;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(final int type) {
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

    /**
     * statusText is set before the view lookup, so the text survives in instance state even when
     * the view is absent.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through Audio51843_PlaylistManager. A playlist built from an expander
     * carrying the stored modes and this class name becomes the manager's current playlist. The
     * intent names the four track arrays and the JSON file and asks for a save afterwards. The
     * result arrives as a PLAYLIST_EXPANDED broadcast; meanwhile the refresh item shows progress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio51843_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio51843/playlist_414565_341420_51843";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio51843_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51843_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51843_track_titles);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51843_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51843_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51843_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshAction();
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        if (this.playlist != null && this.cacheService != null) {
            // cancel(true) interrupts the old task: its loop stops at the next isCancelled check,
            // and its onPostExecute skips the redraw.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Order matters. The cache sync starts first, then the adapter gets the playlist, then the
     * list scrolls to the row saved by savePlaybackState, and last any pending start request is
     * served.
     */
    private void updateList() {
        startCacheSyncTask();
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once with this page as context and as both listeners; later calls
        // only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio51843));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex lives in the activity's own preferences, not in the named file used for the
        // modes; it is 0 when never saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.service != null) {
            // A requested track is played only while the service is stopped, or is paused on
            // a different list. Otherwise the request is dropped. autoPlayTrack is cleared in both
            // cases.
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrent = this.playlist.matches(this.service.getPlaylist());
                if (this.service.isStopped() || (this.service.isPaused() && !isCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With neither an index nor resumeFromStart there is nothing to start, so the
                // method returns early.
                if (!this.resumeFromStart) {
                    return;
                }
                final boolean isCurrent = this.playlist.matches(this.service.getPlaylist());
                if (this.service.isStopped() || (this.service.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            this.resumeFromStart = false;
        }
    }

    /**
     * Fixed-name preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from
     * the activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default. valueOf throws IllegalArgumentException if
     * the stored text names no RepeatMode constant. The playlist and service fallbacks are reached
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode;
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.service != null) {
                return this.service.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE and with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.service != null) {
                return this.service.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (0 when the layout reports -1 for none). With a playlist
     * it also stores the player state name and the current index, committing synchronously.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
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
     * True when this page's playlist matches the one the service holds. It gates the seek bar, the
     * play and pause buttons, and every service broadcast.
     */
    private boolean isPlayingPlaylist() {
        return this.service != null && this.playlist != null && this.playlist.matches(this.service.getPlaylist());
    }

    /**
     * Runtime write-settings access exists from Android 6.0 (API 23); earlier versions grant it at
     * install, so they return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean hasCellularPhone() {
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress view in the refresh item when the menu exists; otherwise it remembers the
     * request in progressStartPending for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        boolean delay;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            delay = false;
        } else {
            delay = true;
        }
        this.progressStartPending = delay;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the plain refresh entry and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressStartPending = false;
    }

    /**
     * Redraws the controls from the service. When this page's list is playing, the bar is enabled,
     * sized to the duration and set to the position, the labels are set, the one-second updater
     * starts while playing and a seek listener is attached. Otherwise the controls go to an idle
     * state with no track, and the rows are redrawn.
     */
    private void updateControls() {
        // The bar is looked up afresh on each call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.service.hasTrack()) {
                    this.seekBar.setMax(this.service.getDuration());

                    // The title is replaced from the service only when no title view is cached, no
                    // status text exists, or the status is the no_track string. A now-playing or
                    // error text already shown is therefore kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.service.getCurrentTitle());
                    }

                    final int position = this.service.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    final int duration = this.service.getDuration();
                    // A duration of -1 shows 0:00; the bar's maximum above uses the raw value.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.service.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Seeks come only from user drags and reach
                // the service only while this page's list is playing, but the label follows the
                // drag whenever a service exists.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio51843.this.service != null) {
                            if (isPlayingPlaylist()) {
                                Audio51843.this.service.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(this.service.isPlaying());
                return;
            }
            // Idle state: disabled bar at 0, play shown, 0:00 labels, no_track title, blinking
            // stopped and rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this page's playlist to the manager as its current playlist, then asks the manager to
     * write the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.action.SAVE", null, this,
                Audio51843_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51843_playlist.json");
        Audio51843_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops only when the label exists, and forces the label visible so a stop does not leave it
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and the item id carries the row position; onContextItemSelected
     * decodes them. The track info entry is added only when the row has an item, and the ringtone
     * entry only on a device with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51843_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and a
     * request is still pending, the storage step follows; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestStorageAndSetSound(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks. Play hands this page's list to the service and starts at its current
     * index. Previous and next go to the service when it plays this list; otherwise they move the
     * list's cursor and redraw the rows. The two indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Nothing happens without a service. The track index comes from this page's list
                // (0 without one), and player type 0 goes with it.
                if (this.service != null) {
                    this.service.setPlaylist(this.playlist);
                    this.service.startIndex = 0;

                    final Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.service != null) {
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this list, the cursor moves locally, and the next play
                // click starts from it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.service.getPreviousAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.service.getNextAction(), null, this, this.service.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL is tested, so any mode other than SEQUENTIAL switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with one
                // toast per step.
                switch (getRepeatMode()) {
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
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuId = item.getItemId();
        // An id of -1 carries no row position, so the superclass handles it.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action and the item id carries the track position, as added in
        // onCreateItemContextMenu: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track
        // info. Groups 11 to 19 act on the cache or the player.
        final int group = item.getGroupId();
        switch (group) {
            // Each sound type first needs write-settings access and then storage access. With the
            // flag off, the click is consumed without action.
            case 1: // ringtone
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, menuId);
                    } else {
                        requestSettingsPermission(1, menuId);
                    }
                }
                return true;
            case 2: // notification sound
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, menuId);
                    } else {
                        requestSettingsPermission(2, menuId);
                    }
                }
                return true;
            case 3: // alarm sound
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, menuId);
                    } else {
                        requestSettingsPermission(3, menuId);
                    }
                }
                return true;

            case 4: // share
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            // An empty share line falls back to listening_to with the app label
                            // for appTheme.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, this.appTheme));
                            }
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 6: // track information
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is recorded here. Showing the progress dialog runs
                        // onPrepareDialog, which picks the fetch route and starts it.
                        this.pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_WORKING);
                    }
                }
                return true;

            // Download then play. A play PendingIntent for AudioService carries the row index,
            // playlist id, manager prefix and title, plus a nested PendingIntent that loads the
            // playlist JSON. It goes to the cache service with the download request. Without a
            // bound cache service, the same request goes out as a DOWNLOAD intent with autoplay
            // on.
            case 11: // download a track to the cache, then play it
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent here gets a new request code from IdGenerator,
                        // because PendingIntents with equal intents and request codes are reused
                        // and extras alone do not tell them apart.
                        final int playRequestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51843_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                        }

                        // lets the audio service load the playlist before playing
                        final Intent loadIntent = Audio51843_PlaylistManager.createLoadIntent(this, "Audio51843_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            // break rather than return, so this path reaches the calls after the
                            // switch; a null PendingIntent shows an error instead.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only, either through the bound cache service or through a DOWNLOAD intent
            // with autoplay off. Live streams and items that are not downloadable are ignored.
            case 12: // download a track to the cache
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the click is consumed without
            // action.
            case 13: // cancel a download
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            // Both groups play the row through playTrack and then reach the calls after the
            // switch.
            case 14: // play track from playlist
            case 15: // play track from cache
                playTrack(menuId);
                break;

            // Acts only when the row is the current track of the list the service plays. Autoplay
            // is switched off before the pause or stop intent is sent.
            case 16: // pause the current track
                if (this.service != null && this.playlist != null
                        && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                    this.service.startIndex = 0;
                    this.service.setAutoPlay(false);
                    startService(new Intent(this.service.getPauseAction(), null, this, this.service.getClass()));
                }
                return true;

            case 17: // stop the current track
                if (this.service != null && this.playlist != null
                        && this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                    this.service.startIndex = 0;
                    this.service.setAutoPlay(false);
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                return true;

            // For the current track of the list the service plays, the service seeks to 0 and the
            // cache progress is zeroed. For any other row only the cache progress is zeroed, which
            // needs the cache service. The rows are redrawn when something changed.
            case 18: { // reset the playback position of a track
                if (this.service != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.matches(this.service.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                        this.service.startIndex = 0;
                        this.service.setAutoPlay(false);
                        this.service.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(menuId), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(menuId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes through the bound cache service, or sends a DELETE intent to start that
            // service.
            case 19: // delete a downloaded track
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the breaks in groups 11, 14 and 15; every other group returns inside the
        // switch.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the views, restores saved state and reads the start request. It then gets a playlist
     * by one of three routes: a PlaylistManager load, a direct build from resource arrays, or
     * waiting for a load or expansion already running. Colours are applied last with -1, meaning
     * theme defaults.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio51843_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id; if inflation yields nothing, the stub is
            // hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is marked fixed-size, so changes to its content do not resize it; the
        // adapter itself is set in updateList.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appTheme == -1) {
            this.appTheme = ThemeResolver.getAccent(this);
        }

        boolean restoringTrackInfo;
        // A saved pendingItem means a fetch was interrupted by recreation, so it counts as
        // restoring the info dialog, just as ShowingTrackInfo does.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // the activity may be started with a track to play right away
        final Intent startIntent = getIntent();
        // The start extras are read only on a fresh start, so recreation does not replay the
        // requested track.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.resumeFromStart = false;

        // Skipped while the manager is already loading or expanding, because its broadcast will
        // deliver the playlist.
        if (!Audio51843_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51843_track_types, R.array.Audio51843_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is one day, 1000 x 60 x 60 x 24 = 86,400,000 ms, or 0 when the info
                // dialog is being shown or restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // When the playlist is not expandable, it is built synchronously from the four
                // track arrays with the stored modes and goes straight to updateList. Starting a
                // requested track then waits for the service connection.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio51843/playlist_414565_341420_51843";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio51843_track_files,
                        R.array.Audio51843_track_titles, R.array.Audio51843_track_descriptions, R.array.Audio51843_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                updateList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags (after
            // recreation they were restored), and an expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio51843_track_types,
                        R.array.Audio51843_track_files);
            }
            if (Audio51843_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs once per id. The info dialog inflates the layout kept in
     * trackInfoView and clears showingTrackInfo on OK or cancel. The progress dialog cancels the
     * running fetch when the user cancels it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio51843.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio51843.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_TRACK_INFO_WORKING: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Without a running task, the cancel only dismisses the dialog and leaves
                        // pendingItem set.
                        if (Audio51843.this.infoTask != null) {
                            Audio51843.this.infoTask.cancel(true);
                            Audio51843.this.infoTask = null;
                            Audio51843.this.pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WORKING);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon; otherwise it is removed.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when needed, and a progress request made before the menu
        // existed is replayed now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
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
     * Cancels the fetch so its result is not delivered after destruction, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before expanding. The repeat entries need a playlist. Share
     * prefers the service's current track, then the page's current item, then the app label. The
     * shuffle entries set the mode but leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                // From the service, the line is listening_to with its title, unless that title is
                // empty or the no_track text; the uri follows for remote items. Example: title T
                // and remote uri U give the formatted T, then a space, then U.
                if (this.service != null && this.service.hasTrack()) {
                    final String trackTitle = this.service.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem audioItem = this.service.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, this.appTheme));
                }

                final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and player state are written each time the page leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the sections; for the progress dialog
     * it starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and the view has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows track_has_no_title.
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: the heading,
                // divider line and text are shown together for non-empty text, or hidden together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore the scroll position after layout
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, once the new text has
                        // given the scroll view its height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio51843.this.trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WORKING) {
            // Three routes. A live stream goes to StreamInfoTask unless its uri is lastBadUrl; an
            // asset goes to AssetMetadataTask with an opened file descriptor; anything else goes
            // to FileInfoTask with its uri. With no pending item, a TrackInfoFailedRunnable is
            // posted instead.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl is not fetched again; empty info
                    // is shown instead.
                    if (isNewBadUrl(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask streamTask = new StreamInfoTask(new TrackItemCallback(this, item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream recorded as bad skips the fetch and shows empty info at once.
                    showShoutcastInfo(item, AudioResult.empty());
                    return;
                }
                this.pendingItem = item;
                // Callback shared by the asset and file routes.
                final TrackInfoCallback receiver = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // The description always comes from the playlist item, not the fetched
                        // result, and so does the title when the tags could not be read (null).
                        Audio51843.this.infoTask = null;
                        Audio51843.this.pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_WORKING);
                        Audio51843.this.trackInfoTitle = result != null ? result.title : item.title;
                        Audio51843.this.trackInfoAlbum = result != null ? result.album : "";
                        Audio51843.this.trackInfoArtist = result != null ? result.artist : "";
                        Audio51843.this.trackInfoYear = result != null ? result.year : "";
                        Audio51843.this.trackInfoShoutcast = "";
                        Audio51843.this.trackInfoDescription = item.description;
                        Audio51843.this.trackInfoScrollY = 0;
                        Audio51843.this.showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
                    this.infoTask = assetTask;
                    try {
                        final String assetName = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a folder: folder
                        // "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder gives
                        // "a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (final IOException ex) {
                        // If openFd fails, the fetch state is cleared and a
                        // TrackInfoFallbackRunnable for the item is posted.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(receiver);
                this.infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final MenuItem selectedItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedItem = repeatModeMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStorageAndSetSound, and a grant assigns that sound to
     * pendingIndex. The pending fields are cleared after any result, including codes handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Only for expandable playlists. EXPANDED status starts a new expansion, SAVED starts a load
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus status = Audio51843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
     * The pending item is saved only when non-null. The scroll offset is read from the live info
     * view only while the dialog is showing; otherwise none is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services when neither is bound nor starting; START with player type 0 creates the
     * player if needed. Each receiver is registered only while its field is null, and onStop
     * unregisters and nulls them, so repeated starts do not register twice. The controls are
     * refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            final Intent startIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache binding shares the player's flags, so onStop unbinds it together with the
            // player.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        // The controls are drawn even before the bind completes; playerConnection redraws them
        // again on connect.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio51843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both connections are unbound together, matching the paired binds in onStart, and then
        // both flags are cleared.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playerConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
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

        // Dropping these cached views makes the next updateControls and setTrackTitle look them up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A colour other than -1 paints the controls bar. The swatch goes to applyToolbarTheme in
     * every case, where -1 means theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarSwatch) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the stored
     * modes, sync it with the service and redraw; LOADED also saves the list and refreshes the
     * controls. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the page's playlist is replaced, so it compares the service's
                // list with the old page list. The service takes the new list if it had none or
                // was playing the old one.
                final boolean updateService = Audio51843.this.service != null
                        && (Audio51843.this.service.getPlaylist() == null
                        || Audio51843.this.service.getPlaylist().matches(Audio51843.this.playlist));
                // The stored modes override those carried by the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio51843_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51843.this.playlist = loadedPlaylist;
                    Audio51843.this.playlist.repeatMode = repeatMode;
                    Audio51843.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio51843.this.playlist);
                    updateList();
                    updateIndicators();
                    // Only LOADED saves the adopted list right away; the expansion request already
                    // asked for a save afterwards.
                    savePlaylist();

                    if (updateService) {
                        Audio51843.this.service.setPlaylist(Audio51843.this.playlist);
                        Audio51843.this.service.startIndex = 0;
                    }

                    isStateLogging();
                    updateControls();
                    isProgressLogging();

                    if (Audio51843.this.service != null && isPlayingPlaylist()
                            && Audio51843.this.service.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    shouldAutoPlay();
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio51843.this.service != null
                        && (Audio51843.this.service.getPlaylist() == null
                        || Audio51843.this.service.getPlaylist().matches(Audio51843.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio51843_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio51843.this.playlist = loadedPlaylist;
                    Audio51843.this.playlist.repeatMode = repeatMode;
                    Audio51843.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio51843.this.playlist);
                    updateList();
                    updateIndicators();

                    if (updateService) {
                        Audio51843.this.service.setPlaylist(Audio51843.this.playlist);
                        Audio51843.this.service.startIndex = 0;
                    }
                    shouldAutoPlay();
                }
                // EXPANDED hides the refresh progress even when the manager has no playlist.
                hideRefreshAction();
                return;
            }
            // For ERROR, the status extra must name a PlaylistStatus constant, or valueOf throws;
            // ERROR_SAVING and ERROR_LOADING change nothing here.
            if (!"com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app417183.Audio51843.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * On the cache LOADED broadcast, the rows' cache states are reconciled again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            shouldAutoPlay();
            startCacheSyncTask();
        }
    }

    /**
     * Service broadcasts are ignored while the service plays another playlist. STATE_CHANGED
     * drives the buttons, blinking and title and then redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio51843.this.service != null) {
                            setTrackTitle(Audio51843.this.service.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio51843.this.seekBar != null) {
                            Audio51843.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and blanks a real title, but leaves the no_track text
                    // in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Audio51843.this.statusText != null
                                && !Audio51843.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which restarts the one-second updater.
                    case Playing:
                        isStateLogging();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position shown and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after any state change so the adapter can reflect the new
                // state.
                final RecyclerView.Adapter adapter = Audio51843.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Without a seek bar the position is dropped; a missing position extra counts as 0.
            if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio51843.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    Audio51843.this.seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                isProgressLogging();
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextLogging();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the current status is a real title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio51843.this.service != null
                            && Audio51843.this.service.getState() == AudioService.PlaybackState.Stopped
                            && Audio51843.this.statusText != null
                            && !Audio51843.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes anything here; TRACK_CHANGED and other actions pass without
            // effect.
            if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; the task reads the page's playlist, services and views through it.
         */
        Audio51843 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist and service are read once at the start, while cacheService is read from
            // the page on each use.
            final Playlist currentPlaylist = activity.playlist;
            final AudioService service = activity.service;
            boolean needsAdapterUpdate = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheEnabled = BackgroundSettings.isCacheEnabled();
                final boolean queueEnabled = BackgroundSettings.isAutoDownloadEnabled();

                if (service != null) {
                    final boolean isCurrentList = currentPlaylist.matches(service.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(), and the current-row status below is written only when
                    // isCurrentList is true.
                    final AudioItem currentItem = isCurrentList ? service.getCurrentItem() : AudioItem.empty();
                    final int playCount = currentPlaylist.size();

                    for (int i = 0; i < playCount && !isCancelled(); i++) {
                        final AudioItem checkItem = currentPlaylist.getItem(i);
                        if (checkItem != null) {
                            final String uri = checkItem.uri;
                            final boolean currentTrack = checkItem.matches(currentItem);
                            if (activity.cacheService.isReady(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned row loses its pin when caching is off or the file is
                                // gone. An unpinned DOWNLOADED row is pinned when caching is on
                                // and the file exists; otherwise it is reset to NONE.
                                if (cacheItem.pinned) {
                                    // can't stay pinned if caching is disabled or the file is gone
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        needsAdapterUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsAdapterUpdate = true;
                                }

                                final CacheItem.CacheState startState = cacheItem.state;
                                // With auto-download on, QUEUED rows are requested again. PLAYING
                                // or STREAMING rows that are not the service's current track
                                // become STOPPED.
                                if (queueEnabled && startState == CacheItem.CacheState.QUEUED) {
                                    // re-queue queued items
                                    if (checkItem.isDownloadable() && !checkItem.type.isLiveStream()) {
                                        activity.cacheService.download(checkItem.uri);
                                    }
                                } else if ((startState == CacheItem.CacheState.PLAYING || startState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !currentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsAdapterUpdate = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. In any other state it is left alone
                            // and the flag is not set.
                            if (isCurrentList && currentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needsAdapterUpdate = true;
                            }
                        }
                    }
                } else {
                    // without the audio service only pinned and downloaded tracks need checking
                    final int playCount = currentPlaylist.size();

                    for (int i = 0; i < playCount && !isCancelled(); i++) {
                        final AudioItem checkItem = currentPlaylist.getItem(i);
                        if (checkItem != null) {
                            final String uri = checkItem.uri;
                            if (activity.cacheService.isReady(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsAdapterUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed to a Boolean and read back in onPostExecute.
            return needsAdapterUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The rows are redrawn only when the task was not cancelled,
         * something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(final Object arg) {
            final Boolean needsAdapterUpdate = (Boolean) arg;
            if (!isCancelled() && needsAdapterUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The track info helpers' steps: the fetch is over, the info opens at the top, the info dialog is built anew. */
    void clearTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the cached info dialog, so the next showDialog runs onCreateDialog
     * again and inflates a fresh trackInfoView.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
