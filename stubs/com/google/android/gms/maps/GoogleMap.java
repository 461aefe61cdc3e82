// Stand-in for the Google Maps SDK (not served here): written from this app's calls only.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers and camera in memory; the MapView that owns the map draws them and turns taps into the
 * listeners' calls.
 */
public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    Marker shownInfoWindow;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    OnMapClickListener mapClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void changed() {
            view.invalidate();
        }

        @Override
        public void show(Marker marker) {
            shownInfoWindow = marker;
            view.invalidate();
        }
    };

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        shownInfoWindow = null;
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        view.invalidate();
    }

    /** Moves at once: there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Only stores the flag; the real map would also show a my-location dot and button, and this
     * stub draws neither.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
