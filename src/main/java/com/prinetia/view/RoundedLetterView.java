/*
 * Draws a filled circle, centred in the view, in a colour held by its own paint instead of a
 * background.
 */
package com.prinetia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled with the colour last given to setBackgroundColor.
 */
public class RoundedLetterView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour goes only to the paint and super is not called, so no rectangular background
        // is drawn behind the circle.
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses half the shorter side, so a 40 by 30 view gets a circle of radius 15 centred at
        // (20, 15).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
