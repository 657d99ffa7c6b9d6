/*
 * Singleton field encoder whose static block, run once at class load, registers five numbered
 * field descriptors, tags 1 through 5, on a builder started with the name errorCode.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class DetectorEventEncoder implements FieldEncoder {
    public static final DetectorEventEncoder INSTANCE = new DetectorEventEncoder();

    // declares the event's field descriptors in tag order
    static {
        FieldSpecBuilder builder = FieldSpec.builder("errorCode");
        NumberEncoding encoding = NumberEncoding.DEFAULT;
        // The nested calls run innermost first, so tag 1 is applied before tag 2, and lastField
        // adds tag 5.
        PrefsUtils.lastField(5, encoding,
                PrefsUtils.nextField(4, encoding,
                PrefsUtils.nextField(3, encoding, PrefsUtils.nextField(2, encoding, PrefsUtils.nextField(1, encoding, builder, "hasResult"), "isColdCall"), "imageInfo"),
                "detectorOptions"));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext, otherwise this cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
