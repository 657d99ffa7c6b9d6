// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata-core, an AAR this build cannot use): values are
// set on the main thread and handed to observers whose owner is at least STARTED; an observer is dropped when
// its owner is destroyed.
package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, Binding> observers = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile T value;
    private int version;

    public LiveData() {}

    public LiveData(T value) {
        this.value = value;
        version = 1;
    }

    public T getValue() {
        return value;
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        if (observers.containsKey(observer)) return;
        Binding binding = new Binding(owner, observer);
        observers.put(observer, binding);
        owner.getLifecycle().addObserver(binding);
    }

    public void removeObserver(Observer<? super T> observer) {
        Binding binding = observers.remove(observer);
        if (binding != null) binding.owner.getLifecycle().removeObserver(binding);
    }

    protected void setValue(T newValue) {
        value = newValue;
        version++;
        for (Binding binding : new ArrayList<>(observers.values())) binding.dispatch();
    }

    protected void postValue(T newValue) {
        main.post(() -> setValue(newValue));
    }

    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        int seen;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        void dispatch() {
            if (version == 0 || seen == version) return;
            if (!owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
            seen = version;
            observer.onChanged(value);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (source.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                removeObserver(observer);
            } else {
                dispatch();
            }
        }
    }
}
