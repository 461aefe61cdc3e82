// Stand-in for the Google Maps SDK (not served here): written from this app's calls only.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. Changes call the map back, so its view redraws; showInfoWindow makes this
 * marker's info window the one the map shows.
 */
public final class Marker {
    /** The map that holds the marker. */
    public interface Owner {
        void changed();

        void show(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private String title;
    private String snippet;

    public Marker(MarkerOptions options, Owner owner) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.changed();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        owner.changed();
    }

    public void showInfoWindow() {
        owner.show(this);
    }
}
