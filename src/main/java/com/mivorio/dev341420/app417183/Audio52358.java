/*
 * Runs a playlist screen that plays tracks through a bound audio service and keeps each row's
 * download state through a bound cache service. At startup the playlist is built in memory from
 * resource arrays, or requested from a playlist-manager service that loads it from saved JSON or
 * expands it from those arrays. The manager returns results through a static slot and local
 * broadcasts, after which the playlist is synced with the service and shown in a RecyclerView.
 * onStart binds both services and registers four local receivers, and onStop undoes all of that
 * and saves the playlist. Playback events update the seek bar, time labels, play/pause buttons and
 * rows, while row context menus drive track-info dialogs, sharing, cache downloads and a ringtone
 * chain that can need two permission steps.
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
 * This is the main activity class for the audio activity
 */
public class Audio52358 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    /**
     * -1 means not yet resolved. onCreate replaces it with ThemeResolver.getAccent.
     */
    int accentColor = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether the parent screen can be reached.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    private static boolean enabled = true;

    /**
     * Set by playerConnection when the bind completes, from the binder's service reference, and
     * set to null in onDestroy. Most controls read null as "no service yet" and skip their action.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Several context-menu actions fall back to starting AudioCacheService
     * with an intent while this is still null.
     */
    private AudioCacheService cacheService;

    /**
     * Key in the getPrefs file holding the repeat mode's enum name, written by setRepeatMode and
     * read by getRepeatMode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in the getPrefs file holding the shuffle mode's enum name, written by setShuffleMode and
     * read by getShuffleMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Created in onCreate. Several methods call recycler.getAdapter() with no null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    /**
     * Lets savePosition read the first fully visible row and lets refreshTrackList scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so the two calls stay paired.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The page's own playlist. It can be a different object from the service's playlist; matches()
     * decides whether both describe the same list, and isPlaybackActive depends on that test.
     */
    private Playlist playlist;

    /**
     * True when the tracks must go through the playlist manager (load, expand, save) and not be
     * built in memory. It picks the path in onCreate, onRestart and onStop, and survives in the
     * saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected or refreshTrackList, which play track 0 and reset it to
     * false; autoPlayTrack takes priority when both are set.
     */
    private boolean playFirstOnConnect;

    /**
     * Label for the total duration, found lazily by setTotalTime.
     */
    private TextView totalTime;

    /**
     * Keys in the activity-private getPreferences file written by savePosition. refreshTrackList
     * reads back only SAVED_LIST_INDEX.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Several places compare
     * it with the no_track string to decide whether to overwrite the title. It is saved and
     * restored with the instance state.
     */
    private String statusText;

    /**
     * Instance-state key for statusText.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * refreshPending means the refresh spinner was requested before the menu item existed.
     * refreshNeeded decides whether the refresh item stays in the menu at all. refreshItem is the
     * live menu item, or null while the menu is not built.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and system screens; -1 means nothing is pending. Every path that finishes
     * or abandons the chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retaining;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * pendingItem is the track whose info is being fetched. Context-menu group 6 sets it and
     * onPrepareDialog reads it to start the fetch. It is saved as a parcelable so a fetch survives
     * recreation. currentTask is the running fetch, cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    AudioItem pendingItem;
    InfoFetchTask currentTask;
    /**
     * Instance-state keys for the track-info dialog fields, so an open dialog can be rebuilt after
     * recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION= "TrackInfoDescription";

    /**
     * Instance-state key under which lastBadUrl is saved and restored.
     */
    private static final String LAST_GOOD_HTML = "LastBad7Html";
    /**
     * Instance-state key under which pendingItem is saved and restored.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * One Toast reused by showToast, so a new message replaces the shown text without queuing
     * another toast.
     */
    private Toast toast = null;

    private SeekBar seekBar;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * ARGB colours used for the controls until applyThemeColors replaces them. defaultTint colours
     * the plain controls and time labels; accentTint colours the shuffle and repeat indicators in
     * their off state.
     */
    private int defaultTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * Checks the storage permission before setting a track as ringtone, notification or alarm sound.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // both run later and read these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage write permission is needed before a track can be copied out as a ringtone,
        // notification or alarm sound.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation dialog, and the real request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK requests the permission with pendingRequestCode so the result
                                // maps back to the right sound type. Cancel or any other button
                                // abandons the chain by clearing both pending fields.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio52358.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing with back or an outside tap abandons the chain like
                                // Cancel does.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // The answer arrives in onRequestPermissionsResult under the same code, which then
                // uses pendingTrackIndex to find the track.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set right away. Codes 1, 2 and 3 map to
            // the three RingtoneManager types; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no asynchronous step will consume the pending values.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the saved playlist JSON, passing maxAgeMillis
     * through as an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass one day, 24*60*60*1000 =
     * 86,400,000 ms, or 0 from onCreate while track info is open or pending.
     */
    private void loadPlaylist(final long maxAgeMillis) {

        final Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.action.LOAD",
                null,
                this,
                Audio52358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52358_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Example: title "T", artist "A" and album "B" give "T (A, B)", followed by a space and the
     * URL when the item has one. Without a title, only the URL is used. A null item, or one with
     * neither title nor URL, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        // Starts empty so a null item, or one with no title and no URL, reaches the last line as
        // an empty string.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts only when it is non-null and non-empty, so an empty artist is
                // treated as missing.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one field exists, with fields joined
                // by ", " in artist, album, year order. Title "T" with album "B" and year "1999"
                // gives "T (B, 1999)"; title "T" with year alone gives "T (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    desc += " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // Remote items also get their URI after the text, separated by one space.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // A title-less item falls back to its URI, whether or not it is remote.
                desc = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to string. Empty text stays empty so callers
        // can put in their own fallback, such as the app label.
        return desc.length() == 0 ? "" : getString(R.string.listening_to, desc);
    }

    /**
     * Shows the track-info dialog for item, using result when the fetch produced stream data. The
     * fetch state is cleared at once, and the dialog work is posted to handler, which was created
     * with the activity, so it runs on that handler's looper.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // AudioResult.empty() is compared by identity. It is the value passed when a
                    // stream's info is not fetched again, and it leads to the title-only branch
                    // below.
                    if (result != null && result != AudioResult.empty()) {
                        final String EOL = System.getProperty("line.separator");

                        // With item title "Radio" and song title "Song", the dialog title is
                        // "Radio", two line separators, then "Song". Without a song title only the
                        // item title is used.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics are one block of lines: online or offline status
                        // (status 0 means offline), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + EOL +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + EOL +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + EOL +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections. Only title, stream statistics and description can be filled
                    // here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. onSaveInstanceState later records
                    // the live scroll position in this field.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // views; the fields must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * This connection adopts or seeds the service's playlist. If the service already holds a
     * non-empty playlist that matches ours, the service's instance replaces our field, keeping
     * its order and position. If the service holds an empty or null playlist, ours is pushed to
     * it. A different non-empty playlist on the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The service is reached through the binder's serviceRef. The null checks below allow
            // for that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // bindingService is left as it is; onStop looks at both flags to decide whether to
            // unbind.
            boundToService = true;

            // The controls are refreshed first so the seek bar, title and buttons show the
            // service's current state before the playlist is adopted.
            refreshControls();

            // If the service is paused on our playlist, the time label starts blinking again, just
            // as a Paused broadcast would make it.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                if (pl != null && pl.size() != 0) {

                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over playFirstOnConnect. Both are
                // consumed here so a later connection does not play again.
                if (autoPlayTrack >= 0) {

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {

                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The icons follow the stored preferences, not the service, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            boundToService = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // After binding, the cache service is pointed at its working file and asked to load
            // this page's cache data. The sync task then reconciles rows at once, and the
            // service's LOADED broadcast triggers another sync through cacheReceiver.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Audio52358_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // cacheService itself is kept; only the bound flag and the session holder are reset.
            cacheHolder = null;
        }
    };

    /*
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick applies the current visibility and then flips the flag, so the
                    // label alternates between shown and hidden. stopBlinking sets it back to
                    // VISIBLE.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * A true argument is lowered to false when the service is not playing our playlist, so another
     * page's playback never shows Pause here. The buttons are found lazily because they live in
     * the inflated controls stub.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlaybackActive();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the newest title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * The view is found on first use and cached. onStop does not clear this cache, unlike the
     * title and seek bar caches.
     */
    private void setCurrentTime(String newTime) {
        if (currentTimeView == null) {
            currentTimeView =(TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    /**
     * Found lazily like the other labels. "0:00" is the text used whenever no duration is known.
     */
    private void setTotalTime(String newTime) {
        if (totalTime == null) {
            totalTime = (TextView) findViewById(R.id.time_total);
        }
        if (totalTime != null) {
            totalTime.setText(newTime);
        }
    }

    /**
     * Used on a Stopped broadcast. It puts the bar and the current-time label back to zero
     * together.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls the cached reference.
     * With no seek bar the method does nothing at all, including no title or button changes.
     */
    private void refreshControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlaybackActive()) {

                seekBar.setEnabled(true);

                // With no track loaded, the bar stays enabled at zero and the labels and title
                // keep their values.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    // The bar's maximum uses the same units as getPosition, and both go through
                    // TimeFormatter for the labels.
                    seekBar.setMax(duration);

                    // The title is overwritten only when the view was never found, nothing was set
                    // yet, or it still shows the no_track placeholder. A now-playing or error text
                    // set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int pos = audioService.getPosition();
                    // -1 from the service means the position is unknown, so the bar and label fall
                    // back to zero.
                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Update the progress bar every second while playing
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain. Each run schedules the next one second
                        // later for as long as the service reports playing, so the chain ends on
                        // its own when playback stops.
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags reach the service, and
                // only while playback belongs to our playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaybackActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayButtons(audioService.isPlaying());
            } else {

                // Nothing of ours is playing, so every control goes back to idle, the title shows
                // no_track, blinking stops and rows are redrawn so no row still looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every second while playing, started by refreshControls. It stops when the service or
     * the cached seek bar is null (onStop clears the bar) or when the service is no longer
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repeat every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setAsRingtone(int trackIndex, int ringtoneType) {

        // External storage must be mounted because the service copies the track there before
        // registering it. The toast names the sound type through getRingtoneTypeName.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index gives null, which leads to the "could not get selected item"
            // toast.
            AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (track != null) {
                // Checks run in order: a live stream can never be set; a ringtone, but not a
                // notification or alarm sound, also needs telephony.
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService gets the item, the playlist's folder and the type. Its
                    // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible (for example an empty list), so 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, index);
                    if (playlist != null) {
                        // Player state and current index are written beside the scroll index;
                        // refreshTrackList reads back only the index.
                        editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes at once, so the values are on disk before the activity goes on
                    // pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves our cursor, hands our playlist to the service and sends a play intent with the index.
     * The item is taken from the adapter, so an index the adapter cannot resolve, or a missing
     * service, plays nothing, though the cursor has already moved.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // If not yet bound, binding with the same intent lets onServiceConnected refresh
                // the controls; otherwise they are refreshed now.
                if (! boundToService) {
                    bindingService = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
         }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; callers in this class pass only the three handled constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int type = R.string.ringtone;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or the phone type is anything but
        // PHONE_TYPE_NONE, so only a device that reports no phone radio counts as lacking
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // must exist at the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * This implements the interface methods for track selection.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called whenever the user long-clicks on a track and the menu is rendered.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu,
                                             final int trackIndex) {
        // Each item's id carries the track index and its group chooses the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. An
        // invalid index adds nothing, not even a header.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, matching the check setAsRingtone makes.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id is taken as the track index and the group id picks the action. Groups
        // 11 to 19 (download, cancel, delete, play, pause, stop, restart) are handled here as well
        // as the five added above.
        boolean handled = true;

        final int trackIndex = item.getItemId();

        // An id of -1 carries no track, so the item goes straight to the superclass.
        if (trackIndex != -1) {

            int group = item.getGroupId();

            Intent intent;

            switch (group) {

                // Track info
                case 6:
                    // Info fetch, step one: the item is stored and the progress dialog shown.
                    // onPrepareDialog for that dialog starts the actual fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Ringtone
                case 1:
                    // Ringtone chain: when system settings are not writable, the write-settings
                    // screen comes first and onActivityResult resumes; otherwise the
                    // storage-permission step runs now. Cases 2 and 3 follow the same pattern with
                    // their own codes.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;

                // Notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;

                // Alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;

                // Share
                case 4:
                    // The share text comes from describeItem; when that is empty, the app label is
                    // used in the listening_to string. A missing playlist or item gives a toast
                    // and no share intent.
                    if (shareEnabled) {
                        int messageId = -1;
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);

                            if (shareItem != null) {
                                String message = describeItem(shareItem);

                                if (message.length() == 0) {
                                    String appName = ThemeResolver.getLabel(this, accentColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }

                        if (messageId != -1) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Download-and-play builds a PLAY intent for the service (index,
                            // player type 0, playlist id, manager prefix, optional title and a
                            // pending playlist-load intent). It wraps that in a PendingIntent that
                            // the cache download fires when done. Live streams and items that
                            // cannot be downloaded are skipped.
                            if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                // Both PendingIntents get fresh request codes from IdGenerator.
                                // PendingIntents with the same code and equal intents would be
                                // treated as one, and a later request could overwrite this one's
                                // extras.
                                int id = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                intent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio52358_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio52358_PlaylistManager.createLoadIntent(this,
                                        "Audio52358_playlist.json");
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                final PendingIntent pi = PendingIntent.getService(this, id, intent, 0);

                                if (pi != null) {

                                    // With the cache service bound it is called directly;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // with the autoplay flag and the PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pi);
                                    } else {
                                        intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download without playing
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Download only. Live streams and items that cannot be downloaded are
                        // ignored, and the unbound fallback sends AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete cached file
                case 19:
                    // Deleting the cached copy uses the service when bound, or a DELETE intent
                    // otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Play or select track
                case 14:
                // Both groups play the chosen track through playTrack.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16:
                    // valid is declared in this case and reused by cases 17 and 18, since all
                    // cases of a switch share one scope. Pause is sent only when the service holds
                    // our playlist and this row is its current track.
                    boolean valid = false;
                    if (audioService != null && playlist != null) {
                        valid = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                    }
                    if (! valid) {
                        break;
                    }
                    if (audioService != null) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop
                case 17:
                    // Stop follows the same rule as pause: our playlist and the current row only.
                    valid = false;
                    if (audioService != null && playlist != null) {
                        valid = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                    }
                    if (! valid) {
                        break;
                    }
                    if (audioService != null) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Restart from the beginning
                case 18:
                    // Restart: for the current row of our active playlist the service seeks to 0
                    // and the cached progress is reset. For any other row only the cached progress
                    // is reset, and only when the cache service is bound. Rows are redrawn after
                    // either.
                    if (audioService != null && playlist != null) {
                        valid = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (valid) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }

                            valid = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                valid = true;
                            }
                        }
                        if (! valid) {
                            break;
                        }

                        RecyclerView.Adapter adp = recycler.getAdapter();

                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Stores the pending request, then on OK opens the system screen that grants this package
     * write-settings access. Returning from it reaches onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS (50). Cancel and dismiss clear the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over directly, with no index recovery.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.validate();

                // Both callers assign playlist = newPlaylist before calling, so both tests compare
                // the service's playlist with the new one. If neither holds, the method returns
                // and the service keeps a different playlist untouched.
                if (current.hasSameOrder(playlist) || current.matches(newPlaylist)) {
                    // Index recovery runs in order. The service playlist's own current index is
                    // used first, but only if the new playlist holds the service's current item
                    // there. Otherwise the current item is looked up in the new playlist, first by
                    // identity and then by URL. If nothing is found, the new playlist's index is
                    // left as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that cannot be found or is out of range is not applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }

                // The new playlist takes over the service's playback state so rows show the right
                // play or pause status.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the stored name with SEQUENTIAL as the default, so on a fresh install it returns
        // SEQUENTIAL. valueOf throws on a stored name that matches no constant, and it never
        // returns null, so the fallbacks below run only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prfs = getPrefs();
        if (prfs != null) {
            mode = Playlist.ShuffleMode.valueOf(prfs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the default. The fallbacks run only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = null;

        final SharedPreferences prfs = getPrefs();
        if (prfs != null) {
            mode = Playlist.RepeatMode.valueOf(prfs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file used for the modes, separate from the activity-private file
        // savePosition writes to.
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to our playlist (shuffling it when SHUFFLE), then to the service's
     * playlist. It then stores the mode name, updates the icon and shows the message if one was
     * given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;

        if (pl != null) {
            pl.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from ours. When
                // it already has our freshly shuffled order, shuffling again would make the two
                // lists stop sharing an order.
                boolean needShuffle = playlist == null || ! pl.hasSameOrder(playlist);

                if (needShuffle) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prfs = getPrefs();
        if (prfs != null) {
            SharedPreferences.Editor editor = prfs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and our playlist, updates the icon, stores the name and shows
     * the message if one was given. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prfs = getPrefs();
        if (prfs != null) {
            SharedPreferences.Editor editor = prfs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This is true only when the service is bound and holds a playlist that matches ours. Most
     * controls use it to decide between commanding the service and only moving the local cursor.
     */
    private boolean isPlaybackActive() {

        if (audioService != null) {

            if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    private boolean canWriteSettings() {

        // Before API 23 no separate write-settings grant exists, so the answer is true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isNewBadUrl(String url) {

        // True for a non-null URL that differs from lastBadUrl. While lastBadUrl is null, every
        // non-null URL counts as new; a null URL never does.
        boolean isNew = false;

        if (url != null && ! url.equals(lastBadUrl)) {

            isNew = true;
        }

        return isNew;
    }

    /**
     * View caches filled on first use. onStop clears trackTitleView and playTrack clears it again,
     * so a rebuilt layout is found afresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Scroll offset of the track-info dialog, restored in onCreate and applied by onPrepareDialog
     * after the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Values shown by the track-info dialog. showTrackInfo fills them, onSaveInstanceState saves
     * them and onPrepareDialog copies them into the views; a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Next visibility the blinker will apply; see the blinker's tick.
     */
    private boolean blinkVisible = false;

    private void showToast(final String msg) {

        // Null or empty messages are ignored, so callers can pass null to mean "no toast".
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves both buttons and tells them apart by the which argument.
        // The cancel listener covers dismissal by back or an outside tap.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void savePlaylist() {

        // The playlist goes to the manager through the static setLoadedPlaylist slot, not as an
        // intent extra, so the slot must be set before the service starts. The PLAYLIST_SAVED
        // reply is received but needs no work.
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.action.SAVE",
                null,
                this,
                Audio52358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52358_playlist.json");
        Audio52358_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist from the track resources and saves it afterwards.
     */
    private void expandPlaylist() {

        // The manager starts from a seed playlist holding the path, policy, modes and owner, fills
        // in tracks from the four resource arrays, and saves afterwards because
        // SAVE_AFTER_EXPANDING is true. The result comes back as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio52358_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio52358/playlist_414565_341420_52358";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio52358_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio52358_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio52358_track_titles);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio52358_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio52358_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio52358_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner; hideRefreshItem stops it when expansion ends or fails.
        updateRefreshItem();
    }

    /**
     * Starts the refresh indicator, or remembers to do so once the menu item exists.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        // When the menu does not exist yet, onCreateOptionsMenu sees refreshPending and calls back
        // in once refreshItem is set.
        refreshPending = pending;
    }

    private void hideRefreshItem() {
        // Clearing the action view takes the spinner off the menu item; the pending flag is
        // dropped even when no item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    private void stopBlinking() {

        // The label is made visible again, so stopping during a hidden blink phase never leaves
        // the time hidden.
        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask() {
        if (playlist != null && cacheService != null) {
            // Runs from a playlist load, the cache connection and the cache LOADED broadcast. A
            // fresh task is made each time because an AsyncTask can run only once, and it needs
            // both the playlist and the cache service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Actually refresh the playlist display after the playlist has been loaded or expanded.
     */
    private void refreshTrackList() {
        // Cache state is reconciled first so the redrawn rows show current download status.
        startCacheSyncTask();

        if (recycler == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio52358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePosition stored, 0 when nothing was stored.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(SAVED_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            // The track chosen by the launching intent plays only when the service is stopped, or
            // paused on another playlist, so a track already playing is not interrupted. The
            // request is consumed even when it does not play.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist)) {

                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable with defaultTint; SEQUENTIAL sets the shuffle drawable
     * with accentTint. The tint alone tells on from off.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
            } else {

                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentTint, ONE_TRACK the repeat-one icon in defaultTint,
     * ALL_TRACKS the repeat icon in defaultTint. Any other value is drawn like OFF.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Listens for messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            AudioService.PlaybackState newState;
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing our playlist, so another
            // page's playback leaves this screen alone.
            if (! isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, because valueOf throws on null
                // or an unknown name.
                newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing: the title comes from the service, Pause is shown, blinking stops
                    // and progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: the title is blanked unless it already shows the no_track
                    // placeholder, which is left as it is.
                    case Stopped:
                        resetProgress();

                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshControls restarts the one-second progress chain as well as
                    // updating the labels.
                    case Playing:
                        refreshControls();

                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused: Play is shown and the time label blinks until stopBlinking runs.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row's indicator follows
                // the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and label jump to the position the service reports, 0 when the extra
                    // is missing.
                    int position = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playerText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. While the service is stopped and the
                // title is not the placeholder, non-empty text is blanked, so a stopped player
                // shows no stale now-playing text.
                if (playerText == null || playerText.length() == 0) {

                    playerText = Audio52358.this.getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {

                        playerText = "";
                    }
                }
                setTrackTitle(playerText);
            } else if ("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String playerText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");

                if (playerText != null) {
                    setTrackTitle(playerText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            // samePlaylist is worked out before playlist is replaced, so it compares the service
            // with the old playlist; it is false without a service. Modes from preferences
            // override those saved with the playlist. After syncing and showing, the playlist is
            // saved again.
            if ("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio52358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service had no playlist or held our old one, it is given the new
                    // playlist outright, even if the sync step returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /*
                 * We didn't have a saved version so expand it.
                 */
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case except that the playlist is not saved here, because the
                // manager saves after expanding. The spinner is hidden whether or not a playlist
                // came back.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio52358_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only an expansion error needs
                // work: it stops the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errStatus = PlaylistStatus.valueOf(status);

                    switch (errStatus) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                        case ERROR_EXPANDING:

                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The cache service finished loading its data, so rows are reconciled with it again.
            startCacheSyncTask();
        }
    }

    /**
     * Builds the two dialogs this activity shows by id. The track-info view is inflated fresh each
     * time and kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. Both
     * OK and cancel clear showingTrackInfo so a restart does not reopen it.
     */
    private Dialog createDialog(final int id) {
        final Context context = this;

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:

                trackInfoView  = LayoutInflater.from(context)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                        showingTrackInfo = false;
                                    }
                                }
                        );

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // An indeterminate progress dialog shown during a fetch. Cancelling it cancels the
                // running task and drops the pending item; with no task running, cancel only
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // cancel the running task
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * bindingService means a bind was requested and not yet undone; boundToService means the
     * connection completed. onStart checks both to avoid binding twice, and onStop unbinds when
     * either is set.
     */
    boolean bindingService;
    boolean boundToService;

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        // Back from the write-settings screen: if access is now granted, the chain continues to
        // the storage-permission step with the stored code and track; otherwise it is abandoned.
        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(final View view) {

        // Play sends our current index (0 without a playlist) with player type 0. Pause and stop
        // go to the service unconditionally. Previous and next command the service only when it
        // plays our playlist; otherwise they just move our cursor and redraw rows.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {
                // Our playlist is handed over first so the index in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {

            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // The toggle reads the stored mode, not the playlist's field, so it agrees with what
            // the icon shows.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio52358_activity_title);

        // The controls stub must be inflated before the buttons are looked up below, since the
        // buttons live inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshTrackList runs later in this
        // method.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The accent is resolved once, and the share fallbacks use it to get the app label.
        if (accentColor == -1) {
            accentColor = ThemeResolver.getAccent(this);
        }

        /*
         * Restore the saved instance data.
         */
        if (savedInstanceState != null) {

            // Restores the track-info state and the pending fetch, so onPrepareDialog can resume a
            // fetch or rebuild an open dialog.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_GOOD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, before any service state arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {

            // -1 means the launching intent asked for no specific track.
            autoPlayTrack = intent.getIntExtra(
                    AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is idle, expandable tracks go through a load of the saved playlist;
        // others are built in memory from the resource arrays and shown at once. When the manager
        // is busy, its result arrives later by broadcast.
        if (! Audio52358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio52358_track_types,
                    R.array.Audio52358_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // The age limit is 0 while the track-info dialog is showing or a fetch is pending,
                // and one day (86,400,000 ms) otherwise.
                long maxAgeMillis = showingTrackInfo || pendingItem != null ?
                                0L : (24 * 60 * 60 * 1000L);
                loadPlaylist(maxAgeMillis);
            } else {

                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio52358/playlist_414565_341420_52358";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio52358_track_files,
                        R.array.Audio52358_track_titles,
                        R.array.Audio52358_track_descriptions,
                        R.array.Audio52358_track_types);
                playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();

                playlist = playlistExpander.build();

                refreshTrackList();
            }
        } else {
            // Only a fresh start works out expandability again; a recreated activity keeps the
            // value restored from its bundle.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio52358_track_types,
                        R.array.Audio52358_track_files);

                refreshNeeded = playlistExpandable;
            }

            // The spinner is shown again while an expansion is still running.
            if (Audio52358_PlaylistManager.isExpanding(this)) {
                /*
                 * Resume the refresh indicator while the playlist is still expanding.
                 */
                updateRefreshItem();
            }
        }

        /*
         * Volume keys control the music stream
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.CONTENT);

        // The display rotation is recorded at creation.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        return createDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar when shareInMenu is set and removed otherwise.
        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only when the refresh action is wanted, and a spinner requested
        // earlier is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, bannerAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {

        // A running fetch is cancelled so its callback does not reach a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Intent intent;

        // The shuffle cases leave handled false, so those items are also passed to the superclass.
        // The repeat cases count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again.
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's current title, with the remote URI
                // appended; a placeholder title counts as none. Without a service track it uses
                // describeItem on our current item, and it finally falls back to the app label.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {

                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    String appName = ThemeResolver.getLabel(this, accentColor);
                    title = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                handled = true;
                break;
        }

        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The scroll position is saved every time the activity pauses.
        super.onPause();

        savePosition();
        retaining = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream statistics, description)
     * shows its heading, rule and text when the field is non-empty and hides all three otherwise.
     * For the progress dialog, this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                /*
                 * Handle artist text if any
                 */
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                /*
                 * Handle album text if any
                 */
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                /*
                 * Handle year text if any
                 */
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                /*
                 * Track info from Shoutcast if any
                 */
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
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

                /*
                 * Handle description text if any
                 */
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog is laid out.
                            sv.post(new Runnable() {

                                @Override
                                public void run() {

                                    sv.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is picked by item type: live streams use StreamInfoTask, bundled assets
            // use AssetMetadataTask on an opened asset descriptor, and other items use
            // FileInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastBadUrl. After
                    // any non-null result, lastBadUrl is set to that URL, so a second request for
                    // the same stream shows only the title, through AudioResult.empty(), until
                    // another stream's info has been fetched.
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        InfoFetchTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final AudioResult result) {
                                currentTask = null;
                                pendingItem = null;
                                if (result != null) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Non-stream results go to Audio52358TrackInfoListener, which is given this
                    // activity and the item.
                    TrackInfoCallback listener = new Audio52358TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        InfoFetchTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        InfoFetchTask task = new FileInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so a toast runnable is posted.
                if (handler != null) {
                    handler.post(new Audio52358ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Checks the repeat entry for the stored mode; OFF and any other value check
                // repeat_mode_off.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        // Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
        // requestRingtonePermission. A denial does nothing, and the pending fields are cleared
        // afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {

            /*
             * This is the permission to write out ringtone files
             */
            case 1:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a stored EXPANDED status expands
        // again, SAVED loads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio52358_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state.
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is saved only when a fetch is in progress, and onCreate reads it back
        // as null otherwise.
        if (pendingItem != null) {

            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_GOOD_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is taken from the open dialog's ScrollView so the restored dialog
        // reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {

            final View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start so preference changes apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under one guard, which keeps onStop's paired unbinds matched.
        // The START action carries player type 0.
        if (! boundToService && ! bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives the playback service's state, position, now-playing text, track and error
        // broadcasts through the local broadcast manager.
        if (serviceReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");

            eventFilter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, eventFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filters  = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts, which
        // complete the asynchronous playlist load started in onCreate.
        if (playlistReceiver == null) {
            IntentFilter filters  = new IntentFilter("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev341420.app417183.Audio52358.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }

        // The cache LOADED broadcast sets off another row sync.
        if (cacheReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filters);
        }

        // Controls are refreshed on every start, before any service connection, so they show the
        // idle state until the bind completes.
        refreshControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && ! Audio52358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync task is cancelled; its loops check isCancelled and onPostExecute skips
        // the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (boundToService || bindingService) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            boundToService = false;
            bindingService = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        // The cached views are dropped so the next start finds them again, and the progress chain
        // stops at its next run once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColors(int primaryColor) {

        // -1 means the colour is taken from the toolbar theme style, and defaultTint keeps its old
        // value when no toolbar theme attribute exists. Otherwise the given colour becomes
        // defaultTint.
        if (primaryColor == -1) {

            int toolbarId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);

            if (toolbarId != 0) {
                primaryColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarId));
                defaultTint = primaryColor;
            }
        } else {
            defaultTint = primaryColor;
        }
        // accentTint starts equal to defaultTint and is replaced by a blend of the toolbar style
        // with defaultTint when the theme defines a toolbar style.
        accentTint = defaultTint;

        int toolbarId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);

        if (toolbarId != 0) {
            accentTint = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarId), defaultTint);
        }

        // Play, pause, previous, next and the three text labels get defaultTint; the shuffle and
        // repeat indicators get accentTint, which updateShuffleIcon and updateRepeatIcon later
        // change per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {

            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {

            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {

            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {

            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {

            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {

        // A primary colour other than -1 becomes the controls' background; the accent colour is
        // then passed to applyThemeColors as the colour for the controls.
        if (primaryColor != -1) {

            this.toolbarColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio52358_activity_title);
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

        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Created with the activity. showTrackInfo and the asset-fetch error path post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Ids passed to showDialog and removeDialog and matched in createDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent; reset to -1 once refreshTrackList or
     * onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;

    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    private int toolbarColor;

    /**
     * Feature switches, all true here. They gate the context-menu entries, the matching actions in
     * onContextItemSelected, and the share item's toolbar placement.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Set by cacheConnection. cacheHolder is only reset, on disconnect.
     */
    private boolean cacheBound;
    private CacheSession cacheHolder;

    /**
     * Latest sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * URL of the last live stream whose info was fetched with a non-null result. volatile makes a
     * write on one thread visible to others, and it is saved in instance state.
     */
    volatile String lastBadUrl;

    /**
     * Brings the cache state of every track in line with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read everything
         * through it.
         */
        Audio52358 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Playlist and service are read once so the loop works on a single consistent pair.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Two passes exist: with a service the loop also clears stale playing states and
                // marks the current row, and without one only pins and downloaded states are
                // reconciled.
                boolean storageReadable = BackgroundSettings.isStorageAvailable();
                boolean canDownload = BackgroundSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistActive = currentPlaylist.matches(audioService.getPlaylist());
                    // When the service is not playing our playlist, AudioItem.empty() stands in
                    // for the current item, so no row tests as current.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                // A pinned track is unpinned when storage is unreadable or its
                                // file is gone. An unpinned DOWNLOADED track is pinned when its
                                // file exists and reset to NONE otherwise.
                                if (cached.pinned) {
                                    if (!(storageReadable && activity.isCachedFilePresent(cached.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // QUEUED tracks start downloading only when auto-download is
                                // enabled, and only if they can be downloaded and are not live
                                // streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused. In any other service state it is skipped without a
                            // status change.
                            if (playlistActive && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, tracks with an existing file keep their pin and
                    // non-DOWNLOADED unpinned tracks are skipped; each other ready track is
                    // repinned, unpinned or reset and counts as a change.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cached = activity.cacheService.getCacheItem(url);
                                if (cached.pinned) {
                                    if (storageReadable && activity.isCachedFilePresent(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFilePresent(cached.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any row needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw is skipped after cancellation, when nothing changed, or when the list is
            // gone.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    void cancelTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    void updatePositionPercent() {
        trackInfoScrollY = 0;
    }

    void stopTrackInfoUpdates() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
