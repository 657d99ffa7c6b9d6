/*
 * Provides one shared encoder instance whose class initializer starts from the name
 * identifyLanguageConfidenceThreshold and nests PrefsUtils calls with tags 1 to 3, adding
 * identifyAllLanguagesConfidenceThreshold and confidenceThreshold in that order.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import y.FieldDescriptorBuilder;

public final class ConfidenceThresholdEncoder implements r5.d_2 {
    public static final ConfidenceThresholdEncoder INSTANCE = new ConfidenceThresholdEncoder();

    static {
        // Builds the field descriptors; the results are not kept.
        FieldDescriptorBuilder builder = r5.c_2.a("identifyLanguageConfidenceThreshold");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        PrefsUtils.n(3, DEFAULT,
                PrefsUtils.k(2, DEFAULT, PrefsUtils.k(1, DEFAULT, builder, "identifyAllLanguagesConfidenceThreshold"), "confidenceThreshold"));
    }

    @Override
    public final void a(Object value, Object target) {
        android.support.v4.media.session.a_2.x(value);
        // A target that is not an r5.e_2 fails here with ClassCastException, after a_2.x has
        // already received value.
        r5.e_2 encoderContext = (r5.e_2) target;
        throw null;
    }
}
