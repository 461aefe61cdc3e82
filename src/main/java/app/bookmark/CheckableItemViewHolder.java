/*
 * Binds a page entry to a CheckedTextView: the item's title, a check mark from isOn, and a click
 * that goes to FakeGPS.onMenuItemClick.
 */
package app.bookmark;

import android.view.View;
import android.widget.CheckedTextView;

import com.galdarix.fakegps.FakeGPS;

/**
 * A page's entry, checked while its page is shown. A click goes to the activity.
 */
public class CheckableItemViewHolder extends BaseViewHolder {

    public CheckableItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(final MenuItem2 item, final FakeGPS fakeGps) {
        // The row's layout must be a CheckedTextView, or this cast throws.
        CheckedTextView view = (CheckedTextView) itemView;
        view.setText(item.getTitle());
        view.setChecked(isOn(item));
        // A fresh listener on each bind replaces the old one, so a recycled row reports the item
        // it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fakeGps.onMenuItemClick(item);
            }
        });
    }

    /**
     * The hook that MenuItemViewHolder overrides to show isEnabled instead.
     */
    boolean isOn(MenuItem2 item) {
        return item.isChecked();
    }
}
