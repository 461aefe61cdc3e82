/*
 * Reads and writes the app's settings in the private "settings" preferences file, and each getter
 * falls back to a default while its key is missing. A position is split into two long keys, key +
 * "_lat" and key + "_lng", so that a double comes back exactly as it was written. "selected" and
 * "last" name the two stored positions.
 */
package app.bookmark;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's settings in SharedPreferences. Positions are stored as the bits of their doubles.
 */
public class Settings2 {

    private static SharedPreferences prefs(Context context) {
        // Looked up by name on every call, so every method works on the same file from any Context
        // of the app.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static LatLng getLatLng(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        // A missing key gives 0 bits, which decode to 0.0, so a position never saved reads as (0,
        // 0).
        return new LatLng(Double.longBitsToDouble(prefs.getLong(key + "_lat", 0)),
                Double.longBitsToDouble(prefs.getLong(key + "_lng", 0)));
    }

    private static void setLatLng(Context context, String key, LatLng position) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate get already sees the new position.
        prefs(context).edit()
                .putLong(key + "_lat", Double.doubleToLongBits(position.latitude))
                .putLong(key + "_lng", Double.doubleToLongBits(position.longitude))
                .apply();
    }

    public static LatLng getSelectedLocation(Context context) {
        return getLatLng(context, "selected");
    }

    public static void setSelectedLocation(Context context, LatLng position) {
        setLatLng(context, "selected", position);
    }

    public static LatLng getLastLocation(Context context) {
        return getLatLng(context, "last");
    }

    public static void setLastLocation(Context context, LatLng position) {
        setLatLng(context, "last", position);
    }

    /**
     * 0 until a zoom is saved.
     */
    public static float getZoom(Context context) {
        // Unlike the positions, the zoom is a plain float key.
        return prefs(context).getFloat("zoom", 0);
    }

    public static void setZoom(Context context, float zoom) {
        prefs(context).edit().putFloat("zoom", zoom).apply();
    }

    public static int getLastX(Context context) {
        // 0 until setLastX has been called; getLastY below behaves the same way.
        return prefs(context).getInt("last_x", 0);
    }

    public static void setLastX(Context context, int x) {
        prefs(context).edit().putInt("last_x", x).apply();
    }

    public static int getLastY(Context context) {
        return prefs(context).getInt("last_y", 0);
    }

    public static void setLastY(Context context, int y) {
        prefs(context).edit().putInt("last_y", y).apply();
    }

    /**
     * The joystick's speed, 2 until set: the service's own starting value.
     */
    public static float getSpeed(Context context) {
        // No setter appears here, so this default holds unless something else writes the "speed"
        // key.
        return prefs(context).getFloat("speed", 2);
    }

    public static boolean isJoystickEnabled(Context context) {
        // The joystick counts as on until it is switched off once.
        return prefs(context).getBoolean("joystick", true);
    }

    public static void setJoystickEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("joystick", enabled).apply();
    }
}
