// Stand-in for androidx.lifecycle:lifecycle-process's ProcessLifecycleOwner (an AAR that this build
// cannot use): the lifecycle of the whole process, STARTED while any activity is started and back to
// CREATED when the last one stops. ProcessLifecycleInitializer, a provider in the manifest as in the
// library, hooks it to the application at start.
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);
    private int started;
    private int resumed;

    private ProcessLifecycleOwner() {}

    public static LifecycleOwner get() {
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }

    static void attach(Application application) {
        INSTANCE.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}

            @Override public void onActivityStarted(Activity activity) {
                if (INSTANCE.started++ == 0) INSTANCE.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }

            @Override public void onActivityResumed(Activity activity) {
                if (INSTANCE.resumed++ == 0) INSTANCE.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }

            @Override public void onActivityPaused(Activity activity) {
                if (--INSTANCE.resumed == 0) INSTANCE.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }

            @Override public void onActivityStopped(Activity activity) {
                if (--INSTANCE.started == 0) INSTANCE.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
