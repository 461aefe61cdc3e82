package com.galdarix.fakegps;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's test location providers, for the tests: a test provider is a provider of
 * Robolectric's location manager, and what is set on it is its location.
 */
@Implements(LocationManager.class)
public class TestProvidersShadow extends ShadowLocationManager {

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
                                   boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
                                   boolean supportsSpeed, boolean supportsBearing, int powerUsage, int accuracy) {
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(provider);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, new Location(location));
    }
}
