/*
 * Rotates the image with an ObjectAnimator on its rotation property, either without end or by a
 * set number of steps. Each start cancels the running animation and carries on from the current
 * angle, so switching between modes does not jump.
 */
package cn.fenvaro.soundrecorder.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/** A tape wheel that turns while the recorder records or plays. */
public class WheelImageView extends AppCompatImageView {
    /** How far one step of spinSteps turns the wheel. */
    private static final float STEP_DEGREES = 60f;
    private ObjectAnimator animator;

    public WheelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns without end, one full turn each turnMillis, clockwise or not. */
    public void startSpin(long turnMillis, boolean clockwise) {
        rotate(clockwise ? 360f : -360f, turnMillis, ValueAnimator.INFINITE);
    }

    /** Turns steps steps of STEP_DEGREES, stepMillis each, then stops. */
    public void spinSteps(long stepMillis, boolean clockwise, int steps) {
        // Example: 3 clockwise steps of 200 ms turn the wheel 180 degrees over 600 ms, played
        // once.
        rotate((clockwise ? STEP_DEGREES : -STEP_DEGREES) * steps, stepMillis * steps, 0);
    }

    private void rotate(float degrees, long millis, int repeatCount) {
        stopAnimation();
        // Taking the angle modulo 360 keeps the values bounded across restarts without changing
        // the visible angle.
        float from = getRotation() % 360f;
        animator = ObjectAnimator.ofFloat(this, "rotation", from, from + degrees);
        animator.setDuration(millis);
        // A count of 0 plays once. INFINITE repeats a full turn that ends on the same picture it
        // started from, so the loop has no visible seam.
        animator.setRepeatCount(repeatCount);
        // Linear timing keeps an endless spin at the same speed across repeats.
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    /** Stops the wheel where it is. */
    public void stopAnimation() {
        if (animator != null) {
            // cancel leaves rotation at its current value, so the wheel stays where it stopped.
            animator.cancel();
            animator = null;
        }
    }
}
