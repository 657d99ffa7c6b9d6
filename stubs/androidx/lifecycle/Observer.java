// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata-core, an AAR this build cannot use).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
