package j0;

import android.content.Context;

import androidx.camera.lifecycle.ProcessCameraProvider;

/**
 * CameraX's ProcessCameraProvider under the short name the decompiled files use: {@code b} is
 * getInstance (a future of the provider).
 */
public final class d_2 {
    public final ProcessCameraProvider provider;

    public d_2(ProcessCameraProvider provider) {
        this.provider = provider;
    }

    public static b0.d_2 b(Context context) {
        return new b0.d_2(ProcessCameraProvider.getInstance(context));
    }
}
