/*
 * Configures the Audio51835 page for playlist 51840 by overriding its hooks. The resource getters
 * return the R.array, R.string and R.layout IDs with the 51840 prefix, and the string getters
 * return fixed asset path and file names. Playlist state calls go to static methods of
 * Audio51840_PlaylistManager, which receive this page wherever they take an argument. The four
 * factory methods build the per-item handlers, each bound to this page.
 */
package com.mivorio.dev341420.app417183;

import android.content.Intent;

/**
 * The audio page of playlist 51840: Audio51835's page with its own tracks, title, rows, saved files and
 * playlist service.
 */
public class Audio51840 extends Audio51835 {

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audio51840_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audio51840_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audio51840_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audio51840_track_types;
    }

    @Override
    protected int getActivityTitleString() {
        return R.string.Audio51840_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51840;
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio51840/playlist_414565_341420_51840";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio51840_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio51840_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio51840_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio51840_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio51840_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio51840_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus readStatus() {
        return Audio51840_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio51840_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio51840_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio51840_PlaylistManager.isSaving(this);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audio51840_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The callback calls showTrackInfo for its item on a result, and stores the message in
     * lastBadUrl only for error codes -3 and -1.
     */
    @Override
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51840ItemCallback(this, item);
    }

    /**
     * The listener fills title and description from the item and artist, album and year from the
     * TrackInfo, using empty strings when that is null, then shows dialog 2.
     */
    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio51840TrackInfoListener(this, item);
    }

    /**
     * Used when no lookup result exists: the runnable shows dialog 2 with artist, album, year and
     * shoutcast empty.
     */
    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio51840NoInfoRunnable(this, item);
    }

    /**
     * The error runnable closes dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    protected Runnable createErrorRunnable() {
        return new Audio51840ToastRunnable(this);
    }
}
