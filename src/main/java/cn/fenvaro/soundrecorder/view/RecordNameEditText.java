/*
 * A single-line name field that reports each user edit once. Pressing done clears focus, losing
 * focus commits the trimmed text, and the listener fires only for a non-empty name that differs
 * from the last one committed. setText resets the committed name, so names the code sets never
 * reach the listener. initFileName proposes numbered default names by checking the recorder
 * folder.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import base.app.audio.common.StorageUtils;
import cn.fenvaro.soundrecorder.R;

/**
 * The name of the next or current recording. When the user has edited it, the listener hears the
 * new name once editing ends (done on the keyboard, or focus leaves the field).
 */
public class RecordNameEditText extends AppCompatEditText {
    private NameChangeListener nameChangeListener;
    private String committedName = "";

    public interface NameChangeListener {
        void onNameChanged(String newName);
    }

    public RecordNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
            }
            // Returning false leaves the action unconsumed, so the default handling also runs.
            return false;
        });
        setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                commitName();
            }
        });
    }

    public void setNameChangeListener(NameChangeListener listener) {
        this.nameChangeListener = listener;
    }

    private void commitName() {
        // Trimmed before comparing. Example: with "Rec_001" committed, typing " Rec_001 " gives no
        // callback.
        String name = getText() == null ? "" : getText().toString().trim();
        // An empty field is ignored and keeps the previous committed name.
        if (!name.isEmpty() && !name.equals(committedName)) {
            committedName = name;
            if (nameChangeListener != null) {
                nameChangeListener.onNameChanged(name);
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A name set by the app is not an edit of the user's.
        committedName = text == null ? "" : text.toString();
    }

    /** Proposes the first free name for a recording with extension ext. */
    public void initFileName(String dir, String ext) {
        setText(nextFileName(getContext().getString(R.string.default_record_name), ext));
    }

    /** The first of base_001, base_002, ... that no recording with extension ext has. */
    public String nextFileName(String base, String ext) {
        // Counts up without a bound and checks the disk at each step. %03d pads to three digits
        // and then widens: 1 gives base_001, 1000 gives base_1000.
        for (int i = 1; ; i++) {
            String name = String.format("%s_%03d", base, i);
            if (!StorageUtils.isFileExists(name, ext)) {
                return name;
            }
        }
    }
}
