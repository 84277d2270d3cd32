/*
 * Holds one touch gesture's points, timings and measurements in static fields shared by every
 * caller. Two gates filter them: when disabled, setters drop writes and most getters return -1 or
 * 0, and while a dead-zone rectangle is active, most values are stored and read only if the
 * gesture's down point is set and lies outside the rectangle. Start values are checked against the
 * start point instead. So in a dead zone, setDownPoint must come before the other setters of a
 * gesture for their values to count.
 */
package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchInputState {

    private static boolean pressed;
    private static long startTime;
    /**
     * -1 marks an unset coordinate; the gate checks treat any negative value as unset.
     */
    private static float startX = -1f, startY = -1f;
    private static long downTime;
    private static float downX = -1f, downY = -1f;
    private static float upX = -1f, upY = -1f;
    private static float moveX = -1f, moveY = -1f;
    private static float fifthX = -1f, sixthX = -1f;
    private static float dragDistance, pressure;
    private static float zoom;
    private static int pointerCount;
    private static boolean enabled = true;
    private static boolean dragging;
    /**
     * The rectangle object is reused; clearDeadZone only lowers the flag and keeps the last
     * bounds.
     */
    private static RectF deadZone = new RectF();
    private static boolean deadZoneActive;

    public static void clearDeadZone() { deadZoneActive = false; }

    public static void setFifthX(float fifthX) {
        if (isOutsideDeadZone(true)) TouchInputState.fifthX = fifthX;
    }

    public static void setStartPoint(float x, float y) {
        // Gated only by enabled; passing (-1, -1) clears the point without touching startTime.
        if (enabled) {
            startX = x;
            startY = y;
            if (x >= 0 && y >= 0) startTime = System.currentTimeMillis();
        }
    }

    public static void setDeadZone(float left, float top, float right, float bottom) {
        deadZone.set(left, top, right, bottom);
        deadZoneActive = true;
    }

    public static void setPointerCount(int pointerCount) {
        TouchInputState.pointerCount = pointerCount;
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public static void reset() {
        // The dead zone's gate is lifted while the points are cleared, else they would stay
        boolean zoneActive = deadZoneActive;
        deadZoneActive = false;
        setDownPoint(-1f, -1f);
        setUpPoint(-1f, -1f);
        setMovePoint(-1f, -1f);
        setFifthX(-1f);
        setPressure(0f);
        setSixthX(-1f);
        setDragDistance(0f);
        deadZoneActive = zoneActive;
    }

    public static void setPressure(float pressure) {
        if (isOutsideDeadZone(true)) TouchInputState.pressure = pressure;
    }

    /**
     * Not gated by the dead zone, since this point is what decides whether later values of the
     * gesture count.
     */
    public static void setDownPoint(float x, float y) {
        if (enabled) {
            downX = x;
            downY = y;
            if (x >= 0 && y >= 0) downTime = System.currentTimeMillis();
        }
    }

    public static void setPressed(boolean pressed) {
        TouchInputState.pressed = pressed;
    }

    public static void setSixthX(float sixthX) {
        if (isOutsideDeadZone(true)) TouchInputState.sixthX = sixthX;
    }

    public static void setUpPoint(float x, float y) {
        if (isOutsideDeadZone(true)) {
            upX = x;
            upY = y;
        }
    }

    public static void setDragging(boolean dragging) {
        TouchInputState.dragging = dragging;
    }

    public static boolean isPressed() {
        return pressed;
    }

    public static int getPointerCount() {
        return pointerCount;
    }

    public static void setDragDistance(float dragDistance) {
        if (isOutsideDeadZone(true)) TouchInputState.dragDistance = dragDistance;
    }

    public static void setMovePoint(float x, float y) {
        if (isOutsideDeadZone(true)) {
            moveX = x;
            moveY = y;
        }
    }

    public static boolean isDragging() {
        return dragging;
    }

    // With an active dead zone, only points that are set and lie outside it count
    private static boolean isOutsideDeadZone(boolean down) {
        // Disabled gives false and no zone gives true; with zone (0,0,100,100), a down point at
        // (50,50) is inside, so getDownX returns -1 and setMovePoint is dropped, while one at
        // (150,50) passes.
        if (!enabled || !deadZoneActive) return enabled;
        if (down) {
            return downX >= 0 && downY >= 0 && !deadZone.contains(downX, downY);
        } else {
            return startX >= 0 && startY >= 0 && !deadZone.contains(startX, startY);
        }
    }

    public static void setZoom(float zoom) {
        if (enabled) TouchInputState.zoom = zoom;
    }

    public static float getStartX() {
        // Checked against the start point, not the down point.
        return isOutsideDeadZone(false) ? startX : -1f;
    }

    public static float getStartY() {
        return isOutsideDeadZone(false) ? startY : -1f;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static float getDownX() {
        return isOutsideDeadZone(true) ? downX : -1f;
    }

    public static float getDownY() {
        return isOutsideDeadZone(true) ? downY : -1f;
    }

    public static long getDownTime() {
        return downTime;
    }

    public static float getUpX() {
        return isOutsideDeadZone(true) ? upX : -1f;
    }

    public static float getUpY() {
        return isOutsideDeadZone(true) ? upY : -1f;
    }

    public static float getMoveX() {
        return isOutsideDeadZone(true) ? moveX : -1f;
    }

    public static float getFifthX() {
        return isOutsideDeadZone(true) ? fifthX : -1f;
    }

    public static float getPressure() {
        // Pressure and drag distance fall back to 0 rather than -1.
        return isOutsideDeadZone(true) ? pressure : 0f;
    }

    public static float getMoveY() {
        return isOutsideDeadZone(true) ? moveY : -1f;
    }

    public static float getSixthX() {
        return isOutsideDeadZone(true) ? sixthX : -1f;
    }

    public static float getDragDistance() {
        return isOutsideDeadZone(true) ? dragDistance : 0f;
    }

    public static float getZoom() {
        // Zoom ignores the dead zone and depends only on enabled.
        return enabled ? zoom : 0f;
    }
}
