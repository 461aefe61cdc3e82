/*
 * Model for one navigation-menu row, holding a title, enabled and checked flags and an optional
 * index, plus a static factory that maps the row's layout resource id to its view holder class.
 */
package app.bookmark;

import android.view.View;

import com.galdarix.fakegps.R;

public class MenuItem2 {

    /**
     * Stays -1 when the three-argument constructor is used.
     */
    private int index = -1;

    private String title;
    private int viewType;
    private boolean checked;
    private boolean enabled;

    public MenuItem2(String title, int viewtype, boolean enabled) {
        this.title = title;
        this.viewType = viewtype;
        this.enabled = enabled;
    }


    public MenuItem2(String title, int viewType, boolean enabled, int index) {
        this.title = title;
        this.viewType = viewType;
        this.enabled = enabled;
        this.index = index;
    }

    /**
     * Returns null for any layout other than the three listed, and MenuAdapter hands that null on
     * as the holder.
     */
    public static  BaseViewHolder createViewHolder(int viewType, View view) {
        if (R.layout.nav_header_main==viewType) {
            return new HeaderViewHolder(view);
        }

        if (R.layout.navi_item == viewType) {
            return new CheckableItemViewHolder(view);
        }
        if (R.layout.nav_button == viewType) {
            return new MenuItemViewHolder(view);
        }
        return null;
    }

    public int getViewType() {
        return viewType;
    }

    public int getIndex () {
        return index;
    }

    public String getTitle () {
        return title;
    }

    public boolean isChecked () {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
