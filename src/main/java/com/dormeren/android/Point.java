/*
 * An immutable x, y pair in the drawing view's coordinates, as MotionEvent reports them, stored as
 * doubles.
 */
package com.dormeren.android;

/**
 * One sampled position of a finger on the signature pad.
 */
public class Point {

    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
