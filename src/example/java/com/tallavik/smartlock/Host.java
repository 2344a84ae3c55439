/*
 * Stands in for the system under Robolectric: run alternates short real sleeps with idling the
 * main looper, then drains the queue of services the app asked to start. Each service class is
 * created once, and every start request delivers a new start command to that same instance. Tests
 * call run after anything that starts a service, read the live instance through service, and call
 * stop to destroy them all.
 */
package com.tallavik.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the phone's system for the start and the tests: creates and starts each service that
 * the app asks to start, and runs the main looper while the service's timer ticks in real time.
 */
public class Host {

    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Lets the app run for about the given real time. */
    public void run(long millis) throws Exception {
        // A do-while, so even run(0) idles and starts services once; each pass sleeps 20 ms of
        // real time so other threads can progress, and moves the looper clock 250 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            startServices();
        } while (System.currentTimeMillis() < end);
    }

    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // startId keeps counting across stop, so every delivered start gets a fresh id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The running instance of a service that the app started, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Destroys the services, as the system does when the app stops. */
    public void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
