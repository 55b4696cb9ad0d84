/*
 * Configures the Audio51842 page for Audio51854 by overriding its hooks. The resource getters
 * return IDs with the Audio51854 prefix, and the string getters return fixed asset path and file
 * names. The current playlist is read and written through static methods of
 * Audio51854_PlaylistManager. Loading and saving queries use its isBusyLoading and isBusySaving,
 * and the status comes from its getStatus. The factories bind each per-item handler to this page
 * and that item.
 */
package com.mivorio.dev341420.app417183;

import android.content.Intent;

/** The page Audio51854: Audio51842 with its own tracks, title, row layout, playlist service and saved files. */
public class Audio51854 extends Audio51842 {
    @Override
    protected int getActivityTitleResource() {
        return R.string.Audio51854_activity_title;
    }

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audio51854_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audio51854_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audio51854_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audio51854_track_types;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51854;
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio51854/playlist_414565_341420_51854";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio51854_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio51854_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio51854_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio51854_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio51854_PlaylistManager.isBusyLoading(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio51854_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio51854_PlaylistManager.isBusySaving(this);
    }

    @Override
    protected PlaylistStatus readPlaylistStatus() {
        return Audio51854_PlaylistManager.getStatus(this);
    }

    @Override
    protected Playlist getLastPlaylist() {
        return Audio51854_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setLastPlaylist(Playlist playlist) {
        Audio51854_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent buildLoadIntent(String filename) {
        return Audio51854_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The callback forwards a result to showTrackInfo and keeps the message in lastBadUrl only for
     * error codes -3 and -1.
     */
    @Override
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51854ItemCallback(this, item);
    }

    /**
     * The listener removes dialog 3, fills the track fields and calls decorateInfoDialog. It then
     * calls countTimerForInfoDialog just before showing dialog 2.
     */
    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio51854TrackInfoListener(this, item);
    }

    /**
     * Unlike the listener, this runnable calls countTimerForInfoDialog before the fields are set,
     * and it leaves every field except title and description empty.
     */
    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio51854NoInfoRunnable(this, item);
    }

    /**
     * The error runnable closes dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    protected Runnable createErrorRunnable() {
        return new Audio51854ToastRunnable(this);
    }
}
