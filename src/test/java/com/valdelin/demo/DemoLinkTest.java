/*
 * Starts the app through AndroidHost, then asks WidgetEngine on a worker thread to open the device
 * search for a Callibri with demo mode on, carrying an intent for the signal monitoring screen.
 * Once the search shows its failure title and the demo link, a tap on the link must bring
 * MonitoringActivity to the top with the signal monitoring title shown, and Settings must report
 * fake mode.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.presenter.search.ActivityParamDevSearch;
import com.britedex.widget.presenter.search.DevSearchActivity;
import com.britedex.widget.service.models.DeviceType;
import com.valdelin.demo.utils.MonitoringType;
import com.valdelin.demo.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;

/**
 * Job: a search that finds nothing (the headband is no Callibri) offers the demo link, which opens
 * the requested screen in demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoLinkTest {

    @Test
    public void searchFindingNothingOpensScreenInDemoMode() throws Exception {
        Activity start = AndroidHost.startApp(null);
        ActivityParamDevSearch param = new ActivityParamDevSearch(null, DeviceType.CALLIBRI, 1L);
        // The intent the search opens afterwards; GoToMonitoring tells MonitoringActivity which
        // screen to show.
        param.setIntent(new Intent(start, MonitoringActivity.class).putExtra("GoToMonitoring", MonitoringType.SignalMonitoring));
        param.setDemoMode(true);
        // Submitted to a worker, which leaves the test thread free to run the looper, where
        // AndroidHost's step launches the search activity once it is started.
        Executors.newSingleThreadExecutor().submit(() -> WidgetEngine.startActivitySearch(param));

        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof DevSearchActivity, 5000));
        Activity search = AndroidHost.top();
        // The link is looked up afresh on every poll because it may not exist yet; up to 60 s are
        // allowed for it to show.
        assertTrue(AndroidHost.runUntil(() -> search.findViewById(com.britedex.widget.R.id.txt_dev_search_demo) != null
                && search.findViewById(com.britedex.widget.R.id.txt_dev_search_demo).getVisibility() == View.VISIBLE, 60000));
        assertEquals(search.getString(com.britedex.widget.R.string.title_dev_search_fail),
                ((TextView) search.findViewById(com.britedex.widget.R.id.txt_dev_search_result)).getText().toString());

        search.findViewById(com.britedex.widget.R.id.txt_dev_search_demo).performClick();
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof MonitoringActivity
                && AndroidHost.visibleTexts().contains(start.getString(R.string.signal_monitoring_title)), 10000));
        assertTrue(Settings.getInstance().isFake());
    }
}
