/*
 * Keeps only the TranslationType cast from the builder's G field.
 */
package app.mlkit.internal;

import g0.RecordBuilder;

public final class TranslationRecord {
    public final TranslationType translationType;

    public TranslationRecord(RecordBuilder builder) {
        this.translationType = (TranslationType) builder.G;
    }
}
