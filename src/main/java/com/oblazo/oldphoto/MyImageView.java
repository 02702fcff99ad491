/*
 * Shows one bitmap through drawMatrix, which maps bitmap pixels to view pixels. fitInCentered
 * resets the matrix so the bitmap fills 90% of the view along its tighter axis, centered; dragging
 * pans, pinching zooms about the fingers within a scale of 0.1 to 16, and a double tap fits again.
 * Gestures edit drawMatrix and call invalidate so onDraw repaints.
 */
package com.oblazo.oldphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class MyImageView extends View {

    Bitmap bitmap;
    Matrix drawMatrix;
    int viewWidth=0, viewHeight;
    ScaleGestureDetector scaleGesture;
    float lastFocusX, lastFocusY;
    GestureDetector gestures;

    public MyImageView(Context context) {
        super(context);
        drawMatrix = new Matrix();
        scaleGesture = new ScaleGestureDetector(context, new ScaleListener());
        gestures = new GestureDetector(context, new GestureListener());
    }

    /**
     * A bitmap must be set before the view first gets a size, since fitInCentered reads its
     * dimensions.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        if (w > 0) viewWidth = w;
        if (h > 0) viewHeight = h;
        fitInCentered();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, drawMatrix, paint);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitInCentered();
    }

    /**
     * A 2000x1000 bitmap in a 1000x1000 view gives ratios 0.5 and 1, ratio 0.45, a 900x450 image
     * and offsets 50 and 275.
     */
    public void fitInCentered() {
        if (viewWidth == 0) return;

        drawMatrix = new Matrix();

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float ww = viewWidth;
        float wh = viewHeight;

        float wRatio = ww/w;
        float hRatio = wh/h;
        float ratio = Math.min(wRatio, hRatio) * 0.9f;

        drawMatrix.postScale(ratio, ratio);
        drawMatrix.postTranslate((ww-w*ratio)/2f, (wh-h*ratio)/2f);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleGesture.onTouchEvent(ev);
        gestures.onTouchEvent(ev);
        return true;
    }

    /**
     * values[0] and values[3] are the x scale and y skew, so this is the length of the transformed
     * x unit vector, equal to the x scale when there is no rotation.
     */
    float getMatrixScale(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);

        // values[2] es translacion en x
        // values[5] es translacion en y

        float sx = values[0];
        float sy = values[3];
        return (float) Math.sqrt(sx*sx + sy*sy);
    }

    public class GestureListener
            implements GestureDetector.OnGestureListener,
            GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean onDown(MotionEvent arg0) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                               float arg3) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent arg0) {
        }

        @Override
        public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
                                float distanceX, float distanceY) {
            // The distances are previous minus current position, so negating them moves the image
            // with the finger.
            drawMatrix.postTranslate(-distanceX, -distanceY);
            invalidate();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent arg0) {
            fitInCentered();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent arg0) {
            return false;
        }
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Scales about the current focus, then shifts by how far the focus moved since the last
         * event, so a two-finger drag also pans: with factor 1 and the focus going from 100 to
         * 110, the point at 100 lands at 110.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix m2 = new Matrix();
            float focusY = detector.getFocusY();
            float focusX = detector.getFocusX();
            m2.postTranslate(-focusX, -focusY);
            m2.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            m2.postTranslate(focusX - lastFocusX + focusX, focusY - lastFocusY + focusY);

            Matrix saveMatrix = new Matrix(drawMatrix);
            drawMatrix.postConcat(m2);
            float scalex = getMatrixScale(drawMatrix);
            // Out of range, the whole step, pan included, is dropped; the last focus still
            // advances so the next step does not jump.
            if (scalex < 0.1f || scalex > 16f) drawMatrix = saveMatrix;

            lastFocusX = focusX;
            lastFocusY = focusY;
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }
}
