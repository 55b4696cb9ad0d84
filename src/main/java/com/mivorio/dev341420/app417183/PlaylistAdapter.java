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
 * opens its menu, to which the row adds the download of a track that can be downloaded. The rows
 * follow the status changes of the audio cache, and are bound again when a cache file is loaded.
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
    /** The context menu group that the pages download a track with. */
    private static final int MENU_DOWNLOAD = 12;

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
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null && cache.getItem(item.uri).pinned;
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
            if (item != null && item.isDownloadable() && !isDownloaded(item)) {
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
