// Stand-in for the Google Maps SDK (not served here): written from this app's calls only.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A plain map: no tiles, a flat projection around the camera target (256 pixels for 360 degrees
 * at zoom 0), each marker a dot, the shown info window a box with its title and snippet. A tap on
 * that box is an info-window click, any other tap a map click at the point under the finger.
 */
public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * density);
    }

    /**
     * The lifecycle calls are empty here, while the real MapView relies on these calls being
     * forwarded to run its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.camera.zoom) / 360;
    }

    private PointF toScreen(LatLng position) {
        LatLng target = map.camera.target;
        return new PointF(
                (float) (getWidth() / 2f + (position.longitude - target.longitude) * pixelsPerDegree()),
                (float) (getHeight() / 2f - (position.latitude - target.latitude) * pixelsPerDegree()));
    }

    private LatLng toLatLng(float x, float y) {
        LatLng target = map.camera.target;
        return new LatLng(target.latitude - (y - getHeight() / 2f) / pixelsPerDegree(),
                target.longitude + (x - getWidth() / 2f) / pixelsPerDegree());
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** The shown info window's box, above its marker, or null. */
    private RectF infoWindow() {
        Marker marker = map.shownInfoWindow;
        if (marker == null) {
            return null;
        }
        PointF p = toScreen(marker.getPosition());
        float pad = 6 * density;
        float width = Math.max(paint.measureText(text(marker.getTitle())), paint.measureText(text(marker.getSnippet()))) + 2 * pad;
        float bottom = p.y - 12 * density;
        return new RectF(p.x - width / 2, bottom - 2 * paint.getTextSize() - 3 * pad, p.x + width / 2, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE3, 0xEE, 0xD9));
        paint.setColor(Color.RED);
        for (Marker marker : map.markers) {
            PointF p = toScreen(marker.getPosition());
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
        }
        RectF box = infoWindow();
        if (box != null) {
            Marker marker = map.shownInfoWindow;
            float pad = 6 * density;
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(text(marker.getTitle()), box.left + pad, box.top + pad + paint.getTextSize(), paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(text(marker.getSnippet()), box.left + pad, box.bottom - 2 * pad, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is handled, and dragging neither pans nor zooms, unlike the real
        // map's gestures. A tap on a marker dot is a map click here, while the real map by default
        // shows that marker's info window.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            RectF box = infoWindow();
            if (box != null && box.contains(event.getX(), event.getY())) {
                if (map.infoWindowClickListener != null) {
                    map.infoWindowClickListener.onInfoWindowClick(map.shownInfoWindow);
                }
            } else if (map.mapClickListener != null) {
                map.mapClickListener.onMapClick(toLatLng(event.getX(), event.getY()));
            }
        }
        return true;
    }
}
