// Stand-in for androidx.activity's ActivityResultLauncher (an AAR that this build cannot use).
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
