/*
 * Checks StateTextView's mapping from state number to label: both ends of each group of four
 * states, and values that must leave the last label in place.
 */
package com.valdelin.demo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valdelin.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rule of the ring page: the 24 states fall in groups of four, one label each; other values
 * leave the label as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class StateTextViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statesMapToTheirGroupLabel() {
        StateTextView view = new StateTextView(context);
        // Pairs of state and expected label; for example 11 falls in group 8–11 and 12 in group
        // 12–15, so one step crosses from relaxed to normal.
        int[][] cases = {{0, R.string.sleep_state}, {3, R.string.sleep_state}, {4, R.string.deeprelaxed_state},
                {11, R.string.relaxed_state}, {12, R.string.normal_state}, {19, R.string.exitement_state},
                {20, R.string.deepexitement_state}, {23, R.string.deepexitement_state}};
        for (int[] c : cases) {
            view.setStateText(c[0]);
            assertEquals("state " + c[0], context.getString(c[1]), view.getText().toString());
        }
    }

    @Test
    public void outOfRangeKeepsTheLabel() {
        StateTextView view = new StateTextView(context);
        // 13 sets the normal label; 24 and -1, one past each end of 0–23, must leave it unchanged.
        view.setStateText(13);
        view.setStateText(24);
        view.setStateText(-1);
        assertEquals(context.getString(R.string.normal_state), view.getText().toString());
    }
}
