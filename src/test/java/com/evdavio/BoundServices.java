package com.evdavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's own service as Android hands it to binders: created, and given to every bindService for it. */
public final class BoundServices {
    private BoundServices() {}

    public static <T extends Service> T setUp(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        Intent bind = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        return service;
    }
}
