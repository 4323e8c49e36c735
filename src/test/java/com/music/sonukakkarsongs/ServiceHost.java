package com.music.sonukakkarsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out. Robolectric records the services that an app starts or binds but
 * runs none of them: this host creates each real service once, hands its onBind binder to the bound connection,
 * delivers each started intent to onStartCommand (an IntentService then handles it on its own worker thread), and
 * runs AsyncTasks on threads it waits for, until the app is idle. A service that stopped itself and is not bound is
 * destroyed, as Android does. It gives the MediaPlayer shadow the placeholder sounds' media info. It knows nothing
 * of the app's own classes; robolectric.properties installs it as the Instrumentation shadow.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {
    /** Length of the shipped placeholder sounds, given to every MediaPlayer data source. */
    public static final int SOUND_MILLIS = 2000;

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, IBinder> binders = new HashMap<>();
    private final Map<ServiceConnection, String> connections = new HashMap<>();
    private int startId;
    private static ServiceHost current;

    /**
     * The host of the running test; also sets up the AsyncTask threads and the media info. A test's first call
     * destroys the services of the test before and drops the support library's LocalBroadcastManager, so nothing
     * of one test hears the next test's broadcasts, and the playlist, player and cache state the app keeps in statics.
     */
    public static ServiceHost get() {
        ServiceHost host = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        if (current != host) {
            if (current != null) {
                for (ServiceController<? extends Service> controller : current.services.values()) {
                    controller.destroy();
                }
            }
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(Audio480079_PlaylistManager.class, "currentPlaylist", null);
            ReflectionHelpers.setStaticField(AudioService.class, "waitingService", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            current = host;
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
        return host;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return (controller == null) ? null : (S) controller.get();
    }

    /** Runs the main looper, the started services and the background work until nothing is left. */
    public void idle() {
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                ServiceController<? extends Service> controller = controller(intent);
                if (controller != null) {
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
                continue;
            }
            boolean busy = false;
            for (ServiceController<? extends Service> controller : services.values().toArray(new ServiceController<?>[0])) {
                busy |= drainWorker(controller.get());
            }
            if (RUNNING.get() > 0) {
                sleep();
                continue;
            }
            if (!busy && !stopSelfStopped() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not become idle");
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceController<? extends Service> controller = controller(intent);
        if (controller == null) {
            return super.bindService(intent, connection, flags);
        }
        String name = controller.get().getClass().getName();
        IBinder binder = binders.get(name);
        if (binder == null) {
            binder = controller.get().onBind(intent);
            binders.put(name, binder);
        }
        connections.put(connection, name);
        ComponentName component = new ComponentName(controller.get(), name);
        IBinder bound = binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.containsKey(connection)) {
                connection.onServiceConnected(component, bound);
            }
        });
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        if (connections.remove(connection) == null) {
            super.unbindService(connection);
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent);
            } catch (ClassNotFoundException e) {
                return null;
            }
            controller.create();
            services.put(component.getClassName(), controller);
        }
        return controller;
    }

    /** Waits for an IntentService's worker thread to finish its queue; true when it had work. */
    private static boolean drainWorker(Service service) {
        if (!(service instanceof IntentService)) {
            return false;
        }
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        if (looper == null || shadowOf(looper).isIdle()) {
            return false;
        }
        shadowOf(looper).idle();
        return true;
    }

    /** Destroys the services that stopped themselves and are not bound; true when one was destroyed. */
    private boolean stopSelfStopped() {
        boolean stopped = false;
        for (String name : services.keySet().toArray(new String[0])) {
            ServiceController<? extends Service> controller = services.get(name);
            if (shadowOf(controller.get()).isStoppedBySelf() && !connections.containsValue(name)
                    && !binders.containsKey(name)) {
                services.remove(name);
                controller.destroy();
                stopped = true;
            }
        }
        return stopped;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
