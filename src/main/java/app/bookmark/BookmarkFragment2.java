/*
 * Shows the saved bookmarks in a list where rows can be reordered, opened, edited and deleted. The
 * fragment and its adapter share one bookmark list. LoadBookmarksTask refills that list from
 * DatabaseManager each time the fragment becomes visible, and the adapter changes it in place on
 * drags, edits and deletes. Dragging a row by its handle goes from the view holder to onStartDrag
 * and then to the ItemTouchHelper. Each move sets the static needsRefresh flag, and the order is
 * written back as ranks when the fragment pauses, is destroyed or is hidden. A tap opens a menu to
 * start the fake location, show the bookmark on the map or delete it. A long press offers edit or
 * delete.
 */
package app.bookmark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.fakegps.FakeGPS;
import com.galdarix.fakegps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 즐겨찾기
 */
public class BookmarkFragment2 extends Fragment implements ItemCallback {
    /**
     * The adapter keeps this same list object, and LoadBookmarksTask clears and refills it in
     * place, so the adapter sees new contents without being given a new reference.
     */
    List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Created in onCreateView, so onStartDrag relies on the view having been created first.
     */
    ItemTouchHelper touchHelper;
    View rootView;
    BookmarkAdapter adapter;
    /**
     * May stay null; showBookmark and the tap menu check it before use.
     */
    public FakeGPS gps;
    /**
     * Static, so every instance of this fragment shares it. onItemMove sets it, and each save
     * point clears it before calling saveRanks, so one batch of moves is written only once.
     */
    public static boolean needsRefresh = false;

    // Start a drag whenever the handle view is touched
    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Reached from a handle's ACTION_DOWN in BookmarkViewHolder.bind. The holder is passed to
        // the ItemTouchHelper attached in onCreateView.
        touchHelper.startDrag(holder);
    }

    public void showBookmark(Bookmark bookmark) {
        // Without a FakeGPS set through setGps, the map action does nothing.
        if(gps != null){
            gps.showBookmark(bookmark);
        }
    }

    public void loadBookmarks(){
        // Each call starts a new task. The list is replaced on the main thread in onPostExecute,
        // not here.
        new LoadBookmarksTask().execute();
    }

    void saveRanks() {
        // Each rank is the list index. For example, after the third row is dragged to the top,
        // that bookmark gets rank 0 and the former first two rows get 1 and 2.
        for (int i = 0; i < bookmarks.size(); i++) {
            bookmarks.get(i).rank = i;
        }
        // The whole list is sent in one call, not only the rows that moved.
        DatabaseManager.getInstance().updateRanks(bookmarks);
    }

    public void setGps(FakeGPS gps) {
        this.gps = gps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_listview_bookmark, container, false);
        // Stays visible until LoadBookmarksTask's onPostExecute hides it.
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        RecyclerView scroll = rootView.findViewById(R.id.scroll);
        // Takes its context from container, so container must not be null here.
        scroll.setLayoutManager(new LinearLayoutManager(container.getContext()));
        // The fragment serves as both the adapter's owner and its drag-start callback. Its
        // onStartDrag hands the row to touchHelper.
        adapter = new BookmarkAdapter(this, bookmarks, this);
        scroll.setAdapter(adapter);
        scroll.addItemDecoration(new DividerItemDecoration(getContext()));
        // SwipeTouchCallback is given the adapter, which implements ItemActionListener through
        // onItemMove and onItemDismiss.
        ItemTouchHelper.Callback callback = new SwipeTouchCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(scroll);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleared before saving, so a later pause or visibility change does not write the same
        // order again.
        if(needsRefresh){
            needsRefresh = false;
            saveRanks();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same save-and-clear step as in onDestroy and setUserVisibleHint, here after super
        // instead of before it.
        if(needsRefresh){
            needsRefresh = false;
            saveRanks();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible always reloads from the database. Becoming hidden only writes the ranks
        // if a move happened since the last save.
        if (isVisibleToUser) {
            this.loadBookmarks();
        }else{
            if(needsRefresh){
                needsRefresh = false;
                saveRanks();
            }
        }
    }



    /**
     * 즐겨 찾기 항목 표시 Adapter
     */
    public static class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> implements ItemActionListener {
        /**
         * The fragment's list itself, not a copy, so removals here also change the fragment's
         * bookmarks.
         */
        private List<Bookmark> bookmarks;
        private BookmarkFragment2 fragment;
        private final ItemCallback dragStartListener;

        public BookmarkAdapter(BookmarkFragment2 fragment, List<Bookmark> bookmarks, ItemCallback dragListener) {
            this.fragment = fragment;
            this.bookmarks = bookmarks;
            this.dragStartListener = dragListener;
        }

        @Override
        public void onItemDismiss(int position) {
            // Changes only the in-memory list and does not set needsRefresh.
            bookmarks.remove(position);
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Swaps the two entries rather than removing and reinserting. A call from 2 to 0 swaps
            // rows 0 and 2 and leaves row 1 where it was.
            Collections.swap(bookmarks, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // Both swapped rows are rebound after the move so their contents match their new
            // positions. The payload keeps each row's view holder, so a drag in progress keeps
            // the row that it holds.
            notifyItemChanged(fromPosition, bookmarks.get(fromPosition));
            notifyItemChanged(toPosition, bookmarks.get(toPosition));
            // The enclosing fragment's static flag, which tells the save points that the ranks
            // need writing.
            needsRefresh = true;
            return true;
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_bookmarkitem, parent, false);
            BookmarkViewHolder bookmarkViewHolder = new BookmarkViewHolder(view);

            // Every holder gets the same listener. Since the fragment always passes itself, bind
            // always shows the drag handle.
            bookmarkViewHolder.setDragListener(dragStartListener);
            return bookmarkViewHolder;
        }

        @Override
        public void onBindViewHolder(final BookmarkViewHolder holder, int position) {
            // Click listeners are set again on every bind, so they capture the bookmark now at
            // this position together with this holder.
            final Bookmark bookmark = this.bookmarks.get(position);
            holder.bind(bookmark);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The array order fixes the dialog indexes used below: 0 select, 1 map, 2
                    // delete.
                    final MapFragment.MenuEntry[] entries = {
                            new MapFragment.MenuEntry((String) fragment.getText(R.string.quick_action_select), android.R.drawable.ic_media_play),
                            new MapFragment.MenuEntry((String) fragment.getText(R.string.quick_action_map), android.R.drawable.ic_menu_mapmode),
                            new MapFragment.MenuEntry((String) fragment.getText(R.string.quick_action_delete), android.R.drawable.ic_menu_delete)
                    };

                    final android.widget.ArrayAdapter<MapFragment.MenuEntry> adapter = new ArrayAdapter<MapFragment.MenuEntry>(fragment.getContext(),
                            android.R.layout.select_dialog_item, android.R.id.text1, entries) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View v = super.getView(position, convertView, parent);
                            TextView tv = v.findViewById(android.R.id.text1);
                            tv.setCompoundDrawablesWithIntrinsicBounds(entries[position].iconRes, 0, 0, 0);
                            // Add margin between image and text (support various screen densities)
                            int dp5 = (int) (5 * fragment.getActivity().getResources().getDisplayMetrics().density + 0.5f);
                            tv.setCompoundDrawablePadding(dp5);
                            return v;
                        }
                    };

                    AlertDialog alert = new AlertDialog.Builder(fragment.getContext())
                            .setTitle(fragment.getText(R.string.map_marker_title))
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int position) {
                                    if (position == 0) {
                                        // Starts the fake location at the bookmark, records it as
                                        // recent, then refreshes the map markers if the map
                                        // fragment exists.
                                        MapFragment.startFakeLocation(fragment.getActivity(), bookmark.getPosition());
                                        DatabaseManager.getInstance().addRecent(bookmark);
                                        if (fragment.gps != null && fragment.gps.mapFragment != null) {
                                            fragment.gps.mapFragment.updateMarkerState();
                                        }
                                    } else if (position ==1) {
                                        fragment.showBookmark(bookmark);
                                    } else if (position == 2) {
                                        // do delete marker
                                        DatabaseManager.getInstance().deleteBookmark(bookmark);

                                        Toast.makeText(fragment.getContext(), holder.root.getContext().getText(R.string.bookmark_delete_success), Toast.LENGTH_SHORT).show();
                                        // The index is looked up when the item is clicked, because
                                        // drags or deletes since binding may have shifted the row
                                        // away from its bound position.
                                        int ix = bookmarks.indexOf(bookmark);
                                        bookmarks.remove(ix);
                                        notifyItemRemoved(ix);
                                    }
                                }
                            }).show();

                    // Title divider
                    int titleDividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View titleDivider = alert.findViewById(titleDividerId);
                    if (titleDivider != null)
                        titleDivider.setBackgroundColor(fragment.getResources().getColor(R.color.primary));
                    // Title text color
                    int alertTitleId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView alertTitle = alert.findViewById(alertTitleId);
                    if (alertTitle != null)
                        alertTitle.setTextColor(fragment.getResources().getColor(R.color.primary));
                }
            });

            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {

                    // Index 0 edits and index 1 deletes, matching the branches in the click
                    // handler.
                    final String items[] = { fragment.getString(R.string.do_modifiy), fragment.getString(R.string.delete)};

                    // Edit / delete menu
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getContext());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Any exception while building either dialog is printed, and the menu
                            // dialog is still dismissed afterwards.
                            try {
                                if (i == 0) {
                                    // do edit
                                    final EditText inputTitle = new EditText(fragment.getContext());
                                    inputTitle.setText(bookmark.title);

                                    final EditText inputLat = new EditText(fragment.getContext());
                                    inputLat.setText(bookmark.lat);
                                    // A numeric keyboard that also allows a decimal point and a
                                    // minus sign, so negative coordinates can be entered.
                                    inputLat.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

                                    final EditText inputLng = new EditText(fragment.getContext());
                                    inputLng.setText(bookmark.lng);
                                    inputLng.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

                                    final EditText inputSnippet = new EditText(fragment.getContext());
                                    inputSnippet.setText(bookmark.snippet);

                                    // The fields are stacked in this order (title, latitude,
                                    // longitude, snippet) with no labels or hints.
                                    LinearLayout lay = new LinearLayout(fragment.getContext());
                                    lay.setOrientation(LinearLayout.VERTICAL);
                                    lay.addView(inputTitle);
                                    lay.addView(inputLat);
                                    lay.addView(inputLng);
                                    lay.addView(inputSnippet);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                                    builder.setTitle(fragment.getText(R.string.do_modifiy));
                                    builder.setView(lay);

                                    builder.setPositiveButton(fragment.getText(R.string.update), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                String title = inputTitle.getText().toString();
                                                String lat = inputLat.getText().toString();
                                                String lng = inputLng.getText().toString();
                                                String snippet = inputSnippet.getText().toString();

                                                // All four fields are required. If any is empty, a
                                                // toast is shown and the bookmark keeps its old
                                                // values.
                                                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng) || TextUtils.isEmpty(snippet)) {
                                                    Toast.makeText(fragment.getContext(), holder.root.getContext().getText(R.string.not_allow_empty), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    // bind parses both coordinates, so ones that
                                                    // do not parse throw here, into the catch, and
                                                    // nothing is saved.
                                                    Double.parseDouble(lat);
                                                    Double.parseDouble(lng);
                                                    // The fields are assigned only after both parses
                                                    // succeed, so the object is never left half updated.
                                                    bookmark.title = title;
                                                    bookmark.lat = lat;
                                                    bookmark.lng = lng;
                                                    bookmark.snippet = snippet;
                                                    DatabaseManager.getInstance().updateBookmark(bookmark);

                                                    Toast.makeText(fragment.getContext(), holder.root.getContext().getText(R.string.bookmark_update_success), Toast.LENGTH_SHORT).show();
                                                    // Rebinding the row runs bind again, which reformats
                                                    // the new coordinates to five decimals.
                                                    int ix = bookmarks.indexOf(bookmark);
                                                    notifyItemChanged(ix);
                                                }
                                            } catch (Exception ee) {
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(fragment.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    });
                                    builder.show();
                                } else if (i == 1) {
                                    // do delete
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.getContext());
                                    // Asks for confirmation first. The cancel button has a null
                                    // listener, so it only closes the dialog.
                                    builder.setMessage(holder.root.getContext().getText(R.string.bookmark_delete_message))
                                            .setCancelable(true)
                                            .setPositiveButton(holder.root.getContext().getText(R.string.delete), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    DatabaseManager.getInstance().deleteBookmark(bookmark);
                                                    Toast.makeText(fragment.getContext(), holder.root.getContext().getText(R.string.bookmark_delete_success), Toast.LENGTH_SHORT).show();
                                                    int ix = bookmarks.indexOf(bookmark);
                                                    bookmarks.remove(ix);
                                                    notifyItemRemoved(ix);
                                                }
                                            })
                                            .setNegativeButton(holder.root.getContext().getText(R.string.cancel), null);
                                    androidx.appcompat.app.AlertDialog alert = builder.create();
                                    alert.show();

                                    // Center the message
                                    TextView message = alert.findViewById(android.R.id.message);
                                    // The message view exists only after show(), which is why it
                                    // is looked up after the dialog is shown.
                                    message.setGravity(Gravity.CENTER);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after either branch, or after an exception, to close the
                            // edit/delete menu.
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    // Returning true consumes the long press, so the tap listener is not also
                    // triggered.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.bookmarks.size();
        }

        /**
         * Looks up the row's child views once in the constructor and reuses them across binds.
         */
        public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            public final RelativeLayout bgLayout;
            public final TextView titleView;
            public final TextView snippetView;
            public final TextView latView;
            public final ImageView handleView;
            /**
             * The bookmark most recently passed to bind.
             */
            public Bookmark bookmark;
            ItemCallback dragListener;

            public BookmarkViewHolder(View itemView) {
                super(itemView);
                this.root = itemView;
                bgLayout = itemView.findViewById(R.id.item_bg);
                titleView = itemView.findViewById(R.id.tvTitle);
                snippetView = itemView.findViewById(R.id.tvSnippet);
                latView = itemView.findViewById(R.id.tvLat);
                handleView = itemView.findViewById(R.id.handle);
            }

            public void bind(final Bookmark bookmark) {
                this.bookmark = bookmark;
                bgLayout.setBackgroundResource(R.drawable.list_selector);
                titleView.setText(bookmark.title);
                // Coordinates are stored as strings and parsed on every bind. For example,
                // "37.5665" is shown as 37.56650.
                double lat = Double.parseDouble(bookmark.lat);
                double lng = Double.parseDouble(bookmark.lng);
                latView.setText("(" + String.format("%.5f", lat) + "," + String.format("%.5f", lng) + ")");
                snippetView.setText(bookmark.snippet);

                // Start a drag whenever the handle view is touched
                if (dragListener != null) {
                    handleView.setVisibility(View.VISIBLE);
                    // A new touch listener replaces the old one on each bind, so it always refers
                    // to this holder.
                    handleView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (MotionEventCompat.getActionMasked(event) ==
                                    MotionEvent.ACTION_DOWN) {
                                dragListener.onStartDrag(BookmarkViewHolder.this);
                            }
                            // Returning false leaves the touch event unconsumed, so other touch
                            // handling still sees it.
                            return false;
                        }
                    });
                } else {
                    // disable drag
                    handleView.setVisibility(View.INVISIBLE);
                }
            }

            public void setDragListener(ItemCallback dragListener) {
                this.dragListener = dragListener;
            }
        }

    } // BookmarkAdapter


    /**
     * An inner class, so it uses the fragment's list, rootView and adapter directly.
     */
    private class LoadBookmarksTask extends AsyncTask<Void,Void,List<Bookmark>> {
        @Override
        protected List<Bookmark> doInBackground(Void... params) {
            // Runs on a background thread and only reads from the database. The UI is touched in
            // onPostExecute.
            return DatabaseManager.getInstance().getBookmarks();
        }

        @Override
        protected void onPostExecute(List<Bookmark> newBookmarks) {
            // Replaces the contents in place because the adapter holds this same list object.
            bookmarks.clear();
            bookmarks.addAll(newBookmarks);

            // 표시할께 없으면 글자 표시한다.
            if (bookmarks.size() == 0) {
                rootView.findViewById(R.id.tvBookmarkDesc).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.tvBookmarkDesc).setVisibility(View.INVISIBLE);
            }

            // A full refresh, because the whole contents were replaced rather than single rows.
            adapter.notifyDataSetChanged();
            rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        }
    }
}
