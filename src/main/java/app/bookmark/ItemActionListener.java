package app.bookmark;

/**
 * Drag and swipe events of a list, handed on by SwipeTouchCallback.
 */
public interface ItemActionListener {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
