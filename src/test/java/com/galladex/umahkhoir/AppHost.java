/*
 * Gives each Robolectric test a fresh simulated system. The constructor clears app statics and
 * installs the storage, media and AsyncTask hooks. service keeps one instance per class, deliver
 * hands queued start intents to those instances, and settle repeats the main looper, delivery,
 * IntentService workers and queued tasks until a pass finds no work. Tests call settle after each
 * action and before asserting.
 */
package com.galladex.umahkhoir;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part under Robolectric, which starts no services by itself: external storage
 * mounted, one live instance of each service, bound through the shadow application and handed
 * every intent the app starts (Robolectric lists the intents it binds with among them: START does
 * nothing in either service); an IntentService that stopped itself is destroyed, as the system
 * does. The media player gives every source TRACK_MILLIS, and AsyncTasks run when the host settles.
 */
final class AppHost {

    /**
     * Every media source reports this duration, so the app shows a track's total time as 0:03.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class. An entry is removed when its service stops
     * itself, so the next request creates a new instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Stores the most recent start id given to each service, which is compared with its stopSelf
     * id to tell whether a later start is still pending.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Collects the worker threads of destroyed IntentServices; settle joins them so their work
     * ends before the host reports idle.
     */
    private final List<Thread> stoppedWorkers = new ArrayList<>();
    /**
     * Queues AsyncTask runnables, which run only inside settle, on the thread that calls it.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int startId;

    AppHost() {
        // Each test is a new process: the statics the app keeps across its components start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio528247_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An asset's descriptor is known by its offset in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // Every source gets TRACK_MILLIS as its duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        bindable(AudioService.class, "com.galladex.umahkhoir.audio.action.START", "com.galladex.umahkhoir.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.galladex.umahkhoir.AudioCache.action.START");
    }

    /**
     * Starts the stand-in radio server of stubs/radio on port 8053, as its README command does,
     * and waits until it answers.
     */
    static Process startRadio(String... options) throws Exception {
        // The server source file is launched with the same JVM that runs the tests, using a path
        // relative to the working directory.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/radio/RadioServer.java", "--port", "8053"));
        command.addAll(Arrays.asList(options));
        Process radio = new ProcessBuilder(command).inheritIO().start();
        // Polls up to 300 times with a 50 ms pause, so at least 15 seconds in all, until a
        // connection succeeds; on timeout the process is killed and the test fails.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 8053)) {
                return radio;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        radio.destroy();
        throw new AssertionError("the radio stand-in did not start");
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(type).onBind(intent));
        }
    }

    /**
     * Keeps every local broadcast of the given actions, in order.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The default category is added so that intents carrying CATEGORY_DEFAULT still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Hands every intent the app started to its service, without waiting for any worker.
     */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // The id is recorded before onStartCommand, so a stopSelf with that id inside the call
            // matches it in stopIfStopped.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            stopIfStopped(service);
        }
    }

    /**
     * Destroys a service that stopped itself with no later start pending.
     */
    private void stopIfStopped(Service service) {
        ShadowService shadow = shadowOf(service);
        // A stop id of 0 is taken as unconditional. Any other id must equal this service's last
        // start id, so stopSelf(2) made after a third start leaves the service running.
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(service))) {
            services.remove(service.getClass());
            if (service instanceof IntentService) {
                // The worker thread is captured before onDestroy quits its looper, so that settle
                // can still join it.
                stoppedWorkers.add(workerLooper(service).getThread());
            }
            service.onDestroy();
        }
    }

    static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Runs all the app set going until nothing is left: started services, their workers,
     * AsyncTasks and the main looper.
     */
    void settle() {
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        while (busy) {
            // Each pass first runs main-thread messages, then delivers any start intents they
            // produced, then idles each IntentService worker so its queued intents are handled.
            shadowOf(main).idle();
            deliver();
            // Iterates over a copy because stopIfStopped removes entries from services.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                    stopIfStopped(service);
                }
            }
            for (Thread worker : stoppedWorkers) {
                try {
                    worker.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            stoppedWorkers.clear();
            busy = false;
            // Running any task marks the pass as busy, because a task can post messages or start
            // services.
            for (Runnable task; (task = tasks.poll()) != null; busy = true) {
                task.run();
            }
            // Settle loops again while messages or start intents remain, and ends after a pass
            // that ran no task and left nothing queued.
            busy |= !shadowOf(main).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }
}
