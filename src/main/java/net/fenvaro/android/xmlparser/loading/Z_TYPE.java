/*
 * An enum of loading-spinner kinds whose single constant, STAR_LOADING, hands out a new
 * StarBuilder for a given context.
 */
package net.fenvaro.android.xmlparser.loading;

import android.content.Context;

/** The kinds of loading spinner. */
public enum Z_TYPE {
    STAR_LOADING;

    StarBuilder newBuilder(Context context) {
        return new StarBuilder(context);
    }
}
