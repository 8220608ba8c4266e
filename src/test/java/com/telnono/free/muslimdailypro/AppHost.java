package com.telnono.free.muslimdailypro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/**
 * The host's part that Robolectric leaves to the test: the audio screens' bindService reaches the
 * binder of an AudioService created here, and the intents that the app starts for its
 * IntentServices (the playlist managers, the cache's workers) are handed to them, as Android
 * would create, bind and run them.
 */
final class AppHost {

    private AppHost() {
    }

    static AudioService bindServices(Application app) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        return service;
    }

    /** Lays a view out on a 480 x 800 screen, as the window would. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Runs the started IntentServices' work, and what their broadcasts start, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices(Application app) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
                handle.invoke(service, intent);
                service.onDestroy();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
