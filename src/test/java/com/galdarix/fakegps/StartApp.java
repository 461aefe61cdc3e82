/*
 * Drives the app once under Robolectric and reports what it shows. It builds FakeGPS, prints which
 * pager page is up and each drawer entry with its checked mark, and saves a screenshot. It then
 * clicks a drawer entry, waits out the drawer closing and the progress bar, and prints the page
 * and bookmark count before a second screenshot. Each step idles the main looper, so work the app
 * posted has run before the next read.
 */
package com.galdarix.fakegps;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command, not a test: opens FakeGPS under Robolectric, prints what its screen holds and
 * saves screenshots under target/. Run by name: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FakeGPS gps = Robolectric.buildActivity(FakeGPS.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = gps.findViewById(R.id.pager);
        // Item 0 is read as the map page and any other item as bookmarks.
        System.out.println("Page shown: " + (pager.getCurrentItem() == 0 ? "map" : "bookmarks"));
        // Passing false opens the drawer at once without animating, so a single idle is enough for
        // its entries to be laid out.
        gps.drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = gps.findViewById(R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View entry = menu.getChildAt(i);
            // Entries that are not Checkable count as unchecked; the print below casts every entry
            // to TextView.
            boolean checked = entry instanceof Checkable && ((Checkable) entry).isChecked();
            System.out.println("Drawer entry: " + ((TextView) entry).getText() + (checked ? " [x]" : ""));
        }
        save(gps, "target/start.png");

        // Clicks the third laid-out child of the drawer list, not an entry looked up by id or
        // text.
        menu.getChildAt(2).performClick();
        // Moving the clock a second ahead gives timed work, such as the drawer's closing slide,
        // its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gps.drawer.computeScroll(); // the drawer's last closing step, which a drawn frame would take
        // Polls up to 100 times at 20 ms, about two seconds, while the progress bar shows. The
        // real sleep gives a worker thread time, and idle runs what it posts back. If time runs
        // out, the loop ends quietly and the list is read anyway.
        for (int i = 0; i < 100 && gps.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = gps.findViewById(R.id.scroll);
        System.out.println("Page shown: " + (pager.getCurrentItem() == 0 ? "map" : "bookmarks")
                + ", " + list.getAdapter().getItemCount() + " bookmarks");
        save(gps, "target/bookmarks.png");
    }

    /**
     * Draws the whole window at its laid-out size into an ARGB bitmap and writes it as PNG, where
     * quality 100 has no effect because PNG is lossless. A window not yet laid out has zero size,
     * which createBitmap rejects, and a missing target folder makes FileOutputStream throw.
     */
    static void save(FakeGPS gps, String file) throws Exception {
        View root = gps.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
