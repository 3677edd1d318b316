/*
 * Binds each RecyclerView row to the track at its position in the held Playlist and passes taps
 * and long presses to the two listeners as adapter positions. A null playlist shows an empty list,
 * and setPlaylist swaps the playlist and redraws every row. Row handlers are attached once per
 * holder in onCreateViewHolder and read the position when the event happens, so they stay correct
 * after rows are recycled.
 */
package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter that shows the playlist's tracks as rows of title and description.
 */
public class AudioItemViewHolderFactory extends RecyclerView.Adapter<AudioItemViewHolderFactory.Holder>
{
    /**
     * Gets the adapter position of the tapped row. This can be RecyclerView.NO_POSITION (-1) while
     * the row is being removed.
     */
    public interface OnItemSelectedListener
    {
        void onItemSelected(int index);
    }

    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class Holder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;

        Holder(View view)
        {
            super(view);
            // The layout passed as rowLayoutRes needs views with the ids title and description.
            // Otherwise these fields are null and binding fails.
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioItemViewHolderFactory(Context context, OnItemSelectedListener selectedListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A full refresh, because the old and new playlists can differ in size and in every row.
        notifyDataSetChanged();
    }

    /** The track at the index, or null. */
    public Object getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing false lets RecyclerView attach the view itself; the parent only supplies layout
        // params.
        final Holder holder = new Holder(inflater.inflate(rowLayoutRes, parent, false));

        // a click selects the row's track
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // The position is read at click time rather than stored when the holder is made,
                // because one holder serves many positions over time.
                selectedListener.onItemSelected(holder.getAdapterPosition());
            }
        });

        // a long press opens the row's context menu
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
        // Unlike getItem and getItemCount, this does not check the playlist for null. It is only
        // reached when getItemCount is above zero, which needs a playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");

        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides the view (GONE), so the title takes the row. For
        // example, "" gives GONE and "Live" gives VISIBLE.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // mark the current track
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }
}
