/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next to a bound AudioService as start
 * intents. The audio service and the cache service both arrive later through their
 * ServiceConnection callbacks, so most methods check audioService and audioCacheService for null,
 * and PlaylistCacheSyncTask runs only once the playlist and the cache service both exist. Loading,
 * expanding and saving the playlist go to a separate playlist manager service by intent; its
 * broadcasts return through PlaylistManagerReceiver, which swaps in the new list, hands it to the
 * audio service and redraws the rows. Receivers are registered and both services bound in onStart,
 * and all of it is undone in onStop. Shuffle and repeat choices persist in private
 * SharedPreferences and are copied onto both the page's playlist and the service's.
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

public class Audio51835 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of the page; isParentReachable asks it whether the
     * current theme matches "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Private preferences file for the shuffle and repeat choices, opened through getSettings, so
     * the choices outlive the activity and are shared by every instance of this page.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev341420.app417183.AudioActivity";
    /**
     * Stored as the ShuffleMode constant's name and read back with valueOf, which throws on a name
     * it doesn't know, so renaming a constant breaks values saved under the old name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE"; // shuffle toggle
    /**
     * Stored as the RepeatMode constant's name and parsed with valueOf when read, so the saved
     * text must keep matching a constant of that enum.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE"; // single/repeat toggle

    /**
     * Set by cacheConnection when the cache service connects, and cleared when it disconnects or
     * when onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder's serviceRef in cacheConnection and null before that; the context menu
     * sends start intents to AudioCacheService instead of calling it while this is null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheSession cacheSession;

    /**
     * True once audioConnection has connected; together with bindRequested it keeps onStart and
     * playTrack from binding again while a bind is already asked for.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection arrives, and cleared together with
     * serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceRef in audioConnection and set to null in onDestroy; while
     * null no playback call can be made directly and the play controls do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * At most one sync task is kept: startSyncTask cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private PlaylistCacheSyncTask syncTask;
    /**
     * Each receiver field is non-null only while that receiver is registered with
     * broadcastManager; onStart creates and registers those that are null, and onStop unregisters
     * and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reconciles each row's cache record with the files on disk and with what the audio service is
     * playing, off the main thread, and asks the list to redraw when any record changed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startSyncTask right after construction and before execute; doInBackground reads
         * the playlist and both services through it.
         */
        Audio51835 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Becomes true whenever a cache record is altered; it alone decides whether
            // onPostExecute redraws the list.
            boolean changed = false;
            // The playlist and the service are read once at the start, so a list or service
            // replaced during the run is only seen by the next task.
            Playlist playlist = this.activity.playlist;
            AudioService service = this.activity.audioService;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With caching turned off every fileExists test below is false, so each pinned
                // record is unpinned and each DOWNLOADED record is reset to NONE.
                boolean downloadEnabled = BackgroundSettings.isCacheEnabled();
                // Only matters for records in the QUEUED state, which are downloaded below when
                // this is on.
                boolean autoDownload = BackgroundSettings.isAutoDownloadEnabled();
                // With a service bound the rows also get their playing state; without one the else
                // branch only checks the files.
                if (service != null) {
                    // The current item is a real track only when this page's playlist matches the
                    // one the service holds; otherwise the rows are compared with
                    // AudioItem.empty().
                    boolean activePlaylist = playlist.matches(service.getPlaylist());
                    AudioItem currentItem = activePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int sz = playlist.size();
                    for (int i = 0; i < sz; ++i) {
                        // Checked on each row, so cancel(true) from startSyncTask or onStop ends
                        // the loop early; rows already handled keep their changes.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // A row without a ready cache record skips the pin, file and state
                            // checks but can still be given a play state further down.
                            boolean hasInfo = this.activity.audioCacheService.isReady(uri);
                            if (hasInfo) {
                                CacheItem info = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned record stays pinned only while caching is on, it names
                                // a non-empty file, and that file exists in the cache folder.
                                if (info.pinned) {
                                    boolean fileExists = downloadEnabled && this.activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(info.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadEnabled && this.activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(info.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Only a QUEUED state with auto-download on, or a PLAYING or
                                // STREAMING state, leads to any further change for the row.
                                CacheItem.CacheState state = info.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that can't be downloaded stay queued;
                                    // starting a download doesn't set changed.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this same
                                    // playlist.
                                    if (!activePlaylist || !isCurrent) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row gets its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when neither holds,
                            // newState stays NONE and the record is not touched.
                            if (activePlaylist && isCurrent) {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != CacheItem.CacheState.NONE) {
                                    this.activity.audioCacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same pin and file checks run, but play states are left
                    // as they are and nothing queued is downloaded.
                    int sz = playlist.size();
                    for (int i = 0; i < sz; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hasInfo = this.activity.audioCacheService.isReady(uri);
                            if (hasInfo) {
                                CacheItem info = this.activity.audioCacheService.getCacheItem(uri);
                                if (info.pinned) {
                                    boolean fileExists = downloadEnabled && this.activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(info.fileName)).exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = downloadEnabled && this.activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachePath(info.fileName)).exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed for onPostExecute; false when the playlist or the cache service was missing,
            // because then no record was touched.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the main thread, so the adapter is touched only here; notifyDataSetChanged
            // redraws every row because the task doesn't record which rows changed.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo: each change has already been applied to the cache service while the
         * loop ran.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver, and the share fallback text
     * uses it to get the page label.
     */
    int accentColor = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row index waiting on a
     * permission answer; -1 in both means nothing is pending, and every answer or cancel sets them
     * back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in onStart; the play intents built in this class send player
     * type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags decide which context menu entries are added and which selections are acted on;
     * all start true.
     */
    private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
    private boolean shareMenu = true;
    /**
     * Decides whether the options menu keeps the share item, always shown as an action with its
     * icon, or removes it.
     */
    private boolean shareOption = true;

    /**
     * Both start at the same fixed value until applyColors replaces them from the theme or the
     * accent colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * One Toast reused by showToast, so each message updates the same toast instead of stacking
     * new ones.
     */
    private Toast toast = null;
    /**
     * Flipped by the blinker on each tick to alternate hiding and showing the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, on the main thread, so runnables posted to it from
     * fetch callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set by onToolbarSwatchReady and used as the background of the control bar.
     */
    private int toolbarColor;
    /**
     * Recorded in onCreate from the default display; stays -1 when there is no display.
     */
    private int rotation = -1;

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then given
     * each message before show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context) this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * An accentColor of -1 takes the active colour from the toolbar style, any other value is used
     * as given. The inactive colour blends the toolbar style with the active colour, or equals it
     * when the theme has no toolbar style. Play, pause, previous, next, the title and both times
     * get the active colour; the shuffle and repeat indicators get the inactive one.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int toolbarStyle = ThemeUtils.resolveThemeStyle(this, resId);
                this.activeColor = ThemeUtils.getStyleColor(toolbarStyle);
            }
        } else {
            this.activeColor = accentColor;
        }
        // Fallback for the inactive colour, kept when the theme gives no toolbar style to blend
        // with.
        this.inactiveColor = this.activeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            int toolbarStyle = ThemeUtils.resolveThemeStyle(this, resId);
            this.inactiveColor = ThemeUtils.blendColor(toolbarStyle, this.activeColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, and otherwise any phone type but NONE
     * does; the ringtone option is hidden and refused when this is false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = false;
        if (tm == null) {
            hasPhone = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pause shows only when playing is asked for and this page's playlist is the service's; then
     * play is hidden, and in every other case play shows and pause is hidden. Both buttons are
     * looked up once and kept.
     */
    private void updatePlayButtons(boolean playing) {
        boolean pauseVisible = false;
        if (playing && isCurrentPlaying()) {
            pauseVisible = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (pauseVisible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (pauseVisible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer there is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * OK and Cancel both go to clickListener, which tells them apart by the which argument; back
     * presses and outside taps reach cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        builder.show();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. OK launches that screen with request code 50, which onActivityResult checks on
     * return; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent confirmIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The write-settings screen expects a package URI naming the app whose
                        // grant is being changed.
                        confirmIntent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        startActivityForResult(confirmIntent, 50);
                        break;
                    }
                    default: {
                        Audio51835.this.pendingType = -1;
                        Audio51835.this.pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio51835.this.pendingType = -1;
                Audio51835.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Second step after the write-settings grant. With storage already granted the sound is set at
     * once; otherwise the permission is requested, after a rationale dialog when the platform says
     * one is due. The sound type is used as the request code, so onRequestPermissionsResult can
     * turn 1, 2 or 3 back into a sound type.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read here rather than type, because it is the
                                // value onRequestPermissionsResult switches on and it is still set
                                // while the dialog is open.
                                ActivityCompat.requestPermissions(Audio51835.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio51835.this.pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio51835.this.pendingType = -1;
                                Audio51835.this.pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the type to RingtoneManager's kinds: 1 ringtone, 2 notification, 3 alarm; any
            // other value does nothing but still clears the pending request below.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container onCreate fills.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private SharedPreferences getSettings() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True only when a service is bound and its playlist matches this page's; AudioServiceReceiver
     * drops every broadcast and the play buttons stay in the play state while this is false.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            if (this.playlist.matches(this.audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". A remote item gets " " plus its URI appended.
     */
    private String describeItem(AudioItem item) {
        String milestone = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The bracket lists only the non-empty fields, in artist, album, year order,
                // separated by commas; for example album "B" and year "2001" with no artist give
                // "Song (B, 2001)". With none of the three the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    milestone = title + " (";
                    if (hasArtist) {
                        milestone += artist;
                        if (hasAlbum) {
                            milestone += ", " + album;
                        }
                        if (hasYear) {
                            milestone += ", " + year;
                        }
                    } else if (hasAlbum) {
                        milestone += album;
                        if (hasYear) {
                            milestone += ", " + year;
                        }
                    } else if (hasYear) {
                        milestone += year;
                    }
                    milestone += ")";
                } else {
                    milestone = title;
                }
                // Remote items also carry their URI after a space, so the shared text points at
                // the stream; for example "Song (A)" becomes "Song (A)" followed by a space and
                // the URI.
                if (item.isRemote()) {
                    if (milestone.length() > 0) {
                        milestone += " ";
                    }
                    milestone += item.uri;
                }
            } else {
                // An item without a title is described by its URI alone. A null item leaves the
                // text empty, and an empty text is returned unformatted.
                String extra = item.uri;
                if (extra != null && extra.length() > 0) {
                    milestone = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; callers treat the empty return as
        // nothing to describe and use the page label instead.
        return milestone.length() == 0 ? "" : getString(R.string.listening_to, milestone);
    }

    private Playlist playlist;
    /**
     * The stored preference wins and defaults to OFF when never saved, because valueOf never
     * returns null; the playlist, service and OFF fallbacks are reached only when there are no
     * preferences at all.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
    /**
     * Same rule as the repeat setting: the stored name, or SEQUENTIAL when never saved; the
     * playlist and service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * commit writes synchronously, so the new choice is stored before the indicator toast appears
     * and before any later read of the setting.
     */
    private void saveMode(Playlist.ShuffleMode mode) {
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    }
    private void saveMode(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
    }
    /**
     * SHUFFLE only recolours the button to the active colour and keeps its current drawable;
     * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies the mode to this page's playlist and to the service's, shuffling each when turning
     * shuffle on, then updates the indicator, stores the choice and shows the message when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold another page's playlist; it still receives the new mode, and is
        // shuffled as well when it is a different object.
        Playlist compare = null;
        if (this.audioService != null) {
            compare = this.audioService.getPlaylist();
        }
        if (compare != null) {
            compare.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's playlist was shuffled above; don't shuffle the same instance twice
                if (this.playlist == null || !compare.isSameInstance(this.playlist)) {
                    compare.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        saveMode(mode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS show their own icons in the active colour; OFF and any other value
     * show the plain repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Unlike shuffle, the service gets the mode through its setRepeatMode method rather than by
     * changing the mode field of its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        saveMode(mode);
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the service's own modes, so they match
     * what onPrepareOptionsMenu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startSyncTask() {
        // Both are needed because the task reads every row of the playlist against the cache
        // service's records.
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.syncTask != null) {
                // Cancelling with interruption makes the old run stop at its next row check
                // instead of finishing alongside the new one.
                this.syncTask.cancel(true);
            }
            this.syncTask = new PlaylistCacheSyncTask();
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    /**
     * Starts a cache sync, attaches the adapter or gives it the current playlist, scrolls back to
     * the row saved by saveListIndex, and then consumes any pending auto-play request.
     */
    private void updateList() {
        startSyncTask();
        // recyclerView is set in onCreate; without it only the sync runs.
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, getRowLayout());
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex lives in the activity's own preferences from getPreferences, not in the
        // shuffle and repeat file; 0 is used when it was never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play track, or a pending refresh that starts from track 0, only
            // starts playback if the service is stopped or is paused on a different playlist.
            // Either way the pending request is consumed.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                // For example, with the service paused on another page's playlist, isPaused is
                // true and sameList false, so this page's track starts; paused on this same list,
                // nothing is started.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingRefresh = false;
            } else if (this.pendingRefresh) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    private boolean pendingRefresh;
    /**
     * Asks the playlist manager service to load the saved file for this page, passing a maximum
     * age in milliseconds; its broadcasts are handled by PlaylistManagerReceiver, which falls back
     * to expanding on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long timeoutMilliSecs) {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliSecs);
        startService(intent);
    }

    private SeekBar seekBar;
    /**
     * Resets the controls when this page isn't the one playing. Otherwise it sets the seek bar
     * range and position, both time labels and, when nothing is shown yet, the title, restarts the
     * once-a-second progress updates while playing, and installs the seek listener.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Also taken when another page's playlist is playing: the bar is disabled, everything
            // shows zero and no_track, blinking stops and the rows redraw.
            if (this.audioService == null || !isCurrentPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only replaced when no view or text is known or no_track is
                    // shown, so a message set by a broadcast stays on screen.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getCurrentTitle());
                    }
                    int position = this.audioService.getPosition();
                    // getPosition and getDuration use -1 for unknown, which shows as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the progressRunnable loop after 1000 ms; it keeps reposting
                        // itself while the service plays.
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this page's playlist is the
                        // one playing; the time label follows the thumb in either case.
                        if (fromUser && Audio51835.this.audioService != null) {
                            if (Audio51835.this.isCurrentPlaying()) {
                                Audio51835.this.audioService.seekTo(progress);
                            }
                            Audio51835.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    private int autoPlayTrack = -1;
    /**
     * Builds a playlist from this page's path and stored modes, hands it to the playlist manager,
     * then asks the manager service to fill it from the track resource arrays and save it. The
     * refresh spinner starts here and is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = getPlaylistPath();
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();

        Playlist toExpand = expander.build();
        // Handed over through setCurrentPlaylist; the receiver later reads the manager's playlist
        // back with getCurrentPlaylist.
        setCurrentPlaylist(toExpand);
        // The four track arrays travel as resource ids, not as their contents.
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", getTrackFilesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesArray());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands this page's playlist to the manager first, so the SAVE request that follows has the
     * current list to write to the page's file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Result of Playlist.isExpandable for the page's track arrays; decides whether onCreate loads
     * through the manager, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retaining;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the binder to be this app's ServiceBinder; serviceRef may hold no
            // service, so audioService can still be null after this line.
            Audio51835.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio51835.this.serviceBound = true;
            // The UI refresh comes first, so the seek bar and title reflect the service before the
            // playlist is reconciled below.
            refreshPlayerUi();
            if (Audio51835.this.audioService != null && isCurrentPlaying()
                    && Audio51835.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (Audio51835.this.playlist != null && Audio51835.this.audioService != null) {
                Playlist svcList = Audio51835.this.audioService.getPlaylist();
                // An empty service takes this page's list with autoplay off, so binding alone
                // starts nothing.
                if (svcList == null || svcList.size() == 0) {
                    Audio51835.this.audioService.setPlaylist(Audio51835.this.playlist);
                    Audio51835.this.audioService.startIndex = 0;
                    Audio51835.this.audioService.setAutoPlay(false);
                } else if (Audio51835.this.playlist.matches(svcList)) {
                    // A matching list is adopted from the service, so later index changes here and
                    // in the service act on one object; the adapter is switched to it as well.
                    Audio51835.this.playlist = svcList;
                    Audio51835.this.audioService.startIndex = 0;
                    Audio51835.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio51835.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }

                // A pending auto-play from the launch intent, or a pending refresh, now starts at
                // once, without the stopped-or-paused test that updateList applies.
                if (Audio51835.this.autoPlayTrack >= 0) {
                    playTrack(Audio51835.this.autoPlayTrack);
                    Audio51835.this.autoPlayTrack = -1;
                    Audio51835.this.pendingRefresh = false;
                } else if (Audio51835.this.pendingRefresh) {
                    playTrack(0);
                    Audio51835.this.pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio51835.this.serviceBound = false;
        }
    };

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validate();
                // A service list in the same order as the page's current playlist, or one matching
                // the new list, has its current track carried over; a service playing any other
                // list is left alone and not given the new one.
                if (currentPlaylist.hasSameOrder(this.playlist) || currentPlaylist.matches(playlist)) {
                    // The service's stored index is kept only if the new list holds the item the
                    // service reports as current there. Otherwise the item is looked up in the new
                    // list, first as an item, then by URI.
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, with the service at index 3 on track X and the new list holding
                    // X at index 5, the check at 3 fails, indexOf finds 5 and the new list is
                    // moved to 5; if X is absent, the URI lookup is tried before giving -1.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that wasn't found is not applied, so the new list keeps its own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
                // The new list takes the service's playback state, which saveListIndex later
                // stores under playerState.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service held no list; the new list is then given as it is.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service and sends a play
     * intent for the row. If the service connection was lost, it binds again with the same intent
     * and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the index or no service is bound; only
        // the current index has moved then.
        AudioItem candidate = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (candidate != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio51835.this.currentTimeView != null) {
                // Shows the time when blinkVisible was true and hides it otherwise, then flips the
                // flag, so successive ticks alternate.
                Audio51835.this.currentTimeView.setVisibility(Audio51835.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio51835.this.blinkVisible = !Audio51835.this.blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        // onStop sets seekBar to null, so it is looked up again here.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, since that run
        // writes the file itself.
        if (this.playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // onStart binds both connections in one step, so both are unbound together here and all
        // three flags reset.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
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
        // View references are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Inflates the control bar, wires the buttons to onClick, sets up the list and restores saved
     * dialog and status state. Expandable pages then start a load through the manager, others
     * build the playlist from resources at once; when the manager is already busy only the
     * expandable flag and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(getActivityTitleString());
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // With a fixed size, changes to the rows don't trigger a relayout of the list view itself.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = ThemeResolver.getAccent(this);
        }

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A track info fetch that was under way at save time means the dialog counts as
            // showing, which makes the load below use a max age of 0.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, and refreshPlayerUi keeps it unless it
            // is no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }
        Intent the_intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreating the activity doesn't restart
        // a track; -1 means no auto-play.
        if (the_intent != null && savedInstanceState == null) {
            this.autoPlayTrack = the_intent.getIntExtra("AutoPlayTrack", -1);
            the_intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh-triggered start from track 0 is never pending on creation.
        this.pendingRefresh = false;

        if (!isLoadingOrExpanding()) {
            this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age is 0 when track info was showing and 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day, otherwise.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Pages without expandable tracks need no manager service: the playlist is built
                // from the resource arrays here and drawn at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = getPlaylistPath();
                Playlist.PlaylistExpander loader = builder.addTracks(this, getTrackFilesArray(), getTrackTitlesArray(), getTrackDescriptionsArray(), getTrackTypesArray());
                loader.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                loader.shuffleMode = getShuffleModeSetting();
                loader.repeatMode = getRepeatModeSetting();
                loader.ownerClassName = getClass().getName();
                this.playlist = loader.build();
                this.updateList();
            }
        } else {
            // After a fresh start the expandable flag is recomputed; after recreation it was
            // restored from the saved state above.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
            }
            // A running expansion gets its spinner back; its result still arrives at the receiver
            // registered in onStart.
            if (isExpanding()) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
        // A toolbar colour of -1 leaves the control bar background as it was; the accent, even -1,
        // goes on to applyColors, where -1 means theme colours.
        if (newToolbarColor != -1) {
            this.toolbarColor = newToolbarColor;
            LinearLayout ml_container = (LinearLayout) findViewById(R.id.music_controls);
            if (ml_container != null) {
                ml_container.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(newAccentColor);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown, so
     * changes made with the indicator buttons are reflected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int id = R.id.shuffle_mode_on;
                MenuItem checked = null;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                checked = subMenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                MenuItem checked = null;
                // ONE_TRACK and ALL_TRACKS check their own entries; OFF and any other value check
                // the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                checked = subMenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOption) {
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
        // The refresh item exists only when a refresh is needed; a spinner requested before the
        // menu existed, recorded in progressPending, is started now that the item can hold it.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and forgets its item before the activity goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // Dropping the reference stops later callbacks from calling a service this activity no
        // longer uses.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether this activity's theme matches "material".
        return Audio51835.themeChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getActivityTitleString());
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Back from the write-settings screen: with the grant in place the pending request goes on
        // to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    requestStoragePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types sent by requestStoragePermission; an empty
            // result or a denial leaves the sound unchanged.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to the superclass, so a finished
        // permission flow never leaves a stale request.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, it
     * isn't a live stream and, for ringtones, the device has a phone; the first failing check
     * shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable page repeats what the manager last finished: an expanded
        // list is expanded again, a saved one is reloaded with a one-day max age, and other
        // statuses do nothing.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = readStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the text even when the view is missing, so it is saved across
        // recreation and guards the title update in refreshPlayerUi.
        statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes the control bar taps. Play, pause and stop need the service; previous and next move
     * this page's own index when another list or none is playing, and go through the service when
     * this page's list is playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    // Play resumes at the playlist's current index, or 0 without a playlist.
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // Away from the service these moves only change which row is current and redraw;
                // no playback starts.
                if (!isCurrentPlaying()) {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // isCurrentPlaying being true guarantees audioService is set in this branch.
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.next: {
                if (!isCurrentPlaying()) {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored
                // mode rather than the service's.
                Playlist.ShuffleMode current = getShuffleModeSetting();
                if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode current = getRepeatModeSetting();
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF;
                // an unknown value moves to ONE_TRACK.
                switch (current) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                    default:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored; any other row
        // starts playing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The options menu's refresh item, or null before the menu is built or when the page needs no
     * refresh.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable pages and saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * Without a menu item the request stays pending in progressPending; with one the spinner
     * layout replaces the item's icon at once.
     */
    private void startRefreshAnimation() {
        this.progressPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
    }
    /**
     * Restores the item's normal icon and clears any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Leaves the time visible after stopping, since the last tick may have hidden it; does nothing
     * until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second while it plays; the loop ends by itself when
     * playback stops or when the service or seek bar reference goes away.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio51835.this.audioService == null) {
                return;
            }
            if (Audio51835.this.seekBar == null) {
                return;
            }
            int position = Audio51835.this.audioService.getPosition();
            if (position != -1) {
                Audio51835.this.seekBar.setProgress(position);
                Audio51835.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                // A -1 position is passed to the seek bar, which keeps progress within its range,
                // while the label shows 0:00.
                Audio51835.this.seekBar.setProgress(position);
                Audio51835.this.setCurrentTime("0:00");
            }
            if (Audio51835.this.audioService.isPlaying()) {
                Audio51835.this.seekBar.postDelayed(Audio51835.this.progressRunnable, 1000);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache LOADED broadcast re-runs the sync, so rows reflect the newly loaded records.
            startSyncTask();
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded lists become this page's
     * playlist with the stored modes and are passed to the service; a failed load falls back to
     * expanding; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean transpose = false;
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // transpose is decided before the playlist is replaced: the service gets the new
                // list outright only when it had none or held a list matching this page's old one.
                if (Audio51835.this.audioService != null && (Audio51835.this.audioService.getPlaylist() == null || Audio51835.this.audioService.getPlaylist().matches(Audio51835.this.playlist))) {
                    transpose = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // A null result leaves the page as it was.
                Playlist loaded = getCurrentPlaylist();
                if (loaded != null) {
                    Audio51835.this.playlist = loaded;
                    Audio51835.this.playlist.repeatMode = repeatMode;
                    Audio51835.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio51835.this.playlist);
                    updateList();
                    updateModeIndicators();
                    // Only the loaded branch saves here; the expand request was sent with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (transpose) {
                        Audio51835.this.audioService.setPlaylist(Audio51835.this.playlist);
                        Audio51835.this.audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (Audio51835.this.audioService != null && isCurrentPlaying()
                            && Audio51835.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No usable saved list, so the list is built by expanding instead.
                expandPlaylist();
            } else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if (Audio51835.this.audioService != null && (Audio51835.this.audioService.getPlaylist() == null || Audio51835.this.audioService.getPlaylist().matches(Audio51835.this.playlist))) {
                    transpose = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loaded = getCurrentPlaylist();
                if (loaded != null) {
                    Audio51835.this.playlist = loaded;
                    Audio51835.this.playlist.repeatMode = repeatMode;
                    Audio51835.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio51835.this.playlist);
                    updateList();
                    updateModeIndicators();
                    if (transpose) {
                        Audio51835.this.audioService.setPlaylist(Audio51835.this.playlist);
                        Audio51835.this.audioService.startIndex = 0;
                    }
                }
                Audio51835.this.stopRefreshAnimation();
            } else if (!(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
                    && (getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                // Only ERROR broadcasts reach here; among their statuses only ERROR_EXPANDING
                // stops the spinner, and valueOf throws on an unknown status name.
                String status = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio51835.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The info dialog's inflated view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info dialog's contents, set by the fetch callbacks and saved across recreation; a null
     * or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private String statusText;
    /**
     * True while the info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The row whose info is being fetched; set before showDialog(3) and cleared when a result or
     * an error arrives.
     */
    AudioItem pendingItem;
    /**
     * Read only through isNewBadUrl and restored from saved state in onCreate.
     */
    volatile String lastBadUrl;

    /**
     * Null never counts as new; any other URL counts as new unless it equals lastBadUrl.
     */
    private boolean isNewBadUrl(String url) {
        boolean isCurrent = false;
        if (url != null) {
            if (!url.equals(this.lastBadUrl)) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Receives a stream's result; the dialog work is posted to the handler, where the progress
     * dialog is removed and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String info = "";
                    // An empty result shows only the item's title and description. Otherwise the
                    // song title goes under the item title after a blank line, for example
                    // "Radio", separator, separator, "Tune", and the listener and bitrate lines
                    // fill the stream section.
                    if (result != null && result != AudioResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        Audio51835.this.trackTitle = result.getSongTitle().length() > 0 ? (new StringBuilder(String.valueOf(item.title)).append(separator).append(separator).append(result.getSongTitle()).toString()) : item.title;

                        // A non-zero status reads as online, zero as offline.
                        info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio51835.this.trackTitle = item.title;
                    }
                    Audio51835.this.trackShoutcast = info;
                    Audio51835.this.trackArtist = "";
                    Audio51835.this.trackAlbum = "";
                    Audio51835.this.trackYear = "";
                    Audio51835.this.trackDescription = item.description;
                    Audio51835.this.trackInfoScrollY = 0;
                    Audio51835.this.showingTrackInfo = true;
                    showDialog(2);
                    Audio51835.this.isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 3 is the indeterminate fetch progress and dialog 2 the info view; both are managed
     * dialogs, created once here and filled in onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets its item, and the dialog is
                        // removed so it is built afresh next time.
                        if (Audio51835.this.trackInfoTask != null) {
                            Audio51835.this.trackInfoTask.cancel(true);
                            Audio51835.this.trackInfoTask = null;
                            Audio51835.this.pendingItem = null;
                            Audio51835.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                // Inflated each time the dialog is created and kept for onPrepareDialog and
                // onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio51835.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio51835.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs before every show of a managed dialog. For dialog 2 it fills each section or hides it
     * when its text is empty; for dialog 3 it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a rule and a text, and all three are hidden or shown
                // together; the album, year, stream and description sections below follow the same
                // rule.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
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
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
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
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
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
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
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
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // Without a description there is nothing to scroll, so the saved offset isn't
                    // applied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, restoring the offset saved in
                    // onSaveInstanceState or 0 after a new fetch.
                    final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, Audio51835.this.trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream's URI equal to lastBadUrl skips the network fetch and
                        // shows only the stored title and description.
                        if (isNewBadUrl(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask.ItemCallback listener = createItemCallback(item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, AudioResult.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoCallback listener = createTrackInfoCallback(item);
                    // Asset items are read through an AssetFileDescriptor with the playlist folder
                    // prefixed, for example folder "a" and URI "b.mp3" open "a/b.mp3"; other items
                    // go to FileInfoTask by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(createNoInfoRunnable(item));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                // Without a pending item, such as after recreation with none saved, the page's
                // error runnable is posted instead of a fetch.
                if (this.handler != null) {
                    this.handler.post(createErrorRunnable());
                }
                return;
            }
        }
    }

    /**
     * Whichever fetch is running, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoFetchTask trackInfoTask;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Each context item's id carries the row position and its group the action; a -1 id goes
        // to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound; each needs the write-settings grant first, then storage,
            // before setAsSound runs.
            case 1: {
                if (this.ringtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            case 2: {
                if (this.notificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            case 3: {
                if (this.alarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            case 4: {
                intent = null;
                if (this.shareMenu) {
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(position);
                        if (audio != null) {
                            String message = describeItem(audio);
                            if (message.length() == 0) {
                                // When describeItem gives nothing, the page label is shared
                                // instead.
                                message = getString(R.string.listening_to, ThemeResolver.getLabel(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
                return true;
            }

            case 6: {
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(position);
                    if (audio != null) {
                        // Opening dialog 3 makes onPrepareDialog start the fetch for pendingItem.
                        audio.type.isLiveStream();
                        this.pendingItem = audio;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: {
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Download then play: a play intent for the row is wrapped in a
                        // PendingIntent for the cache service to fire, together with a second
                        // PendingIntent that reloads the playlist. Each takes a fresh IdGenerator
                        // request code, so a PendingIntent from an earlier row isn't matched and
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audio.title;
                        intent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", getPlaylistManagerPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", title);
                        }
                        Intent loadIntent = createLoadIntent(getPlaylistFileName());
                        intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD start intent with AUTOPLAY set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audio.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audio.uri);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(position);
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Download without playback, for items that can be downloaded and aren't
                        // live streams; AUTOPLAY is false when sent by intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audio.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audio = this.playlist.getItem(position);
                    if (audio != null) {
                        this.audioCacheService.cancelDownload(audio.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {// Pause
                // Acts only when the row is the current track of the playlist the service holds;
                // autoplay is turned off first.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 17: {// Stop
                // Same rule as pause: only the current row of the service's own playlist can be
                // stopped from its menu.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                return true;
            }
            case 18: {// Reset
                // For the playing row the service seeks to 0; for it and for any other row the
                // cache's setProgress2 gets 0 for the row's URI when the cache service is bound.
                // The rows redraw only when something was reset.
                if (this.audioService != null && this.playlist != null) {
                    boolean notify = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {// Delete
                if (this.playlist != null) {
                    AudioItem audio = this.playlist.getItem(position);
                    if (audio != null) {
                        // A bound cache service deletes the cached file directly; otherwise a
                        // DELETE start intent carries the row's URI.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audio.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audio.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Each entry's id is the row position and its group is the
        // action code onContextItemSelected switches on; the ringtone entry also needs a phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenu && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items don't set handled, so the superclass also sees them; repeat items count as
        // handled only when a playlist exists.
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always just shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so updateList can return to it when the
                // expanded list arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String message = "";
                // Without a loaded track, the playlist's current row is described; with one, the
                // service's title, unless it is no_track, plus the URI of a remote item; an empty
                // result falls back to the page label.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem current = this.playlist.getCurrentItem();
                        message = describeItem(current);
                    }
                } else {
                    String curr = this.audioService.getCurrentTitle();
                    if (curr != null && curr.length() > 0 && !curr.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, curr);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += current.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeResolver.getLabel(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled && super.onOptionsItemSelected(item)) {
            return true;
        }
        return handled;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, with the playlist's player state and
     * current track, in the activity's preferences; updateList scrolls back to listIndex.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int initPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (initPos == -1) {
                initPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", initPos);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives leaving the page in any way.
        saveListIndex();
        this.retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the scroll offset is read from the dialog only
        // while it is showing.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio and cache services unless already bound or a bind is pending, registers
        // the four broadcast receivers, then refreshes the controls from what is known.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play intents in this class send.
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The service's state, title, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev341420.app417183.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev341420.app417183.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager's action names all start with its prefix, so each page listens
            // only to its own manager.
            IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        refreshPlayerUi();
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects this app's ServiceBinder; the cache service is then pointed at its
            // data file and asked to load this page's cache file before the sync runs.
            Audio51835.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio51835.this.cacheBound = true;
            Audio51835.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio51835.this.audioCacheService.requestLoad(getCacheFileName());
            // Any LOADED broadcast received afterwards runs another sync through
            // AudioCacheServiceReceiver.
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio51835.this.cacheBound = false;
            // The session is dropped with the connection; audioCacheService keeps its reference.
            Audio51835.this.cacheSession = null;
        }
    };

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while this page's
     * playlist isn't the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) {
                return;
            }
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and zeroes progress; Stopped clears progress and
                // blanks any title but no_track; Playing refreshes the whole bar; Paused shows
                // play and blinks the time. valueOf throws when the state name is missing or
                // unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio51835.this.audioService != null) {
                            setTrackTitle(Audio51835.this.audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (Audio51835.this.seekBar != null) {
                            Audio51835.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (Audio51835.this.statusText != null && !Audio51835.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio51835.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    Audio51835.this.seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a new text blanks the title unless
                // no_track is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (Audio51835.this.audioService != null && Audio51835.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio51835.this.statusText != null && !Audio51835.this.statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev341420.app417183.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts show the service's message in the title line; a null message
                // leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    void updateCurrentTrack() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    void updateCurrentTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    void loadTransportImages() {
        removeDialog(2);
    }

    /** The page's own resources, files and playlist service, which a page built on this one overrides. */
    protected int getTrackFilesArray() {
        return R.array.Audio51835_track_files;
    }

    protected int getTrackTitlesArray() {
        return R.array.Audio51835_track_titles;
    }

    protected int getTrackDescriptionsArray() {
        return R.array.Audio51835_track_descriptions;
    }

    protected int getTrackTypesArray() {
        return R.array.Audio51835_track_types;
    }

    protected int getActivityTitleString() {
        return R.string.Audio51835_activity_title;
    }

    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51835;
    }

    protected String getPlaylistPath() {
        return "Audio51835/playlist_414565_341420_51835";
    }

    protected String getPlaylistFileName() {
        return "Audio51835_playlist.json";
    }

    protected String getCacheFileName() {
        return "Audio51835_cache.dat";
    }

    protected Class<?> getPlaylistManagerClass() {
        return Audio51835_PlaylistManager.class;
    }

    protected String getPlaylistManagerPrefix() {
        // The manager's preferences name also serves as the prefix of its action and broadcast
        // names, for example the prefix followed by "action.LOAD".
        return Audio51835_PlaylistManager.getPrefsName();
    }

    protected Playlist getCurrentPlaylist() {
        return Audio51835_PlaylistManager.getCurrentPlaylist();
    }

    protected void setCurrentPlaylist(Playlist playlist) {
        Audio51835_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected PlaylistStatus readStatus() {
        return Audio51835_PlaylistManager.readStatus(this);
    }

    protected boolean isExpanding() {
        return Audio51835_PlaylistManager.isExpanding(this);
    }

    protected boolean isLoadingOrExpanding() {
        return Audio51835_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isSavingOrExpanding() {
        return Audio51835_PlaylistManager.isSavingOrExpanding(this);
    }

    protected Intent createLoadIntent(String filename) {
        return Audio51835_PlaylistManager.createLoadIntent(this, filename);
    }

    /** The four parts of the track-info step; a page built on this one returns its own. */
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51835ItemCallback(this, item);
    }

    /**
     * The dialog work is posted to the handler so it runs on the main thread whichever thread
     * calls back; null metadata leaves artist, album and year empty, and a missing or empty title
     * falls back to the item's own.
     */
    protected TrackInfoCallback createTrackInfoCallback(final AudioItem item) {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(final TrackInfo metadata) {
                Audio51835.this.trackInfoTask = null;
                Audio51835.this.pendingItem = null;
                if (Audio51835.this.handler != null) {
                    Audio51835.this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String title = metadata != null ? metadata.title : null;
                            Audio51835.this.trackTitle = title != null && title.length() > 0 ? title : item.title;
                            Audio51835.this.trackArtist = metadata != null ? metadata.artist : "";
                            Audio51835.this.trackAlbum = metadata != null ? metadata.album : "";
                            Audio51835.this.trackYear = metadata != null ? metadata.year : "";
                            Audio51835.this.trackShoutcast = "";
                            Audio51835.this.trackDescription = item.description;
                            Audio51835.this.trackInfoScrollY = 0;
                            Audio51835.this.showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        };
    }

    /**
     * Shows the info dialog with only the item's title and description, used when an asset file
     * can't be opened.
     */
    protected Runnable createNoInfoRunnable(final AudioItem item) {
        return new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                Audio51835.this.trackTitle = item.title;
                Audio51835.this.trackArtist = "";
                Audio51835.this.trackAlbum = "";
                Audio51835.this.trackYear = "";
                Audio51835.this.trackShoutcast = "";
                Audio51835.this.trackDescription = item.description;
                Audio51835.this.trackInfoScrollY = 0;
                Audio51835.this.showingTrackInfo = true;
                showDialog(2);
            }
        };
    }

    protected Runnable createErrorRunnable() {
        return new Audio51835ToastRunnable(this);
    }
}
