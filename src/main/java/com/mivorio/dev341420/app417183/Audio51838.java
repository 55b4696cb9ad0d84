/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. Playback goes through a bound AudioService, and downloads go through a bound
 * AudioCacheService. The playlist is built at once from four parallel resource arrays, or, when it
 * is expandable, it comes from Audio51838_PlaylistManager. The load, expand and save requests are
 * sent as intents, the results come back as local broadcasts, and the list objects pass through
 * the manager's shared-playlist slot. Four receivers are registered in onStart and dropped in
 * onStop, and they carry service state, playlist results and cache changes into the controls, rows
 * and CacheUpdateTask. Shuffle and repeat modes are kept in preferences and applied to both the
 * local list and the service's list. A per-row context menu handles track-info lookups, cache
 * actions and setting a sound, which runs through a write-settings then storage permission chain.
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

/**
 * Acts as the click listener for the transport buttons and as the row click and context listener
 * that updatePlaylistAdapter passes into PlaylistAdapter. Service connections, broadcasts and
 * lifecycle callbacks arrive in no fixed order relative to each other. For that reason almost
 * every method null-checks audioService, currentPlaylist, audioCacheService and the cached views
 * before it uses them.
 */
public class Audio51838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * -1 means not resolved yet. onCreate replaces it once with ThemeResolver.getAccent. Both
     * share paths then pass it to ThemeResolver.getLabel to build the fallback "listening to"
     * text.
     */
    int themeColor = -1;

    /**
     * State of a pending sound request. permissionRequest holds 1, 2 or 3 for ringtone,
     * notification or alarm, and it is also the request code given to requestPermissions.
     * permissionTrack holds the playlist row. Both return to -1 when the flow completes, is
     * refused or is cancelled. A -1 row later reaching setRingtone fails isValidIndex and shows
     * the could-not-get-item toast.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, and that color is
     * painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Returns the literal "Audio" lowercased with "_event" appended, which gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio51838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray()
    {
        // Reads the parent class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A single static checker is shared by every instance of this activity. isParentReachable asks
     * it whether this activity matches "material".
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Saves everything needed to rebuild the dialogs, menu state and title after recreation, and
     * onCreate reads back the same keys. The scroll offset of the info dialog is captured only
     * while that dialog is showing and its view exists, because only then does trackInfoView hold
     * the visible ScrollView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress is saved. In onCreate a restored item sets
        // fromSavedInstanceState, which forces the next playlist load to accept no stored age (0
        // ms). The next showDialog of the progress dialog then restarts the fetch for that item.
        if (getGettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, getGettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is also updated, so a later onPrepareDialog in this same instance
                // scrolls back to the same place as the restored one would.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * All restoration happens in onCreate. This override only passes the bundle on to the base
     * class.
     */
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

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the four receivers with
        // it and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio51838_activity_title);

        // The control bar is inflated from a ViewStub. With View.NO_ID as the inflated id, the
        // inflated root keeps whatever id the music_controls layout gives it. If inflation returns
        // null, the stub is hidden so it takes no space.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility on every state change. That method repeats the same lazy lookup in case
        // these were not found here.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without a null check by several handlers further down, so it must
        // be set here. setHasFixedSize tells RecyclerView that adapter changes do not change its
        // own size, which lets it skip a relayout of the whole view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getAccent(this);
        }

        // fromSavedInstanceState is true only when a track-info lookup was running at save time.
        // It forces a fresh playlist load below, because 0 is passed as the maximum stored age.
        boolean fromSavedInstanceState = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            getGettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            fromSavedInstanceState = (getGettingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Puts the last title back at once so the bar is not blank during recreation.
                // updateControls may replace it once the service reconnects.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent myIntent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay an auto-play
        // request. autoPlayTrack -1 means none was requested. The value is used by whichever of
        // onServiceConnected or updatePlaylistAdapter first has both a playlist and the service.
        if (myIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = myIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every create. The auto-play branches read it only after autoPlayTrack, as a
        // request to start at index 0.
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no second request is sent. The
        // running request will broadcast PLAYLIST_LOADED or PLAYLIST_EXPANDED, and
        // PlaylistManagerReceiver turns that into currentPlaylist. On a fresh start the expandable
        // flags are computed here; after recreation they came from the bundle.
        if (Audio51838_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio51838_track_types, R.array.Audio51838_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio51838_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the refresh spinner. If the menu is not built yet,
                // showRefreshProgress sets progressPending instead, and onCreateOptionsMenu shows
                // the spinner once refreshItem exists.
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio51838_track_types, R.array.Audio51838_track_files);
            if (playlistExpandable) {
                needRefreshAction = playlistExpandable;
                // reload immediately while track info is pending, otherwise accept a day-old stored playlist
                long ageInMillis = (showingTrackInfo || fromSavedInstanceState)? 0 : 24 * 60 * 60 * 1000;
                // The day limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int and
                // widened to long, far below the int limit. The manager answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into
                // expandPlaylist.
                loadPlaylistService(ageInMillis);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays and shown at once. No manager round trip or
                // refresh action is involved, and needRefreshAction stays false so the refresh
                // menu item is removed.
                Playlist.PlaylistExpander audioExpander = new Playlist.PlaylistExpander(this);
                audioExpander.path = "Audio51838/playlist_414565_341420_51838";
                Playlist.PlaylistExpander trackExpander = audioExpander.addTracks(this, R.array.Audio51838_track_files, R.array.Audio51838_track_titles, R.array.Audio51838_track_descriptions,
                        R.array.Audio51838_track_types);
                // The shuffle and repeat modes come from the stored preferences, so the new list
                // agrees with the indicators and the menu check marks.
                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Records this activity's class name on the built playlist as its owner.
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                // Besides filling the list, this starts the cache sync if the cache service is
                // already bound. Otherwise cacheConnection starts the sync when it connects.
                updatePlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display's current rotation is stored in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the int -1, so applyThemeColors takes its fallback branch and derives
        // iconColor from the toolbar theme's style color. If that theme attribute resolves to 0,
        // iconColor keeps its initial 0xdfffffff.
        applyThemeColors(0xffffffff);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share action is forced into the toolbar with its own icon.
        // Otherwise it is removed from the menu.
        if (shareOptionEnabled) {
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

        // refreshItem is kept only when the playlist is expandable, and showRefreshProgress and
        // hideRefreshProgress swap its action view. A spinner requested before the menu existed is
        // shown here by checking progressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to a base-class overload with the flag false, and returns
        // its result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, so the check marks follow the stored modes. SEQUENTIAL
        // checks the off item, and any other shuffle mode checks the on item.
        Playlist.ShuffleMode currentMode;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                currentMode = getShuffleMode();
                MenuItem shuffleSubitem = shuffleSubmenu.findItem((currentMode == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubitem != null) {
                    shuffleSubitem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode currentRepeat;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                currentRepeat = getRepeatMode();
                int id;
                // ONE_TRACK and ALL_TRACKS map to their own items. OFF and any other value check
                // the off item.
                switch (currentRepeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatSubitem = repeatSubmenu.findItem(id);
                if (repeatSubitem != null) {
                    repeatSubitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items, so after switching mode those also fall
        // through to super.onOptionsItemSelected. The repeat items count as handled only when a
        // playlist exists.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast. It does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.share:
                handled = true;
                // The share text is chosen in this order. First comes the service's current title,
                // unless it is empty or equals no_track, with " " and the uri added for remote
                // items. Next comes getNowPlayingText for the local playlist's current item. Last
                // comes listening_to with the app label. Example: title "Song" on a remote item
                // with uri "u" gives listening_to("Song") + " u".
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // use app name
                    nowPlaying = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved first, so that when the expansion arrives,
                // updatePlaylistAdapter scrolls back to the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a service intent that uses the service's own
                    // stop action string and is addressed to the bound service's class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 means no swatch. In that case only the text color is passed on and the bar
        // background is left alone.
        if (color != -1) {
            toolbarColor = color;

            // The control bar is found by this id. If the inflated layout does not carry it,
            // nothing is painted.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // update theme items
        applyThemeColors(textColor);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            // Play hands the whole local playlist to the service and asks it to start at the
            // playlist's current index, or at 0 when there is no playlist. PLAYER_TYPE 0 is sent
            // as onStart also does. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", (currentPlaylist != null)? currentPlaylist.getCurrentIndex() : 0);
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
                // When the service holds this playlist, previous and next are sent to it.
                // Otherwise only the local current index moves and the rows redraw, without
                // starting playback. With no playlist an error toast is shown.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        // MANUAL is passed as the advance reason to Playlist.advance.
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between two modes only: SEQUENTIAL becomes SHUFFLE,
                // and any other mode becomes SEQUENTIAL. The toast text confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step. An unknown mode does nothing.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored before they can
        // reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu is built only for an index the playlist accepts. Each entry uses its feature
        // constant as the group id and the row position as the item id, and onContextItemSelected
        // decodes them the same way. Track info needs a non-null item, and the ringtone entry also
        // needs a phone.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadUrl. A null uri counts as not
     * different, so it skips the network lookup. When lastBadUrl is null, any non-null uri is
     * different.
     */
    private boolean isDifferentFromLast(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * These fields hold the contents of the track info dialog. showTrackInfo or the file and asset
     * callback fills them, onPrepareDialog reads them, and onSaveInstanceState keeps them. A null
     * or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so this returns
     * true there. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE makes this false,
     * and false blocks the ringtone entry and the ringtone type in setRingtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This is the first step of the sound flow when system settings cannot be written. It records
     * the request, asks the user, and on OK opens the manage-write-settings screen for this
     * package with request code 50. onActivityResult continues with requestSoundPermission once
     * the grant is there. The negative button, any other button and a cancel all clear the pending
     * request.
     */
    private void requestSettingsPermission(int ringtoneType, int listIndex)
    {
        permissionRequest = ringtoneType;
        permissionTrack = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev341420.app417183"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }

    /**
     * This is the storage step. If storage permission is already granted, the sound is set
     * immediately and the pending request is cleared. Otherwise the system is asked, with
     * ringtoneType (1 to 3) as the request code so onRequestPermissionsResult can pick the type. A
     * rationale dialog comes first when Android reports that one should be shown.
     */
    private void requestSoundPermission(final int ringtoneType, int listIndex)
    {
        permissionRequest = ringtoneType;
        permissionTrack = listIndex;
        if (ContextCompat.checkSelfPermission(Audio51838.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio51838.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is permissionRequest, which was set to
                                // ringtoneType on entry to this method.
                                ActivityCompat.requestPermissions(Audio51838.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio51838.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // The codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
            // other code sets nothing but still clears the request.
            switch (ringtoneType) {
                case 1:
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons, and callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back or an outside tap goes to the
     * cancel listener instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50) {
            // Request code 50 comes from requestSettingsPermission. The result code is not read;
            // the grant is checked directly with canWriteSettings. The request resumes only if
            // both pending fields are still set.
            if (canWriteSettings()) {
                // Got permission, continue on from where we were
                if (permissionRequest != -1 && permissionTrack != -1) {
                    requestSoundPermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types from requestSoundPermission. An empty
        // grantResults, as from an interrupted request, counts as refused. Every path, including
        // unknown codes passed on to super, clears the pending request afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * This is the last step of the sound flow. It refuses with a toast when external storage is
     * not mounted, there is no playlist, the index is invalid, the item is a live stream, or a
     * ringtone is asked for on a device without a phone. Otherwise the item, the playlist folder
     * and the type go to SetRingtoneService, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int listIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            // An out-of-range listIndex, including -1 from a cleared permissionTrack, gives null
            // here and leads to the could-not-get-item toast.
            AudioItem currentlySelectedItem = currentPlaylist.isValidIndex(listIndex)? currentPlaylist.getItem(listIndex) : null;
            if (currentlySelectedItem != null) {
                if (currentlySelectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_ITEM", currentlySelectedItem);
                intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts. Any other value throws
     * IllegalArgumentException. Callers pass only the three TYPE_ constants.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True while the info dialog is open. Its OK button or a cancel clears it. onCreate uses it to
     * force a fresh playlist load, and onSaveInstanceState uses it to capture the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * These are managed dialogs driven by showDialog and removeDialog. The info dialog's inflated
     * view is kept in trackInfoView so onPrepareDialog can fill it each time it is shown.
     * Cancelling the progress dialog stops the running fetch and removes the dialog, so the next
     * showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                Dialog dialog = builder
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
                        .create()
                ;
                return dialog;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is running. Clearing getGettingTrackInfoItem also
                        // stops onSaveInstanceState from saving the lookup, so a recreation will
                        // not restart it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            getGettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * infoTask is the running stream, asset or file fetch, which the cancel handler and onDestroy
     * cancel. lastBadUrl is volatile, so a write from any thread is seen by the UI thread when
     * isDifferentFromLast reads it.
     */
    InfoFetchTask infoTask;
    volatile String lastBadUrl;
    /**
     * The item whose info is being fetched. It is set by the context menu, kept until the fetch
     * ends or is cancelled, and saved across recreation.
     */
    AudioItem getGettingTrackInfoItem;

    /**
     * Runs every time a managed dialog is shown, so the fetch starts here rather than in
     * onCreateDialog. For the info dialog, each of the five optional sections (artist, album,
     * year, shoutcast and description) shows its heading, line and text when the string is
     * non-empty, and hides all three otherwise. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            // The scroll is posted so it runs after layout has measured the new
                            // text. A scrollTo before that would be limited to the old content
                            // height. The offset is restored only when a description section
                            // exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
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
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // After recreation, the restored getGettingTrackInfoItem starts the fetch again
                // here when the dialog is re-shown.
                if (getGettingTrackInfoItem != null) {
                    final AudioItem item = getGettingTrackInfoItem;
                    // Live streams go to StreamInfoTask with the item's uri. Other items read tags
                    // through AssetMetadataTask for assets or FileInfoTask otherwise. Each path
                    // ends by removing this progress dialog and showing DIALOG_TRACK_INFO.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadUrl, or a null uri, skips the network lookup and
                        // shows only the item's own title and description.
                        if (!isDifferentFromLast(item.uri)) {
                            // failed to get track info before, show what is known
                            showTrackInfo(item, AudioResult.empty());
                        } else {
                            // infoTask is assigned before execute, so a cancel right after the
                            // dialog appears can reach the task.
                            getGettingTrackInfoItem = item;
                            // The callback gets the task's result when it runs, and records a
                            // uri whose status page failed as lastBadUrl.
                            StreamInfoTask.ItemCallback callback = new Audio51838ItemCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        getGettingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Tags that could not be read are left null.
                                String title = info != null ? info.title : null;
                                // For files and assets the stream-only field is set to "" so its
                                // section hides, the description comes from the item, and the
                                // scroll restarts at the top. The progress dialog is removed
                                // before the info dialog is shown, so the two never stack.
                                String artist = info != null ? info.artist : null;
                                String album = info != null ? info.album : null;
                                String year = info != null ? info.year : null;
                                String description = item.description;
                                infoTask = null;
                                getGettingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;
                            try {
                                // asset paths are relative to the playlist folder
                                String filePath = item.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". A null or empty folder opens the uri as is.
                                String expandFolderName = currentPlaylist != null ? currentPlaylist.folder : null;
                                // The asset path is built from the playlist folder and the item's
                                // uri.
                                if (expandFolderName != null && !"".equals(expandFolderName)) {
                                    filePath = expandFolderName + "/" + filePath;
                                }
                                // The descriptor is opened on this thread and handed to the task.
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // On failure the fetch is abandoned and showTrackInfo is posted
                                // with AudioResult.empty(), so the user still sees the title and
                                // description.
                                e.printStackTrace();
                                infoTask = null;
                                getGettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, AudioResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            infoTask = fileTask;
                            // The item's uri goes to FileInfoTask as a single string.
                            fileTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // the dialog was restored without an item to look up
                    if (handler != null) {
                        // Posted through the handler, so it runs after the current dialog
                        // preparation has returned.
                        handler.post(new Audio51838ToastRunnable(this));
                    }
                }
                break;
            }
        }
    }

    private View trackInfoView;

    /**
     * This is the result path for stream lookups and for asset failures. It clears the fetch state
     * at once but does its dialog work in a handler post, on the thread that created the activity,
     * so it can be called from a task callback. When handler is null nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result)
    {
        infoTask = null;
        getGettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // AudioResult.empty() is compared by identity, so only that shared instance
                    // counts as "no result". A null result from a cancelled or failed task also
                    // falls to the plain-title branch.
                    if (result != null && result != AudioResult.empty()) {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", a
                        // blank line, then "Tune", because the title is followed by two line
                        // separators and the song.
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline and any other value as online. Lines
                        // for current and unique listeners, peak listeners, maximum listeners and
                        // bitrate follow, each on its own line.
                        String shoutcastDetails = getString(result.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcastDetails;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tags, so the artist, album and year sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // playerType is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start and stop cycle, and serviceBinding blocks a second bind
        // while the first is pending. Both services use BIND_AUTO_CREATE, so they are created if
        // not already running. onStop unbinds both when either flag is set.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev341420.app417183.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so start and stop pairs never register a receiver twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.ERROR");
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

        // Brings the controls in line with any service already bound. Before binding completes,
        // this shows the no_track state.
        updateControls();
    }

    /**
     * On return from a stop, an expandable playlist is refreshed based on the manager's last
     * status. EXPANDED starts a new expansion, and SAVED reloads with the one-day limit. Any other
     * status leaves the list as it is. The ad is refreshed first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio51838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause()
    {
        // The list position, player state and current track are written on every pause, so
        // updatePlaylistAdapter can restore the scroll later.
        super.onPause();
        saveListState();
        // retained is cleared on every pause and set in onRetainCustomNonConfigurationInstance.
        retained = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist state unless the playlist manager is already writing it
        if (playlistExpandable && !Audio51838_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylistService hands currentPlaylist to the manager's shared slot before the
            // save intent is sent.
            savePlaylistService();
        }

        // The sync task holds a reference to this activity. It is cancelled here, and a fresh one
        // starts when the cache service connects again.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A pending or disconnected binding is still registered, so it is unbound as well.
        if (serviceBound || serviceBinding) {
            // Both connections are unbound together because they are always bound together in
            // onStart.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // titleView and seekBar are cleared so setTitleText and updateControls look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        // The spinner is taken down here, and onRestart checks the manager status again.
        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled and the fetch state is cleared as the activity goes
        // away. audioService is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        getGettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets iconColor for the play, pause, previous and next icons and the title and time text. It
     * sets activeColor for the shuffle and repeat indicators. -1 means no color was given, and
     * then the toolbar theme's style color is used. When that theme attribute resolves to 0,
     * iconColor keeps its earlier value.
     */
    private void applyThemeColors(int newTextColor)
    {
        if (newTextColor != -1) {
            iconColor = newTextColor;
        } else {
            // fall back on the toolbar theme's title color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getStyleColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme));
            }
        }

        // check toolbar theme
        activeColor = iconColor;
        // When a toolbar theme exists, activeColor is a blend of that style and iconColor;
        // otherwise it equals iconColor. The indicators in their off or sequential state use
        // activeColor, and their on states use iconColor.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.blendColor(ThemeUtils.resolveThemeStyle(this, toolbarTheme), iconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(iconColor);
        }
        TextView currentLabel = (TextView) findViewById(R.id.time_current);
        if (currentLabel != null) {
            currentLabel.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalLabel = (TextView) findViewById(R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(iconColor);
        }
    }

    /**
     * blinkVisible holds the visibility the next blink step will apply.
     */
    private boolean blinkVisible = false;
    /**
     * The handler is created on the thread that builds the activity, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time label between visible and invisible. The blinker is
            // started when the service is paused on this playlist, and resetBlink stops it and
            // leaves the label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //=========================================
    // play position logic
    //=========================================
    private Runnable progressUpdater = new Runnable() {
        // Redraws the seek bar and time once, then posts itself again after 1000 ms while the
        // service is playing. It stops on its own when playback stops, or when seekBar is cleared
        // in onStop. A position of -1 is given to the bar as is and shows "0:00".
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // update seek position
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // repeat once per second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBound means the connection is established. serviceBinding means bindService was
     * called and not yet undone. Both are reset in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A player that is paused on this playlist starts the time label blinking as soon
                // as the connection arrives.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. Auto-play is
                // turned off so the service does not start the next track on its own.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    // replace the service's playlist
                    audioService.setPlaylist(currentPlaylist);
                    // Resets the service's start index to 0.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.matches(otherPlaylist)) {
                    // When the service already holds a matching playlist, the activity takes over
                    // the service's instance, so both share one current index and order, and the
                    // adapter switches to it.
                    currentPlaylist = otherPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // update the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // auto-play the track requested at launch
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // can fall back on the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Gives the cache service its current file and asks it to load this activity's cache
            // file. The LOADED broadcast for that load restarts the sync through
            // AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio51838_cache.dat");
            startCacheSyncTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * True only when the service holds a playlist that currentPlaylist matches. Many controls act
     * on the service only in that case and on the local list otherwise.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Requires the cache service and a non-empty file name, then checks the disk at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Called on bind, on the Playing state, after a new playlist arrives, and from onStart, and it
     * looks up the seek bar again each time. With no service, or with another playlist playing,
     * everything resets to 0:00 and no_track. Otherwise the bar's maximum becomes the duration,
     * and the time labels and title follow the service.
     */
    private void updateControls()
    {
        // update view to match service state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is set (statusText is null or no_track)
                    // or titleView was dropped. This keeps a now-playing text from a broadcast
                    // from being overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00".
                    setTotalTimeText((duration != -1)? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call. Only user drags seek, and only when
                // the service still holds this playlist, while the time label follows the drag in
                // any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // updatePlayPauseButtons also checks isPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetBlink()
    {
        // Does nothing until setCurrentTimeText has looked up currentTimeView.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "A", album "B" gives "Song (A, B)". A remote item then adds " "
     * and its uri. With an empty title, only the uri is used.
     */
    private String getNowPlayingText(AudioItem audioInfo)
    {
        String nowPlujingText = "";
        if (audioInfo != null) {
            if (audioInfo.title != null && audioInfo.title.length() > 0) {
                String track = audioInfo.title;
                String artist = audioInfo.artist;
                String album = audioInfo.album;
                // The item's year field fills the third place inside the parentheses. Example:
                // title "Song", album "B", year "Y" gives "Song (B, Y)".
                String shoutcastTitle = audioInfo.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcastTitle != null && shoutcastTitle.length() > 0;
                if (hasArtist || hasAlbum || hasShoutcast) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasShoutcast) {
                            track += ", " + shoutcastTitle;
                        }
                    } else {
                        if (hasAlbum) {
                            track += album;
                            if (hasShoutcast) {
                                track += ", " + shoutcastTitle;
                            }
                        } else {
                            if (hasShoutcast) {
                                track += shoutcastTitle;
                            }
                        }
                    }
                    track += ")";
                }
                // The uri is added only for remote items, so local files are shared by title
                // alone.
                String text = audioInfo.uri;
                if (audioInfo.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += text;
                }
                nowPlujingText = track;
            } else if (audioInfo.uri != null && audioInfo.uri.length() > 0) {
                nowPlujingText = audioInfo.uri;
            }
        }

        // Wrapped in listening_to; left empty when no title or uri was found.
        nowPlujingText = nowPlujingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlujingText);

        // Returns either an empty string or the listening_to text.
        return nowPlujingText;
    }

    private void setCurrentTimeText(String text)
    {
        // The label fields start null and are looked up lazily. A missing view leaves the text
        // unset without an error.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text)
    {
        // statusText is saved across recreation and compared with no_track elsewhere, so it is
        // updated even when titleView cannot be found.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the row as current, then asks the service to play it after handing over the whole
     * playlist. Nothing is sent unless the adapter returns an item for the index and the service
     * is bound, but the local current index still moves.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping titleView makes updateControls replace the title with the service's
                // current title.
                titleView = null;
                // If the connection is not up, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A service that is playing a different playlist still shows the play button here.
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, refreshes the indicator, and shows an optional toast. Turning on SHUFFLE
     * reshuffles the local list. The service's list is reshuffled only when its order differs from
     * the local list's, so a shared instance is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reset the order
                currentPlaylist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !audioPlaylist.hasSameOrder(currentPlaylist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode reads the new value straight
                // back.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Follows the same pattern for repeat: the service, the local list, the indicator, the
     * REPEAT_MODE preference, then the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // end play position logic

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    /**
     * Null until the connection arrives, and set back to null in onDestroy.
     */
    private AudioService audioService;
    private boolean autoPlayFirst;
    /**
     * -1 means no track was requested. The only non-negative value comes from the launch extra in
     * onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Set when progress was requested before refreshItem existed. onCreateOptionsMenu then shows
     * the spinner, and the flag is saved across recreation.
     */
    private boolean progressPending;

    /**
     * playlistExpandable means the list comes from the manager. needRefreshAction means the
     * refresh menu item is kept. Both are saved in the bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    private Playlist currentPlaylist;

    /**
     * A launch extra that names a track index to play once the service and the list are both
     * ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Shuffle and repeat live in the app-wide file from getAppPrefs. The list position, player
     * state and current track live in this activity's getPreferences.
     */
    private static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups used by the playlist rows
    private static final int MENU_RINGTONE = 1;
    /**
     * Group ids that pair a row's context action with its position, which is carried as the item
     * id.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DELETE_FROM_CACHE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_DROPDOWN = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    private void loadPlaylistService(long ageInMillis)
    {
        // Asks the manager to load the stored playlist JSON, passing ageInMillis as the maximum
        // accepted age.
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.action.LOAD", null, this, Audio51838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51838_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager's shared slot with a playlist built from the expander, without the
        // track arrays that onCreate adds. It then sends the four array resource ids so the
        // manager can fill the playlist. SAVE_AFTER_EXPANDING asks the manager to write the JSON
        // afterwards, and the spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio51838_PlaylistManager.class);
        Playlist.PlaylistExpander audioExpander = new Playlist.PlaylistExpander(this);
        audioExpander.path = "Audio51838/playlist_414565_341420_51838";
        audioExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        audioExpander.shuffleMode = getShuffleMode();
        audioExpander.repeatMode = getRepeatMode();
        audioExpander.ownerClassName = getClass().getName();
        Audio51838_PlaylistManager.setSharedPlaylist(audioExpander.build());
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILES_RES_ID", R.array.Audio51838_track_files);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio51838_track_titles);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio51838_track_descriptions);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio51838_track_types);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51838_playlist.json");
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void savePlaylistService()
    {
        // The playlist travels through the manager's static shared slot rather than the intent, so
        // it is set before startService.
        Intent intent = new Intent("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.action.SAVE", null, this, Audio51838_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.FILENAME", "Audio51838_playlist.json");
        Audio51838_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(intent);
    }

    private void showRefreshProgress()
    {
        boolean pending;
        // Replaces the refresh icon with the refresh_progress layout. hideRefreshProgress restores
        // the icon by setting a null action view.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // the refresh action is not created yet, show progress once it is
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    private SharedPreferences getAppPrefs()
    {
        // A private preferences file opened by name, so any code opening the same name shares it.
        return getSharedPreferences("com.mivorio.dev341420.app417183.AudioActivity", MODE_PRIVATE);
    }

    /** Reconciles the rows with the cache once the page has both its playlist and the cache service. */
    private void startCacheSyncTask()
    {
        // Starts only when both a playlist and the cache service exist. A running sync is
        // cancelled first, so only the latest sync redraws the rows.
        if (currentPlaylist != null && audioCacheService != null) {
            if (cacheUpdateTask != null) {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use, and restores the saved
     * top row. It then handles a pending auto-play. Auto-play runs only when the service is
     * stopped, or paused on a different playlist, so a track already playing is not interrupted,
     * and the request is used up either way.
     */
    private void updatePlaylistAdapter()
    {
        startCacheSyncTask();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio51838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences storedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (storedPrefs != null) {
            // Written by saveListState; 0 when nothing is stored.
            int topIndex = storedPrefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistIsLoaded = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !thisPlaylistIsLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean thisPlaylistIsLoaded = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !thisPlaylistIsLoaded)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible such as with an empty
     * list. It also stores the player state name and current index when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topListIndex == RecyclerView.NO_POSITION) {
                topListIndex = 0;
            }
            SharedPreferences storedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (storedPrefs != null) {
                SharedPreferences.Editor editor = storedPrefs.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, topListIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences appPrefs = getAppPrefs();
        // Reads the stored name, with SEQUENTIAL as the default. Enum valueOf throws
        // IllegalArgumentException on an unknown name and never returns null. The fallbacks below
        // therefore apply only when getAppPrefs yields null.
        Playlist.ShuffleMode shuffleMode = appPrefs != null? Playlist.ShuffleMode.valueOf(appPrefs.getString(PREFERENCE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences appPrefs = getAppPrefs();
        // The same lookup for repeat, with OFF as the default and the same fallbacks.
        Playlist.RepeatMode repeatMode = appPrefs != null? Playlist.RepeatMode.valueOf(appPrefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * 0xdfffffff is white with an alpha byte of 0xdf. applyThemeColors replaces both colors.
     */
    private int iconColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * These flags gate the row context entries and the toolbar share action. All of them start
     * true, and no code in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * One toast is reused, so quick mode changes replace the message instead of stacking.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // swap shuffle indicator image
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SEQUENTIAL draws the shuffle icon in activeColor. SHUFFLE recolors the current image
        // with iconColor. Any other mode is drawn like SEQUENTIAL.
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // swap repeat indicator image
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        // ALL_TRACKS and ONE_TRACK use iconColor, each with its own icon. OFF and unknown modes
        // use the plain repeat icon in activeColor.
        if (repeatIndicator != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String msg)
    {
        // Empty or null messages show nothing.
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

    // merges the service's playlist state into the given playlist and hands it to the service
    private void syncWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if (otherPlaylist != null) {
                // Calls Playlist's static validate before comparing the lists.
                Playlist.validate();
                // When the service holds this list or one that matches, its current index is
                // carried over. A newly loaded list then keeps the track the player is on.
                if (otherPlaylist.hasSameOrder(currentPlaylist) || otherPlaylist.matches(playlist)) {
                    // Example: the service is at index 3, but item 3 of the new list is not the
                    // playing item. That item is found at 5 by equality, so the new list's current
                    // index becomes 5. If neither lookup finds it, the index stays -1 and
                    // isValidIndex rejects it.
                    int otherCurrent = otherPlaylist.getCurrentIndex();
                    // If the service's index is -1 or the new list holds an item other than the
                    // one playing there, the playing item is looked up in the new list by equality
                    // first and then by uri. If neither finds it, the index stays -1 and the
                    // current index is left unchanged.
                    if (otherCurrent == -1 || !AudioItem.areSame(playlist.getItem(otherCurrent), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            otherCurrent = playlist.indexOf(playerItem);
                            if (otherCurrent == -1) {
                                otherCurrent = playlist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            otherCurrent = -1;
                        }
                    }
                    if (playlist.isValidIndex(otherCurrent)) {
                        playlist.setCurrentIndex(otherCurrent);
                    }
                } else {
                    // When the service holds an unrelated playlist, nothing is handed over and the
                    // service keeps its own list.
                    return;
                }
                // The new list takes over the service's playback state.
                playlist.playerState = audioService.getState();
            }
            // When the service has no playlist at all, the given list is handed over as it is.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    //=========================================

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 is not a row entry and goes to super. Track info
        // opens the progress dialog, whose onPrepareDialog starts the fetch.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENU_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    getGettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_PLAY:
            case MENU_PLAY_DROPDOWN: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_PLAY_AFTER_DOWNLOAD: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download then play builds a PLAY intent for this row and wraps it in a
                        // PendingIntent that the cache service is given for autoplay. Each
                        // PendingIntent gets its own request code from IdGenerator.next(), because
                        // PendingIntents that differ only in extras are matched by request code. A
                        // second PendingIntent wraps the manager's load intent for the playlist
                        // JSON.
                        int postCode = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev341420.app417183.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_MANAGER_PREFIX", Audio51838_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio51838_PlaylistManager.createLoadIntent(this, "Audio51838_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev341420.app417183.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, postCode, serviceIntent, 0);
                        if (autoPlay != null) {
                            // When bound, the cache service is called directly. Otherwise the same
                            // request goes as a DOWNLOAD intent, which starts the service if
                            // needed.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case MENU_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    // Only downloadable, non-live items are queued, with AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case MENU_DELETE_FROM_CACHE:
                // Needs the bound cache service. The cancel goes to cancelDownload with the item's
                // uri.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_PAUSE:
                // Pause acts only on the row that is current in the playlist the service holds.
                // Other rows reach break and end as handled.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_STOP:
                // Stop follows the same rule as pause: only the current row of the playlist the
                // service holds.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_RESET_POSITION:
                // For the row playing in the service, reset seeks to 0 and clears the stored
                // progress. For any other row it clears the stored progress only, which needs the
                // cache service. The rows redraw on success.
                if (audioService != null && currentPlaylist != null) {
                    boolean succeeded = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                        }
                        succeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentPlaylist.getUri(position), 0);
                        succeeded = true;
                    }
                    if (succeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_DELETE_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev341420.app417183.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev341420.app417183.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case MENU_SHARE: {
                // Shares one row's text from getNowPlayingText, falling back to listening_to with
                // the app label when that text is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                // use app name
                                shareText = getString(R.string.listening_to, ThemeResolver.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case MENU_RINGTONE: {
                // Codes 1, 2 and 3 start the permission chain: the settings permission first when
                // it is missing, then storage. Notification and alarm below follow the same steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognized group whose conditions failed reaches here after break and counts as
        // handled.
        return true;
    }

    private CacheUpdateTask cacheUpdateTask;

    /**
     * Reconciles each row's CacheItem with the files on disk and with the player in the
     * background. It returns whether anything changed, and onPostExecute redraws the rows only
     * then. It reads the activity's fields directly from its background thread.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio51838 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.audioCacheService != null) {
                // When delFile is false, every file counts as missing. Pinned items are then
                // unpinned, and downloaded items are reset to NONE.
                boolean delFile = BackgroundSettings.isStorageAvailable();
                boolean changeDownload = BackgroundSettings.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    boolean playlistIsInService = playlist.matches(service.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // player's item, and isPlayerItem compares each row against it.
                    AudioItem playerItem = playlistIsInService? service.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayerItem = item.matches(playerItem);
                            CacheItem cacheItem;
                            if (activity.audioCacheService.isCached(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item without its file is unpinned. An unpinned
                                // DOWNLOADED item with its file is pinned again, and without its
                                // file it is reset to NONE. Either DOWNLOADED branch marks a
                                // change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = delFile && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = delFile && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        // restore download state
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are sent to download. A PLAYING or STREAMING mark on a
                                // row that is not the player's item becomes STOPPED.
                                if (changeDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsInService || !isPlayerItem) {
                                        // playing file is not this item, so it should not be playing anymore
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's row takes STREAMING, PLAYING or PAUSED from the live
                            // service, and this marks a change on every pass while the service is
                            // playing or paused.
                            if (playlistIsInService && isPlayerItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states are left as they
                    // are.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                if (cacheItem.pinned) {
                                    fileExists = delFile && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = delFile && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        // restore download state
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to fit the raw AsyncTask result type, and read back as a Boolean in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled run never redraws.
            if (isCancelled() || !changed) {
                return;
            } else {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist. STATE_CHANGED drives
     * the buttons, the blink and the title by state, then redraws the rows. POSITION_CHANGED moves
     * the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            int progress;
            RecyclerView.Adapter adapter;
            String nowPlayingText;
            if ("com.mivorio.dev341420.app417183.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.STATE");
                intent.getIntExtra("com.mivorio.dev341420.app417183.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // update seek position
                    progress = intent.getIntExtra("com.mivorio.dev341420.app417183.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev341420.app417183.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While the service is stopped, a title other
                // than no_track is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev341420.app417183.broadcast.ERROR".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev341420.app417183.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    setTitleText(nowPlayingText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Compares the action with the RINGTONE_SET and ERROR names, and makes no UI change for
         * either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev341420.app417183.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev341420.app417183.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both take the manager's shared playlist, apply the stored modes
         * again, merge in the service's position, redraw, and hand the list back to the service
         * when it held a matching playlist or none. LOADED also saves the list and refreshes the
         * controls. NOT_LOADED falls back to expanding, and EXPANDED and ERROR_EXPANDING take the
         * spinner down.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // list. It is true when the service holds no playlist or one that matches the old
                // local list, and false without a service.
                boolean thisPlaylistIsLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio51838_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // saves play mode and such, as well
                    savePlaylistService();
                    // Hands the new list to the service again after it was saved, with the start
                    // index reset.
                    if (thisPlaylistIsLoaded) {
                        // Resets the service's start index to 0.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    // now can update our UI
                    updateControls();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisPlaylistIsLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here, because
                // the expansion was sent with SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio51838_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);

                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (thisPlaylistIsLoaded) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev341420.app417183.Audio51838.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by taking down the spinner; loading and saving errors leave the
                // screen as it is.
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev341420.app417183.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache LOADED broadcast restarts the reconciliation, which does nothing until
            // both the playlist and the cache service exist.
            startCacheSyncTask();
        }
    }

    /**
     * audioCacheService is null until cacheConnection connects. cacheBound tracks that connection,
     * and audioCache is cleared on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCache audioCache;

    /** The track info helpers' steps: the fetch is over, the scroll starts at the top, the info dialog is built anew. */
    void updateCurrentTrack()
    {
        // Clears the running fetch and its item.
        infoTask = null;
        getGettingTrackInfoItem = null;
    }

    void updateCurrentTrackInfo()
    {
        // Resets only the scroll offset, so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    void loadTransportImages()
    {
        // Removing the managed dialog makes the next showDialog build it again through
        // onCreateDialog.
        removeDialog(DIALOG_TRACK_INFO);
    }
}
