/*
 * Singleton field encoder that, at class load, registers four numbered field descriptors, tags 1
 * to 4, on a builder named supportedFormats.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class SupportedFormatsEncoder implements FieldEncoder {
    public static final SupportedFormatsEncoder INSTANCE = new SupportedFormatsEncoder();

    // declares the event's field descriptors in tag order
    static {
        FieldSpecBuilder builder = FieldSpec.builder("supportedFormats");
        NumberEncoding encoding = NumberEncoding.DEFAULT;
        // Innermost first: tag 1 carries durationMs, tag 2 errorCode and tag 3 allowManualInput,
        // and lastField ends the chain with tag 4.
        PrefsUtils.lastField(4, encoding,
                PrefsUtils.nextField(3, encoding, PrefsUtils.nextField(2, encoding, PrefsUtils.nextField(1, encoding, builder, "durationMs"), "errorCode"), "allowManualInput"));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext or the cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
