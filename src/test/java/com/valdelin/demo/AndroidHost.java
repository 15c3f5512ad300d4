/*
 * Shadows the Android context so that services and an activity back stack run inside Robolectric
 * tests. Service calls resolve the intent to a component, record it in the static started and
 * bound maps, and post the real work to the main looper. There, create builds each service once
 * into running, and list republishes the running set to ActivityManager. Activities live in the
 * static tasks list with the last entry on top: launch pushes one, and run idles the looper in
 * real-time slices, calling step after each slice to launch activities the app started and to pop
 * finished ones. Because service work is only posted, none of it happens until the main looper
 * runs.
 */
package com.valdelin.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out, for tests and the launcher: a service the app
 * starts or binds runs as Android would run it (created once, onStartCommand for each start,
 * onBind for binds, listed as running and foreground once it calls startForeground, destroyed by
 * stopService), all on the main looper; {@link #prepare} grants the app's permissions and
 * switches Bluetooth and location on; {@link #launch} and {@link #run} start the activities the app
 * starts, finish those it finishes and hand results back, running the main looper in real time.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidHost extends ShadowContextImpl {

    /**
     * Service controllers by component, from the first start or bind until destroy; a service is
     * built only when its component is missing here.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new ConcurrentHashMap<>();
    /**
     * Components started and not yet stopped; only the key is read, and the value is always true.
     */
    private static final Map<ComponentName, Boolean> started = new ConcurrentHashMap<>();
    /**
     * The component each live connection is bound to; unbind removes the entry, and the posted
     * bind checks that the entry still holds before connecting.
     */
    private static final Map<ServiceConnection, ComponentName> bound = new ConcurrentHashMap<>();
    /**
     * Activity back stack in launch order: the last entry is on top and the first is the task
     * root.
     */
    private static final List<Task> tasks = new ArrayList<>();

    /**
     * An activity the host runs, the one that started it and the request code of that start.
     */
    private static class Task {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        /**
         * -1 when the activity was not started for a result, which makes step send nothing back
         * when it finishes.
         */
        final int requestCode;

        Task(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * What a user and the phone's settings give the app: its permissions, Bluetooth and location.
     */
    public static void prepare(Application app) throws PackageManager.NameNotFoundException {
        // Every permission the manifest requests is read from the package info and granted in one
        // call.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        // Both providers are enabled on top of location as a whole.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Starts the activity the intent resolves to, as the launcher does, and runs the looper.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // resolveActivity returns null when no manifest entry matches, and reading activityInfo
        // from it then throws NullPointerException, so the intent must resolve.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity top = top();
        // A live top is paused and stopped, as it would be when covered; a finishing one is left
        // for step to destroy.
        if (top != null && !top.isFinishing()) {
            find(top).controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Root only when nothing runs, or when the single remaining activity is finishing:
        // launching over a finishing sole activity makes the new one root, while launching over a
        // live one does not.
        shadowOf(controller.get()).setIsTaskRoot(top == null || top.isFinishing() && tasks.size() == 1);
        // The previous top is kept as caller with request code -1, so no result returns unless
        // step replaces this entry.
        tasks.add(new Task(controller.setup(), top, -1));
        // Runs work posted during setup before the top is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return top();
    }

    /**
     * Prepares the phone and starts the app from its launcher intent with the given extras.
     */
    public static Activity startApp(Bundle extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepare(app);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        launch(intent);
        // Gives the first screen 300 ms of looper time, with step picking up any activity it
        // starts.
        run(300);
        return top();
    }

    /**
     * Runs until the condition holds or ms of real time have passed; tells whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, long ms) throws Exception {
        // The condition is checked before each 100 ms slice, so one that already holds returns
        // true without running the looper. The deadline is only checked between slices, so it can
        // be overrun by about one slice.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(100);
        }
        return true;
    }

    /**
     * Runs the main looper for about ms of real time while worker threads go on.
     */
    public static void run(long ms) throws Exception {
        // Each slice advances the looper's clock by the real time elapsed since the previous
        // slice, so delayed messages fire about on schedule while worker threads go on; for
        // example, a 10 ms sleep that took 12 ms idles 12 ms.
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            step();
        }
    }

    /**
     * The activity on top, or null when none runs.
     */
    public static Activity top() {
        return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).controller.get();
    }

    /**
     * Matches by identity; returns null for an activity no longer on the stack.
     */
    private static Task find(Activity activity) {
        for (Task task : tasks) {
            if (task.controller.get() == activity) {
                return task;
            }
        }
        return null;
    }

    /**
     * Makes two passes: it first launches each activity the app started since the last step, then
     * pops finished activities from the top down, destroying each and returning its result.
     */
    private static void step() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            ComponentName component = next.intent.getComponent();
            // Intents for another package, or ones no activity here resolves, are dropped, since
            // launch would throw on them.
            if (component != null && !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            if (app.getPackageManager().resolveActivity(next.intent, 0) == null) {
                continue;
            }
            // The caller is read before launch pushes the new entry, which is then rebuilt with
            // the request code so that finishing it delivers a result to that caller.
            Activity caller = top();
            launch(next.intent);
            tasks.set(tasks.size() - 1, new Task(tasks.get(tasks.size() - 1).controller, caller, next.requestCode));
        }
        // Walking down from the top keeps the indices still to visit valid after remove(i).
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task task = tasks.get(i);
            if (task.controller.get().isFinishing()) {
                // Noted before removal: the activity below is brought back only when the top
                // itself finished.
                boolean wasTop = i == tasks.size() - 1;
                tasks.remove(i);
                // The shadow is taken before destroy, to read the code and intent the activity
                // passed to setResult.
                ShadowActivity finished = shadowOf(task.controller.get());
                task.controller.pause().stop().destroy();
                // A result returns only for a start with a request code, and only while its caller
                // is still on the stack.
                if (task.caller != null && task.requestCode >= 0 && find(task.caller) != null) {
                    shadowOf(task.caller).callOnActivityResult(task.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                Activity top = top();
                if (wasTop && top != null && !top.isFinishing()) {
                    // Restart, start, resume and visible undo the pause and stop the activity got
                    // in launch when it was covered.
                    find(top).controller.restart().start().resume().visible();
                }
            }
        }
    }

    /**
     * Writes the top activity's window, with its surfaces and a dialog shown over it, as a PNG.
     */
    public static void screenshot(File png) throws IOException {
        // Needs a laid-out top activity: the bitmap takes the decor view's size, and createBitmap
        // rejects a zero width or height.
        View root = top().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Surfaces are drawn after the window, so their frames cover the views beneath them.
        drawSurfaces(root, canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog's window on the root; for example, a 300 px wide dialog on a 1080
            // px root starts at x = 390.
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The file's path must name a parent folder, which is created if missing.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof SurfaceView && view.isShown()) {
            // The cast needs HostSurfaceView to be the shadow for SurfaceView; a surface without a
            // frame is skipped.
            Bitmap frame = ((HostSurfaceView) Shadow.extract(view)).frame();
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawSurfaces(((ViewGroup) view).getChildAt(i), canvas);
            }
        }
    }

    /**
     * The texts shown in the top activity's window and in a dialog shown over it.
     */
    public static List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collectTexts(top().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden group and everything under it are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews add nothing; the order is depth-first, with the window's texts before
        // the dialog's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * startService and startForegroundService share one path, and no startForeground deadline is
     * enforced.
     */
    @Implementation
    protected ComponentName startService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        // Returns true as soon as a running service is found, although destroy waits for the main
        // looper; a service that is still bound is destroyed as well.
        ComponentName name = resolve(intent);
        if (name == null || !running.containsKey(name)) {
            return false;
        }
        onMain(() -> destroy(name));
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        // Recorded at once, so an unbind before the looper runs makes the posted check fail, and
        // the connection is then never called back.
        bound.put(connection, name);
        onMain(() -> {
            if (bound.get(connection) == name) {
                // create reuses a running service, so binding to a started service keeps one
                // instance; onBind still runs for every bind.
                IBinder binder = create(name, intent).get().onBind(intent);
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Destroys only when no start and no other connection holds the service, checked on the
        // main looper after any start or bind posted earlier.
        ComponentName name = bound.remove(connection);
        if (name != null) {
            onMain(() -> {
                if (!started.containsKey(name) && !bound.containsValue(name)) {
                    destroy(name);
                }
            });
        }
    }

    @Resetter
    public static void reset() {
        // Robolectric runs this between tests, because these maps are static and would otherwise
        // carry services and activities into the next test.
        running.clear();
        started.clear();
        bound.clear();
        tasks.clear();
    }

    private ComponentName start(Intent intent) {
        // Returns the component at once while creating and starting wait for the looper; a null
        // result means no service resolved and nothing was posted.
        ComponentName name = resolve(intent);
        if (name != null) {
            onMain(() -> {
                started.put(name, true);
                ServiceController<? extends Service> service = create(name, intent);
                // Every start passes flags 0 and start id 1 to onStartCommand.
                service.withIntent(intent).startCommand(0, 1);
                // Relisted after onStartCommand, so a startForeground call made there already
                // shows the service as foreground.
                list();
            });
        }
        return name;
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> create(ComponentName name, Intent intent) {
        ServiceController<? extends Service> service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent);
            } catch (ClassNotFoundException e) {
                // A component naming a missing class throws this on the main looper when the
                // posted task runs.
                throw new IllegalStateException(e);
            }
            // Listed before onCreate, which may run queued binds that look it up.
            running.put(name, service);
            service.create();
        }
        return service;
    }

    private static void destroy(ComponentName name) {
        // Removed and relisted before onDestroy, so ActivityManager no longer lists the service
        // during teardown.
        started.remove(name);
        ServiceController<? extends Service> service = running.remove(name);
        list();
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Lists the running services to ActivityManager, foreground when they posted their
     * notification.
     */
    private static void list() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Map.Entry<ComponentName, ServiceController<? extends Service>> e : running.entrySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = e.getKey();
            info.started = started.containsKey(e.getKey());
            // Foreground while a startForeground notification stands and stopForeground has not
            // been called since.
            info.foreground = shadowOf(e.getValue().get()).getLastForegroundNotification() != null
                    && !shadowOf(e.getValue().get()).isForegroundStopped();
            infos.add(info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The whole list is replaced each time, so it matches the running map exactly.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private static ComponentName resolve(Intent intent) {
        // Explicit intents are used as given, without a manifest check; implicit ones go through
        // resolveService and give null when nothing matches.
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void onMain(Runnable task) {
        // Work is queued on the main looper and runs only when a test idles it, for example
        // through run.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
