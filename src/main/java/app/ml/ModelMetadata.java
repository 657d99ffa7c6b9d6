/*
 * Immutable snapshot of six model attributes read once from a MetadataBuilder, where null builder
 * values stay null.
 */
package app.ml;

import builders.MetadataBuilder;

public final class ModelMetadata {

    public final String libraryName;

    public final String description;

    public final Float minScore;

    public final Float maxScore;

    public final Long timestamp;

    public final ModelType modelType;

    public ModelMetadata(MetadataBuilder builder) {
        // Each cast throws ClassCastException if the builder holds a value of another type.
        this.libraryName = (String) builder.libraryName;
        this.description = (String) builder.description;
        this.minScore = (Float) builder.minScore;
        this.maxScore = (Float) builder.maxScore;
        this.timestamp = (Long) builder.timestamp;
        this.modelType = (ModelType) builder.modelType;
    }
}
