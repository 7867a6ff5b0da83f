/*
 * Renders a stored Signature, scaled to fit the view, into an offscreen bitmap that is copied to
 * the screen on each draw. A size change creates that bitmap and its canvas, then init rebuilds
 * the paints, computes the fit scale and replays every path of the signature into the bitmap
 * through the shared mPath. drawSignature does nothing until both a signature and a canvas exist,
 * so a signature set before layout appears only once onSizeChanged runs init again.
 */
package com.dormeren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class SignatureImageView extends View {

    // -----------------------------------------------------------------------------
	// Private variables
    // -----------------------------------------------------------------------------
    private Bitmap  mBitmap;
    private Canvas  mCanvas;
    private Path    mPath;
    private Paint   mBitmapPaint;
    private Paint   mPaint;
    private float   mX, mY;
    private int		mBackgroundColor = Color.WHITE;
    private float   signatureScale = 1;
    private Signature signature;

    // -----------------------------------------------------------------------------
	// Constructors
    // -----------------------------------------------------------------------------

	public SignatureImageView(Context context) {
		super(context);
		init();
	}

	public SignatureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignatureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    // -----------------------------------------------------------------------------
	// Event handlers
    // -----------------------------------------------------------------------------

    public void init() {
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF005CBF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The scale comes from the current view size, which is zero before layout, so init must
        // run again after onSizeChanged; the stroke width follows the same scale.
        signatureScale = calculateScale();
        mPaint.setStrokeWidth(5.0F * signatureScale);

        drawSignature();
    }

    public void setSignature( Signature newSignature ) {
    	// Clearing first erases the old strokes from the bitmap, so the new signature is not drawn
    	// over them.
    	clear();
    	signature = newSignature;
        init();

        invalidate();
    }

    public void drawSignature() {
    	if ( signature == null || mCanvas == null )
    		return;

    	Point minPoint = signature.getMinPoint();
    	float minX = (float)minPoint.getX();
    	float minY = (float)minPoint.getY();

    	List<FreeformPath> paths = signature.getPaths();
        for ( FreeformPath path : paths ) {
        	List<Point> points = path.getPoints();
        	int pointCount = points.size();
        	for ( int i = 0; i < pointCount; i++ ) {
        		Point point = points.get( i );
                // Points are shifted so the signature's minimum point lands at the view origin,
                // then scaled; with min (100,50) and scale 2, point (150,80) becomes (100,60).
                float x = ( (float)point.getX() - minX ) * signatureScale;
                float y = ( (float)point.getY() - minY ) * signatureScale;
        		if ( i == 0 ) {
        			mPath.reset();
            	    mPath.moveTo( x, y );
            	    mX = x;
            	    mY = y;
        		} else {
        			// Each step curves through the previous point toward the midpoint of the last
        			// two points, smoothing the stroke; mX and mY carry the previous scaled point
        			// between iterations.
        			mPath.quadTo( mX, mY, (mX + x)/2, (mY + y)/2 );
        			mX = x;
        			mY = y;
        		}
            }
            // The curves stop at midpoints, so this line carries the stroke on to the final point.
            mPath.lineTo( mX, mY );
            mCanvas.drawPath( mPath, mPaint );
            mPath.reset();
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);

	    // A fresh bitmap discards what was drawn before, and the init call below redraws the
	    // signature at the new scale.
	    mBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
        mCanvas = new Canvas(mBitmap);

        init();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor( mBackgroundColor );
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

	// --------------------------------------------------------------------------------
	// Utility
	// --------------------------------------------------------------------------------
    private float calculateScale() {
    	float result = 1.0F;
        if ( signature != null ) {
	    	float iw = getWidth();
	    	float ih = getHeight();
	    	// With a 400x200 view and an 800x200 signature, sw is 0.5 and sh is 1.0, so 0.5 is
	    	// chosen.
	    	float sw = iw / (float)signature.getWidth();
	    	float sh = ih / (float)signature.getHeight();

	    	// Use the smaller scale, so the whole signature fits the view.
	    	if ( sw > sh )
	    		result = sh;
	    	else
	    		result = sw;
        }
        return result;
    }

	public void clear() {
		// Dropping the signature before recomputing makes calculateScale return 1.
		signature = null;
		signatureScale = calculateScale();
		if ( mBitmap != null )
			mBitmap.eraseColor( mBackgroundColor );
		if ( mCanvas != null )
			mCanvas = new Canvas( mBitmap );
		if ( mPath != null )
			mPath.reset();
		invalidate();
	}

}
