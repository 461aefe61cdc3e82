/*
 * Draws itself from handleX and handleY, which onTouchEvent updates before each invalidate. The
 * base radius is recomputed from the current size on every draw and touch, so a resize needs no
 * extra state. Each listener is optional, and its calls are skipped while it is unset.
 */
package com.galdarix.fakegps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.bookmark.JoystickListener;
import app.bookmark.LifecycleListener;

/**
 * A base circle and a handle that follows the finger within it. A touch calls onPress and start;
 * the first move off the centre turns the click into a drag and calls stop; every move reports the
 * handle's offset over the base radius; lifting the finger centres the handle and calls onRelease.
 */
public class JoystickView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private JoystickListener moveListener;
    private LifecycleListener clickListener;
    /**
     * Set by the first move off the centre, so stop() runs once per touch; cleared on each
     * ACTION_DOWN.
     */
    private boolean dragging = false;
    /**
     * The handle's offset from the view's centre, in pixels, never longer than the base radius.
     */
    private float handleX = 0;
    private float handleY = 0;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnJoystickMovedListener(JoystickListener listener) {
        moveListener = listener;
    }

    public void setOnJoystickClickedListener(LifecycleListener listener) {
        clickListener = listener;
    }

    private float baseRadius() {
        // Half the shorter side: a 200 by 300 view gives 100.
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = baseRadius();
        // Alpha 0x99 is 153 of 255, about 60% opaque white.
        paint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(getResources().getColor(R.color.primary));
        // The handle is a third of the base radius and sits at the centre plus the current offset.
        canvas.drawCircle(getWidth() / 2f + handleX, getHeight() / 2f + handleY, radius / 3, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN does not move the handle; only later moves place it.
                dragging = false;
                if (moveListener != null) moveListener.onPress();
                if (clickListener != null) clickListener.start();
                break;
            case MotionEvent.ACTION_MOVE:
                float radius = baseRadius();
                handleX = event.getX() - getWidth() / 2f;
                handleY = event.getY() - getHeight() / 2f;
                float distance = (float) Math.hypot(handleX, handleY);
                // The offset is scaled back onto the rim. With radius 100, a finger 160 px right
                // of centre gives (100, 0) and onMove(1, 0).
                if (distance > radius) {
                    handleX = handleX * radius / distance;
                    handleY = handleY * radius / distance;
                }
                // Uses the unclamped distance; a move landing exactly on the centre keeps the
                // touch a click.
                if (!dragging && distance > 0) {
                    dragging = true;
                    if (clickListener != null) clickListener.stop();
                }
                // The radius check avoids dividing by zero before the view has a size.
                if (moveListener != null && radius > 0) moveListener.onMove(handleX / radius, handleY / radius);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleX = 0;
                handleY = 0;
                // clickListener gets no call on release; stop() only comes from the first drag.
                if (moveListener != null) moveListener.onRelease();
                break;
        }
        invalidate();
        // Consuming every event, ACTION_DOWN included, keeps the later moves of the gesture coming
        // to this view.
        return true;
    }
}
