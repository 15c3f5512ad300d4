/*
 * Holds the two page layouts for the state pager and the current BrainState, which starts at
 * NORMAL1.
 */
package com.valdelin.demo.ui;

import com.valdelin.demo.R;

public class StatePageInfo {
    public int[]pages;
    public BrainState state;
    public StatePageInfo() {
        pages = new int[] {R.layout.emotion_state_view, R.layout.state_percent_view};
        state = BrainState.NORMAL1;
    }
}
