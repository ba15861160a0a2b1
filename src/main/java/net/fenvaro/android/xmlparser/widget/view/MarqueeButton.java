/*
 * A button that keeps its text on one line with an endless marquee, and always reports itself as
 * focused so that text too wide for it keeps scrolling without real focus.
 */
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** A one-line button whose text that does not fit scrolls without the button having focus. */
public class MarqueeButton extends AppCompatButton {

    public MarqueeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 is the repeat limit meaning forever, so the text scrolls without stopping.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // TextView runs its marquee only for a view that is focused or selected, so always
        // answering true keeps the marquee going.
        return true;
    }
}
