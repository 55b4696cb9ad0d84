/*
 * Runs a playlist screen: a RecyclerView of audio tracks above play, pause, previous, next,
 * shuffle and repeat controls, driven by a bound AudioService and backed by a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * Audio51967_PlaylistManager, whose local broadcasts hand back a new Playlist. That list is stored
 * in the playlist field, synced into the audio service, shown by refreshAdapter and reconciled
 * with the cache by PlaylistSyncTask. onStart binds both services and registers four broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn, so the service references
 * may be null between those calls. Shuffle and repeat modes live in a named preferences file,
 * while list position and player state go to the activity's own preferences. Context menu groups
 * set a track as a system sound, share it, manage its download or open a track info dialog fed by
 * background metadata tasks.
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

public class Audio51967 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean sEnabled = true;

    /**
     * Yields "audio_event" by lowercasing the type name and adding a suffix; it is invoked next to
     * getActivityTitleForAnalytics at each tracked action.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One ThemeChecker shared by every instance of this activity; isParentReachable asks it about
     * the "material" check for the current activity.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    /**
     * Stays -1 until onCreate resolves the accent theme through ThemeResolver.getAccent. Both
     * share paths later pass it to ThemeResolver.getLabel to build the fallback "listening to"
     * text when a track gives none.
     */
    int themeId = -1;
    /* package */ boolean showingTrackInfo;
    /* package */ String trackInfoTitle;
    /* package */ String trackInfoAlbum;
    /* package */ String trackInfoArtist;
    /* package */ String trackInfoYear;
    /* package */ String trackInfoShoutcast;
    /* package */ String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it only while the dialog is showing, onTrackInfoLoaded resets it to 0 for fresh info, and
     * onPrepareDialog posts a scrollTo with it once the description is set.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated audio_track_info layout, created in onCreateDialog(2). onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset, so both skip that work
     * while it is still null.
     */
    private View trackInfoView;
    /* package */ AudioItem pendingItem;
    /* package */ InfoFetchTask currentTask;
    /**
     * Uri compared by isNewBadUrl: a live stream whose uri equals it skips the metadata fetch and
     * opens empty info. It is saved and restored under the "LastBad7Html" key; volatile makes a
     * write from any thread visible to the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Last usable toolbar swatch from onToolbarSwatchReady, painted as the music controls bar
     * background.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It picks the load path in onCreate, turns on reloading in onRestart and saving in onStop,
     * and survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once playlist and service are both present. The service connection
     * and refreshAdapter each check it after autoPlayTrack and clear it after the first use, so it
     * plays at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Created in onCreate. playTrack, updatePlaybackUi, onClick and the receivers call getAdapter
     * on it without a null check, so none of them may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh item, or null when the menu has not been built or
     * needRefreshAction removed it. Its action view is swapped for the refresh_progress layout
     * while the playlist is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can replay it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
     * rationale dialog, the runtime permission request and the write settings screen. -1 in either
     * means no request is pending; the refusal, cancel and completion paths set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this page shows. It is replaced whole when the playlist manager reports a load or
     * expansion, and after the service connects it may become the very instance the audio service
     * holds.
     */
    private Playlist playlist;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Every use checks it for
     * null, because the connection can be absent or lost.
     */
    private AudioService audioService;
    /**
     * Receivers created and registered in onStart, then unregistered and nulled in onStop; a
     * non-null field means that receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Running cache reconciliation. Each startCacheSyncTask call replaces it, and onStop cancels
     * it.
     */
    private PlaylistSyncTask cacheTask;
    /**
     * Follows the cache service connection: set when it connects and cleared on disconnect,
     * together with cacheConnection.
     */
    private boolean cacheBound;
    private CacheSession cacheConnection;

    /**
     * Last text given to setTrackTitleText, kept even while the title view is missing. It is
     * compared with the no_track string to decide whether a real title is showing, and it is saved
     * across recreation.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences each time the page starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up lazily and nulled in onStop, so the next lookup finds the seek bar of the current
     * layout. updatePlaybackUi always looks it up again.
     */
    private SeekBar seekBar;

    /**
     * Single Toast reused by showToast. Each message replaces the text of the same toast, so quick
     * repeated taps on shuffle or repeat show the latest state.
     */
    private Toast toast = null;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Placeholder tints for the controls and mode indicators until applyThemeColors replaces them;
     * inactiveColor marks an indicator whose mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bound turns true when the audio service connection arrives, and binding turns true as soon
     * as a bind is requested. onStart binds only when both are false, and onStop unbinds both
     * connections when either is true and then clears both.
     */
    private boolean bound = false;
    private boolean binding = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * LocalBroadcastManager used for all four receivers, so only broadcasts sent inside this app
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches gating the context menu entries in onCreateItemContextMenu and their
     * handling in onContextItemSelected; showShareAction keeps or removes the share item in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Blink phase: the next tick shows the current time view when true and hides it when false,
     * then flips.
     */
    private boolean textVisible = false;

    /**
     * Created with the activity, so posts run on the thread that created it; track info results
     * and the toast runnable are posted here so they touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at the time the activity was created.
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
     * a recreated activity does not replay it; -1 means none. It wins over autoPlayFirst and is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles the
     * playlists: the service's list is adopted when it matches this one, or this list is handed to
     * a service that has none. Pending autoplay runs only after that, so playTrack works on the
     * list both sides agree on.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries a reference to the service; the null checks below allow for it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            bound = true;
            updatePlaybackUi();
            // A service found paused on this playlist restarts the blinking time display, the same
            // reaction a Paused broadcast gets.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Adopting the service's instance keeps its current index and shuffle order on
                    // screen, and lets setShuffleMode's isSameInstance test avoid shuffling the
                    // same list twice.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service doesn't have a playlist yet. Set one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over autoPlayFirst, and both are cleared so autoplay happens
                // once. Example: launched with AutoPlayTrack 3, the connection plays track 3 and
                // leaves autoPlayTrack at -1 and autoPlayFirst false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons follow the stored modes rather than the service's, because getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, and its
            // users still check it for null themselves.
            bound = false;
        }
    };

    /**
     * Connection to AudioCacheService. After pointing the service at its files it starts the first
     * cache sync, which needs both this service and the playlist; if the playlist is not ready
     * yet, refreshAdapter starts the sync later.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio51967_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself stays set here, so hasCachedFile and the context menu handlers
            // still see the last instance.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Periodic toggler for the current time view, used to flag a paused track. It starts on a
     * Paused state broadcast or when a paused service is found, and showTrackTextBlink stops it
     * and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Worked phases: with textVisible false the view is hidden and the flag becomes
                // true, so the next tick shows it and sets the flag false again.
                int visibility = textVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and time text in step with playback. Each run reads the service position
     * and reposts itself after 1000 ms only while the service reports playing, so the loop ends by
     * itself when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentTime = audioService.getPosition();
                // A position of -1 means the service has none, and the time text falls back to
                // 0:00.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds a "now playing" string suitable for sharing.
     * A link, if any, is the last element in the string.
     * @return The "now playing" string wrapped in the listening_to text, or "" when the item
     * gives no text.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                // Try for more.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Extras go in brackets after the title in artist, album, year order, each only
                // when non-empty. Examples: title Song with artist A and year Y gives "Song (A,
                // Y)"; title Song with only album B gives "Song (B)"; with no extras the title
                // stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String artistAlbumText = trackTitle + " ";
                    if (haveArtist) {
                        artistAlbumText += "(" + artist;
                        if (haveAlbum) {
                            artistAlbumText += ", " + album;
                        }
                        if (haveYear) {
                            artistAlbumText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        artistAlbumText += "(" + album;
                        if (haveYear) {
                            artistAlbumText += ", " + year;
                        }
                    } else if (haveYear){
                        artistAlbumText += "(" + year;
                    }
                    artistAlbumText += ")";
                    trackTitle = artistAlbumText;
                }
                // Remote items append their uri after a space, which keeps the link as the last
                // part of the text.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                // With no title the uri alone is the text, and an item with neither stays empty.
                String streamUrl = item.uri;
                if ((streamUrl != null) && (streamUrl.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // An empty text is left empty, so callers fall back to the app name.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Called when a context menu item to save a default sound file is selected, or the user grants
     * write settings permission.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param audioTrackIndex The index into this.playlist.
     */
    private void requestSetAsSound(int requestCode, int audioTrackIndex) {
        // Set up in case we get called here on the callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioTrackIndex;
        // Without storage permission the code either explains first through a dialog whose OK
        // requests it, or requests it at once. The request code is the sound type, so
        // onRequestPermissionsResult knows which sound to set. Only when permission is already
        // held does the sound get set here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickOK = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because the listener
                                // runs later; it still holds the request code saved above.
                                ActivityCompat.requestPermissions(Audio51967.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, onClickOK, onCancel);
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        } // checkSelfPermission
        // Permission held: the request code maps to the RingtoneManager type. Any other code sets
        // nothing but still clears the pending request.
        switch (requestCode) {
            case 1:
                setAsSound(audioTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(audioTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(audioTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAge in
     * milliseconds as the oldest saved copy to accept. The reply comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAge) {
        final Intent in = new Intent("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.LOAD", null,
                this, Audio51967_PlaylistManager.class);
        in.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51967_playlist.json");
        in.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(in);
    }

    /**
     * Ends a track info fetch with its result, or AudioResult.empty() when there is none. The task
     * and pending item are cleared at once; the dialog work is posted to the handler, where
     * progress dialog 3 is removed, the info fields are rebuilt and dialog 2 is shown, whose
     * onPrepareDialog reads those fields.
     */
    void onTrackInfoLoaded(final AudioItem item, final AudioResult result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // empty() is compared by reference, so only that shared instance counts as no
                    // result. With a result, the stream's own song title goes two line breaks
                    // under the item title, and status, listener counts, peak, maximum and bitrate
                    // become one line each in the stream section.
                    if ((result != null) && (result != AudioResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String title = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += title + newLine + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // fetched info shows only title, stream and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE keeps the drawable already set and takes the active tint; every other mode
     * resets the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case SHUFFLE:
                    colorFilter = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            imageButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this page's playlist and to the service's, stores it and
     * optionally shows a toast. Turning shuffle on reorders each distinct list once; turning it
     * off changes only the mode flag and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Only shuffle now when the user turns shuffling on.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Only shuffle now when the user turns shuffling on and the service's
            // playlist isn't already in this playlist's order.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !serviceList.isSameInstance(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored in the named preferences file under PLAYLIST_MODE as the enum constant name,
        // which getShuffleMode reads back with valueOf; commit writes before returning. The
        // labelled block is left early when no editor is available.
        SharedPreferences prefs = getPreferences2();
        write: {
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor == null) {
                    break write;
                }
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. OFF and unknown modes show the plain drawable
     * with the inactive tint, and ALL_TRACKS the plain drawable with the active tint, which the
     * final setColorFilter applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            imageView.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and to this playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE in the named preferences, the same way setShuffleMode stores its
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPreferences2();
        write: {
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor == null) {
                    break write;
                }
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button id; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String p_text, DialogInterface.OnClickListener p_onClickListener, DialogInterface.OnCancelListener p_onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(p_text)
                .setPositiveButton(android.R.string.ok, p_onClickListener)
                .setNegativeButton(android.R.string.cancel, p_onClickListener)
                .setOnCancelListener(p_onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and its
     * list matches this page's, play otherwise. Both buttons are found once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadUrl, so a null lastBadUrl
     * makes every uri count as new.
     */
    private boolean isNewBadUrl(String urlString) {
        boolean isNew = false;
        if (urlString != null) {
            isNew = !urlString.equals(lastBadUrl);
        }
        return isNew;
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then given
     * each new message.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Used when Settings.System.canWrite is false: stores the pending sound request, then asks
     * through a dialog whether to open the system write settings screen for this package. That
     * screen returns to onActivityResult with request code 50, which resumes the request.
     */
    private void requestWriteSettingsPermission(int permissionType, int audioTrackIndex) {
        pendingRequestCode = permissionType;
        pendingTrackIndex = audioTrackIndex;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickOK = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent aIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        aIntent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        startActivityForResult(aIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, onClickOK, onCancel);
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * @param inputActiveColor The color for the controls, or -1 to derive it from the toolbar theme.
     */
    private void applyThemeColors(int inputActiveColor) {
        // -1 derives the active tint from the toolbar theme's style color; if the theme attribute
        // is missing, activeColor keeps its previous value. The inactive tint is then a blend of
        // the toolbar primary color and the active tint, or equal to the active tint without a
        // toolbar theme.
        if (inputActiveColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.resolveThemeStyle(this, toolbarThemeId);
                activeColor = ThemeUtils.getStyleColor(primaryColor);
            }
        } else {
            activeColor = inputActiveColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int primaryColor = ThemeUtils.resolveThemeStyle(this, toolbarThemeId);
            inactiveColor = ThemeUtils.blendColor(primaryColor, activeColor);
        }

        // Transport buttons, title and times take the active tint; the shuffle and repeat
        // indicators take the inactive tint until updateShuffleIcon or updateRepeatIcon retints
        // them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio. Each failure shows a long toast naming the
     * problem; success hands the item, its playlist folder and the sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int audioTrackIndex, int whichSound) {
        AudioItem audioItem = null;
        String externalStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            if (playlist != null) {
                audioItem = playlist.isValidIndex(audioTrackIndex) ?
                        playlist.getItem(audioTrackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(whichSound));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && (whichSound == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE",
                                    whichSound);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(whichSound));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Plays one row: marks it current in this playlist, reads the item through the adapter and,
     * when both item and service exist, gives the service the whole playlist and a play intent
     * carrying the index. Nothing is sent while the service reference is null, and the adapter
     * must already exist since its item decides whether to play.
     */
    private void playTrack(int trackIndex) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter rowInfo = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = rowInfo != null ? (AudioItem) rowInfo.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitleText look the view up
                // again.
                titleView = null;
                // When the service reference survives but the connection is gone, the same intent
                // rebinds and the connection callback refreshes the controls; otherwise they are
                // refreshed right away.
                if (!bound) {
                    binding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int whichSound) {
        switch (whichSound) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + whichSound);
        }
    }

    /**
     * statusText is set first, so the text is remembered even when the title view cannot be found.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager service. A template playlist with the
     * path, policy, current modes and owner class is stored as the manager's last playlist, and
     * the intent names the four resource arrays to expand and the file to save afterwards. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent lIntent = new Intent("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio51967_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio51967/playlist_414565_341420_51967";
        pe.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        pe.shuffleMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio51967_PlaylistManager.setLastPlaylist(pe.build());
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio51967_track_files);
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio51967_track_titles);
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio51967_track_descriptions);
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio51967_track_types);
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51967_playlist.json");
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(lIntent);
        showRefreshAction();
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        // Runs from the cache connection, the cache LOADED broadcast and refreshAdapter, so
        // whichever of playlist and cache service arrives last starts the sync. Each call starts a
        // new task and stores it in cacheTask.
        if (playlist != null && cacheService != null) {
            cacheTask = new PlaylistSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new
     * playlist after that, the list scrolls back to the saved listIndex, and a pending autoplay is
     * carried out. The cache sync starts first so row states are reconciled for the new list.
     */
    private void refreshAdapter() {
        startCacheSyncTask();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_audio51967));
        } else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences localPreferences = getPreferences(MODE_PRIVATE);
        if (localPreferences != null) {
            int currentPosition = localPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on some other list; a
        // service paused on this same playlist keeps its place. The flags are cleared either way,
        // so autoplay is tried once. Example: AutoPlayTrack 2 with the service paused on this list
        // leaves it paused and sets autoPlayTrack to -1.
        if ((this.playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file from getPreferences that holds list position, player state and current
     * track.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the playlist and service fallbacks below apply
     * only when no preferences object is available. valueOf throws on a stored name RepeatMode
     * does not define.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Fall back to the default.
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Enum.valueOf throws on a name ShuffleMode does not define, so stored values must
            // match the constant names written by setShuffleMode.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Fall back to the default.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, for refreshAdapter to
     * scroll back to, plus the playlist's player state name and current track when a playlist
     * exists. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences localPreferences = this.getPreferences(MODE_PRIVATE);
            save: {
                if (localPreferences != null) {
                    SharedPreferences.Editor localEditor = localPreferences.edit();
                    if (localEditor == null) {
                        break save;
                    }
                    localEditor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        localEditor.putString("playerState", playlist.playerState.name());
                        localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the two lists match; every
     * service broadcast handled by AudioServiceReceiver is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write settings grant to check, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as having a radio; otherwise any phone type but NONE
     * counts. The ringtone menu entry and ringtone setting depend on it.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the refresh item's progress view when the item exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean refreshed = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshed = true;
        }
        startProgressWhenReady = !refreshed;
    }

    /**
     * Zeros the seek bar and the time text; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the refresh item's normal look and drops any deferred progress request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. Only when the service plays this page's playlist is
     * the seek bar enabled and filled from the current track; otherwise every control returns to
     * the idle state with the no_track title. The seek bar is looked up fresh on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int progressValue = 0;
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when none is shown yet or
                    // the no_track placeholder is, so a broadcast now playing text is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String titleText = audioService.getCurrentTitle();
                        setTrackTitleText(titleText);
                    }
                    progressValue = audioService.getPosition();
                    if (progressValue != -1) {
                        seekBar.setProgress(progressValue);
                        setCurrentTimeText(TimeFormatter.format(progressValue));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 instead of a formatted time.
                    int totalTimeMSecs = audioService.getDuration();
                    String totalTimeText = totalTimeMSecs != -1 ?
                            TimeFormatter.format(totalTimeMSecs) : "0:00";
                    setTotalTimeText(totalTimeText);
                    // Starts the one-second progress loop for a track that is already playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while this page's playlist is loaded, but the
                // time text follows the thumb in either case; changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                // Stops the paused blink and leaves the time visible; the rows are redrawn to
                // reflect the idle state.
                showTrackTextBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager service as its last playlist and asks it to save
     * to the playlist file; used after a load and in onStop.
     */
    private void savePlaylist() {
        Intent lIntent = new Intent(
                "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.action.SAVE", null,
                this, Audio51967_PlaylistManager.class);
        lIntent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51967_playlist.json");
        Audio51967_PlaylistManager.setLastPlaylist(playlist);
        startService(lIntent);
    }

    /**
     * Ends blinking: the timer stops and the time view is forced visible, whatever phase it was
     * left in.
     */
    private void showTrackTextBlink() {
        if (blinkTimer != null) {
            TextView timeView = currentTimeView;
            if (timeView != null) {
                blinkTimer.stop();
                // Never hide.
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track position
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        if ((audioService != null) && (newList != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // Only a service list in the same order as the old one, or matching the new one,
                // is replaced; any other service list is left untouched and the method returns.
                if (serviceList.hasSameOrder(playlist) || serviceList.matches(newList)) {
                    // The service's own current index is kept only while the new list holds the
                    // item the service reports as current there. Otherwise the item is looked up in
                    // the new list, first as an item and then by its uri. An index of -1 means the
                    // item was not found.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // The new list takes the service's playback state, so the player state later saved
                // by savePlaybackState reflects it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // Resetting startIndex means a later play starts from the beginning of the chosen
            // track rather than from an offset left over from the old list.
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's item id is the row index and its group id the action that
     * onContextItemSelected switches on. Track info needs an item, the ringtone entry also needs a
     * phone radio, and nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(menuItemIndex)) {
            AudioItem selectedItem = this.playlist.getItem(menuItemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Group 6: track info.
                menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio51967_activity_title);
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
     * Delegates to the shared ThemeChecker with the "material" key.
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
     * @param requestCode 50 when returning from the write settings screen.
     * @param resultCode This is either Activity.RESULT_OK or Activity.RESULT_CANCELED
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write settings screen. With the grant now present and a sound
        // request pending, the request resumes, which still checks storage permission; without the
        // grant the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop forward to the service.
     * Previous and next go to the service when it plays this list, and otherwise only move this
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes based on the stored mode; repeat cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each step announced by a toast.
            Playlist.ShuffleMode nextMode = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            String toastMsg = nextMode == Playlist.ShuffleMode.SHUFFLE ?
                    getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
            setShuffleMode(nextMode, toastMsg);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode nextMode;
            String toastMsg;
            switch (repeatMode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMsg = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMsg = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    toastMsg = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(nextMode, toastMsg);
        }
    }

    /**
     * The item id is the track index set when the entry was added and the group id is the action.
     * An id of NO_POSITION and unknown groups go to the superclass; handled groups return true
     * even when a check inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem = null;
        int audioTrackIndex = item.getItemId();
        if (audioTrackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Track info.
                if (playlist != null) {
                    audioItem = playlist.getItem(audioTrackIndex);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // The item is parked in pendingItem and dialog 3 is opened;
                        // onPrepareDialog for that dialog starts the matching metadata task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Ringtone.
                if (ringtoneEnabled) {
                    // Changing system sounds needs the write settings grant and then storage
                    // permission, so without the grant the request detours through the system
                    // settings screen.
                    if (canWriteSettings()) {
                        requestSetAsSound(1, audioTrackIndex);
                    } else {
                        requestWriteSettingsPermission(1, audioTrackIndex);
                    }
                }
                break;
            case 2:
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(2, audioTrackIndex);
                    } else {
                        requestWriteSettingsPermission(2, audioTrackIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(3, audioTrackIndex);
                    } else {
                        requestWriteSettingsPermission(3, audioTrackIndex);
                    }
                }
                break;
            case 4:
                // Share.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(audioTrackIndex);
                        if (audioItem != null) {
                            String descriptionText = getNowPlayingText(audioItem);
                            // An item that gives no text falls back to "listening to" with the
                            // theme's label.
                            if (descriptionText.length() == 0) {
                                String showTitle = ThemeResolver.getLabel(this, themeId);
                                descriptionText = getString(R.string.listening_to, showTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, descriptionText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: {
                // Download, then play.
                if (playlist != null) {
                    audioItem = playlist.getItem(audioTrackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download then play: a play intent for AudioService, carrying the track,
                        // player type, playlist id, manager prefix, title and a PendingIntent that
                        // reloads the playlist file, is wrapped in a PendingIntent and handed to
                        // the download. Both take request codes from IdGenerator.next(), since a
                        // PendingIntent whose intent and request code equal an existing one's
                        // reuses it.
                        int defaultRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent loadIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null,
                                this, AudioService.class);
                        loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", audioTrackIndex);
                        loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio51967_PlaylistManager.getKeyPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                        }
                        Intent aLoadIntent =
                                Audio51967_PlaylistManager.
                                        createLoadIntent(this, "Audio51967_playlist.json");
                        loadIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), aLoadIntent, 0));
                        PendingIntent mainIntent = PendingIntent.getService(this, defaultRequestCode, loadIntent, 0);
                        if (mainIntent != null) {
                            // With the cache service bound the download goes straight to it;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, mainIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", mainIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12:
                // Download without playing.
                if (playlist != null) {
                    audioItem = playlist.getItem(audioTrackIndex);
                    // Same checks as download then play: the item must be downloadable and not a
                    // live stream.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent lScheduleIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            lScheduleIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                            lScheduleIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                            this.startService(lScheduleIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(audioTrackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(audioTrackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                // Pause the current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: {
                // Restart the track from the beginning.
                if ((audioService != null) && (playlist != null)) {
                    // Restart: for the track the service is on, seek to 0; in either case reset
                    // the cached progress to 0 when the cache service is bound. Rows are redrawn
                    // only when something changed.
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(audioTrackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(audioTrackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(audioTrackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // Remove downloaded content.
                if (playlist != null) {
                    audioItem = playlist.getItem(audioTrackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent uncacheIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                            this.startService(uncacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //
    // Main application lifecycle.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: controls are inflated and wired first, the list and its layout
        // manager exist before any adapter use, saved state is restored before choosing how to
        // load the playlist, and theme colors come last once all views exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51967_activity_title);

        // The stub is replaced by the music_controls layout; View.NO_ID leaves the inflated root
        // its own id. If inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.getAccent(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A saved pending item means
        // a fetch was running, which stops the playlist load below from accepting a saved copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Autoplay comes from the launching intent only on a fresh start, not after recreation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while any other is built here from the resource arrays and shown
        // at once. When the manager is busy the page waits for its broadcast, showing progress if
        // it is expanding.
        if (!Audio51967_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio51967_track_types,
                    R.array.Audio51967_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist up to one day old, unless track info is being restored.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ?
                        86400000L : 0L;
                refreshPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio51967/playlist_414565_341420_51967";
                pe = pe.addTracks(this,
                        R.array.Audio51967_track_files, R.array.Audio51967_track_titles,
                        R.array.Audio51967_track_descriptions, R.array.Audio51967_track_types);
                pe.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51967_track_types,
                        R.array.Audio51967_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51967_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may apply a title
        // color later.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, whose OK and cancel both mark it as
     * no longer showing, and 3 is an indeterminate progress dialog shown during a fetch. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog base;
        switch (id) {
            case 2: {
                // Track info.
                LayoutInflater lLayoutInflater = LayoutInflater.from(this);
                trackInfoView = lLayoutInflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeClickHandler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface p_di, int p_id) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                base = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeClickHandler)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }

            case 3: {
                // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task is running; removeDialog discards the
                        // dialog so the next fetch gets a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                base = progressDialog;
                break;
            }

            default:
                base = super.onCreateDialog(id);
                break;
        }
        return base;
    }

    /**
     * Share is forced into the toolbar when showShareAction is set and removed otherwise; the
     * refresh item is kept and remembered only when needRefreshAction is set, replaying any
     * deferred progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem sharedActionItem = menu.findItem(R.id.share);
            if (sharedActionItem != null) {
                sharedActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedActionItem != null) {
                    sharedActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean superValue = super.onCreateOptionsMenu(inflater, menu, false);
        return superValue;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //
    // Handle selection for each item in the app level menu.
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each handled case sets handled; anything unhandled goes to the superclass, and false is
        // returned only when it declines too. The shuffle cases leave handled false, so those
        // items also reach the superclass.
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // Share text prefers the service's current title, unless it is the no_track
                // placeholder, plus the uri of a remote item. Without a service track it uses this
                // playlist's current item, and with nothing it uses the theme label.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String titleText = audioService.getCurrentTitle();
                    if ((titleText != null) && (titleText.length() > 0) &&
                            !titleText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(item);
                }

                if (nowPlayingText.length() == 0) {
                    String showTitle = ThemeResolver.getLabel(this, themeId);
                    nowPlayingText = getString(R.string.listening_to, showTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Refresh saves the list position first so the rebuilt list can scroll back to it,
            // then starts an expansion.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    /**
     * List position and player state are saved each time the page leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    // Set up various runtime-dependent data for dialogs.
    //
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a dialog just before it shows. For 2 it copies the track info fields into the
        // view; for 3 it starts the fetch whose result reaches onTrackInfoLoaded, which then
        // removes 3 and shows 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String title;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }
                // Artist, album, year, stream and description follow one rule: heading, divider
                // line and text are shown with the text when it is non-empty, and all three are
                // GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text is laid out; an
                        // immediate scrollTo could run before the scroll view knows its content
                        // height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the uri equals
                    // lastBadUrl, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Don't repeatedly query a stream whose server returned bad HTML.
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ItemCallback listener = new Audio51967ItemCallback(this, item);
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        } else {
                            onTrackInfoLoaded(item, AudioResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio51967TrackInfoListener(this, item);
                        // Bundled assets are opened through the asset manager, prefixed with the
                        // playlist folder when it is non-empty: folder music and uri a.mp3 open
                        // music/a.mp3. Other items pass their uri to FileInfoTask.
                        if (item.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            currentTask = metadataTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && !("".equals(folder))) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(assetPath);
                                metadataTask.execute(new AssetFileDescriptor[] { assetFile });
                            } catch (IOException ioe) {
                                // A failed open clears the fetch and posts empty info, so the
                                // progress dialog is still replaced by the info dialog.
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(item, AudioResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask metadataTask = new FileInfoTask(listener);
                            currentTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Without a pending item nothing is fetched and a toast runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio51967ToastRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called prior to showing the menu.
     * Use this to set up dynamic menu item visibility and enabled state.
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes, so the menu reflects preferences
        // rather than the service.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for when storage permission is granted.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param permissions The requested permissions.
     * @param grantResults One of PackageManager.PERMISSION_*
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The pending track index saved by requestSetAsSound picks the track; a denied or empty
        // result sets nothing. Both pending values are cleared whatever the code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped page with an expandable playlist re-reads the manager's status:
     * EXPANDED expands again, SAVED reloads the saved file accepting one up to a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Audio51967_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read back in onCreate. The dialog's scroll offset is taken from
     * the live view only while it shows; otherwise it is not written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem getting = pendingItem;
        if (getting != null) {
            outState.putParcelable("GettingTrackInfo", getting);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start, then registers each receiver only when
     * its field is null, which keeps a second onStart from registering twice. Binding is
     * asynchronous, so updatePlaybackUi at the end may see no service yet and show the idle state
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!bound && !binding) {
            binding = true;
            Intent playerIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            localFilter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, localFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter localFilter =
                    new IntentFilter("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, localFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, localFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: the playlist is saved when expandable and the manager is idle, the sync task
     * is cancelled, both services are unbound, all receivers unregistered, and cached view
     * references and refresh progress cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio51967_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bound || binding) {
            unbindService(audioConnection);
            unbindService(cacheServiceConnection);
            bound = false;
            binding = false;
        }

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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the bar color alone; titleColor becomes the active tint, and -1 there
     * makes applyThemeColors derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Applies playlist manager results. LOADED and EXPANDED both replace the playlist with the
     * manager's last one, restore the stored modes onto it, sync it into the service and redraw;
     * NOT_LOADED falls back to a full expansion; an ERROR carrying ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already has this one.
                boolean isUserInitiatedReload = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                // The service test above looks at the old playlist, so it must run before the
                // swap. Modes are read from preferences and written onto the new list, so a reload
                // keeps the stored shuffle and repeat choice.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist newList = Audio51967_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once; the expanded branch below does not save
                    // here.
                    savePlaylist();
                    if (isUserInitiatedReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isUserInitiatedReload = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist newList = Audio51967_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isUserInitiatedReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion is over whether or not a list arrived, so progress is hidden in either
                // case.
                hideRefreshAction();
                return;
            }

            if (!"com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev341420.app417183.Audio51967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String bundleStr =
                        intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (bundleStr != null) {
                    // valueOf throws on a status name PlaylistStatus does not define.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(bundleStr);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A LOADED broadcast from the cache service reruns the row reconciliation.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSyncTask();
        }
    }

    /**
     * Applies AudioService broadcasts, ignoring all of them while the service plays a list other
     * than this page's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string. Preparing shows the new
                // title with pause visible and zeroed time; Stopped resets progress and blanks a
                // real title; Playing rebuilds the controls; Paused shows play and starts
                // blinking. Rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTrackTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTrackTextBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackTextBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // Text arriving while stopped is blanked when a real title is already showing;
                    // missing or empty text becomes the no_track placeholder.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /* package */ final class PlaylistSyncTask extends AsyncTask {
        /**
         * Owning activity, set by startCacheSyncTask before execute; its fields are read directly
         * from the background thread.
         */
        Audio51967 activity;

        /**
         * Brings each row's cache entry in line with settings and playback. Pinned entries lose
         * the pin when offline files are off or the file is gone; downloaded entries become
         * pinned, or reset to NONE, by the same test. With a service, queued entries are restarted
         * when auto download is on, stale PLAYING or STREAMING entries become STOPPED, and the
         * service's current item gets STREAMING, PLAYING or PAUSED. The result reports whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The fields are read once into locals; the loop then checks isCancelled before each
            // row, so the cancel in onStop ends it early.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean keepOfflineFiles = BackgroundSettings.isCacheEnabled();
                boolean pendingHandled = BackgroundSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isLoadedInService = playlist.matches(audioService.getPlaylist());
                    AudioItem selectedTrack = isLoadedInService ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUri = item.uri;
                            boolean isSelected = item.matches(selectedTrack);
                            if (activity.cacheService.isReady(streamUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                                // Example: offline files on, entry DOWNLOADED and not pinned, file
                                // present: it is pinned and changed is set. With offline files
                                // turned off, the next pass unpins it.
                                if (cacheItem.pinned) {
                                    if (!(keepOfflineFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        // No offline music, or the offline file is gone.
                                        activity.cacheService.setPinned(streamUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOfflineFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(streamUri, true);
                                    } else {
                                        // The setting was changed. Or, the offline file is gone.
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (pendingHandled && (state == CacheItem.CacheState.QUEUED)) {
                                    // Make sure the queued item is going to start.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isLoadedInService || !isSelected)) {
                                    // This item is no longer the one being played.
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the service's current item, in a list the service holds,
                            // receives a live state; a selected row that is neither playing nor
                            // paused keeps whatever the checks above left.
                            if (isLoadedInService && isSelected) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState newState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(streamUri, newState);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(streamUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same logic, without the states for now playing.
                    int trackCount = playlist.size();
                    // Without a service only the pin rules apply; rows needing no change skip
                    // ahead with continue, and every other ready row counts as changed.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUri = item.uri;
                            if (activity.cacheService.isReady(streamUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                                if (cacheItem.pinned) {
                                    if (keepOfflineFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // No offline music, or the offline file is gone.
                                    activity.cacheService.setPinned(streamUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOfflineFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(streamUri, true);
                                    } else {
                                        // The setting was changed. Or, the offline file is gone.
                                        activity.cacheService.setStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // This is the case where we have a playlist but no cache service.
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn on the UI thread only when the pass changed something and was not
            // cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The track info helpers' steps: the fetch is over, the info opens at the top, the info dialog is built anew. */
    void clearTrackInfo() {
        this.currentTask = null;
        this.pendingItem = null;
    }

    /**
     * Only the scroll offset is reset; the text fields are left for onTrackInfoLoaded to fill.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * removeDialog discards the cached dialog, so the next showDialog(2) runs onCreateDialog and
     * inflates a fresh trackInfoView.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
}
