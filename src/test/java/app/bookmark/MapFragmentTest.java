/*
 * Robolectric tests that drive the map page of a freshly started FakeGPS through taps and dialogs,
 * then check the marker, camera, geocoder calls, started services and stored data. Each helper
 * wraps one dialog step: it opens the dialog, clicks an item, then idles the main looper so the
 * next assertion sees the effect. Lookups go to GeocoderShadow, whose static state is reset before
 * each test. tapCentre and nameSearch poll with Ui.waitFor because their results arrive later.
 */
package app.bookmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdarix.fakegps.EXGpsService;
import com.galdarix.fakegps.FakeGPS;
import com.galdarix.fakegps.R;
import com.galdarix.fakegps.Ui;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    FakeGPS gps;
    MapFragment map;

    @Before
    public void start() {
        // GeocoderShadow's fields are static and would otherwise carry names, places and the
        // main-thread flag over from an earlier test.
        GeocoderShadow.asked.clear();
        GeocoderShadow.places.clear();
        GeocoderShadow.askedOnMainThread = false;
        gps = Ui.start();
        map = gps.mapFragment;
    }

    /** Taps the map's centre and waits for the address to replace the marker's snippet. */
    Marker tapCentre() throws InterruptedException {
        // Read before the tap, because the marker is expected exactly at the camera's target,
        // which the tap at the view's middle hits.
        LatLng centre = map.map.getCameraPosition().target;
        Ui.tap(map.mapView, map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f);
        // Waits until a selected marker exists at that point, so a marker elsewhere does not end
        // the wait.
        Ui.waitFor(() -> map.selectedMarker != null && map.selectedMarker.getPosition().equals(centre));
        return map.selectedMarker;
    }

    /** Taps the shown info window, just above the marker in the centre, and picks a menu entry. */
    void markerMenu(int entry) {
        Ui.tap(map.mapView, map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f - 20);
        // Entries as the tests use them: 0 starts, 1 stops and 2 bookmarks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Ui.idle();
    }

    /**
     * Opens the search button's menu and picks an entry (0 asks for a name, 1 for coordinates),
     * then returns the dialog that entry opened.
     */
    AlertDialog searchMenu(int entry) {
        map.rootView.findViewById(R.id.btn_search).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        Ui.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    /**
     * Fills the coordinates dialog with latitude in the first field and longitude in the second,
     * confirms it, and returns the fields so their input type can be checked.
     */
    LinearLayout coordinates(String lat, String lng) {
        AlertDialog dialog = searchMenu(1);
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(lat);
        ((EditText) fields.getChildAt(1)).setText(lng);
        ok(dialog);
        return fields;
    }

    /** Searches the text and waits for the lookup's result: a list of places or a toast. */
    void nameSearch(String text) throws InterruptedException {
        AlertDialog dialog = searchMenu(0);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        ok(dialog);
        // A new latest dialog means the result list opened; a toast means nothing was found.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog || ShadowToast.shownToastCount() > 0);
    }

    long recents() {
        // Counts the rows in the recent table of the app's database.
        return DatabaseUtils.queryNumEntries(DatabaseManager.getInstance().getReadableDatabase(), "recent");
    }

    void locationOn(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tapPlacesAMarkerWithTheAddress() throws InterruptedException {
        Marker marker = tapCentre();
        assertEquals(app.getString(R.string.map_marker_title), marker.getTitle());
        assertEquals(GeocoderShadow.STREET, marker.getSnippet());
    }

    /**
     * Choosing entry 1 of the 2 results moves the camera to that address's point, (30, 40), at
     * zoom 12.
     */
    @Test
    public void nameSearchListsAddressesAndShowsTheChosenOne() throws InterruptedException {
        GeocoderShadow.places.put("harbour", Arrays.asList(
                GeocoderShadow.address("Quay 1", 10, 20), GeocoderShadow.address("Quay 2", 30, 40)));
        nameSearch("harbour");
        ShadowAlertDialog results = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"Quay 1", "Quay 2"}, results.getItems());
        results.clickOnItem(1);
        Ui.idle();
        CameraPosition camera = map.map.getCameraPosition();
        assertEquals(new LatLng(30, 40), camera.target);
        assertEquals(12f, camera.zoom, 0);
    }

    /**
     * With no stored place, the shadow is asked eleven times for the same text, never from the
     * main looper, and a not-found toast follows.
     */
    @Test
    public void nameSearchWithoutResultRetriesTheTypedTextOffTheMainThreadAndSaysNotFound() throws InterruptedException {
        nameSearch("atlantis");
        assertEquals(Collections.nCopies(11, "atlantis"), GeocoderShadow.asked);
        assertFalse(GeocoderShadow.askedOnMainThread);
        assertEquals(app.getString(R.string.not_found_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void coordinatesShowThePointAndBadInputChangesNothing() {
        LinearLayout fields = coordinates("-48.5", "-2.25");
        // Both fields must carry the signed-number flag so that negative values such as -48.5 can
        // be typed.
        for (int i = 0; i <= 1; i++) {
            assertEquals(InputType.TYPE_NUMBER_FLAG_SIGNED, ((EditText) fields.getChildAt(i)).getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        assertEquals(new LatLng(-48.5, -2.25), map.map.getCameraPosition().target);
        assertEquals(12f, map.map.getCameraPosition().zoom, 0);

        // Text that is not a number, and empty fields, leave the camera where the valid pair put
        // it.
        coordinates("north", "2");
        coordinates("", "");
        assertEquals(new LatLng(-48.5, -2.25), map.map.getCameraPosition().target);
    }

    /**
     * Each start attempt clears one more precondition: first the mock location app-op, then
     * location being on, then the overlay permission. The test checks that the later two failures
     * start no service.
     */
    @Test
    public void startChecksMockLocationModeAndOverlayBeforeStartingTheService() throws InterruptedException {
        Marker marker = tapCentre();
        shadowOf(app).clearNextStartedActivities();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        markerMenu(0);
        assertEquals(app.getString(R.string.mock_setting_message), dialogMessage());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        locationOn(false);
        markerMenu(0);
        assertEquals(app.getString(R.string.gps_setting_message), dialogMessage());
        assertNull(shadowOf(app).getNextStartedService());

        locationOn(true);
        ShadowSettings.setCanDrawOverlays(false);
        markerMenu(0);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(gps).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        markerMenu(0);
        // Once all checks pass, EXGpsService gets a Start state extra, the home screen is launched
        // and the marker's point is saved as the selected location. Four rows are expected in the
        // recent table after the four attempts.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EXGpsService.class.getName(), service.getComponent().getClassName());
        assertEquals(ServiceState.Start, service.getSerializableExtra("SERVICE_STATE"));
        assertTrue(shadowOf(gps).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(marker.getPosition(), Settings2.getSelectedLocation(app));
        assertEquals(4, recents());
    }

    @Test
    public void stopStopsTheServiceAndTheMarkerTitleGoesBack() throws InterruptedException {
        Marker marker = tapCentre();
        // With spoofing allowed and the service reported running, start changes the marker's title
        // to the notification's start text.
        Ui.allowSpoofing();
        Ui.serviceRunning(true);
        markerMenu(0);
        assertEquals(app.getString(R.string.notification_start_title), marker.getTitle());

        Ui.serviceRunning(false);
        // Entry 1 stops EXGpsService and puts the default marker title back.
        markerMenu(1);
        assertEquals(EXGpsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.map_marker_title), marker.getTitle());
    }

    @Test
    public void bookmarkAsksATitleAndSavesTheMarker() throws InterruptedException {
        Marker marker = tapCentre();
        markerMenu(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Home");
        ok(dialog);

        // The new bookmark is read back first in the list and carries the typed title, the
        // marker's snippet and position, and a rank of 99999999.
        Bookmark saved = DatabaseManager.getInstance().getBookmarks().get(0);
        assertEquals("Home", saved.title);
        assertEquals(GeocoderShadow.STREET, saved.snippet);
        assertEquals(marker.getPosition(), saved.getPosition());
        assertEquals(99999999, saved.rank);
    }

    @Test
    public void cameraIsSavedOnPauseAndRestoredWhenTheMapIsReady() {
        // A fresh start shows zoom 4. A second activity shows (48.5, 2.25) and is paused, which
        // stores the camera, so the next start opens there at zoom 12.
        assertEquals(4f, map.map.getCameraPosition().zoom, 0);
        ActivityController<FakeGPS> first = Ui.launch();
        first.get().mapFragment.showLocation(new LatLng(48.5, 2.25));
        first.pause();

        CameraPosition camera = Ui.start().mapFragment.map.getCameraPosition();
        assertEquals(new LatLng(48.5, 2.25), camera.target);
        assertEquals(12f, camera.zoom, 0);
    }
}
