package app.bookmark;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback that hands a view holder to the implementer.
 */
public interface ItemCallback {

    void onViewHolder(RecyclerView.ViewHolder vh);
}
