/*
 * On each check change, copies the new state into the shared Settings singleton's
 * showDebugStateValue flag; SettingsFragment attaches this listener to its state-data checkbox.
 */
package com.valdelin.demo;

import android.widget.CompoundButton;

import com.valdelin.demo.utils.Settings;

class DebugStateListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;

    DebugStateListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Settings.getInstance().showDebugStateValue = isChecked;
    }
}
