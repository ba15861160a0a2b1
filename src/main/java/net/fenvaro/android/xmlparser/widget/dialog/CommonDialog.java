/*
 * A DialogFragment whose whole setup lives in a Builder that build() attaches before the fragment
 * is shown. onCreate applies the style and cancelability. onCreateDialog either asks a
 * CreateDialogCallback for the Dialog or uses the default one, and onCreateView inflates the
 * builder's layout and hands it to a ViewBinder. onStart then places, sizes and dims the window.
 * The builder is held only in a field, not in arguments, so a fragment the system recreates has
 * none: every callback checks for that, and onCreate dismisses such a fragment.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment set up by its Builder: either a layout that a ViewBinder fills, or a whole
 * dialog that a CreateDialogCallback makes.
 */
public class CommonDialog extends DialogFragment {
    /**
     * Set only by Builder.build(). It is not saved with the fragment, so it is null after the
     * system recreates the fragment.
     */
    private Builder builder;

    /**
     * Receives the inflated layout together with the dialog, so it can fill the views and reach
     * the dialog, for example to dismiss it.
     */
    public interface ViewBinder {
        void bind(CommonDialog dialog, View view);
    }

    /**
     * When set, the Dialog it returns is used in place of the one DialogFragment would make.
     */
    public interface CreateDialogCallback {
        Dialog createDialog(Context context);
    }

    /**
     * Called from onCancel after the fragment's own handling, that is on back or an outside touch;
     * a plain dismiss does not reach it.
     */
    public interface DialogCancelCallback {
        void onCancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (builder == null) {
            // Recreated by the system without its builder: nothing to show.
            dismissAllowingStateLoss();
            return;
        }
        // A style of 0 keeps the fragment's default style and title; any other value also turns
        // the title off.
        if (builder.styleRes != 0) {
            setStyle(STYLE_NO_TITLE, builder.styleRes);
        }
        // Set before the dialog exists; DialogFragment applies it to the dialog once it builds
        // one.
        setCancelable(builder.cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext does not throw here, because onCreateDialog runs only while the fragment
        // is attached.
        Dialog dialog = builder != null && builder.createDialogCallback != null
                ? builder.createDialogCallback.createDialog(requireContext())
                : super.onCreateDialog(savedInstanceState);
        if (builder != null) {
            // Set on the Dialog itself, since DialogFragment has no setting for outside touches.
            dialog.setCanceledOnTouchOutside(builder.canceledOnTouchOutside);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a layout the fragment supplies no view of its own, so the dialog keeps whatever
        // content it already has, such as the content a CreateDialogCallback gave it.
        if (builder == null || builder.layoutRes == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // attachToRoot is false because DialogFragment puts the returned view into the dialog
        // itself.
        View view = inflater.inflate(builder.layoutRes, container, false);
        if (builder.viewBinder != null) {
            // The binder runs before the view is returned, so its views are filled before the
            // dialog shows.
            builder.viewBinder.bind(this, view);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The window exists only once the dialog has been created and started. If anything is
        // missing, the window keeps its defaults.
        if (builder == null || dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With the builder's defaults the window is centred, sized to wrap its content, and dims
        // what lies behind it by half.
        params.gravity = builder.gravity;
        params.dimAmount = builder.dimAmount;
        params.width = builder.width;
        params.height = builder.height;
        window.setAttributes(params);
        // dimAmount has an effect only together with FLAG_DIM_BEHIND, so the flag is added on
        // every start.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (builder != null && builder.cancelCallback != null) {
            builder.cancelCallback.onCancel();
        }
    }

    /**
     * Holds every setting with its default: cancelable by back and by outside touch, centred,
     * dimmed by half, wrap_content in both directions, and no layout or callbacks. Each setter
     * returns the builder for chaining. build() hands this same object to the fragment, so changes
     * made to the builder after build() still reach a dialog that has not been created yet.
     */
    public static class Builder {
        /**
         * A style resource id; the no-argument constructor passes 0, which means no style is set.
         */
        private final int styleRes;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private int gravity = android.view.Gravity.CENTER;
        private float dimAmount = 0.5f;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int layoutRes;
        private ViewBinder viewBinder;
        private DialogCancelCallback cancelCallback;
        private CreateDialogCallback createDialogCallback;

        public Builder() {
            this(0);
        }

        public Builder(int styleRes) {
            this.styleRes = styleRes;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        /**
         * Takes pixels or a ViewGroup.LayoutParams constant such as MATCH_PARENT, and is written
         * to the window in onStart.
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * 0 means no layout; in that case onCreateView inflates nothing and the ViewBinder is
         * never called.
         */
        public Builder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public Builder setViewBinder(ViewBinder viewBinder) {
            this.viewBinder = viewBinder;
            return this;
        }

        public Builder setCancelCallback(DialogCancelCallback cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public Builder setCreateDialogCallback(CreateDialogCallback createDialogCallback) {
            this.createDialogCallback = createDialogCallback;
            return this;
        }

        /**
         * Calling build() several times gives several fragments that all share this builder and
         * its callbacks.
         */
        public CommonDialog build() {
            CommonDialog dialog = new CommonDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
