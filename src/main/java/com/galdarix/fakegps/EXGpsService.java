/*
 * Runs as a foreground service that feeds a chosen latitude and longitude to Android's test
 * location providers and moves that point with an on-screen joystick overlay. onCreate builds the
 * overlay window, the ongoing notification with its stop button, and the joystick and drag
 * listeners. onStartCommand then reads a ServiceState extra and calls start, pause or stop. start
 * registers the test providers, loads the saved location and calls pushLocation. While the state
 * is Start, each push queues the next one through the handler 100 ms later. The joystick
 * listeners, the handler and the touch listener all share the position, bearing, joystick and
 * overlay fields.
 */
package com.galdarix.fakegps;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import app.bookmark.JoystickListener;
import app.bookmark.LifecycleListener;
import app.bookmark.ServiceState;
import app.bookmark.Settings2;

public class EXGpsService extends Service {
    /**
     * Returned from onBind; LocalBinder declares no members.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * "fused" is written as a literal because LocationManager.FUSED_PROVIDER only exists from API 31.
     */
    private static final String[] PROVIDERS = new String[]{
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
            "fused"
    };

    /**
     * Pixel height read in onCreate and subtracted from the overlay's y while dragging.
     */
    int statusBarHeight = 0;
    /**
     * Set by the joystick click listener; pushLocation advances the position only while this is
     * true.
     */
    boolean moving = false;
    /**
     * Current position in degrees, loaded by start and stepped by pushLocation.
     */
    double latitude = 0;
    double longitude = 0;
    /**
     * Position before the latest step; pushLocation copies it here and then adds the joystick
     * offset to it.
     */
    double lastLatitude = 0;
    double lastLongitude = 0;
    float bearing = 0;
    /**
     * Overwritten from Settings2 on every pushLocation, so 2 only holds before the first push.
     */
    float speed = 2;

    /**
     * Joystick deflection as stored by onMove, with y already negated; pushLocation adds joystickY
     * to latitude and joystickX to longitude.
     */
    float joystickX = 0;
    float joystickY = 0;
    /**
     * Overlay top-left in pixels, saved to Settings2 on ACTION_UP and reapplied in onCreate.
     */
    int overlayX = 0;
    int overlayY = 0;

    /**
     * Touch point inside the overlay at ACTION_DOWN, subtracted from raw screen coordinates so the
     * view keeps the same offset under the finger.
     */
    float touchDownX = 0;
    float touchDownY = 0;

    /**
     * Last state set by onStartCommand; null until the first command that carries a ServiceState
     * extra.
     */
    ServiceState serviceState;

    Context context;

    LocationManager locationManager;
    WindowManager windowManager;
    NotificationManager notificationManager;
    View overlayView;
    JoystickView joystick;
    /**
     * Receives the notification's "GpsStop" broadcast while the service lives.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop();
        }
    };

    /**
     * True only for high-accuracy mode; any other mode, or an exception while reading the setting,
     * gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMockLocationEnabled(Context context) {
        boolean isMockLocation = false;
        try {
            // From API 23 the mock-location permission is an app op checked for this app's uid and
            // package. Earlier versions read the global mock_location setting, where any value
            // other than "0" counts as on. Any exception, including a null setting, leaves the
            // result false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                isMockLocation = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED);
            } else {
                isMockLocation = !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
            }
        } catch (Exception e) {
        }
        return isMockLocation;
    }

    public static void showLocationSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getText(R.string.gps_setting_title));
        builder.setMessage(context.getText(R.string.gps_setting_message));
        // The positive button opens the system location settings screen.
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                context.startActivity(i);
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }

    public static void showMockSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getText(R.string.mock_setting_title));
        builder.setMessage(context.getText(R.string.mock_setting_message));
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the development-settings action cannot be started, the settings activity is
                // named directly instead; a second failure is ignored.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                    context.startActivity(intent);
                } catch (Exception e) {
                    try {
                        Intent i = new Intent().setClassName("com.android.settings", "com.android.settings.DevelopmentSettings");
                        context.startActivity(i);
                    } catch (Exception ex) {
                    }
                }
            }
        });
        builder.setNegativeButton("cancel", null);
        builder.show();
    }


    /**
     * Registers and enables each of the four providers in turn; a provider that throws is skipped
     * silently, so the ones after it are still tried.
     */
    public void addTestProviders() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            try {
                locationManager.addTestProvider(PROVIDERS[i], false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                if (!locationManager.isProviderEnabled(PROVIDERS[i])) {
                    locationManager.setTestProviderEnabled(PROVIDERS[i], true);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Looks up the platform dimen resource by name; returns 0 when it is not found.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Cancels the queued push and removes the providers but keeps the service, notification and
     * overlay alive.
     */
    public void pause() {
        handler.removeMessages(0);
        removeTestProviders();
    }

    public void start() {
        if (null != overlayView) {
            if (Settings2.isJoystickEnabled(context)) {
                overlayView.setVisibility(View.VISIBLE);
            } else {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
        // Clearing the queued push and re-registering the providers means a repeated start neither
        // runs two push loops nor keeps stale providers.
        handler.removeMessages(0);
        removeTestProviders();
        addTestProviders();

        LatLng position = Settings2.getSelectedLocation(context);
        this.latitude = position.latitude;
        this.longitude = position.longitude;
        // The joystick is reset to centre, so the first push does not step away from the selected
        // location.
        this.joystickX = 0;
        this.joystickY = 0;
        // Starts the push loop, which keeps going because onStartCommand has already set
        // serviceState to Start.
        pushLocation();
    }

    /**
     * Unlike pause, this also ends the service, after which the system calls onDestroy.
     */
    public void stop() {
        handler.removeMessages(0);
        removeTestProviders();
        stopSelf();
    }

    public void removeTestProviders() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            try {
                // Only providers reported as enabled are removed; an error on one provider does
                // not stop the others.
                if (locationManager.isProviderEnabled(PROVIDERS[i])) {
                    locationManager.removeTestProvider(PROVIDERS[i]);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Every message triggers one push. pushLocation queues the next with what 0, which is the
     * value that pause, start and stop remove.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pushLocation();
            super.handleMessage(msg);
        }
    };

    public void pushLocation() {
        speed = Settings2.getSpeed(context);
        // The Location is filled before the step below, so each push sends the previous position
        // and bearing; a moved position goes out on the next tick.
        Location mockLocation = new Location("");
        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        mockLocation.setLatitude(latitude);
        mockLocation.setLongitude(longitude);
        mockLocation.setAccuracy(1.0f);
        mockLocation.setAltitude(0);
        mockLocation.setBearing(bearing);
        mockLocation.setTime(System.currentTimeMillis());

        lastLatitude = latitude;
        lastLongitude = longitude;
        // Example step: joystickY 1 and speed 2 add 0.00000008 × 1 × 2 = 1.6e-7 degrees of
        // latitude per tick, or 1.6e-6 degrees per second at ten ticks.
        if (moving) {
            // Step the position along the joystick direction, scaled by the configured speed.
            latitude = lastLatitude + (0.00000008d * joystickY * speed);
            longitude = lastLongitude + (0.00000008d * joystickX * speed);
            // atan2(x, y) measures clockwise from north: (0, 1) gives 0, (1, 0) gives 90 and (-1,
            // 0) gives -90 degrees.
            bearing = (float) (Math.toDegrees(Math.atan2(joystickX, joystickY)));
        }
        // The next push is queued before sending, so a failed send does not end the loop; the loop
        // ends only when no new message is queued because the state is no longer Start.
        if (serviceState == ServiceState.Start) {
            handler.sendEmptyMessageDelayed(0, 100);
        }
        // The same Location object is relabelled for each provider before it is sent.
        for (int i = 0; i < PROVIDERS.length; i++) {
            mockLocation.setProvider(PROVIDERS[i]);
            try {
                if (locationManager.isProviderEnabled(PROVIDERS[i])) {
                    locationManager.setTestProviderLocation(PROVIDERS[i], mockLocation);
                }
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        int LAYOUT_FLAG;
        // Above API 25 overlay windows need TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Initial placement is the top-right corner, kept until a saved position is applied
        // further down.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        overlayView = ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_view, null);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, FakeGPS.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the notification body opens FakeGPS in a new or reset task.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        LatLng latlng = Settings2.getSelectedLocation(context);

        NotificationCompat.Builder builder = null;
        // From API 26 a notification needs a channel, so the channel is created before the builder
        // that names its id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("one-channel", "Fak Gps", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Fak Gps!");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300});
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, "one-channel");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setOngoing(true);
        // Coordinates are rounded to six decimals by formatting and parsing back, which also drops
        // trailing zeros, so 48.100000 shows as 48.1. Locale.US keeps a dot as the decimal
        // separator for parseDouble.
        builder.setSmallIcon(R.drawable.ic_menu)
                .setContentTitle("Fake GPS")
                .setContentText("Start GPS " + Double.parseDouble(String.format(Locale.US, "%.6f", latlng.latitude)) + ", " + Double.parseDouble(String.format(Locale.US, "%.6f", latlng.longitude)))
                .setContentIntent(pendingIntent);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.gps_notification);
        notificationView.setTextViewText(R.id.notificationTitle, "Fake GPS");
        notificationView.setTextViewText(R.id.notificationText, "Start GPS " + Double.parseDouble(String.format(Locale.US, "%.6f", latlng.latitude)) + ", " + Double.parseDouble(String.format(Locale.US, "%.6f", latlng.longitude)));

        intent = new Intent("GpsStop").setPackage(context.getPackageName());
        // The stop button sends a "GpsStop" broadcast, to this app only, from the custom
        // notification layout.
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.notificationStopGps, pendingStopIntent);
        // Registered here and unregistered in onDestroy, so the stop button works for the life of
        // the service.
        registerReceiver(stopReceiver, new IntentFilter("GpsStop"));

        builder.setContent(notificationView);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        Notification notification = builder.build();

        // Notification id 99 is used for both startForeground and notify; onDestroy cancels that
        // same id.
        startForeground(99, notification);
        notificationManager.notify(99, notification);

        statusBarHeight = getStatusBarHeight();
        if (null != overlayView) {
            joystick = overlayView.findViewById(R.id.joystickView);
            joystick.setOnJoystickMovedListener(new JoystickListener() {
                @Override
                public void onPress() {
                    joystickX = 0;
                    joystickY = 0;
                    moving = false;
                }

                @Override
                public void onMove(float x, float y) {
                    joystickX = x;
                    // y is negated before it is stored; pushLocation adds joystickY to latitude.
                    joystickY = -y;
                }

                @Override
                public void onRelease() {
                    joystickX = 0;
                    joystickY = 0;
                    moving = false;
                }
            });
            // The start callback clears moving and the stop callback sets it, so pushLocation
            // advances only after stop has been called.
            joystick.setOnJoystickClickedListener(new LifecycleListener() {
                @Override
                public void start() {
                    moving = false;
                }

                @Override
                public void stop() {
                    moving = true;
                }
            });

            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Example: a touch down at (20, 30) inside the view, a raw move to (300,
                        // 500) and a 60-pixel status bar give overlayX 280 and overlayY 410.
                        overlayX = (int) (event.getRawX() - touchDownX);
                        overlayY = (int) (event.getRawY() - touchDownY) - statusBarHeight;
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                overlayX,
                                overlayY,
                                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT
                        );

                        // Gravity switches to top-left so that overlayX and overlayY are measured
                        // from the left and top edges.
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        windowManager.updateViewLayout(overlayView, params);

                        // Move events are consumed; down and up events return false.
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        Settings2.setLastX(context, overlayX);
                        Settings2.setLastY(context, overlayY);
                    }
                    return false;
                }
            });
            int lastX = Settings2.getLastX(context);
            int lastY = Settings2.getLastY(context);
            // A saved position is reapplied only when both coordinates are positive, so a saved 0
            // on either axis keeps the default top-right placement.
            if (lastX > 0 && lastY > 0) {
                WindowManager.LayoutParams newParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        lastX,
                        lastY,
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                );
                newParams.gravity = Gravity.TOP | Gravity.LEFT;
                windowManager.updateViewLayout(overlayView, newParams);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Reuses stop to clear the queued push and the test providers before the overlay and
        // notification are torn down.
        stop();
        unregisterReceiver(stopReceiver);
        if (null != overlayView) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.removeView(overlayView);
            // Set to null after removal so that a later start skips the visibility change.
            overlayView = null;
        }
        stopForeground(true);
        notificationManager.cancel(99);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras the default Service return is used. Extras without SERVICE_STATE, or
        // holding a value of another type, return START_STICKY and leave serviceState unchanged.
        if (intent != null && intent.getExtras() != null) {
            Object serviceStateObj = intent.getExtras().get("SERVICE_STATE");
            if (serviceStateObj == null) {
                return START_STICKY;
            }
            if (serviceStateObj instanceof ServiceState) {
                // serviceState is stored before dispatching because pushLocation reads it to
                // decide whether to queue the next push.
                serviceState = (ServiceState) serviceStateObj;
                if (serviceState == ServiceState.Start) {
                    start();
                } else if (serviceState == ServiceState.Pause) {
                    pause();
                } else if (serviceState == ServiceState.Stop) {
                    stop();
                }
                return super.onStartCommand(intent, flags, startId);
            }
            return START_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder {

    }
}
