/*
 * Immutable holder for a chosen bonding mode with value, display name and description. Equality,
 * hashing and toString each use all three fields.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.ml.ke;

public final class BondingModeSelection {
    public final String description;
    public final String displayName;
    public final String value;

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BondingModeSelection)) {
            return false;
        }
        BondingModeSelection bondingModeSelection = (BondingModeSelection) other;
        // ke.b compares value first, then displayName, then description, and the && stops at the
        // first difference.
        return ke.b(this.value, bondingModeSelection.value) && ke.b(this.displayName, bondingModeSelection.displayName) && ke.b(this.description, bondingModeSelection.description);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A null value or description throws NullPointerException here, because both are
        // dereferenced without a check.
        return this.description.hashCode() + a_2.i(this.displayName, this.value.hashCode() * 31, 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("BondingModeOption(value=");
        sb.append(this.value);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", description=");
        return a_2.p(sb, this.description, ")");
    }

    /**
     * Argument order is value, displayName, description.
     */
    public BondingModeSelection(String str, String str2, String str3) {
        this.value = str;
        this.displayName = str2;
        this.description = str3;
    }
}
