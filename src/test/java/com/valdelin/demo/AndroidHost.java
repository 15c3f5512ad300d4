package com.valdelin.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's part that Robolectric leaves out, for tests and the launcher: a service the app
 * starts or binds runs as Android would run it (created once, onStartCommand for each start,
 * onBind for binds, listed as running and foreground once it calls startForeground, destroyed by
 * stopService), all on the main looper; and {@link #prepare} grants the app's permissions and
 * switches Bluetooth and location on.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class AndroidHost extends ShadowContextImpl {

    private static final Map<ComponentName, ServiceController<? extends Service>> running = new ConcurrentHashMap<>();
    private static final Map<ComponentName, Boolean> started = new ConcurrentHashMap<>();
    private static final Map<ServiceConnection, ComponentName> bound = new ConcurrentHashMap<>();

    /**
     * What a user and the phone's settings give the app: its permissions, Bluetooth and location.
     */
    public static void prepare(Application app) throws PackageManager.NameNotFoundException {
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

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
        bound.put(connection, name);
        onMain(() -> {
            if (bound.get(connection) == name) {
                IBinder binder = create(name, intent).get().onBind(intent);
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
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
        running.clear();
        started.clear();
        bound.clear();
    }

    private ComponentName start(Intent intent) {
        ComponentName name = resolve(intent);
        if (name != null) {
            onMain(() -> {
                started.put(name, true);
                ServiceController<? extends Service> service = create(name, intent);
                service.withIntent(intent).startCommand(0, 1);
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
                throw new IllegalStateException(e);
            }
            // Listed before onCreate, which may run queued binds that look it up.
            running.put(name, service);
            service.create();
        }
        return service;
    }

    private static void destroy(ComponentName name) {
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
            info.foreground = shadowOf(e.getValue().get()).getLastForegroundNotification() != null
                    && !shadowOf(e.getValue().get()).isForegroundStopped();
            infos.add(info);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
