/*
 * Robolectric tests that build EXGpsService directly and command it with a ServiceState extra
 * through onStartCommand. A listener on the main looper collects what the service publishes on the
 * GPS provider. Time moves only when that looper idles, so publish rates and joystick steps are
 * counted in simulated milliseconds. Before each test (10, 20) is stored as the selected point,
 * and TestProvidersShadow is installed.
 */
package com.galdarix.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bookmark.ServiceState;
import app.bookmark.Settings2;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestProvidersShadow.class)
public class EXGpsServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final List<Location> published = new ArrayList<>();

    @Before
    public void selectAPoint() {
        Settings2.setSelectedLocation(app, new LatLng(10, 20));
    }

    /**
     * Creates the service, sends Start, then registers the listener that fills published.
     */
    EXGpsService start() {
        EXGpsService service = Robolectric.buildService(EXGpsService.class).create().get();
        send(service, ServiceState.Start);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                published.add(location);
            }
        }, Looper.getMainLooper());
        return service;
    }

    static int send(EXGpsService service, ServiceState state) {
        // Uses flags 0 and start id 1, and returns the start mode the service chose.
        return service.onStartCommand(new Intent(service, EXGpsService.class).putExtra("SERVICE_STATE", state), 0, 1);
    }

    void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Location last(int fromEnd) {
        // last(0) is the newest published location and last(1) the one before it.
        return published.get(published.size() - 1 - fromEnd);
    }

    @Test
    public void startShowsNotificationAndOverlayAndPublishesTenTimesASecondUntilPaused() {
        EXGpsService service = start();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.overlayView.isAttachedToWindow());
        // Right after Start, all four providers already report the selected point.
        for (String provider : new String[]{"gps", "network", "passive", "fused"}) {
            Location location = locationManager.getLastKnownLocation(provider);
            assertEquals(provider, 10, location.getLatitude(), 0);
            assertEquals(provider, 20, location.getLongitude(), 0);
        }
        runFor(1000);
        int count = published.size();
        // One second at ten a second is ten updates; the range of nine to eleven allows for where
        // the first and last ticks fall.
        assertTrue("published " + count, count >= 9 && count <= 11);

        send(service, ServiceState.Pause);
        runFor(1000);
        // After Pause, another second passes with no new updates.
        assertEquals(count, published.size());
    }

    @Test
    public void stopAndTheNotificationsStopButtonStopTheService() throws PendingIntent.CanceledException {
        EXGpsService service = start();
        send(service, ServiceState.Stop);
        assertTrue(shadowOf(service).isStoppedBySelf());

        EXGpsService other = start();
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so this finds a GpsStop
        // broadcast already registered and returns null if there is none.
        PendingIntent stopButton = PendingIntent.getBroadcast(app, 0, new Intent("GpsStop").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(shadowOf(stopButton).isImmutable());
        stopButton.send();
        // Idling delivers the broadcast, after which the service has stopped itself.
        Ui.idle();
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void notificationShowsThePointWhereNumbersHaveADecimalComma() {
        Notification notification = shadowOf(start()).getLastForegroundNotification();
        // Under the de-DE locale, the expected text still writes each coordinate with a dot.
        assertEquals("Start GPS 10.0, 20.0", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void extrasWithoutAServiceStateChangeNothing() {
        EXGpsService service = Robolectric.buildService(EXGpsService.class).create().get();
        // An intent with no SERVICE_STATE still returns START_STICKY, and after a second no
        // location has reached the fused provider.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent().putExtra("other", 1), 0, 1));
        runFor(1000);
        assertNull(locationManager.getLastKnownLocation("fused"));
    }

    @Test
    public void joystickDragMovesThePointAtTheSpeedWithItsBearingUntilReleased() {
        EXGpsService service = start();
        View joystick = service.joystick;
        float centre = joystick.getWidth() / 2f;
        // Touching the centre leaves the handle at rest, so longitude stays at 20.
        Ui.touch(joystick, MotionEvent.ACTION_DOWN, centre, centre);
        runFor(300);
        assertEquals(20, last(0).getLongitude(), 0);

        // up and to the right: the handle stops at the base's edge, at 45 degrees
        Ui.touch(joystick, MotionEvent.ACTION_MOVE, 2 * centre, 0);
        runFor(300);
        // Per update, each axis moves by 0.00000008 × sqrt(0.5) × speed; with a speed of 10 that
        // is about 5.66e-7 degrees. Equal steps north and east give a bearing of 45.
        double step = 0.00000008d * Math.sqrt(0.5) * Settings2.getSpeed(app);
        assertEquals(step, last(0).getLatitude() - last(1).getLatitude(), 1e-12);
        assertEquals(step, last(0).getLongitude() - last(1).getLongitude(), 1e-12);
        assertEquals(45, last(0).getBearing(), 0.01);

        Ui.touch(joystick, MotionEvent.ACTION_UP, 2 * centre, 0);
        runFor(300);
        // After release, two consecutive updates sit at the same point.
        assertEquals(last(1).getLatitude(), last(0).getLatitude(), 0);
        assertEquals(last(1).getLongitude(), last(0).getLongitude(), 0);
    }

    @Test
    public void overlayKeepsItsDraggedPlaceAndFollowsTheJoystickFlag() {
        EXGpsService service = start();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        // With the joystick on, the overlay is anchored top right.
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        Ui.touch(service.overlayView, MotionEvent.ACTION_DOWN, 5, 5);
        Ui.touch(service.overlayView, MotionEvent.ACTION_MOVE, 105, 205);
        Ui.touch(service.overlayView, MotionEvent.ACTION_UP, 105, 205);
        // A drag of 100 right and 200 down is saved as x 100, and y 200 minus the status bar
        // height.
        assertEquals(100, Settings2.getLastX(app));
        assertEquals(200 - service.statusBarHeight, Settings2.getLastY(app));

        Settings2.setJoystickEnabled(app, false);
        EXGpsService next = start();
        params = (WindowManager.LayoutParams) next.overlayView.getLayoutParams();
        // With the joystick off, the next service anchors the overlay top left at the saved place
        // and hides it.
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(100, params.x);
        assertEquals(200 - service.statusBarHeight, params.y);
        assertEquals(View.INVISIBLE, next.overlayView.getVisibility());
    }
}
