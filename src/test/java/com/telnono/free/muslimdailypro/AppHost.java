package com.telnono.free.muslimdailypro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves to the test: the audio screens' bindService reaches the
 * binder of an AudioService created here, as Android would create and bind it. (The screens bind
 * no other service.)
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
}
