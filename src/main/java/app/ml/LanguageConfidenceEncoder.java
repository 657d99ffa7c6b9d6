/*
 * Singleton field encoder that, at class load, registers two numbered field descriptors, tags 1
 * and 2, on a builder named confidence.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class LanguageConfidenceEncoder implements FieldEncoder {
    public static final LanguageConfidenceEncoder INSTANCE = new LanguageConfidenceEncoder();

    // declares the event's field descriptors in tag order
    static {
        FieldSpecBuilder builder = FieldSpec.builder("confidence");
        NumberEncoding encoding = NumberEncoding.DEFAULT;
        // Innermost first: tag 1 carries languageCode, and lastField then adds tag 2.
        PrefsUtils.lastField(2, encoding, PrefsUtils.nextField(1, encoding, builder, "languageCode"));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext or the cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
