/*
 * Checks that a serialized signature reads back into its strokes and bounding box, and that it
 * serializes to the same string.
 */
package com.dormeren.android;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SignatureTest {

    @Test
    public void serializedStrokesReadBackWithTheirBoundingBox() {
        Signature signature = Signature.deserializeSignature("10.0,40.0 30.5,20.0;5.0,60.0 25.0,50.0");

        assertEquals(2, signature.getPaths().size());
        assertEquals(30.5, signature.getPaths().get(0).getPoints().get(1).getX(), 0);
        // Across both strokes x runs from 5.0 to 30.5 and y from 20.0 to 60.0. So the minimum
        // point is (5.0, 20.0), the width is 25.5 and the height is 40.0.
        assertEquals(5.0, signature.getMinPoint().getX(), 0);
        assertEquals(20.0, signature.getMinPoint().getY(), 0);
        assertEquals(25.5, signature.getWidth(), 0);
        assertEquals(40.0, signature.getHeight(), 0);
        assertEquals("10.0,40.0 30.5,20.0;5.0,60.0 25.0,50.0", signature.serializeSignature());
        // An empty string yields no strokes.
        assertEquals(0, Signature.deserializeSignature("").getPaths().size());
    }
}
