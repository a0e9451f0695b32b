/*
 * The bitmap is always drawn through one Matrix that touch events edit in place, so each move
 * builds on the earlier ones and nothing resets it. onTouchEvent keeps the last centre and span of
 * the fingers. Each move becomes a translation by the change in centre and, with two fingers, a
 * scale about the new centre.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a picture that the user drags with one finger and scales with two.
 */
public class SandboxView extends View {

    private final Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    private float lastX, lastY, lastSpan;

    public SandboxView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, matrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int last = event.getPointerCount() - 1;
        // With one finger, indices 0 and last are the same, so the centre is that finger and the
        // span is 0.
        final float x = (event.getX(0) + event.getX(last)) / 2;
        final float y = (event.getY(0) + event.getY(last)) / 2;
        final float span = (float) Math.hypot(event.getX(0) - event.getX(last), event.getY(0) - event.getY(last));
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(x - lastX, y - lastY);
            if (last > 0 && lastSpan > 0) {
                // For example, fingers 100 px apart that move to 150 px apart scale the picture by
                // 1.5 around their midpoint.
                matrix.postScale(span / lastSpan, span / lastSpan, x, y);
            }
            invalidate();
        }
        // A finger going down or up changes the centre and the span, so they are taken anew.
        final boolean lifted = action == MotionEvent.ACTION_POINTER_UP;
        // When pointer 0 lifts, pointer 1 remains, and the reverse. Setting lastSpan to 0 stops
        // the next move from scaling against the old span.
        lastX = lifted ? event.getX(event.getActionIndex() == 0 ? 1 : 0) : x;
        lastY = lifted ? event.getY(event.getActionIndex() == 0 ? 1 : 0) : y;
        lastSpan = lifted ? 0 : span;
        return true;
    }
}
