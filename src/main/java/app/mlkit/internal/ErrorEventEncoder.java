/*
 * Provides one shared encoder instance whose class initializer starts from errorCode and nests
 * PrefsUtils calls, innermost first, with tags 1 to 4 and the names imageInfo, isColdCall and
 * options.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class ErrorEventEncoder implements r5.d_2 {
    public static final ErrorEventEncoder INSTANCE = new ErrorEventEncoder();

    static {
        // Builds the field descriptors; the results are not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("errorCode");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        PrefsUtils.n(4, DEFAULT, PrefsUtils.k(3, DEFAULT,
                PrefsUtils.k(2, DEFAULT, PrefsUtils.k(1, DEFAULT, builder, "imageInfo"), "isColdCall"), "options"));
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // value reaches a_2.x before this cast, so a wrong target type fails second.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
