package app.bookmark;

import android.view.View;

/**
 * A button entry, checked while the item is enabled.
 */
public class MenuItemViewHolder extends CheckableItemViewHolder {

    public MenuItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    boolean isOn(MenuItem2 item) {
        return item.isEnabled();
    }
}
