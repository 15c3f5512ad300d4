package com.valdelin.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valdelin.demo.utils.Settings;

/**
 * Toggles the global manager between Real and Fake, writes it as the intent's demo flag the screens
 * read, and relabels the button. This is the same logic as the selection screen's button.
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
        Bundle form = new Bundle();
        form.putBoolean("DEMO_MODE", Settings.getInstance().isFake());
        fragment.getActivity().getIntent().putExtra("PARAM_FORM", form);
        // The label is read back from Settings after the switch, so it always shows the new state.
        button.setText(Settings.getInstance().isFake() ? "Fake" : "Real");
    }
}
