/*
 * RecyclerView adapter that reads the playlist live, so the count and rows follow the list as it
 * is when the view asks; a null playlist shows no rows. Rows are inflated from audio_list_item,
 * and each TrackHolder registers itself as click and context menu listener and passes its adapter
 * position to the two listeners given at construction. The adapter doesn't watch the playlist, so
 * after the current index changes the caller must notify it for the bold and background marking to
 * be redrawn.
 */
package com.galladex.umahkhoir;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, with its title and description; the current track is marked. A tap
 * and a long press are handed on with the row's index.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public RecyclerAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh: no item identities are tracked, so every row is bound again.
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
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int index) {
        // index comes from RecyclerView within getItemCount, so the item is there as long as the
        // list hasn't changed without a notification.
        AudioItem item = playlist.getItem(index);
        boolean current = playlist.isCurrentAt(index);
        holder.title.setText(item.title);
        // Both branches set the typeface, so a recycled holder never keeps bold from an earlier
        // row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // 0 is a transparent color, so other rows show the parent's background, and a recycled row
        // that was current loses its highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION, -1, while the row is being removed or before
            // layout; Playlist.getItem answers null for that index.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
