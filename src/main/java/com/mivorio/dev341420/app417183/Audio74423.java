/*
 * Shows a list of audio tracks with player controls and drives two bound services: AudioService
 * plays the list and AudioCacheService keeps downloaded copies. The list is either built at once
 * from resource arrays or, when expandable, loaded or expanded by the Audio74423_PlaylistManager
 * service, which leaves the result in a static and announces it by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it. The connection callbacks reconcile this page's playlist with the
 * service's and run any pending auto-play. CacheSyncTask brings cache states in line off the main
 * thread, and context menu actions set sounds through a permission chain or fetch track info for a
 * dialog.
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

public class Audio74423 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener

{
    /*
     *  Static fields
     */

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the page; its only use is the check in isParentReachable.
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();
    /**
     * Accent colour passed to onToolbarSwatchReady when it isn't 0xffffffff; it becomes the
     * background of the music_controls layout.
     */
    private int controlsColor;

    /*
     *  Fields
     */

    int defaultColor = 0xffffffff;
    /**
     * Last text passed to setTitleText. It survives recreation under the StatusText key, and
     * comparing it with the no_track string tells updateControls and the Stopped handler whether a
     * real title or a message is showing.
     */
    private String statusText;
    /**
     * Request code of a ringtone, notification or alarm request that waits on a permission step,
     * or -1. Together with pendingTrackIndex it carries the request across the settings screen and
     * the permission prompt, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, -1 when none; read back in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service object taken from the binder in onServiceConnected. It is null until then and is set
     * to null again in onDestroy, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects and again after it disconnects; several context menu
     * actions fall back to start intents in that case.
     */
    private AudioCacheService audioCacheService;  // local interface to the service
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;   // Local (to this app) broadcasting
    /**
     * Running cache reconciliation task; cancelled in onStop and when the cache service
     * disconnects.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Colour for the play, pause, prev and next buttons, the time and title texts and the active
     * shuffle and repeat indicators; set by applyThemeColors.
     */
    private int accentTint = 0xdfffffff;
    /**
     * Colour for inactive shuffle and repeat indicators; applyThemeColors blends it from the
     * toolbar style and accentTint, or makes it equal to accentTint when no toolbar theme
     * resolves.
     */
    private int dimTint = 0xdfffffff;

    /*
     *  For track info dialog
     */

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * view, onPrepareDialog scrolls back to it, and newly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog; for a stream with a song title it carries that song on
     * its own line below.
     */
    String trackInfoTitle;
    /**
     * Album, artist and year rows of the dialog. showTrackInfo sets them to empty, which hides
     * those rows, and like the other fields they travel through instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Text of the status, listener and bitrate lines built from a stream result; an empty string
     * hides that row of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched, or null. A non-null value is saved as a parcelable, and on
     * recreation it makes onCreate treat the spinner dialog as pending.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is up; set by showTrackInfo and cleared by the dialog's OK and
     * cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * Running info fetch; cancelled from the spinner's cancel listener and in onDestroy.
     */
    InfoFetchTask pendingTrackInfoTask;
    /**
     * Stream uri compared by isNewBadUrl: a live stream with this uri gets the empty result
     * without a new fetch. Declared volatile so a write made on one thread is seen at once by
     * others.
     */
    volatile String lastBadUrl;

    /*
     *  Service and view
     */

    private AudioServiceReceiver audioServiceReceiver;        // Local broadcast receiver for service
    /**
     * True when the track resources need expanding by the playlist manager; it decides the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks the connection callback or refreshList to start track 0 once both the playlist and the
     * service exist.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The page's playlist. It may be the very object the service holds, since onServiceConnected
     * adopts the service's list when the two match.
     */
    private Playlist playlist;
    /**
     * Refresh action item, or null while the menu isn't built or has no refresh action; the
     * refresh spinner is set as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu starts it then. Survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Play and pause views, looked up lazily; updatePlayPauseButtons shows exactly one of them at
     * a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /*
     *  Player service
     */

    private SeekBar seekBar;
    /**
     * Cached title view. playTrack and onStop set it to null, and updateControls treats a null
     * cache as a reason to replace the title with the service's current title.
     */
    private TextView titleView;
    /**
     * playerBound is true while the player service is connected; playerBinding is true from a bind
     * call until onStop, so onStart and playTrack don't bind twice.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * These switches decide which entries the item context menu offers and whether the chosen
     * action runs; shareMenuEnabled keeps the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink tick applies to the current-time text: true shows it, false hides
     * it.
     */
    private boolean blinkState = false;

    /*
     *  Cache service
     */

    private AudioCache cacheService;

    /*
     *  Intent extras
     */

    private int autoPlayTrack = -1;

    /*
     *  Handler for timers
     */

    private final Handler handler = new Handler();

    /*
     *  Display rotation
     */

    private int displayRotation = -1;

    /**
     * Codes for the three sound kinds. Each is both the permission request code and the value kept
     * in pendingRequestCode, and onRequestPermissionsResult maps it back to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Ids for showDialog: the track info dialog and the spinner shown while the info is fetched.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int INFO_TIMEOUT_DIALOG_ID = 3;

    /**
     * Context menu group ids. The group picks the action and the item id carries the playlist
     * index, as onCreateItemContextMenu adds them and onContextItemSelected reads them back.
     */
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int SHARE_ITEM_MENU_GROUP = 4;
    private static final int AUDIO_INFO_MENU_GROUP = 6;

    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int QUEUE_ITEM_FOR_CACHE_MENU_GROUP = 12;
    private static final int CLEAR_ITEM_CACHE_MENU_GROUP = 13;
    private static final int PLAY_ITEM_MENU_GROUP = 14;
    private static final int PLAY_SELECTED_MENU_GROUP = 15;
    private static final int PAUSE_ITEM_MENU_GROUP = 16;
    private static final int STOP_ITEM_MENU_GROUP = 17;
    private static final int RESET_ITEM_MENU_GROUP = 18;
    private static final int DELETE_CACHED_ITEM_MENU_GROUP = 19;

    /**
     * Connection to the player service. Connecting syncs controls and playlists and runs any
     * pending auto-play; disconnecting only clears playerBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cast binder to the right type and save the service object for later call
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // playerBinding is left set here; onStop clears both flags when it unbinds.
            playerBound = true;

            // Draws the controls at once from the service's state, before the playlist hand-over
            // below.
            updateControls();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null &&
                isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service that already holds tracks keeps them. Only when its list matches this
                // page's list does the page adopt that object, so index and play state are shared;
                // a non-matching list stays in the service and this page's list is not handed
                // over.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // Keep the service's playlist if it is the same one

                    if (playlist.matches(oldPlaylist)) {
                        playlist = oldPlaylist;
                        // Start index 0 and auto-play off, so binding alone starts nothing.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    // A service with no list, or an empty one, takes this page's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending, and both are
                // cleared so the play happens once. For example AutoPlayTrack 2 plays index 2 and
                // sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the saved modes, which may differ from the service's.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };

    /**
     * Connection to the cache service. Connecting points the service at its data files and starts
     * a sync; disconnecting drops the references and cancels the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cast binder to the right type and save the service object for later call
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Sets the cache's current file and asks it to load this page's cache data; the
            // AudioCache LOADED broadcast, handled by AudioCacheServiceReceiver, also starts a
            // sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio74423_cache.dat");
            // Syncs at once as well; startCacheSyncTask does nothing until the playlist exists.
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
            // The task reads audioCacheService, and cancelling it takes effect between items.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            audioCacheService = null;
        }
    };

    /**
     * Tick action for the blink while paused: each tick flips the current time between visible and
     * invisible. stopBlinking stops it and leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState
                                                  ? View.VISIBLE
                                                  : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Progress poller. It shows the position and reposts itself one second later only while the
     * service is playing, so a pause or stop ends the loop; updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int progress;

                if (seekBar != null) {
                    progress = audioService.getPosition();
                    // A position of -1 means none, and the text then reads 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private String buildNowPlayingText(AudioItem item)
    {
        // With a title, the text is "Title (album, artist, year)" with only the non-empty parts
        // listed. For example, title "Song", album "Hits" and artist "Band" give "Song (Hits,
        // Band)"; with no parts it is just "Song". Remote items add a space and their uri. Without
        // a title, the uri alone is used. The result is wrapped in listening_to; an empty result
        // stays empty.
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String info = title;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                result = info;
            }
            else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    result = item.uri;
                }
            }
        }
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch goes to cancelListener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        /*
         *  Builds and shows an alert dialog with message, positive and negative options and cancel listener.
         */

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                                 .setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        /*
         *  Sets ringtones, notification sounds and alarm sounds once storage may be written.
         */

        pendingRequestCode = requestCode;
        // The request and index are kept because the rationale dialog and the permission prompt
        // answer later, in the dialog listener or in onRequestPermissionsResult.
        pendingTrackIndex = trackIndex;

        // Check for the WRITE_EXTERNAL_STORAGE permission

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When not granted, either a rationale dialog comes first or the system prompt is shown
        // straight away; both end in onRequestPermissionsResult once the prompt is answered. When
        // granted, the sound is set at once below.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Therefore, prompt the user to grant permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed first

                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         switch (which) {
                                             case DialogInterface.BUTTON_POSITIVE:
                                                 // Uses the stored code, which equals the requestCode
                                                 // argument, so the result is routed by sound kind.
                                                 ActivityCompat.requestPermissions(Audio74423.this,
                                                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                   pendingRequestCode);
                                                 break;
                                             default:
                                                 // Cancel, or any button other than OK, drops the
                                                 // pending request.
                                                 pendingRequestCode = -1;
                                                 pendingTrackIndex = -1;
                                                 break;
                                         }
                                     }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                     @Override
                                     public void onCancel(DialogInterface dialog) {
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                     }
                                 }
                );
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        }
        else {
            // For example RINGTONE_REQUEST_CODE with index 4 sets playlist item 4 as ringtone; an
            // unknown code sets nothing but still clears the pending pair.
            switch(requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setMediaAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setMediaAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setMediaAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        /*
         *  Asks the user to allow this app to modify system settings.
         */

        pendingRequestCode = requestCode;
        // The pair waits for the settings screen: onActivityResult resumes with
        // requestStoragePermission if writing is then allowed, or clears it.
        pendingTrackIndex = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                                         // Code 50 is the one onActivityResult watches for the
                                         // return from the system settings screen.
                                         startActivityForResult(intent, 50);
                                         break;
                                     default:
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                             }
                         }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The age limit travels as an extra, and
     * callers pass one day (86,400,000 ms) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.action.LOAD",
                                   null,
                                   Audio74423.this,
                                   Audio74423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74423_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks, with AudioResult.empty() when the fetch failed.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        /*
         *  Got the track info.
         */

        pendingTrackInfoTask = null;
        // Clearing these first marks the fetch as over, so the spinner's cancel listener has
        // nothing left to cancel.
        trackInfoItem = null;

        // The dialog work is posted because the fetch callbacks may run on another thread; the
        // handler runs it on the thread that created the page.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Turn off the progress spinner
                    removeDialog(INFO_TIMEOUT_DIALOG_ID);

                    String content;
                    // The empty result, from a failed fetch or a known bad stream, leaves only the
                    // item title and no stream lines.
                    if (result != null && result != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // For example item title "Radio" and song title "Tune" give "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (result.getSongTitle().length() > 0
                                          ? item.title + newLine + newLine + result.getSongTitle()
                                          : item.title);
                        // A status line, then listener, peak, max and bitrate lines filled from
                        // the result's numbers, joined by the platform line separator.
                        content = getString(result.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                  + newLine
                                  + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                  + newLine
                                  + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                  + newLine
                                  + getString(R.string.metadata_max_listeners, result.maxListeners)
                                  + newLine
                                  + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        content = "";
                    }
                    trackInfoShoutcast = content;
                    // Artist, album and year from an earlier item are cleared, so those rows hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields just set.
                    showDialog(INFO_DIALOG_ID); // Show the track info dialog

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg)
    {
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

    /**
     * Checks storage, playlist, index and item kind, then hands the item, the playlist folder and
     * the RingtoneManager type to SetRingtoneService. Each failed check shows a long toast and
     * starts nothing.
     */
    private void setMediaAsType(int itemIndex, int type)
    {
        // Check if media is mounted or storage is built-in, if so, try and use it.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio74423.this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get selected item and start SetRingtoneService
        if (playlist == null) {
            Toast.makeText(Audio74423.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            // An index outside the playlist counts as no item.
            AudioItem item = (playlist.isValidIndex(itemIndex)
                              ? playlist.getItem(itemIndex)
                              : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio74423.this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio74423.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(Audio74423.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Audio74423.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type)
    {
        int resId;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * This setter and the two below look their view up on first use and skip silently when the
     * layout lacks it.
     */
    private void setCurrentTimeText(String formattedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setTitleText(String text)
    {
        // The text is kept even when no view is found, so it is still saved and compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks index as current, hands the playlist to the service and starts the play action for
     * that index. Nothing happens without an adapter item or a service.
     */
    private void playTrack(int index)
    {
        /*
         *  Meant to be called from onClick for an audio item.
         */

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so an index the adapter doesn't hold plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null
                          ? (AudioItem)adapter.getItem(index)
                          : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Audio74423.this,
                                           audioService.getClass());

                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);

                // startService keeps the player running apart from this page's binding.
                startService(intent);
                // Makes updateControls take the new track's title.
                titleView = null;
                // Unbound, onServiceConnected redraws the controls after binding; bound, they are
                // redrawn now.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Returns "audio_event": "Audio" in lower case plus "_event".
     */
    private static String analyticsEventName()
    {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask()
    {
        // Needs both the playlist and the cache service; without either it does nothing, and a
        // later call from connect, refreshList or a cache broadcast starts it. Each call makes a
        // new task object, as an AsyncTask runs only once.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void refreshList()
    {
        // A new or changed playlist is reconciled with the cache as the rows are drawn.
        startCacheSyncTask();
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        // The adapter is made once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Audio74423.this,
                                          Audio74423.this,
                                          Audio74423.this,
                                          playlist,
                                          R.layout.audio_list_row_audio74423);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row saved by savePlaylistState in the activity's own
        // preferences; 0 when nothing is saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending auto-play starts only when the service is stopped, or paused on another list; a
        // service playing, or paused on this list, is left alone. Either way the request is used
        // up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onlyInService = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && onlyInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean onlyInService = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && onlyInService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the saved repeat mode, OFF when none is saved. valueOf throws on a name that isn't a
     * constant and never returns null, so the fallbacks below run only when no preferences object
     * comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSettings();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for shuffle under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSettings();
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, saves it with commit,
     * which writes before returning, and shows msg when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses
     * getPreferences instead, whose file is tied to this activity.
     */
    private SharedPreferences getSettings()
    {
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the auto-play track; onCreate calls it only on a fresh start, so recreation doesn't
     * replay it.
     */
    private void initParameters()
    {
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
    }

    /**
     * Sets the mode on both lists, shuffling when turning shuffle on, then updates the icon, saves
     * the mode and shows msg.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null
                                  ? audioService.getPlaylist()
                                  : null);

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this page's
                // list, or this page has none, so a list already in the new order is left as it
                // is.
                if (playlist != null
                    ? !audioPlaylist.hasSameOrder(playlist)
                    : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds a playlist description, leaves it in the manager's static and asks the manager to
     * expand the four track resource arrays into it and save the result; PLAYLIST_EXPANDED or
     * ERROR comes back by broadcast. The refresh spinner runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio74423_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio74423/playlist_414565_341420_74423";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName(); // Activity name - to know what activity to broadcast to
        // The manager reads the playlist from this static, so it is set before startService.
        Audio74423_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74423_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74423_track_titles);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74423_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74423_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74423_playlist.json");

        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Before Android M the settings permission is granted with the install, so only later versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no phone; with no TelephonyManager a phone
     * is assumed.
     */
    private boolean hasPhoneService()
    {
        boolean result;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            result = TelephonyManager.PHONE_TYPE_NONE != telMgr.getPhoneType();
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Without the menu item yet, the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean progressLater = true;
        if (refreshMenuItem != null) {
            progressLater = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressWhenReady = progressLater;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void updateControls()
    {
        /*
         *  Updates controls when service first bound. Also updates when item selected.
         */

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or one not playing this playlist, the controls reset to zero times,
            // no_track, a disabled seek bar and the play button.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // With a track, max is the duration and the position drives both bar and text; -1
                // for either gives 0 and "0:00". For example position 65000 and duration 200000
                // set max 200000 and progress 65000, with TimeFormatter's texts for both.
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // Keeps a shown error or status message instead of replacing it with the track
                    // title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int progress = audioService.getPosition();
                    String formattedTime = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        formattedTime = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(formattedTime);
                    formattedTime = "0:00";
                    max = audioService.getDuration();
                    if (max != -1) {
                        formattedTime = TimeFormatter.format(max);
                    }
                    setTotalTimeText(formattedTime);
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and playback of this list is checked again at drag time;
                // the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Leaves the playlist in the manager's static and asks the manager to save it to the playlist
     * file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.action.SAVE",
                                   null,
                                   Audio74423.this,
                                   Audio74423_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio74423_playlist.json");
        Audio74423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible, so a blink ended mid-tick doesn't leave it
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null &&
            currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play shows when not playing and pause when playing; playing only counts when the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service holds a list that matches this page's list; most updates from the
     * service are gated by it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * A tint of 0xffffffff means none was given, so the accent comes from the toolbar theme's
     * style colour; if that attribute doesn't resolve, accentTint keeps its earlier value. dimTint
     * is then blended from the toolbar style and the accent. The accent goes to buttons and texts,
     * the dim tint to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int defaultTint)
    {
        if (defaultTint == 0xffffffff) {
            // Derive the tint from the toolbar theme

            int themeResId = ThemeUtils.resolveThemeAttr(this /* context */,
                                           R.attr.toolbar_theme);
            if (themeResId != 0) {
                int actionBarResId = ThemeUtils.resolveThemeStyle(this /* context */,
                                                  themeResId);

                defaultTint = ThemeUtils.getStyleColor(actionBarResId);
                accentTint = defaultTint;
            }
        }
        else {
            accentTint = defaultTint;
        }
        dimTint = accentTint;
        int themeResId = ThemeUtils.resolveThemeAttr(this /* context */,
                                       R.attr.toolbar_theme);
        if (themeResId != 0) {
            int toolbarResId = ThemeUtils.resolveThemeStyle(this /* context */,
                                            themeResId);

            dimTint = ThemeUtils.blendColor(toolbarResId, accentTint);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentTint);
        }
    }

    /**
     * Sequential, or any other mode, shows the shuffle drawable in dimTint; SHUFFLE keeps the
     * current drawable and takes accentTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        int colorFilter;
        if (button != null) {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = dimTint;                    break;
                case SHUFFLE:
                    colorFilter = accentTint;                    break;
            }
            button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in dimTint; ONE_TRACK shows the repeat-one drawable and
     * ALL_TRACKS the repeat drawable, both ending in accentTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimTint, PorterDuff.Mode.SRC_IN);
                                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                        break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this /* context */,
                                                           R.attr.colorPrimary));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        /*
         *  Tells MivorioActivity onCreate to ignore the customWindowColor attribute.
         */

        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks activityHelper, with "material", whether the parent page can be reached.
        boolean parentReachable = activityHelper.check(this,
                                                  "material");

        return parentReachable;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        /*
         *  Returns the string array resource with class names for parent
         */
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title and type reported for analytics.
        return getString(R.string.Audio74423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Each time the menu opens, checks the radio items matching the saved shuffle and repeat
     * modes; an unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu shuffleMenu = subMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                 ? R.id.shuffle_mode_off
                                 : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu repeatMenu = subMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewBadUrl(String url)
    {
        /*
         *  Don't fetch info again for a stream that failed last time.
         */

        boolean result = url != null && !url.equals(lastBadUrl);

        // True for a non-null url that differs from lastBadUrl; a null url gives false, and while
        // lastBadUrl is null every non-null url counts as new.
        return result;
    }

    /**
     * Raw AsyncTask whose work returns a Boolean, true when any cache entry changed; its activity
     * field is its only link to the page.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the work reads the page's playlist and services through it.
         */
        Audio74423 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            /*
             *  Brings the cache states of the playlist's items in line with the files and the player.
             */

            boolean changed = false;
            // This runs off the main thread and reads the activity's fields once, at the start, so
            // activity must be set before execute. Cancellation is checked once per item, so a
            // cancel takes effect between items.
            Playlist thePlaylist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (thePlaylist != null && cache != null) {
                // Without media storage no cached file counts as present, so pinned entries are
                // unpinned and downloaded ones reset to NONE.
                boolean mediaStorage = BackgroundSettings.isStorageAvailable();
                boolean autoCache = BackgroundSettings.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean playlistIsPlaying = thePlaylist.matches(service.getPlaylist());
                    // With this page's list playing, items are compared with the service's current
                    // item; otherwise with AudioItem.empty().
                    AudioItem currentItem = (playlistIsPlaying
                                   ? service.getCurrentItem()
                                   : AudioItem.empty());
                    int count = thePlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean current = item.matches(currentItem);
                            // Only entries the cache reports ready are reconciled.
                            if (cache.isReady(sourceUri)) {
                                CacheItem cached = cache.getCacheItem(sourceUri);
                                // A pinned entry whose file is gone is unpinned; a downloaded
                                // unpinned entry is pinned when its file exists and reset to NONE
                                // when it doesn't. For example a DOWNLOADED entry with an empty
                                // fileName becomes NONE.
                                if (cached.pinned) {
                                    boolean fileExists = mediaStorage &&
                                                         cached.fileName != null && cached.fileName.length() > 0 &&
                                                         (new File(cache.getCachePath(cached.fileName))).exists();
                                    if (!fileExists) {
                                        cache.setPinned(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = mediaStorage &&
                                                         cached.fileName != null && cached.fileName.length() > 0 &&
                                                         (new File(cache.getCachePath(cached.fileName))).exists();
                                    if (fileExists) {
                                        cache.setPinned(sourceUri, true);
                                    }
                                    else {
                                        cache.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // With auto-download on, a queued entry starts downloading unless
                                // its item can't be downloaded or is a live stream.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    }
                                    else {
                                        cache.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that isn't the
                                    // current item of a playing list is set to STOPPED.
                                    if (!playlistIsPlaying || !current) {
                                        cache.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item of a playing list takes STREAMING, PLAYING or
                            // PAUSED from the service; in any other service state it is skipped
                            // and counts as no change.
                            if (playlistIsPlaying && current) {
                                // audioService is not null!
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (service.isPaused()) {
                                    cache.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else { // Audio service not running
                    // Without a player only the pin reconciliation runs; entries pinned with their
                    // file present, or in any other state, are skipped without counting as a
                    // change.
                    int i, n;

                    n = thePlaylist.size();

                    for (i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (cache.isReady(sourceUri)) {
                                CacheItem cached = cache.getCacheItem(sourceUri);
                                if (cached.pinned) {
                                    boolean fileExists = mediaStorage &&
                                                         cached.fileName != null && cached.fileName.length() > 0 &&
                                                         (new File(cache.getCachePath(cached.fileName))).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    cache.setPinned(sourceUri, false);
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = mediaStorage &&
                                                         cached.fileName != null && cached.fileName.length() > 0 &&
                                                         (new File(cache.getCachePath(cached.fileName))).exists();
                                    if (fileExists) {
                                        cache.setPinned(sourceUri, true);
                                    }
                                    else {
                                        cache.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (thePlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed for the raw AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the rows are redrawn only when the task wasn't cancelled
            // and something changed.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Handles the player service's local broadcasts: state changes, seek position, now-playing
     * text and errors. All of them are ignored unless the service is playing this page's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Playing redraws all controls, which also restarts the progress loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused keeps the position and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the bar and time and clears a shown title, while a shown
                    // no_track stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                // Use seek position
                if (seekBar != null) {
                    // Moves bar and text to the broadcast position, 0 when the extra is missing;
                    // skipped until the seek bar has been found.
                    int progress = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    // Clear the title when the player is stopped and shows a status message
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTitleText(trackTitle);
            }
            else if ("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        /*
         *  Hands the new playlist to the service, keeping the playing track and state.
         */

        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validate();
                // The service takes the new list only if its old list has the same order as this
                // page's list or matches the new one; otherwise it keeps its own list untouched.
                if (oldPlaylist.hasSameOrder(playlist) || oldPlaylist.matches(newPlaylist)) {
                    // The old current index is kept only while the new list holds the service's
                    // current item there. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. If it is found in neither, index
                    // stays -1 and the new list's current index is left unchanged.
                    int index = oldPlaylist.getCurrentIndex();
                    // For example old index 3 is kept while the new list still has the service's
                    // item at 3; if that item moved to 5, indexOf finds 5, and indexOfUri is tried
                    // when indexOf finds nothing.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Get new index of playing track

                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                else {
                    return;
                }
                // The new list takes the service's play state before it replaces the old one.
                newPlaylist.playerState = audioService.getState();
            }
            // With no old list the service simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's answers. Loaded and expanded lists replace this page's list
     * with the saved modes applied, are synced into the service and redrawn; a missing saved list
     * leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager service just put a loaded playlist in a static

                boolean onlyInService = (audioService != null
                                         ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                                         : false);

                // onlyInService, computed above before playlist changes, is true when the service
                // has no list or one matching the old page list, and such a service is handed the
                // new list outright below. The saved modes override those in the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio74423_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back at once, with the saved modes.
                    savePlaylistFile();

                    if (onlyInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are redrawn, and a service paused on this list makes the time
                    // blink.
                    updateControls();

                    if (audioService != null &&
                        isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: expand from the resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, without the explicit save, since expandPlaylist asks
                // the manager to save after expanding.
                boolean onlyInService = (audioService != null
                                         ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                                         : false);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio74423_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (onlyInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only a failed
                    // expansion needs action here: the refresh spinner stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache LOADED broadcast starts a new sync of the rows with the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSyncTask();
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; both are received and
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            }
            else if ("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * An accent other than 0xffffffff colours the controls background; the window colour then sets
     * the tints through applyThemeColors, where 0xffffffff means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int customWindowColor)
    {
        if (accentColor != 0xffffffff) {
            controlsColor = accentColor;

            // Set color of player controls

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(customWindowColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the return from the settings screen opened by requestWriteSettingsPermission: if
     * writing is now allowed the pending request moves on to the storage step, otherwise it is
     * dropped. Every code then reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs the pending sound request when the first grant result is granted; an empty result array
     * counts as denied. Other codes go to the base class, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stops a running info fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position and play state each time the page leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * An expandable list is refreshed on return: expanded again when the manager reports EXPANDED,
     * or reloaded with one day's age limit (86,400,000 ms) when it reports SAVED; other states do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand an expandable playlist when coming back

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio74423_PlaylistManager.getStatus(Audio74423.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the refresh flags and the title text; the scroll offset is read
     * from the live dialog only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Builds the controls, list and restored state, gets the playlist in one of three ways and
     * applies the theme; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);              // get the local broadcaster

        setToolbarTitle(R.string.Audio74423_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is replaced by the music_controls layout; a null inflate result hides the
            // stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id given in its own layout file.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the list its own size doesn't depend on the rows, so row changes
        // don't re-measure it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff means no colour yet, so the theme accent is used; it later feeds
        // ThemeResolver.getLabel for the default share text.
        if (defaultColor == 0xffffffff) {
            defaultColor = ThemeResolver.getAccent(this);
        }
        int dialogToShow = 0;

        /*
         *  This method is called with a null Bundle when it is first created.
         */
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item marks the spinner dialog as pending, which also makes the
            // playlist load below pass an age limit of 0.
            if (trackInfoItem != null) {
                dialogToShow = INFO_TIMEOUT_DIALOG_ID;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (savedInstanceState == null) {
            initParameters();
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made and its
        // broadcast delivers the list. A fresh start still works out whether the list is
        // expandable, and a running expansion shows the spinner.
        if (Audio74423_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio74423.this,
                        R.array.Audio74423_track_types,
                        R.array.Audio74423_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio74423_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(Audio74423.this,
                                             R.array.Audio74423_track_types,
                                             R.array.Audio74423_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable lists load the saved file with a one-day age limit (1000*60*60*24 =
                // 86,400,000 ms); with a spinner pending or the info dialog showing, 0 is passed
                // instead.
                loadPlaylist((dialogToShow == 0 && !showingTrackInfo) ? (1000*60*60*24) : 0);
            }
            else {
                // Fixed lists are built here from the four resource arrays with the saved modes
                // and shown at once; the service receives the list when it connects.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio74423/playlist_414565_341420_74423";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio74423_track_files,
                        R.array.Audio74423_track_titles,
                        R.array.Audio74423_track_descriptions,
                        R.array.Audio74423_track_types);
                filled.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName(); // Activity name - to know what activity to broadcast to
                playlist = filled.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ad
        AdLoader.loadAd(Audio74423.this,
                (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xffffffff asks applyThemeColors for tints derived from the toolbar theme.
        applyThemeColors(0xffffffff);

    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill, and OK
     * and cancel both clear showingTrackInfo. The spinner's cancel stops a running fetch and
     * removes the spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case INFO_TIMEOUT_DIALOG_ID:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (pendingTrackInfoTask != null) {
                                pendingTrackInfoTask.cancel(true);
                                pendingTrackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(INFO_TIMEOUT_DIALOG_ID);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Actions handled here return true; shuffle items, repeat items with no playlist and unknown
     * items also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before expansion rebuilds the list.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Audio74423.this,
                                            audioService.getClass()));
                }
                break;
            // Share text: with a prepared track, listening_to with its title (unless it is
            // no_track) plus a space and the uri for remote items; else the playlist's current
            // item; else listening_to with ThemeResolver's label.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {   // Prepared
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                                         ThemeResolver.getLabel(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                     message);
                startActivity(sendIntent);
                break;
            // handled stays false so the base class also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the play state name and current
     * index, in the activity's own preferences with commit.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When enabled, share always shows as an icon action. The refresh action is kept only for
     * expandable lists, and a spinner requested before the menu existed starts now; otherwise it
     * is removed and refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater,
                                          menu,
                                          false);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy with it, cancels the
     * sync, stops blinking, unbinds both services, unregisters all four receivers and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save changed playlist

        if (playlistExpandable && !Audio74423_PlaylistManager.isSavingOrExpanding(Audio74423.this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        stopBlinking();

        // Both services were bound together in onStart, so both are unbound together here.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the player and cache services once per start, registers the four local receivers and
     * redraws the controls from the current state. Each receiver is created only when absent,
     * matching its removal in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio74423.this);

        // Both bindings start here; the connection callbacks finish the setup.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.START",
                                              null,
                                              Audio74423.this,
                                              AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentFilter;

        // Connect UI to receive status updates on player
        // Connect UI to get commands to change playlist
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                                          intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                                          intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev341420.app417183.Audio74423.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                                          intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updateControls();
    }

    /**
     * Play hands this page's list to the service and plays its current index, 0 without a list.
     * Prev and next drive the service when it plays this list; otherwise they only move the list's
     * current index and redraw rows. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        /*
         *  Handles clicks on the player controls
         */

        int id;

        if (view != null) {
            id = view.getId();
        }
        else {
            return;
        }
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Context context = this;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           context,
                                           audioService.getClass());

                int currentIndex = playlist != null
                                   ? playlist.getCurrentIndex()
                                   : 0;

                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio74423.this,
                                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        Audio74423.this,
                                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(),
                                        null,
                                        Audio74423.this,
                                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio74423.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(),
                                        null,
                                        Audio74423.this,
                                        audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio74423.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // off -> 1 -> repeat all -> repeat off ->  ...
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                   getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                   getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                   getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist index and its group the action, so
     * onContextItemSelected recovers both. Invalid indexes get no menu, and the ringtone entry
     * needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                  int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_MENU_GROUP,
                         itemIndex,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(SET_RINGTONE_MENU_GROUP,
                         itemIndex,
                         0,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_MENU_GROUP,
                         itemIndex,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_MENU_GROUP,
                         itemIndex,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM_MENU_GROUP,
                         itemIndex,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group; item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        /*
         *  Context menu selection.
         */

        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
            case AUDIO_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The fetch itself starts when the spinner dialog is prepared in
                        // onPrepareDialog.
                        trackInfoItem = item;
                        showDialog(INFO_TIMEOUT_DIALOG_ID); // Show the waiting spinner
                    }
                }
                break;
            case SET_RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    // Setting a sound needs settings write access first and storage access second;
                    // without the first the chain starts at the settings screen.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
                break;
            case SET_NOTIFICATION_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;
            case SET_ALARM_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_REQUEST_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
                break;
            case SHARE_ITEM_MENU_GROUP:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    // Share text of the chosen item, falling back to listening_to with the
                    // ThemeResolver label when it is empty.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)  {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                                     ThemeResolver.getLabel(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate,
                        // since the system reuses one whose request code and intent match an
                        // existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio74423_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                        }
                        // A load request for the playlist file rides along as a PendingIntent too.
                        Intent loadIntent = Audio74423_PlaylistManager.createLoadIntent(this, "Audio74423_playlist.json");
                        playIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service gets the download directly; otherwise a DOWNLOAD
                        // start intent carries the uri, the auto-play flag and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent service = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(service);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case QUEUE_ITEM_FOR_CACHE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // The download is queued only for downloadable items that aren't live streams.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Live streams can't be queued
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        }
                        else {
                            Intent service = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            case CLEAR_ITEM_CACHE_MENU_GROUP:
                // Needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case PLAY_ITEM_MENU_GROUP:
            case PLAY_SELECTED_MENU_GROUP:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_ITEM_MENU_GROUP:
                if (audioService != null &&
                    playlist != null)
                {
                    // Pause acts only on the service's current item of this list, and stop below
                    // follows the same rule.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Context context = this;
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   context,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_ITEM_MENU_GROUP:
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Context context = this;
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   context,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case RESET_ITEM_MENU_GROUP:
                if (audioService != null &&
                    playlist != null)
                {
                    boolean changed = false;
                    // The playing item is also sought to 0; the saved progress of any item is
                    // reset when the cache service is bound, and rows redraw only if something was
                    // reset.
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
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
            case DELETE_CACHED_ITEM_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // start intent carries the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent service = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", item.uri);
                            startService(service);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Fills the info dialog rows before each showing, or starts the fetch when the spinner is
     * prepared.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            // Each optional row shows its heading, line and text only when its field is non-empty,
            // and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView;

                // Title is standard
                titleView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                              ? trackInfoTitle
                                              : getString(R.string.track_has_no_title));
                }

                // Artist line is optional
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album is optional
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year is optional
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast is optional
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description is standard
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                                                          .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == INFO_TIMEOUT_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams: fetch the station info unless it failed last time.
                // Files: get the ID3 data

                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl gets the empty result at once
                    // instead of being fetched again.
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ItemCallback callback = new Audio74423ItemCallback(this, item);

                        // The callback reports back to this page, which ends in showTrackInfo.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTrackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Show "can't get track info" Dialog
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback callback =
                            new Audio74423TrackInfoListener(this, item);
                    // Assets are opened by path, with the playlist folder prefixed: folder "music"
                    // and uri "a.mp3" give "music/a.mp3", while an empty or missing folder uses
                    // the uri as is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTrackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullUri = (folder != null && !"".equals(folder)
                                              ? folder + "/" + uri
                                              : uri);

                            AssetFileDescriptor fd = getAssets().openFd(fullUri);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            // An asset that can't be opened ends the fetch and shows the info
                            // dialog with the empty result.
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(INFO_TIMEOUT_DIALOG_ID); // Get rid of the spinner
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other files are read from their uri by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTrackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, a toast runnable is posted instead.
                handler.post(new Audio74423ToastRunnable(this));
            }
        }
    }

    /** The track info fetch is over: its task and item are cleared. */
    void hideProgressDialog()
    {
        pendingTrackInfoTask = null;
        trackInfoItem = null;
    }

    /** The text of a new track starts at the top of the track info dialog. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The dialog of an earlier track is dropped, so that showDialog(INFO_DIALOG_ID) builds it again. */
    void dismissTrackInfoDialog()
    {
        removeDialog(INFO_DIALOG_ID);
    }
}
