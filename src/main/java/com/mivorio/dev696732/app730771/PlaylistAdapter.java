/*
 * Binds each track of a Playlist to a row inflated from a layout passed in, showing the track's
 * title and description. The row for the position the Playlist reports as current gets a bold
 * title and the activated state. Taps and long presses go from RowHolder to the two listener
 * interfaces, with the row's position at the moment of the event. setPlaylist swaps the data and
 * redraws every row. With no playlist the list is empty.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the row's track, a long press opens its context menu, and the
 * current track's row is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Null is allowed: the adapter then reports no rows and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener,
            final Playlist playlist, final int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView keeps showing the rows of the old list.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's root sizes are resolved against it.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // The item is not null here: the RecyclerView binds only positions below getItemCount,
        // which is 0 when there is no playlist.
        AudioItem item = getItem(position);
        boolean current = (playlist != null) && playlist.isCurrent(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        holder.itemView.setActivated(current);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(final View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            descriptionView = (TextView)itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition is read when the tap happens, not when the row was bound, so a
            // row that moved since binding reports its new place. It is RecyclerView.NO_POSITION
            // (-1) for a row no longer in the adapter.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
