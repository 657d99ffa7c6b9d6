/*
 * Provides one shared encoder instance; loading the class builds descriptors from options, with
 * the nested calls passing tags 1 to 3 and adding eventType and then errorCode.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class EventTypeEncoder implements r5.d_2 {
    public static final EventTypeEncoder INSTANCE = new EventTypeEncoder();

    static {
        // Builds the field descriptors; the results are not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("options");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        PrefsUtils.n(3, DEFAULT,
                PrefsUtils.k(2, DEFAULT, PrefsUtils.k(1, DEFAULT, builder, "eventType"), "errorCode"));
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // The cast to r5.e_2 comes after a_2.x has already received value.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
