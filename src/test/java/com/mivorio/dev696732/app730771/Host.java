/*
 * Stands in for the system for one test run, holding one ServiceController per service class and
 * driving them from the intents the app starts. The constructor resets the shared broadcast
 * manager, so a Host is made before listen and before the page starts. Services that are bound are
 * created at once and never destroyed, and the rest are created on first use and destroyed once
 * they stop themselves correctly. await is the only loop that moves things on: it runs the main
 * looper, delivers started intents with rising start ids, and removes stopped services, until a
 * condition holds or 10 s pass.
 */
package com.mivorio.dev696732.app730771;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part under Robolectric, which records started and bound services but runs
 * none: the app's services are created once, bound where the app binds them, and handed each
 * intent the app starts them with, as Android would.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One controller per class, created on first use and removed on destroy, so a later start
     * creates the service anew.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app only binds with; Robolectric lists them with the started ones. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * The start id each class last got, which stopSelf(int) has to match before its service is
     * destroyed.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> bound = new ArrayList<>();
    /**
     * One counter for all services, so start ids begin at 1 and never repeat within a Host.
     */
    private int startId;

    Host() {
        // A new system: the app's local broadcasts start with no receivers of an earlier test, and
        // the device's storage is mounted
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // START and the cache service's intent are bind-only and skipped when started; PLAY is
        // bound as well but not listed, so a started PLAY still reaches AudioService.
        bindOnly.add(bindable(AudioService.class, new Intent("com.mivorio.dev696732.app730771.audio.action.START", null, app, AudioService.class)));
        bindable(AudioService.class, new Intent("com.mivorio.dev696732.app730771.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class)));
    }

    private Intent.FilterComparison bindable(final Class<? extends Service> serviceClass, final Intent intent) {
        bound.add(serviceClass);
        // The service is created here because the binder it returns from onBind has to be
        // registered for bindService before the app binds.
        Service service = service(serviceClass);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        return new Intent.FilterComparison(intent);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(final Class<S> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only create runs; each start command comes later from deliverStartedServices.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (S)controller.get();
    }

    /** Hands each intent the app started a service with to that service. */
    void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric keeps the id of stopSelf(int) and leaves it alone on stopSelf(), so the id
            // is set to -1 here: a stop with -1 is one with no id, which holds until the service ends
            ShadowService shadow = shadowOf(service(serviceClass));
            if (!shadow.isStoppedBySelf() || (shadow.getStopSelfId() != -1)) {
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            }
            lastStartIds.put(serviceClass, ++startId);
            // Flags 0 with the new id, after the stop state is reset, so only a stop that happens
            // during or after this intent counts.
            services.get(serviceClass).withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Destroys the services that are not bound and stopped themselves with no id or with the id of
     * their last intent.
     */
    private void destroyStoppedServices() {
        // The keys are copied first because destroyed services are removed from the map inside the
        // loop.
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(serviceClass).get());
            if (!bound.contains(serviceClass) && shadow.isStoppedBySelf()
                    && ((shadow.getStopSelfId() == -1) || Integer.valueOf(shadow.getStopSelfId()).equals(lastStartIds.get(serviceClass)))) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /**
     * Runs the main thread and delivers started services until the condition holds; background
     * threads (services' workers, tasks) go on meanwhile.
     */
    void await(final Callable<Boolean> condition) throws Exception {
        // 10000 ms from the first call, which every wait in these tests has to meet.
        long end = System.currentTimeMillis() + 10000L;
        while (true) {
            // The first idle runs main-thread work that may start services, and the second runs
            // what the delivered start commands posted.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            destroyStoppedServices();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A short sleep lets the server and background workers progress between rounds.
            Thread.sleep(10L);
        }
    }
}
