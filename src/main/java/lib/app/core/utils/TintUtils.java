/*
 * Mutates the drawable before tinting, so drawables loaded from the same resource keep their
 * colour, then wraps it so DrawableCompat can tint it.
 */
package lib.app.core.utils;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/** Colours icons. */
public class TintUtils {

    /** A copy of drawable in color; the drawable itself and others from its resource keep theirs. */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
