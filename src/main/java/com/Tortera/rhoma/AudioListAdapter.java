/*
 * RecyclerView adapter over a Playlist, which may be null and then shows no rows. Rows show title
 * and description, plus a playing or paused mark on the current one taken from the playlist's
 * playbackState. A click goes to the listener with the row index; a long press asks the callback
 * for the screen's items, then addRowItems adds the rest, reading cache state from the map
 * AudioCacheService holds for the shared cache file.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist rows of a screen. A click plays the row; a long press opens its context menu, where
 * the screen adds its own groups (1-6) and the adapter the cache and playback groups (11-19) that
 * fit the row's state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface AudioListAdapterListener {
        void onItemClick(int index);
    }

    public interface AudioListAdapterCallback {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /** The cache file every screen makes current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final AudioListAdapterCallback callback;
    private final AudioListAdapterListener listener;
    private final int rowLayout;
    /**
     * May be null: getItemCount is then 0 and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, AudioListAdapterCallback callback, AudioListAdapterListener listener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Bound only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        // The current row shows paused while Paused and playing otherwise, so Preparing counts as
        // playing; only Stopped clears it.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.status.setText(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.string.audio_row_paused : R.string.audio_row_playing);
        } else {
            // Holders are reused for other positions, so the text is cleared explicitly.
            holder.status.setText("");
        }
    }

    private CacheItem cacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // Without a registered map or an entry for the url, the row gets CacheItem.empty().
        return map != null && map.hasItem(item.uri) ? map.getItem(item.uri) : CacheItem.empty();
    }

    /** Adds the cache (11-13, 19) and playback (14-18) items that fit the row at the index. */
    void addRowItems(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        CacheItem cached = cacheItem(item);
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if (cached.saved) {
                // The group id names the action and the item id carries the row index, so the
                // screen's menu handler knows which row was chosen.
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else if (cached.status == CacheItem.CacheItemStatus.QUEUED
                    || cached.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(index);
        AudioService.PlaybackState state = playlist.playbackState;
        // For the current row, pause (16) while Playing and resume (15) while Paused; every other
        // case, including a current row still Preparing, gets play (14).
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Stop (17) appears for the current row in any state but Stopped, Preparing included.
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset progress (18) for the current row, or any row whose cached position is above 0.
        if (current || cached.position > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed,
            // and it is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // The screen adds its groups first, then the adapter adds the row's groups to the same
            // menu.
            callback.onCreateItemContextMenu(menu, index);
            addRowItems(menu, index);
        }
    }
}
