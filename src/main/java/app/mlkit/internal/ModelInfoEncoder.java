/*
 * Encodes a ModelInfo as three descriptor fields whose tags 1 to 3 are fixed once when the class
 * loads. a writes them in tag order through the r5.e_2 context.
 */
package app.mlkit.internal;

import f.PrefsUtils;
import java.io.IOException;
import y.FieldDescriptorBuilder;

public final class ModelInfoEncoder implements r5.d_2 {
    public static final ModelInfoEncoder INSTANCE = new ModelInfoEncoder();
    public static final r5.c_2 modelTypeField;
    public static final r5.c_2 isDownloadedField;
    public static final r5.c_2 modelNameField;

    static {
        FieldDescriptorBuilder builder = r5.c_2.a("modelType");
        EncodingOptions DEFAULT = EncodingOptions.DEFAULT;
        // The descriptors are kept, unlike in the other encoders, because a writes values against
        // them.
        modelTypeField = PrefsUtils.h(1, DEFAULT, builder);
        isDownloadedField = PrefsUtils.h(2, DEFAULT, r5.c_2.a("isDownloaded"));
        modelNameField = PrefsUtils.h(3, DEFAULT, r5.c_2.a("modelName"));
    }

    @Override
    public final void a(Object value, Object target) throws IOException {
        // Any value that is not a ModelInfo fails here with ClassCastException.
        ModelInfo modelInfo = (ModelInfo) value;
        r5.e_2 encoderContext = (r5.e_2) target;
        encoderContext.d(modelTypeField, modelInfo.a);
        encoderContext.d(isDownloadedField, modelInfo.b);
        // The model name field is always written with null, whatever the ModelInfo holds.
        encoderContext.d(modelNameField, null);
    }
}
