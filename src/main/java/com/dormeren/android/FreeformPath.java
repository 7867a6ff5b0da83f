/*
 * Holds one stroke's points in drawing order; the list itself is returned, so callers add to it
 * directly.
 */
package com.dormeren.android;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke of a signature: the points from the finger touching down to lifting.
 */
public class FreeformPath {

    private final List<Point> points = new ArrayList<Point>();

    public List<Point> getPoints() {
        return points;
    }
}
