/*
 * Provides one shared encoder instance whose class initializer builds one descriptor,
 * identifiedLanguage, with tag 1 and default options through PrefsUtils.n.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class IdentifiedLanguageEncoder implements r5.d_2 {
    public static final IdentifiedLanguageEncoder INSTANCE = new IdentifiedLanguageEncoder();

    static {
        // Builds the field descriptor; the result is not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("identifiedLanguage");
        PrefsUtils.n(1, EncodingOptions.DEFAULT, builder);
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // A target that is not an r5.e_2 fails here, after a_2.x has run on value.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
