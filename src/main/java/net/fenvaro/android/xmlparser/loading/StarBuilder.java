/*
 * Holds the paint and intrinsic size of the spinner shape and traces a fresh ten-point star path
 * on each draw call. ZLoadingDrawable calls draw with its current angle, and ZLoadingDialog sets
 * the colour.
 */
package net.fenvaro.android.xmlparser.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/** Draws the spinner's shape: a five-pointed star turned by the animation's angle. */
public class StarBuilder {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public StarBuilder(Context context) {
        // Converts 48 density-independent pixels to device pixels, e.g. 96 at density 2.0.
        size = (int) (48 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
    }

    void setColor(int color) {
        paint.setColor(color);
    }

    int getSize() {
        return size;
    }

    void draw(Canvas canvas, Rect bounds, float angle) {
        // Fits the star to the smaller side, e.g. bounds of 100 by 80 give radius 40 and inner
        // radius 18.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        Path star = new Path();
        for (int i = 0; i < 10; i++) {
            // Points alternate between outer and inner every 36 degrees; the -90 puts point 0
            // straight above the centre at angle 0, since screen y grows downward.
            double a = Math.toRadians(angle + i * 36 - 90);
            float r = i % 2 == 0 ? radius : radius * 0.45f;
            float x = bounds.exactCenterX() + (float) (r * Math.cos(a));
            float y = bounds.exactCenterY() + (float) (r * Math.sin(a));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        canvas.drawPath(star, paint);
    }
}
