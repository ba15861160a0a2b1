/*
 * An image button that shows the play or pause icon, with a matching accessibility description,
 * according to a played flag.
 */
package cn.fenvaro.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.fenvaro.soundrecorder.R;

/** Shows pause while something plays, and play otherwise. */
public class PlayPauseButton extends AppCompatImageView {
    private boolean played;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // played is still false at this point, so a new button shows play.
        updateState();
    }

    /**
     * Only stores the flag; the icon changes when updateState is called, so callers set the flag
     * and then update.
     */
    public void setPlayed(boolean played) {
        this.played = played;
    }

    /** Shows the icon for the state last set. */
    public void updateState() {
        setImageResource(played ? R.drawable.ic_pause : R.drawable.ic_play);
        setContentDescription(getContext().getString(played ? R.string.pause : R.string.play));
    }
}
