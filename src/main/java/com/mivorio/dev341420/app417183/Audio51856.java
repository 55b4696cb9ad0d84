/*
 * Configures the Audio51842 page for Audio51856 by overriding its hooks. The resource getters
 * return IDs with the Audio51856 prefix, and the string getters return fixed asset path and file
 * names. Playlist state comes from static methods of Audio51856_PlaylistManager, each given this
 * page wherever it takes an argument. The four factories build this page's own handler classes,
 * each bound to this page. All except the error runnable are also bound to one item.
 */
package com.mivorio.dev341420.app417183;

import android.content.Intent;

/** The page Audio51856: Audio51842 with its own tracks, title, row layout, playlist service and saved files. */
public class Audio51856 extends Audio51842 {
    @Override
    protected int getActivityTitleResource() {
        return R.string.Audio51856_activity_title;
    }

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audio51856_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audio51856_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audio51856_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audio51856_track_types;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio51856;
    }

    /**
     * The path and the two file names differ from the other pages' values only in the 51856 part.
     */
    @Override
    protected String getPlaylistPath() {
        return "Audio51856/playlist_414565_341420_51856";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio51856_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audio51856_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio51856_PlaylistManager.class;
    }

    /**
     * The prefix here comes from the manager's getPrefsName, not from an action-prefix method.
     */
    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio51856_PlaylistManager.getPrefsName();
    }

    @Override
    protected boolean isPlaylistLoading() {
        return Audio51856_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio51856_PlaylistManager.isExpanding(this);
    }

    /**
     * Saving is answered by the manager's isSavingOrExpanding, while isPlaylistExpanding asks
     * isExpanding on its own.
     */
    @Override
    protected boolean isPlaylistSaving() {
        return Audio51856_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readPlaylistStatus() {
        return Audio51856_PlaylistManager.readStatus(this);
    }

    @Override
    protected Playlist getLastPlaylist() {
        return Audio51856_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setLastPlaylist(Playlist playlist) {
        Audio51856_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent buildLoadIntent(String filename) {
        return Audio51856_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * Each factory returns a new object on every call, so no handler is shared between items.
     */
    @Override
    protected StreamInfoTask.ItemCallback createItemCallback(AudioItem item) {
        return new Audio51856ItemCallback(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio51856TrackInfoListener(this, item);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem item) {
        return new Audio51856NoInfoRunnable(this, item);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audio51856ToastRunnable(this);
    }
}
