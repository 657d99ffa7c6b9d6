package app.mlkit.internal;

/** kotlin.collections.CollectionsKt.throwIndexOverflow under the name the decompiled files use. */
public final class CollectionChecks {
    private CollectionChecks() {}

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
