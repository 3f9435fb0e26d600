package com.Tortera.rhoma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of the device that Robolectric leaves out, for Start and the screen tests: one instance
 * of each service, created when first bound or started; binds get its binder and started intents
 * reach it, as on a device. IntentServices run on their own worker thread.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // Every bind goes to AudioService but the cache service's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(new Intent()));
    }

    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create());
        }
        return type.cast(services.get(type).get());
    }

    /** Hands each started intent to its service and runs the main looper, until done holds. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getAction() == null ? AudioCacheService.class.getName().equals(intent.getComponent().getClassName())
                        : intent.getAction().endsWith(".action.START")) {
                    continue; // Robolectric lists the screens' binds among the started services
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Runs what was started until the services' workers have had time to answer. */
    void run() throws Exception {
        long until = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > until);
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
