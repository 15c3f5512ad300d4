package com.valdelin.demo;

import android.app.Application;

import com.britedex.widget.engine.WidgetEngine;

/**
 * Registers the widget's search and electrode screens and loads the device configurations
 * (BrainBit configuration 1) before any screen starts.
 */
public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WidgetEngine.init(this, R.raw.device_configure);
        WidgetEngine.setServiceIcon(R.drawable.ic_launcher);
    }
}
