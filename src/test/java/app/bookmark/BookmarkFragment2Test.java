/*
 * Robolectric tests of the bookmarks page, driven through the real FakeGPS activity. Each test
 * inserts bookmarks straight through DatabaseManager, switches the pager to page 1 and waits for
 * the list to load. Rows are then clicked, long-clicked, dragged or swiped with synthetic events,
 * and results are checked both on screen through the row holders and in the database. Dialog
 * entries are picked by position: in the click dialog 0 starts spoofing, 1 shows on the map and 2
 * deletes; in the long-click dialog 0 edits and 1 deletes after a confirmation.
 */
package app.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galdarix.fakegps.EXGpsService;
import com.galdarix.fakegps.FakeGPS;
import com.galdarix.fakegps.R;
import com.galdarix.fakegps.Ui;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs on Robolectric with GeocoderShadow installed in place of the framework class it shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class BookmarkFragment2Test {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<FakeGPS> controller;
    FakeGPS gps;
    BookmarkFragment2 fragment;
    RecyclerView list;

    /**
     * Each test gets a newly launched activity; the controller is kept so a test can drive
     * lifecycle steps such as pause.
     */
    @Before
    public void start() {
        controller = Ui.launch();
        gps = controller.get();
    }

    /**
     * Writes through DatabaseManager, so the bookmark gets its row id. The snippet is the title
     * plus " street", e.g. "A street" for "A".
     */
    static Bookmark bookmark(String title, String lat, String lng, int rank) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.lat = lat;
        bookmark.lng = lng;
        bookmark.snippet = title + " street";
        bookmark.rank = rank;
        DatabaseManager.getInstance().insertBookmark(bookmark);
        return bookmark;
    }

    /** Shows the bookmarks page and waits for its list to load that many bookmarks. */
    void showPage(int count) throws InterruptedException {
        ((ViewPager) gps.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager creates the fragment, so it is found through the fragment manager; if several
        // match, the last one wins.
        for (Object f : gps.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookmarkFragment2) fragment = (BookmarkFragment2) f;
        }
        // The list counts as loaded once the progress bar is hidden and the adapter holds the
        // expected number of rows.
        Ui.waitFor(() -> fragment.rootView.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE
                && fragment.adapter.getItemCount() == count);
        list = fragment.rootView.findViewById(R.id.scroll);
        // Advances the paused main looper by a second, so posted layout and animation steps run
        // before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    BookmarkFragment2.BookmarkAdapter.BookmarkViewHolder row(int position) {
        // Null when no laid-out row holds that position.
        return (BookmarkFragment2.BookmarkAdapter.BookmarkViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Reads child i as adapter position i, so every row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(row(i).titleView.getText().toString());
        }
        return titles;
    }

    List<String> savedTitles() {
        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : DatabaseManager.getInstance().getBookmarks()) {
            // Title and rank run together: "B" at rank 0 gives "B0".
            titles.add(bookmark.title + bookmark.rank);
        }
        return titles;
    }

    /** Picks an entry of the dialog that a long click opens, an androidx one with a list. */
    static void pickInLatestDialog(int entry) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        Ui.idle();
    }

    /**
     * Opens the long-click dialog of row 0 and picks entry 0, the edit form. It fills fields 0, 1
     * and 3, leaves field 2 as it was, and confirms. The fields are returned so the caller can
     * inspect them.
     */
    LinearLayout edit(String title, String lat, String snippet) {
        row(0).root.performLongClick();
        pickInLatestDialog(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(title);
        ((EditText) fields.getChildAt(1)).setText(lat);
        ((EditText) fields.getChildAt(3)).setText(snippet);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        return fields;
    }

    /** A finger put down on the list and moved by (dx, dy) in ten steps, then lifted. */
    void slide(float x, float y, float dx, float dy) {
        // Each of the ten moves covers a tenth of the distance: dy of 150 px moves 15 px per step,
        // with 50 ms of looper time between steps.
        Ui.touch(list, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            Ui.touch(list, MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Ui.touch(list, MotionEvent.ACTION_UP, x + dx, y + dy);
        // A second of idle time lets the settle or swipe-out animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsBookmarksByRankOrShowsTheDescription() throws InterruptedException {
        // With an empty table, the description text is visible.
        showPage(0);
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(R.id.tvBookmarkDesc).getVisibility());

        // Inserted out of order: ranks 2, 99999999 and 1 must still show as A, B, C.
        bookmark("B", "2", "3", 2);
        bookmark("C", "4", "5", 99999999);
        bookmark("A", "48.123456", "2", 1);
        ((ViewPager) gps.findViewById(R.id.pager)).setCurrentItem(0);
        // Coming back to page 1 after leaving it lets the list load the three new rows.
        showPage(3);
        assertEquals(View.INVISIBLE, fragment.rootView.findViewById(R.id.tvBookmarkDesc).getVisibility());
        assertEquals(Arrays.asList("A", "B", "C"), shownTitles());
        assertEquals("A street", row(0).snippetView.getText().toString());
        // The position is shown with five decimals, so 48.123456 rounds to 48.12346 and 2 becomes
        // 2.00000.
        assertEquals("(48.12346,2.00000)", row(0).latView.getText().toString());
    }

    @Test
    public void clickMenuSelectsShowsOnTheMapAndDeletes() throws InterruptedException {
        bookmark("A", "10", "20", 0);
        showPage(1);
        // Spoofing is allowed and the service reported as running, so entry 0 takes the start
        // path.
        Ui.allowSpoofing();
        Ui.serviceRunning(true);
        row(0).root.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Entry 0 starts EXGpsService, stores (10, 20) as the selected location and adds one row
        // to recent.
        assertEquals(EXGpsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(new LatLng(10, 20), Settings2.getSelectedLocation(app));
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getReadableDatabase(), "recent"));
        Ui.waitFor(() -> gps.mapFragment.selectedMarker != null);
        assertEquals(app.getString(R.string.notification_start_title), gps.mapFragment.selectedMarker.getTitle());

        // The service now reports as stopped; the map's markers are cleared so the next waitFor
        // can only see a marker placed after this point.
        Ui.serviceRunning(false);
        gps.mapFragment.map.clear();
        gps.mapFragment.selectedMarker = null;
        row(0).root.performClick();
        // Entry 1 switches to the map page, centres the camera on the bookmark and marks it with
        // the plain marker title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, ((ViewPager) gps.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(new LatLng(10, 20), gps.mapFragment.map.getCameraPosition().target);
        Ui.waitFor(() -> gps.mapFragment.selectedMarker != null);
        assertEquals(app.getString(R.string.map_marker_title), gps.mapFragment.selectedMarker.getTitle());

        row(0).root.performClick();
        // Entry 2 deletes at once: the list and the table both empty, and a toast confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Ui.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, DatabaseManager.getInstance().getBookmarks().size());
        assertEquals(app.getString(R.string.bookmark_delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longClickEditsWithNoEmptyFieldAndDeletesAfterConfirmation() throws InterruptedException {
        bookmark("A", "10", "20", 0);
        showPage(1);
        // An empty snippet is refused with a toast, and the saved title stays "A".
        edit("Office", "10", "");
        assertEquals(app.getString(R.string.not_allow_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("A", DatabaseManager.getInstance().getBookmarks().get(0).title);
        // A latitude of "." is refused as well, again leaving the saved title unchanged.
        edit("Office", ".", "Quay");
        assertEquals("A", DatabaseManager.getInstance().getBookmarks().get(0).title);

        LinearLayout fields = edit("Office", "-33.5", "Quay");
        // Fields 1 and 2 take signed numbers, so negative coordinates such as -33.5 can be typed.
        for (int i = 1; i <= 2; i++) {
            assertEquals(InputType.TYPE_NUMBER_FLAG_SIGNED, ((EditText) fields.getChildAt(i)).getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        Bookmark saved = DatabaseManager.getInstance().getBookmarks().get(0);
        assertEquals("Office", saved.title);
        assertEquals("-33.5", saved.lat);
        assertEquals("Quay", saved.snippet);
        // The row shows the new title only after the pending UI work has run.
        Ui.idle();
        assertEquals("Office", row(0).titleView.getText().toString());

        row(0).root.performLongClick();
        // Entry 1 of the long-click dialog asks for confirmation; its positive button deletes the
        // bookmark.
        pickInLatestDialog(1);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, DatabaseManager.getInstance().getBookmarks().size());
    }

    @Test
    public void dragByTheHandleSavesRanksOnPauseAndASwipeDropsTheRow() throws InterruptedException {
        bookmark("A", "1", "1", 0);
        bookmark("B", "2", "2", 1);
        bookmark("C", "3", "3", 2);
        showPage(3);
        BookmarkFragment2.BookmarkAdapter.BookmarkViewHolder dragged = row(0);
        View first = dragged.itemView;
        View handle = row(0).handleView;
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The handle's top is relative to its row, so the row's top is added to reach list
        // coordinates.
        float y = first.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Moving 1.5 row heights down carries A past B, giving B, A, C, and the dragged holder
        // itself moves to position 1.
        slide(x, y, 0, first.getHeight() * 1.5f);
        assertEquals(Arrays.asList("B", "A", "C"), shownTitles());
        assertSame(dragged, row(1));
        // Pausing writes ranks that follow the new order: B0, A1, C2.
        controller.pause();
        assertEquals(Arrays.asList("B0", "A1", "C2"), savedTitles());

        // a drawn frame lets ItemTouchHelper drop its finished drag animation, as on a device
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

        float middle = row(0).itemView.getHeight() / 2f;
        // A sideways swipe over 80% of the list width removes row 0 (B) from the list, yet all
        // three rows are still in the table right after it.
        slide(10, middle, list.getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("A", "C"), shownTitles());
        assertEquals(3, DatabaseManager.getInstance().getBookmarks().size());
    }
}
