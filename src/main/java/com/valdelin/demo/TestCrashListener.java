/*
 * Click handler that throws an unchecked RuntimeException from onClick on every click, and nothing
 * here catches it.
 */
package com.valdelin.demo;

import android.view.View;

class TestCrashListener implements View.OnClickListener {

    final SettingsFragment fragment;

    TestCrashListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        throw new RuntimeException("Test crash");
    }
}
