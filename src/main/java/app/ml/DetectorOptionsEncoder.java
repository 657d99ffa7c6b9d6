/*
 * Singleton field encoder that, at class load, registers two numbered field descriptors, tags 1
 * and 2, on a builder named detectorOptions.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class DetectorOptionsEncoder implements FieldEncoder {
    public static final DetectorOptionsEncoder INSTANCE = new DetectorOptionsEncoder();

    // declares the event's field descriptors in tag order
    static {
        FieldSpecBuilder builder = FieldSpec.builder("detectorOptions");
        NumberEncoding encoding = NumberEncoding.DEFAULT;
        // The inner nextField for tag 1, carrying errorCode, runs first, and its result feeds
        // lastField for tag 2.
        PrefsUtils.lastField(2, encoding, PrefsUtils.nextField(1, encoding, builder, "errorCode"));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        android.support.v4.media.session.a_2.x(value);
        // ctx must be an EncoderContext or the cast throws ClassCastException.
        EncoderContext context = (EncoderContext) ctx;
        throw null;
    }
}
