/*
 * Two-constant enum whose zza() returns the fixed number 0 or 1 given to each constant.
 */
package app.mlkit.internal;

public enum TranslationType implements NumberedEnum {
    UNKNOWN(0),
    TRANSLATE(1);

    public final int value;

    TranslationType(int value) {
        this.value = value;
    }

    @Override
    public final int zza() {
        return this.value;
    }
}
