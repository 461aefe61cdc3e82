/*
 * Builds the main screen. A ViewPager creates the map and bookmark fragments, and a drawer's
 * RecyclerView lists a header, one entry for each page and a joystick toggle. Page changes and
 * entry clicks both go through checkPage and onMenuItemClick, which keep the checked entry in step
 * with the visible page. The pager's instantiateItem hands the activity to both fragments: the map
 * page is kept in mapFragment for showBookmark, and the bookmark page gets setGps.
 */
package com.galdarix.fakegps;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.bookmark.Bookmark;
import app.bookmark.BookmarkFragment2;
import app.bookmark.DatabaseManager;
import app.bookmark.MapFragment;
import app.bookmark.MenuAdapter;
import app.bookmark.MenuItem2;
import app.bookmark.Settings2;

/**
 * The app's screen: a drawer beside two pages, the map (0) and the bookmarks (1).
 */
public class FakeGPS extends AppCompatActivity {
    /**
     * Null until the pager instantiates page 0; showBookmark dereferences it.
     */
    public MapFragment mapFragment;
    DrawerLayout drawer;
    ViewPager pager;
    MenuAdapter menuAdapter;
    /**
     * The adapter is given this list, so checkPage and onMenuItemClick change the items in place
     * and then only notify.
     */
    final List<MenuItem2> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout and pager exist, so the database helper is in place before either
        // page is created.
        DatabaseManager.init(getApplicationContext());
        setContentView(R.layout.activity_main);
        // The theme must supply an action bar; getSupportActionBar returns null otherwise.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

        drawer = findViewById(R.id.drawer);
        pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // getItem only runs when the fragment manager holds no fragment for that position
                // yet.
                return position == 0 ? new MapFragment() : new BookmarkFragment2();
            }

            // Restored fragments come back without getItem, so both are joined to the activity here.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof MapFragment) {
                    mapFragment = (MapFragment) fragment;
                } else {
                    ((BookmarkFragment2) fragment).setGps(FakeGPS.this);
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // onPageSelected fires on changes only, not for the page shown at start, which is why
        // onCreate ends with its own checkPage.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkPage(position);
            }
        });

        // Rows appear in the order of this list: header, map entry (index 0), bookmarks entry
        // (index 1), then the joystick button, whose enabled flag starts from the saved setting.
        menuItems.add(new MenuItem2(getString(R.string.app_name), R.layout.nav_header_main, true));
        menuItems.add(new MenuItem2(getString(R.string.nav_map), R.layout.navi_item, true, 0));
        menuItems.add(new MenuItem2(getString(R.string.nav_bookmarks), R.layout.navi_item, true, 1));
        menuItems.add(new MenuItem2(getString(R.string.nav_joystick), R.layout.nav_button, Settings2.isJoystickEnabled(this)));
        RecyclerView menu = findViewById(R.id.menu);
        menu.setLayoutManager(new LinearLayoutManager(this));
        menuAdapter = new MenuAdapter(this);
        menu.setAdapter(menuAdapter);
        menuAdapter.setItems(menuItems);
        // Marks the entry of whatever page the pager starts on, which can be page 1 after a
        // restore.
        checkPage(pager.getCurrentItem());
    }

    void checkPage(int page) {
        for (MenuItem2 item : menuItems) {
            // Each item is checked only when its index equals the page. For page 1, only the
            // bookmarks entry ends up checked.
            item.setChecked(item.getIndex() == page);
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * A page's entry shows that page; the joystick button flips the flag the service reads at its
     * next start.
     */
    public void onMenuItemClick(MenuItem2 item) {
        // Entries with a page index switch pages. Any other item clicked here is treated as the
        // joystick toggle.
        if (item.getIndex() >= 0) {
            pager.setCurrentItem(item.getIndex());
            drawer.closeDrawers();
        } else {
            // Flips the flag, saves it, then redraws so MenuItemViewHolder shows the new state.
            item.setEnabled(!item.isEnabled());
            Settings2.setJoystickEnabled(this, item.isEnabled());
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void showBookmark(Bookmark bookmark) {
        pager.setCurrentItem(0);
        // Needs mapFragment set already, so page 0 must have been instantiated.
        mapFragment.placeMarker(bookmark, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button, which shows the menu icon set in onCreate.
        if (item.getItemId() == android.R.id.home) {
            drawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
