package com.mivorio.dev341420.app417183;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio page's playlist: each shows its track's title and description, the current
 * track is activated and a downloaded track is marked. A tap plays the row's track, a long press
 * opens its menu, to which the row adds the entries that the page acts on for it: download (and
 * play) or cancel the download, delete the downloaded file, play, resume, pause, stop and reset the
 * track that plays. The rows follow the status changes of the audio cache,
 * and are bound again when a cache file is loaded.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every audio page opens. */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** The context menu groups that the pages act on: 11 download and play, 12 download, 13 cancel
     * the download, 14 play, 15 resume, 16 pause, 17 stop, 18 reset the position, 19 delete. */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11, MENU_DOWNLOAD = 12, MENU_CANCEL = 13, MENU_PLAY = 14,
            MENU_RESUME = 15, MENU_PAUSE = 16, MENU_STOP = 17, MENU_RESET = 18, MENU_DELETE = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position = playlist == null ? -1
                    : playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev341420.app417183.extra.FILE"));
            if (position >= 0) {
                notifyItemChanged(position);
            } else if ("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                notifyDataSetChanged();
            }
        }
    };

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    private boolean isDownloaded(AudioItem item) {
        return cacheItem(item).pinned;
    }

    private CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache == null ? CacheItem.empty() : cache.getItem(item.uri);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.downloaded.setVisibility(isDownloaded(item) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app417183.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev341420.app417183.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View downloaded;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            downloaded = row.findViewById(R.id.row_downloaded);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextListener.onCreateItemContextMenu(menu, position);
            AudioItem item = (AudioItem) getItem(position);
            if (item == null) {
                return;
            }
            CacheItem cached = cacheItem(item);
            if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (item.isDownloadable() && !cached.pinned) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cached.pinned) {
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
            // the row of the track that plays or is paused, in the playlist that the service plays
            AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Paused) {
                menu.add(MENU_RESUME, position, 0, R.string.audio_context_menu_resume);
            } else if (state == AudioService.PlaybackState.Stopped) {
                menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (state == AudioService.PlaybackState.Playing) {
                menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
                menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (state != AudioService.PlaybackState.Stopped || cached.progress > 0) {
                menu.add(MENU_RESET, position, 0, R.string.audio_context_menu_reset);
            }
        }
    }
}
