package androidx.lifecycle;

/** androidx.lifecycle.LifecycleOwner under the short name the decompiled files use. */
public interface w_2 extends LifecycleOwner {
}
