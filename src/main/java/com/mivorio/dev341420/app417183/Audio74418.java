/*
 * Configures the shared Audio51968 list screen for one set of tracks. Each hook either returns
 * this page's resource IDs, file names and playlist path, or forwards to static members of
 * Audio74418_PlaylistManager, which holds the loaded playlist and its status. The track-info
 * callbacks and runnables it asks for are built here around this activity, so when they run they
 * act on this instance.
 */
package com.mivorio.dev341420.app417183;

import android.content.Intent;

/**
 * The Audio51968 page with its own tracks, title, row layout, saved files and playlist service.
 */
public class Audio74418 extends Audio51968 {

    /**
     * Track files, titles, descriptions and types each come from their own array resource named
     * after this page.
     */
    @Override
    protected int getTrackFilesArray() {
        return R.array.Audio74418_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audio74418_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audio74418_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audio74418_track_types;
    }

    @Override
    protected int getActivityTitleString() {
        return R.string.Audio74418_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio74418;
    }

    /**
     * The playlist file, the cache file and the playlist path all carry this page's name.
     */
    @Override
    protected String getPlaylistFileName() {
        return "Audio74418_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio74418_cache.dat";
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio74418/playlist_414565_341420_74418";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        // From here on, playlist state and status queries go to static members of
        // Audio74418_PlaylistManager, with this activity passed in wherever a context is needed.
        return Audio74418_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio74418_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getLoadedPlaylist() {
        return Audio74418_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setLoadedPlaylist(Playlist playlist) {
        Audio74418_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio74418_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio74418_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio74418_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio74418_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio74418_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Each factory wraps this activity, and the item where one is given, so the callback or
     * runnable acts on this page when it is invoked.
     */
    @Override
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new AudioItemCallback(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemLoadedListener(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new AudioItemResetTask(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audio74418TrackInfoErrorTask(this);
    }
}
