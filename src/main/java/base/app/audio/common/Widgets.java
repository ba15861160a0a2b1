/*
 * Looks up a child view of a tab row by its index and accepts a null container.
 */
package base.app.audio.common;

import android.view.View;
import android.view.ViewGroup;

/** Finds the parts of composite views. */
public class Widgets {

    /** The i-th tab of a tab row, or null when there is no such tab. */
    public static View getTab(ViewGroup container, int i) {
        // getChildAt itself returns null for an index outside the children.
        return container == null ? null : container.getChildAt(i);
    }
}
