package app.util;

import androidx.activity.result.ActivityResultCallback;

/** androidx.activity's ActivityResultCallback under the name the decompiled handlers use. */
public interface ResultCallback extends ActivityResultCallback<Object> {
}
