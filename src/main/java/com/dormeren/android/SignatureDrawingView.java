/*
 * Turns touch events into the points of the current stroke of a Signature, and redraws the whole
 * signature after each new point. onDraw rebuilds one Path per stroke every time, and clear swaps
 * in a new Signature.
 */
package com.dormeren.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad's drawing surface: each touch from down to up adds a stroke to the
 * signature, and the strokes show as they are drawn.
 */
public class SignatureDrawingView extends View {

    private final Paint paint = new Paint();
    /**
     * Replaced on clear, so a Signature obtained earlier from getSignature keeps the erased
     * strokes.
     */
    private Signature signature = new Signature();
    /**
     * The stroke that touches add to; it is null before the first touch and after clear.
     */
    private FreeformPath currentPath;

    public SignatureDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(0xFF005CBF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5.0F);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            currentPath = new FreeformPath();
            signature.getPaths().add(currentPath);
            // the touch-down point starts the stroke
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // After clear in the middle of a touch, currentPath is null, and the rest of that
            // touch adds nothing until the next touch-down.
            if (currentPath != null) {
                currentPath.getPoints().add(new Point(event.getX(), event.getY()));
                invalidate();
            }
            // Returning true for ACTION_DOWN is what lets the view receive the touch's later move
            // and up events.
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every frame paints white, then draws each stroke from its first point, joined by
        // straight lines.
        canvas.drawColor(Color.WHITE);
        for (FreeformPath stroke : signature.getPaths()) {
            Path path = new Path();
            for (Point point : stroke.getPoints()) {
                if (path.isEmpty()) {
                    path.moveTo((float) point.getX(), (float) point.getY());
                } else {
                    path.lineTo((float) point.getX(), (float) point.getY());
                }
            }
            canvas.drawPath(path, paint);
        }
    }

    public Signature getSignature() {
        return signature;
    }

    public void clear() {
        signature = new Signature();
        currentPath = null;
        invalidate();
    }
}
