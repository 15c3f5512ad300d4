package com.valdelin.demo;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.valdelin.demo.utils.MonitoringType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app as a phone would and writes what it shows (README: "Start"). Properties:
 * launch.seconds (run time, default 6), launch.screen (a MonitoringType to open first) and
 * launch.demo (true: open it in demo mode, as the search screen's demo link does).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.prepare(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String screen = System.getProperty("launch.screen");
        if (screen != null && !screen.isEmpty()) {
            intent.putExtra("GoToMonitoring", MonitoringType.valueOf(screen));
        }
        if (Boolean.getBoolean("launch.demo")) {
            Bundle form = new Bundle();
            form.putBoolean("DEMO_MODE", true);
            intent.putExtra("PARAM_FORM", form);
        }
        AndroidHost.launch(intent);

        long seconds = Long.getLong("launch.seconds", 6);
        File out = new File("target/launch");
        AndroidHost.run(Math.max(0, seconds - 1) * 1000);
        AndroidHost.screenshot(new File(out, "screen-1.png"));
        AndroidHost.run(1000);
        AndroidHost.screenshot(new File(out, "screen-2.png"));
        Files.write(new File(out, "texts.txt").toPath(), AndroidHost.visibleTexts());
        System.out.println("Screen: " + AndroidHost.top().getClass().getName());
        System.out.println("Wrote " + new File(out, "screen-1.png").getAbsolutePath() + ", screen-2.png and texts.txt");
    }
}
