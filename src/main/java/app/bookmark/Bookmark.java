package app.bookmark;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved point. lat and lng are kept as the text the user typed or Double.toString gave.
 */
public class Bookmark {
    public long id;
    public String title;
    public String lat;
    public String lng;
    public String snippet;
    public int rank;

    public LatLng getPosition() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
