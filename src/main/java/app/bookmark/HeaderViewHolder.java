/*
 * Binds the navigation header row by writing the item's title into its view, which must be a
 * TextView; the row gets no click listener.
 */
package app.bookmark;

import android.view.View;
import android.widget.TextView;

import com.galdarix.fakegps.FakeGPS;

/**
 * The list's header: the item's title only.
 */
public class HeaderViewHolder extends BaseViewHolder {

    public HeaderViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(MenuItem2 item, FakeGPS fakeGps) {
        ((TextView) itemView).setText(item.getTitle());
    }
}
