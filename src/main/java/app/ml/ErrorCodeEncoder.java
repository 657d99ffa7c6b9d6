/*
 * Singleton field encoder that, at class load, registers a single field descriptor with tag 1 on a
 * builder named errorCode.
 */
package app.ml;

import encoding.EncoderContext;
import encoding.FieldEncoder;
import encoding.FieldSpec;
import fields.FieldSpecBuilder;
import util.PrefsUtils;

public final class ErrorCodeEncoder implements FieldEncoder {
    public static final ErrorCodeEncoder INSTANCE = new ErrorCodeEncoder();

    // declares the event's field descriptor
    static {
        FieldSpecBuilder builder = FieldSpec.builder("errorCode");
        // With only one field, lastField is applied directly and no nextField call is needed.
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
