/*
 * Provides one shared encoder instance; loading the class builds one descriptor,
 * identifiedLanguages, with tag 1 and default options through PrefsUtils.n.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class IdentifiedLanguagesEncoder implements r5.d_2 {
    public static final IdentifiedLanguagesEncoder INSTANCE = new IdentifiedLanguagesEncoder();

    static {
        // Builds the field descriptor; the result is not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("identifiedLanguages");
        PrefsUtils.n(1, EncodingOptions.DEFAULT, builder);
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // The cast runs only after value has gone to a_2.x.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
