/*
 * Drives an angle from 0 to 360 degrees once a second in an endless linear loop and hands drawing
 * to the builder with that angle. Each animation frame stores the angle and invalidates the
 * drawable, so the view that hosts it redraws. start and stop only start and cancel the animator.
 */
package net.fenvaro.android.xmlparser.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/** A spinner drawable: the builder's shape turning once a second while started. */
public class ZLoadingDrawable extends Drawable implements Animatable {
    private final StarBuilder builder;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public ZLoadingDrawable(StarBuilder builder) {
        this.builder = builder;
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidateSelf();
        });
    }

    @Override
    public void draw(Canvas canvas) {
        builder.draw(canvas, getBounds(), angle);
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height both equal the builder's size, so a wrap_content ImageView becomes a 48
        // dp square.
        return builder.getSize();
    }

    @Override
    public int getIntrinsicHeight() {
        return builder.getSize();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Translucent because the star leaves the corners of its bounds unpainted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        // cancel leaves angle at its last value, so a stopped spinner stays where it was.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
