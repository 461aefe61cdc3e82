/*
 * Tests the FakeGPS activity's navigation drawer: it opens on the map page, lists its entries,
 * switches pager pages and flips the joystick setting. The entry helper indexes the drawer's
 * RecyclerView children, where 0 is the FakeGPS heading, 1 Map, 2 Bookmarks and 3 Joystick.
 */
package com.galdarix.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bookmark.Settings2;

@RunWith(RobolectricTestRunner.class)
public class FakeGPSTest {

    static CheckedTextView entry(FakeGPS gps, int position) {
        return (CheckedTextView) ((RecyclerView) gps.findViewById(R.id.menu)).getChildAt(position);
    }

    @Test
    public void opensOnTheMapWithTheDrawerEntries() {
        FakeGPS gps = Ui.start();
        assertEquals(0, gps.pager.getCurrentItem());
        assertTrue(gps.mapFragment.isVisible());

        // The home button opens the drawer, and a simulated second lets its slide animation run.
        shadowOf(gps).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gps.drawer.computeScroll(); // the slide's last step, which a drawn frame would take
        Ui.idle();
        assertTrue(gps.drawer.isDrawerOpen(GravityCompat.START));
        RecyclerView menu = gps.findViewById(R.id.menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(((TextView) menu.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("FakeGPS", "Map", "Bookmarks", "Joystick"), entries);
        // Map is checked on opening because page 0 is showing.
        assertTrue(entry(gps, 1).isChecked());
    }

    @Test
    public void drawerSwitchesPagesAndFlipsTheJoystick() {
        FakeGPS gps = Ui.start();
        // Bookmarks shows pager page 1 and moves the check mark to its entry.
        entry(gps, 2).performClick();
        Ui.idle();
        assertEquals(1, gps.pager.getCurrentItem());
        assertTrue(entry(gps, 2).isChecked());
        assertFalse(entry(gps, 1).isChecked());

        // Map brings back page 0.
        entry(gps, 1).performClick();
        Ui.idle();
        assertEquals(0, gps.pager.getCurrentItem());
        assertTrue(entry(gps, 1).isChecked());

        // Joystick starts checked; a click turns the stored setting off and clears the check.
        assertTrue(entry(gps, 3).isChecked());
        entry(gps, 3).performClick();
        Ui.idle();
        assertFalse(Settings2.isJoystickEnabled(gps));
        assertFalse(entry(gps, 3).isChecked());
    }
}
