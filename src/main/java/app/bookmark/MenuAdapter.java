/*
 * Feeds a RecyclerView with MenuItem2 rows. Each item's view type is a layout resource id, which
 * onCreateViewHolder inflates and hands to MenuItem2.createViewHolder to choose the holder class;
 * binding passes the item plus the shared FakeGPS object to the holder. Until setItems is called
 * the list reports zero rows.
 */
package app.bookmark;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.fakegps.FakeGPS;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private List<MenuItem2> items;
    private FakeGPS fakeGps;

    public MenuAdapter(FakeGPS fakeGps) {
        this.fakeGps = fakeGps;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position), fakeGps);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Fails fast when the parent is anything other than a RecyclerView.
        if (!(parent instanceof RecyclerView)) {
            throw new RuntimeException("Not bound to RecycelrView");
        }
        // viewType is the layout id returned by getItemViewType, so it can be inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        view.setFocusable(true);
        return MenuItem2.createViewHolder(viewType, view);
    }

    public void setItems(List<MenuItem2> menuItems) {
        this.items = menuItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

}
