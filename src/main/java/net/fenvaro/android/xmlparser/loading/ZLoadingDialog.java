/*
 * Collects spinner and hint settings through chainable setters. create builds a new star builder,
 * spinner drawable and vertical layout for each new dialog. The drawable's animation follows the
 * dialog's life: the show listener starts it and the dialog's onStop cancels it.
 */
package net.fenvaro.android.xmlparser.loading;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds a dialog that shows a turning spinner above a hint. */
public class ZLoadingDialog {
    private final Context context;
    private Z_TYPE type = Z_TYPE.STAR_LOADING;
    /**
     * Stays 0 unless set; create hands it to the builder, where it replaces the default black with
     * 0, which Android treats as fully transparent.
     */
    private int loadingColor;
    private String hintText;
    /**
     * In scaled pixels, applied with COMPLEX_UNIT_SP so it follows the user's font size.
     */
    private float hintTextSize = 14;
    private int hintTextColor;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        this.loadingColor = color;
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        this.hintText = text;
        return this;
    }

    public ZLoadingDialog setHintTextSize(float sizeSp) {
        this.hintTextSize = sizeSp;
        return this;
    }

    public ZLoadingDialog setHintTextColor(int color) {
        this.hintTextColor = color;
        return this;
    }

    /** The dialog: its spinner turns while it shows. */
    public Dialog create() {
        StarBuilder builder = type.newBuilder(context);
        builder.setColor(loadingColor);
        ZLoadingDrawable drawable = new ZLoadingDrawable(builder);
        ImageView spinner = new ImageView(context);
        spinner.setImageDrawable(drawable);
        TextView hint = new TextView(context);
        hint.setText(hintText);
        hint.setTextColor(hintTextColor);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 24 dp of padding to device pixels.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(spinner);
        layout.addView(hint);
        // The spinner stops as the dialog closes: a DialogFragment showing it takes the dismiss
        // listener for itself.
        Dialog dialog = new Dialog(context) {
            @Override
            protected void onStop() {
                super.onStop();
                // Cancels the animator once the dialog stops, so it no longer redraws a drawable
                // that is not shown.
                drawable.stop();
            }
        };
        dialog.setContentView(layout);
        // The animation starts only when the dialog is actually shown, not when it is created.
        dialog.setOnShowListener(d -> drawable.start());
        return dialog;
    }
}
