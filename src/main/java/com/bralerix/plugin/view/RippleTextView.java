/*
 * A TextView that draws a fading white circle over its text. startRipple stores the centre and
 * runs a 600 ms animator whose updates only invalidate the view. onDraw reads the animator's
 * current fraction to size the circle and set its transparency. A finished animator is kept, so
 * its last frame draws with alpha 0.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can play a ripple: a translucent circle growing from a point and fading,
 * drawn over the text.
 */

public class RippleTextView extends TextView {

    /**
     * Starting alpha of the ripple, scaled down to zero as the animation runs.
     */
    private static final int RIPPLE_ALPHA = 0x80;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private int rippleX;
    private int rippleY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is opaque white. onDraw overwrites the alpha on every frame.
        ripplePaint.setColor(0xFFFFFFFF);
    }

    /**
     * Starts a ripple at (x, y) in this view's own coordinates, replacing any running one.
     */
    public void startRipple(int x, int y) {
        // Cancelling the previous animator first means only one ripple is ever drawn.
        stopRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        // Each update only invalidates the view. The radius and alpha are computed in onDraw from
        // the animator's fraction.
        rippleAnimator.addUpdateListener(animation -> invalidate());
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // Invalidating even when no animator ran makes sure any ripple already drawn is erased.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleAnimator != null) {
            // Example: at fraction 0.5, alpha is 128 × 0.5 = 64 and the radius is half the larger
            // side. At 1 the circle fills the view with alpha 0, so it is invisible.
            float fraction = rippleAnimator.getAnimatedFraction();
            ripplePaint.setAlpha((int) (RIPPLE_ALPHA * (1 - fraction)));
            // The circle is drawn after super.onDraw, so it lies over the text.
            canvas.drawCircle(rippleX, rippleY, fraction * Math.max(getWidth(), getHeight()), ripplePaint);
        }
    }
}
