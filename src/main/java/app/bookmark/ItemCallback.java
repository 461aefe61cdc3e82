package app.bookmark;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback that starts a drag of the given view holder.
 */
public interface ItemCallback {

    void onStartDrag(RecyclerView.ViewHolder vh);
}
