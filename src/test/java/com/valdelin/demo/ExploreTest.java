package com.valdelin.demo;

import android.os.Bundle;
import com.britedex.widget.engine.WidgetEngine;
import com.britedex.widget.service.models.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        AndroidHost.startApp(null);
        Future<?> f = Executors.newSingleThreadExecutor().submit(() -> WidgetEngine.setConfigure(DeviceType.BRAINBIT, 1L));
        AndroidHost.runUntil(f::isDone, 10000);
        java.util.List<Boolean> sel = new CopyOnWriteArrayList<>();
        WidgetEngine.selectDevice(DeviceType.BRAINBIT, "D4:5E:A1:B2:00:01", (a, s) -> sel.add(s));
        AndroidHost.runUntil(() -> !sel.isEmpty(), 20000);
        System.out.println("SEL " + sel + " " + WidgetEngine.isSelectedDevConnected());
        int[] tiles = {R.id.signal_monitoring_layout, R.id.state_monitoring_layout, R.id.meditation_layout, R.id.sleep_layout};
        String[] names = {"signal", "state", "meditation", "sleep"};
        for (int i = 0; i < tiles.length; i++) {
            AndroidHost.top().findViewById(tiles[i]).performClick();
            AndroidHost.run(1500);
            android.view.View start = AndroidHost.top().findViewById(R.id.icon_start);
            if (i == 3) { AndroidHost.top().findViewById(R.id.start_sleep_button).performClick(); }

            AndroidHost.run(12000);
            System.out.println(names[i] + " " + AndroidHost.visibleTexts());
            AndroidHost.screenshot(new File("target/explore-" + names[i] + ".png"));
            AndroidHost.top().onBackPressed();
            AndroidHost.run(1000);
        }
    }
}
