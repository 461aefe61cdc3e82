/*
 * Base for navigation-list rows: each holder wraps one row view, and bind fills it from a
 * MenuItem2, given the FakeGPS activity for clicks.
 */
package app.bookmark;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.fakegps.FakeGPS;

/**
 * A row of the navigation list.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(MenuItem2 item, FakeGPS fakeGps);
}
