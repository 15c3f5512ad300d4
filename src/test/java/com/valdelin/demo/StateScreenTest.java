/*
 * Connects the headband, opens the emotional state screen and checks its two-page pager and the
 * matching tab dots. The ring page must show one of the state names from the app's name_state
 * array. After paging to the second page, the relax and attention bars must both read within 1 to
 * 100.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valdelin.demo.ui.StateProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Job: the emotional state screen shows the headband's state on the ring page and its relax,
 * attention, stress and meditation levels on the percent page.
 */
@RunWith(RobolectricTestRunner.class)
public class StateScreenTest {

    @Test
    public void ringAndPercentPagesFollowTheHeadband() throws Exception {
        AndroidHost.startApp(null);
        Headband.connect();
        AndroidHost.top().findViewById(R.id.state_monitoring_layout).performClick();
        AndroidHost.run(500);
        Activity screen = AndroidHost.top();
        // Any label from this array counts, because which state the headband yields isn't fixed.
        List<String> labels = Arrays.asList(screen.getResources().getStringArray(R.array.name_state));

        ViewPager pager = screen.findViewById(R.id.state_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) screen.findViewById(R.id.tabDots)).getTabCount());
        TextView state = screen.findViewById(R.id.stateTextView);
        assertTrue(AndroidHost.runUntil(() -> labels.contains(state.getText().toString()), 15000));

        // The second page's bars are looked up and read only after switching to it and letting
        // layout run.
        pager.setCurrentItem(1);
        AndroidHost.run(300);
        StateProgressView relax = screen.findViewById(R.id.relax_progress_bar);
        StateProgressView attention = screen.findViewById(R.id.attention_progress_bar);
        assertTrue(AndroidHost.runUntil(() -> relax.getProgress() > 0 && attention.getProgress() > 0, 10000));
        assertTrue(relax.getProgress() <= 100 && attention.getProgress() <= 100);
    }
}
