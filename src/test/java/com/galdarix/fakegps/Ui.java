/*
 * Shared steps for the Robolectric tests. launch runs FakeGPS through its full setup and drains
 * the main looper, and start returns just the activity. allowSpoofing and serviceRunning set what
 * the shadowed location manager, overlay permission and activity manager report. idle, waitFor and
 * tap move queued work and touches through the main looper.
 */
package com.galdarix.fakegps;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import java.util.function.BooleanSupplier;

/**
 * Test helpers: start the app, let its main looper run, tap a view.
 */
public class Ui {

    public static ActivityController<FakeGPS> launch() {
        ActivityController<FakeGPS> controller = Robolectric.buildActivity(FakeGPS.class).setup();
        // Without this idle, work posted during setup, such as a Handler post, would still be
        // waiting in the queue when the caller looks at the activity.
        idle();
        return controller;
    }

    public static FakeGPS start() {
        return launch().get();
    }

    /** Location on in high accuracy mode and drawing over apps allowed; mock locations are allowed from the start. */
    public static void allowSpoofing() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Makes Settings.canDrawOverlays answer true for the app.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** What ActivityManager tells of EXGpsService. */
    public static void serviceRunning(boolean running) {
        // Only the component is filled in, so a lookup by service class finds EXGpsService;
        // passing false empties the list, so no service reads as running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), EXGpsService.class);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running ? Collections.singletonList(info) : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that a worker thread hands back. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. The sleep gives a worker thread real
        // time, and idle then runs the result it posted to the main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more, so a condition that became true in the last round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState 0 means no modifier keys. x and y
        // are in the view's own coordinates, as dispatchTouchEvent expects.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(View view, float x, float y) {
        // A down and an up at the same point with no move between them reads as a tap; idle then
        // runs anything the tap posted.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle();
    }
}
