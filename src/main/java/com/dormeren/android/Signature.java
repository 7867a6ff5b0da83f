/*
 * Holds a signature's strokes and converts them to and from the text form given in the class
 * comment. Each bounding-box getter scans every point again.
 */
package com.dormeren.android;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawn signature: its strokes, in the order they were drawn. Its serialized form is plain
 * text, strokes separated by ';' and points by ' ', each point "x,y", e.g. "1.0,2.0 3.0,4.0;5.0,6.0".
 * AgreementSigning keeps that text and posts it to the PDF service as a signature field.
 */
public class Signature {

    private final List<FreeformPath> paths = new ArrayList<FreeformPath>();

    public List<FreeformPath> getPaths() {
        return paths;
    }

    /**
     * Splits on ';' into strokes and skips blank ones, then splits each stroke on single spaces
     * into points. A point without a comma, or with a coordinate that is not a number, throws, so
     * the text must be laid out exactly as serializeSignature writes it.
     */
    public static Signature deserializeSignature(String serialized) {
        Signature signature = new Signature();
        for (String stroke : serialized.split(";")) {
            if (stroke.trim().isEmpty()) {
                continue;
            }
            FreeformPath path = new FreeformPath();
            for (String point : stroke.trim().split(" ")) {
                String[] xy = point.split(",");
                path.getPoints().add(new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
            }
            signature.paths.add(path);
        }
        return signature;
    }

    public String serializeSignature() {
        StringBuilder sb = new StringBuilder();
        for (FreeformPath path : paths) {
            // A ';' goes before every stroke except the first one that added text. Points are
            // joined by one space, and each coordinate is printed by Double.toString, as in 1.0.
            if (sb.length() > 0) {
                sb.append(';');
            }
            String separator = "";
            for (Point point : path.getPoints()) {
                sb.append(separator).append(point.getX()).append(',').append(point.getY());
                separator = " ";
            }
        }
        return sb.toString();
    }

    public Point getMinPoint() {
        double[] bounds = bounds();
        return new Point(bounds[0], bounds[1]);
    }

    public double getWidth() {
        double[] bounds = bounds();
        return bounds[2] - bounds[0];
    }

    public double getHeight() {
        double[] bounds = bounds();
        return bounds[3] - bounds[1];
    }

    /** The bounding box of every point of every stroke: min x, min y, max x, max y. */
    private double[] bounds() {
        // Min starts at MAX_VALUE and max at -MAX_VALUE, so the first point sets all four. With no
        // points they stay that way, and width and height come out as negative infinity. For
        // "1.0,2.0 3.0,4.0;5.0,6.0" the box runs from 1,2 to 5,6: min point (1, 2), width 4 and
        // height 4.
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (FreeformPath path : paths) {
            for (Point point : path.getPoints()) {
                bounds[0] = Math.min(bounds[0], point.getX());
                bounds[1] = Math.min(bounds[1], point.getY());
                bounds[2] = Math.max(bounds[2], point.getX());
                bounds[3] = Math.max(bounds[3], point.getY());
            }
        }
        return bounds;
    }
}
