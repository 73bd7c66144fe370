/*
 * Binds a Playlist's tracks to RecyclerView rows inflated from the given layout, one row per item,
 * and draws the current track from the playlist's current index and playerState. Row taps and long
 * presses go back to the screen as adapter positions through the two listener interfaces. The
 * playlist may be replaced with setPlaylist or be null, which shows no rows.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description, the current track marked
 * (bold title, activated row, play state icon). A tap goes to ItemClickListener; a long press
 * opens the row's context menu, filled by ContextMenuListener.
 *
 * The screen's row layout holds R.id.title and R.id.description (TextViews) and R.id.play_state
 * (an ImageView).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the current mark and icon of any row may change with the
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Called only for positions below getItemCount, so the playlist is non-null and the item
        // exists here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText(item.description);
        // A null or empty description is hidden entirely, so the title takes its space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(current);
        AudioService.State state = playlist.playerState;
        if (current && state != AudioService.State.Stopped) {
            // Paused shows the pause icon and any other non-stopped state shows the play icon.
            holder.playState.setImageResource(state == AudioService.State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // they are current.
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder and reused on every rebind.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the data is being reset
            // or the row removed, so listeners must handle -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
