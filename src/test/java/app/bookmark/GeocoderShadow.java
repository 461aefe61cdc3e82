/*
 * Stands in for Android's Geocoder under Robolectric. Every reverse lookup answers with one fixed
 * street at the asked point. Name lookups answer through the listener from the static places map,
 * and log each name and whether any lookup ran on the main looper. The static fields outlive a
 * test, so MapFragmentTest clears them before each one.
 */
package app.bookmark;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's geocoder for the tests: places found by name, and one street for every point.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    public static final List<String> asked = new ArrayList<>();
    public static boolean askedOnMainThread;
    public static final Map<String, List<Address>> places = new HashMap<>();
    public static final String STREET = "1 Harbour Street";

    public static Address address(String line, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        return Collections.singletonList(address(STREET, lat, lng));
    }

    @Implementation
    protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLng,
                                       double upperRightLat, double upperRightLng, Geocoder.GeocodeListener listener) {
        asked.add(name);
        // Or-assigned, so a single main-thread call keeps it true for the rest of the test.
        askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
        List<Address> found = places.containsKey(name) ? places.get(name) : new ArrayList<Address>();
        // Clamped to max: with two stored addresses and max 1, only the first is passed on, and an
        // unknown name yields an empty list.
        listener.onGeocode(found.subList(0, Math.min(max, found.size())));
    }
}
