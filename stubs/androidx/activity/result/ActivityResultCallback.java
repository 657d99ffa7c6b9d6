// Stand-in for androidx.activity's ActivityResultCallback (an AAR that this build cannot use).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
