/*
 * A one-method callback that passes a single value of type T back to its caller.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

/** Hands one result back to the caller. */
public interface IntCallback<T> {
    void onResult(T result);
}
