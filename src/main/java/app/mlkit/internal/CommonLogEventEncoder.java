/*
 * Provides one shared encoder instance whose class initializer builds descriptors from the name
 * inferenceCommonLogEvent, with the nested PrefsUtils calls running innermost first and passing
 * tags 1 to 3 and the names params and imageInfo.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class CommonLogEventEncoder implements r5.d_2 {
    public static final CommonLogEventEncoder INSTANCE = new CommonLogEventEncoder();

    static {
        // Builds the field descriptors; the results are not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("inferenceCommonLogEvent");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        PrefsUtils.n(3, DEFAULT,
                PrefsUtils.k(2, DEFAULT, PrefsUtils.k(1, DEFAULT, builder, "params"), "imageInfo"));
    }

    @Override
    public final void a(Object value, Object target) {
        // value goes to a_2.x before target is cast, so that call runs even if the cast then
        // fails.
        android.support.v4.media.session.a_2.x(value);
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
