/*
 * On each check change, copies the new state into the shared Settings singleton's
 * showDebugSignalValue flag; SettingsFragment attaches this listener to its signal-debug checkbox.
 */
package com.valdelin.demo;

import android.widget.CompoundButton;

import com.valdelin.demo.utils.Settings;

class DebugSignalListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;

    DebugSignalListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings.getInstance().showDebugSignalValue = isChecked;
    }
}
