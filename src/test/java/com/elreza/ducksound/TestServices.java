package com.elreza.ducksound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services the app starts: Robolectric only records each started
 * intent, and this hands them to their services on the test's thread.
 */
final class TestServices {
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private TestServices() {
    }

    /**
     * The test's running instance of a service that is not an IntentService, created on first use.
     */
    static <T extends Service> T get(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            destroyAll();
        }
        if (!running.containsKey(type)) {
            running.put(type, Robolectric.buildService(type).create());
        }
        return type.cast(running.get(type).get());
    }

    /**
     * Destroys the running services, so that none of them is left listening to the
     * LocalBroadcastManager, which outlives the test.
     */
    static void destroyAll() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }

    /**
     * Runs the started intents, and those they start, until none is left, delivering the
     * broadcasts between them. An IntentService gets a new instance and onHandleIntent; any other
     * service gets onStartCommand on its running instance (the app starts those with an action).
     * Returns how many intents ran.
     */
    static int runStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        shadowOf(getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else if (intent.getAction() != null) {
                get(type).onStartCommand(intent, 0, ++startId);
            } // else Robolectric's record of a bindService, which starts nothing on Android
            shadowOf(getMainLooper()).idle();
            count++;
        }
        return count;
    }

    /**
     * Waits up to ten seconds for work on other threads, delivering what they post to the main
     * thread, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
