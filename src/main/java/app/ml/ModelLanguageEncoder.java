package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

/**
 * Singleton encoder with one field descriptor, created once at class load.
 */
public final class ModelLanguageEncoder implements FieldEncoder {
    public static final ModelLanguageEncoder INSTANCE = new ModelLanguageEncoder();

    // declares the event's field descriptor
    static {
        FieldSpecBuilder builder = FieldSpec.builder("modelLanguage");
        // A single tag 1 with the default number encoding, and lastField closes the builder.
        PrefsUtils.lastField(1, NumberEncoding.DEFAULT, builder);
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
