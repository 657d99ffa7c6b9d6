// Stand-in for androidx.lifecycle:lifecycle-process's ProcessLifecycleOwner (an AAR that this build
// cannot use): the lifecycle of the whole process, STARTED while any activity is started and back to
// CREATED when the last one stops. It hooks itself to the running application (the app's first call
// comes from its Application.onCreate, before any activity); a new application gets a fresh lifecycle.
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static ProcessLifecycleOwner current;

    private final Application application;
    private final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);
    private int started;
    private int resumed;

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
    }

    public static synchronized LifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (current == null || current.application != application) {
            current = new ProcessLifecycleOwner(application);
            current.attach();
        }
        return current;
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    private void attach() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}

            @Override public void onActivityStarted(Activity activity) {
                if (started++ == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }

            @Override public void onActivityResumed(Activity activity) {
                if (resumed++ == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }

            @Override public void onActivityPaused(Activity activity) {
                if (--resumed == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }

            @Override public void onActivityStopped(Activity activity) {
                if (--started == 0) registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
