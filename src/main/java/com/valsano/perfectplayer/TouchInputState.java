package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchInputState {

    private static boolean pressed;
    private static long firstTime;
    private static float firstX = -1f, firstY = -1f;
    private static long secondTime;
    private static float secondX = -1f, secondY = -1f;
    private static float thirdX = -1f, thirdY = -1f;
    private static float fourthX = -1f, fourthY = -1f;
    private static float fifthX = -1f, sixthX = -1f;
    private static float size, pressure;
    private static float zoom;
    private static int pointerCount;
    private static boolean enabled = true;
    private static boolean dragging;
    private static RectF deadZone = new RectF();
    private static boolean deadZoneActive;

    public static void clearDeadZone() { deadZoneActive = false; }

    public static void setFifthX(float fifthX) {
        if (isOutsideDeadZone(true)) TouchInputState.fifthX = fifthX;
    }

    public static void setFirstPoint(float x, float y) {
        if (enabled) {
            firstX = x;
            firstY = y;
            if (x >= 0 && y >= 0) firstTime = System.currentTimeMillis();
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
        setSecondPoint(-1f, -1f);
        setThirdPoint(-1f, -1f);
        setFourthPoint(-1f, -1f);
        setFifthX(-1f);
        setPressure(0f);
        setSixthX(-1f);
        setSize(0f);
        deadZoneActive = zoneActive;
    }

    public static void setPressure(float pressure) {
        if (isOutsideDeadZone(true)) TouchInputState.pressure = pressure;
    }

    public static void setSecondPoint(float x, float y) {
        if (enabled) {
            secondX = x;
            secondY = y;
            if (x >= 0 && y >= 0) secondTime = System.currentTimeMillis();
        }
    }

    public static void setPressed(boolean pressed) {
        TouchInputState.pressed = pressed;
    }

    public static void setSixthX(float sixthX) {
        if (isOutsideDeadZone(true)) TouchInputState.sixthX = sixthX;
    }

    public static void setThirdPoint(float x, float y) {
        if (isOutsideDeadZone(true)) {
            thirdX = x;
            thirdY = y;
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

    public static void setSize(float size) {
        if (isOutsideDeadZone(true)) TouchInputState.size = size;
    }

    public static void setFourthPoint(float x, float y) {
        if (isOutsideDeadZone(true)) {
            fourthX = x;
            fourthY = y;
        }
    }

    public static boolean isDragging() {
        return dragging;
    }

    // With an active dead zone, only points that are set and lie outside it count
    private static boolean isOutsideDeadZone(boolean second) {
        if (!enabled || !deadZoneActive) return enabled;
        if (second) {
            return secondX >= 0 && secondY >= 0 && !deadZone.contains(secondX, secondY);
        } else {
            return firstX >= 0 && firstY >= 0 && !deadZone.contains(firstX, firstY);
        }
    }

    public static void setZoom(float zoom) {
        if (enabled) TouchInputState.zoom = zoom;
    }

    public static float getFirstX() {
        return isOutsideDeadZone(false) ? firstX : -1f;
    }

    public static float getFirstY() {
        return isOutsideDeadZone(false) ? firstY : -1f;
    }

    public static long getFirstTime() {
        return firstTime;
    }

    public static float getSecondX() {
        return isOutsideDeadZone(true) ? secondX : -1f;
    }

    public static float getSecondY() {
        return isOutsideDeadZone(true) ? secondY : -1f;
    }

    public static long getSecondTime() {
        return secondTime;
    }

    public static float getThirdX() {
        return isOutsideDeadZone(true) ? thirdX : -1f;
    }

    public static float getThirdY() {
        return isOutsideDeadZone(true) ? thirdY : -1f;
    }

    public static float getFourthX() {
        return isOutsideDeadZone(true) ? fourthX : -1f;
    }

    public static float getFifthX() {
        return isOutsideDeadZone(true) ? fifthX : -1f;
    }

    public static float getPressure() {
        return isOutsideDeadZone(true) ? pressure : 0f;
    }

    public static float getFourthY() {
        return isOutsideDeadZone(true) ? fourthY : -1f;
    }

    public static float getSixthX() {
        return isOutsideDeadZone(true) ? sixthX : -1f;
    }

    public static float getSize() {
        return isOutsideDeadZone(true) ? size : 0f;
    }

    public static float getZoom() {
        return enabled ? zoom : 0f;
    }
}
