/*
 * On each check change, copies the new state into the shared Settings singleton's
 * showDebugValueHeatMap flag; SettingsFragment attaches this listener to its heat-map checkbox.
 */
package com.valdelin.demo;

import android.widget.CompoundButton;

import com.valdelin.demo.utils.Settings;

class DebugHeatMapListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;

    DebugHeatMapListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings.getInstance().showDebugValueHeatMap = isChecked;
    }
}
