/*
 * A RecyclerView adapter that draws one title row per playlist item, shows the current track in
 * bold and activated, and builds each row's context menu. Row clicks and menu creation both read
 * the holder's live adapter position. The menu items are chosen from the playlist's play state and
 * from the download state kept in the shared audio cache map. The playlist is replaced through
 * setPlaylist, which rebinds every row.
 */
package com.music.sonukakkarsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list of track titles, one row per track, with the playlist's current
 * track marked. A tap on a row selects its track; a long press opens the row's context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /**
     * The shared cache file whose entries decide the download items of the context menu.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Gets the adapter position of a tapped row.
     */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        /**
         * Adds the screen's own items for the track at position to menu.
         */
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.track_row_title);
        }
    }

    /**
     * Used for the inflater and for the placeholder string shown on rows without a title.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null; then the count is 0 and the context menu holds only the screen's own items.
     */
    Playlist playlist;

    public TrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows playlist instead of the current one. A null playlist shows no rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full data change rebinds every visible row, so the bold and activated marks follow the
        // new playlist's current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(R.layout.audio_track_row, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);

        // The position is read when the row is used, not when it is bound, so a row that moved
        // since its last bind still reports its own track.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs for a row whose removal is still being laid out; such taps
                // are ignored.
                if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
                    clickListener.onTrackSelected(position);
                }
            }
        });
        // A context menu listener also makes the row long-clickable. The menu goes through the
        // activity's window, so its items reach the activity's onContextItemSelected.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    buildContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Rows are only bound while there is a playlist: without one the count is 0.
        AudioItem item = playlist.getItem(position);
        // A missing item or an empty title both fall back to the track_has_no_title string.
        String title = (item != null) ? item.title : null;
        holder.titleView.setText(((title != null) && (title.length() > 0)) ? title : context.getString(R.string.track_has_no_title));

        boolean current = playlist.isCurrentIndex(position);
        // Setting the row activated lets a background selector show the current track; the bold
        // title marks it as well.
        holder.itemView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Fills the context menu of the row at position: first the screen's items, then the playback
     * and download items that fit the track. Every item's id is the position; its group tells the
     * activity what to do (11 download and play, 12 download, 13 cancel download, 14 play,
     * 15 resume, 16 pause, 17 stop, 18 rewind, 19 delete download).
     */
    void buildContextMenu(ContextMenu menu, int position) {
        if (menuListener != null) {
            menuListener.buildTrackContextMenu(menu, position);
        }

        // A position outside the playlist, or no playlist at all, leaves only the screen's items
        // in the menu.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }

        boolean liveStream = item.type.isLiveStream();
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // Without a registered cache map the track counts as READY and not downloaded, so the
        // download items are still offered.
        CacheItem.CacheState cacheState = (cacheMap != null) ? cacheMap.getState(item.url) : CacheItem.CacheState.READY;
        boolean downloading = (cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING);
        boolean downloaded = (cacheMap != null) && cacheMap.isInCache(item.url);

        boolean current = playlist.isCurrentIndex(position);
        AudioService.State playState = playlist.state;
        // Preparing counts as playing, so a track that is starting shows neither play nor pause.
        boolean playing = current && ((playState == AudioService.State.Playing) || (playState == AudioService.State.Preparing));
        boolean paused = current && (playState == AudioService.State.Paused);

        // Trace of the cases: a current paused track gets resume, stop and rewind; a current
        // playing track gets pause, stop and rewind; a current preparing track gets only rewind;
        // any other track gets play and rewind. Live streams never get rewind.
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && (playState == AudioService.State.Playing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && ((playState == AudioService.State.Playing) || (playState == AudioService.State.Paused))) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (!liveStream) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        // Download is offered only once: never for a live stream, and not while the file is
        // queued, downloading or already cached.
        if (item.isDownloadable() && !liveStream && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
