/*
 * Provides one shared encoder instance; loading the class builds descriptors from detectorOptions,
 * with the inner k call taking tag 1 and the name errorCode, and n taking tag 2.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class DetectorOptionsEncoder implements r5.d_2 {
    public static final DetectorOptionsEncoder INSTANCE = new DetectorOptionsEncoder();

    static {
        // Builds the field descriptors; the results are not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("detectorOptions");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        PrefsUtils.n(2, DEFAULT, PrefsUtils.k(1, DEFAULT, builder, "errorCode"));
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // The cast runs after a_2.x, so a wrong target type is only detected second.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
