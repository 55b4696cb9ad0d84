/*
 * Configures the Audio51842 page for Audio51975 by overriding its hooks. The resource getters
 * return IDs with the Audio51975 prefix, and the string getters return fixed asset path and file
 * names. Playlist state goes through static methods of Audio51975_PlaylistManager. The factories
 * build handlers bound to this page. Results reach showTrackInfo, and both the listener and the
 * no-info runnable set every track field before showing dialog 2, while errors end in a toast.
 */
package com.mivorio.dev341420.app417183;

import android.content.Intent;

/** The page Audio51975: Audio51842 with its own tracks, title, row layout, playlist service and saved files. */
public class Audio51975 extends Audio51842 {
    @Override
    protected int getActivityTitleResource() {
        return R.string.Audio51975_activity_title;
    }

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audio51975_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audio51975_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audio51975_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audio51975_track_types;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51975;
    }

    @Override
    protected String getPlaylistPath() {
        return "Audio51975/playlist_414565_341420_51975";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio51975_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio51975_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio51975_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio51975_PlaylistManager.getActionPrefix();
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio51975_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio51975_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio51975_PlaylistManager.isSaving(this);
    }

    @Override
    protected PlaylistStatus readPlaylistStatus() {
        return Audio51975_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getLastPlaylist() {
        return Audio51975_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setLastPlaylist(Playlist playlist) {
        Audio51975_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent buildLoadIntent(String filename) {
        return Audio51975_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Error codes -3 and -1 store the message in lastBadUrl, and any other code leaves it
     * unchanged.
     */
    @Override
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51975ItemCallback(this, item);
    }

    /**
     * The listener calls resetInfoDialog, sets the fields and calls decorateInfoDialog. Only then
     * does it call countTimerForInfoDialog, right before showDialog(2).
     */
    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio51975TrackInfoListener(this, item);
    }

    /**
     * The no-info runnable calls countTimerForInfoDialog right after resetInfoDialog, before any
     * field is set.
     */
    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio51975NoInfoRunnable(this, item);
    }

    /**
     * The error runnable removes dialog 3 and shows the unable_to_get_track_info toast, so dialog
     * 2 is not shown on this path.
     */
    @Override
    protected Runnable createErrorRunnable() {
        return new Audio51975ToastRunnable(this);
    }
}
