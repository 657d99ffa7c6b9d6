/*
 * Singleton field encoder that, at class load, registers one field descriptor with tag 1 on a
 * builder named identifiedLanguage.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class IdentifiedLanguageEncoder implements FieldEncoder {
    public static final IdentifiedLanguageEncoder INSTANCE = new IdentifiedLanguageEncoder();

    // declares the event's field descriptor
    static {
        FieldSpecBuilder builder = FieldSpec.builder("identifiedLanguage");
        // A single field needs only lastField, with no nextField chain.
        PrefsUtils.lastField(1, NumberEncoding.DEFAULT, builder);
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext or the cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
