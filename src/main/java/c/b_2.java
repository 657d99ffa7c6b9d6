package c;

import androidx.activity.result.ActivityResultCallback;

/** androidx.activity.result.ActivityResultCallback under the short name the decompiled files use. */
public interface b_2 extends ActivityResultCallback<Object> {
}
