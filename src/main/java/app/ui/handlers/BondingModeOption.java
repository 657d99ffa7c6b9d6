/*
 * Immutable holder for one bonding mode: a value string, a display name and a description.
 * Equality, hashing and toString each cover all three fields.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.ml.ke;

public final class BondingModeOption {
    public final String description;
    public final String displayName;
    public final String value;

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BondingModeOption)) {
            return false;
        }
        BondingModeOption bondingModeOption = (BondingModeOption) other;
        // Fields are compared with ke.b in the order value, displayName, description, and the &&
        // stops at the first mismatch.
        return ke.b(this.value, bondingModeOption.value) && ke.b(this.displayName, bondingModeOption.displayName) && ke.b(this.description, bondingModeOption.description);
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getValue() {
        return this.value;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // value's hash times 31 and displayName are passed to a_2.i together with 31, and
        // description's hash is added to the result. Both description and value are dereferenced
        // directly, so a null in either throws NullPointerException.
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
     * Arguments map in order to value, displayName and description.
     */
    public BondingModeOption(String str, String str2, String str3) {
        this.value = str;
        this.displayName = str2;
        this.description = str3;
    }
}
