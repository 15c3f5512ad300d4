/*
 * Shows a label for an integer state, mapping each band of four values from 0 to 23 to one string
 * resource.
 */
package com.valdelin.demo.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.valdelin.demo.R;

public class StateTextView extends AppCompatTextView {

    /**
     * -1 marks that no state has been set.
     */
    private int state = -1;

    public StateTextView(Context context) {
        super(context);
        setDefaultState();
    }

    public StateTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setDefaultState();
    }

    public StateTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDefaultState();
    }


    /**
     * At construction state is still -1, so this sets no text there.
     */
    private void setDefaultState() {
        if (state >= 0)
            setStateText(state);
    }


    /**
     * Value 9, for example, falls in 8 to 11 and selects R.string.relaxed_state. A value below 0
     * or above 23 is stored but leaves the text unchanged, and a null argument throws a
     * NullPointerException when it is unboxed.
     */
    public void setStateText(Integer state) {
        this.state = state;
        if (state >= 0 && state <= 3)
            setText(R.string.sleep_state);

        if (state >= 4 && state <= 7)
            setText(R.string.deeprelaxed_state);

        if (state >= 8 && state <= 11)
            setText(R.string.relaxed_state);

        if (state >= 12 && state <= 15)
            setText(R.string.normal_state);

        if (state >= 16 && state <= 19)
            setText(R.string.exitement_state);

        if (state >= 20 && state <= 23)
            setText(R.string.deepexitement_state);

    }


}
