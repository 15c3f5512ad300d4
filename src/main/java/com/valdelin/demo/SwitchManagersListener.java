package com.valdelin.demo;

import android.view.View;
import android.widget.Button;

import com.valdelin.demo.utils.Settings;

/**
 * Toggles the global manager between Real and Fake and relabels the button. This is the same logic
 * as the selection screen's button.
 */
class SwitchManagersListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final Button button;

    SwitchManagersListener(SettingsFragment fragment, Button button) {
        this.fragment = fragment;
        this.button = button;
    }


    @Override
    public void onClick(View view) {
        if(Settings.getInstance().isFake()) {
            Settings.getInstance().manager = Settings.Manager.Real;
        } else {
            Settings.getInstance().manager = Settings.Manager.Fake;
        }
        // The label is read back from Settings after the switch, so it always shows the new state.
        button.setText(Settings.getInstance().isFake() ? "Fake" : "Real");
    }
}
