/*
 * Singleton field encoder that, at class load, registers three numbered field descriptors, tags 1
 * to 3, on a builder named logEventKey.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class InferenceDurationEncoder implements FieldEncoder {
    public static final InferenceDurationEncoder INSTANCE = new InferenceDurationEncoder();

    // declares the event's field descriptors in tag order
    static {
        FieldSpecBuilder builder = FieldSpec.builder("logEventKey");
        NumberEncoding encoding = NumberEncoding.DEFAULT;
        // Innermost first: tag 1 carries eventCount, tag 2 carries inferenceDurationStats, and
        // lastField closes the chain with tag 3.
        PrefsUtils.lastField(3, encoding, PrefsUtils.nextField(2, encoding, PrefsUtils.nextField(1, encoding, builder, "eventCount"), "inferenceDurationStats"));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext or the cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
