/*
 * Taps the signal monitoring tile with no device connected and follows the flow through
 * AndroidHost. The search activity lists the BrainBit headband in a dialog, and a tap on its first
 * row connects it and opens the electrode check. That screen's continue button must lead to
 * MonitoringActivity showing the signal monitoring title, with WidgetEngine reporting the device
 * connected. The long timeouts leave room for searching and connecting on other threads while the
 * looper advances in real time.
 */
package com.valdelin.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.presenter.appsite.AppSiteBrainbitActivity;
import com.britedex.widget.presenter.search.DevSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: a monitoring tile without a connected device opens the search, which finds the headband,
 * connects the one tapped, checks its electrodes and opens the chosen screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

    /**
     * Three state images per electrode, in the order s, w, e, for electrodes 1 to 4; index el * 3
     * + k picks image k of electrode el, for example el 2 and k 1 give img_head_w3.
     */
    private static final int[] STATES = {
            com.britedex.widget.R.id.img_head_s1, com.britedex.widget.R.id.img_head_w1, com.britedex.widget.R.id.img_head_e1,
            com.britedex.widget.R.id.img_head_s2, com.britedex.widget.R.id.img_head_w2, com.britedex.widget.R.id.img_head_e2,
            com.britedex.widget.R.id.img_head_s3, com.britedex.widget.R.id.img_head_w3, com.britedex.widget.R.id.img_head_e3,
            com.britedex.widget.R.id.img_head_s4, com.britedex.widget.R.id.img_head_w4, com.britedex.widget.R.id.img_head_e4};

    @Test
    public void tileOpensSearchConnectsChecksElectrodesAndOpensScreen() throws Exception {
        AndroidHost.startApp(null).findViewById(R.id.signal_monitoring_layout).performClick();
        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof DevSearchActivity, 5000));

        // The row is read from the latest dialog on every poll, because it appears only once a
        // device is found.
        assertTrue(AndroidHost.runUntil(() -> deviceRow() != null, 40000));
        assertEquals("BrainBit", ((TextView) deviceRow().findViewById(com.britedex.widget.R.id.text1)).getText().toString());
        deviceRow().performClick();

        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof AppSiteBrainbitActivity, 20000));
        Activity site = AndroidHost.top();
        assertTrue(AndroidHost.runUntil(() -> site.findViewById(com.britedex.widget.R.id.btn_app_site_continue) != null
                && site.findViewById(com.britedex.widget.R.id.btn_app_site_continue).getVisibility() == View.VISIBLE, 20000));
        // Exactly one of the three images of each electrode may be visible.
        for (int el = 0; el < 4; el++) {
            int shown = 0;
            for (int k = 0; k < 3; k++) {
                shown += site.findViewById(STATES[el * 3 + k]).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals("electrode " + el, 1, shown);
            // Continue is offered only once every electrode fits.
            assertEquals("electrode " + el, View.VISIBLE, site.findViewById(STATES[el * 3]).getVisibility());
        }
        site.findViewById(com.britedex.widget.R.id.btn_app_site_continue).performClick();

        assertTrue(AndroidHost.runUntil(() -> AndroidHost.top() instanceof MonitoringActivity
                && AndroidHost.visibleTexts().contains(AndroidHost.top().getString(R.string.signal_monitoring_title)), 10000));
        // WidgetEngine must still report the selected device connected after the screen has
        // opened.
        assertTrue(WidgetEngine.isSelectedDevConnected());
    }

    private static View deviceRow() {
        // Returns null until a dialog is showing with at least one row in its list; the first row
        // is the one tapped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        ListView list = dialog.findViewById(com.britedex.widget.R.id.ll_device_founded);
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }
}
