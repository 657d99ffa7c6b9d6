/*
 * Immutable description of one bonding preset, keyed by an id string with a display name and
 * description. Equality, hashing and toString each cover all three fields.
 */
package app.ui.handlers;

import android.support.v4.media.session.a_2;

import app.ml.ke;

public final class BondingPreset {
    public final String description;
    public final String displayName;
    public final String id;

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BondingPreset)) {
            return false;
        }
        BondingPreset bondingPreset = (BondingPreset) other;
        // ke.b compares id, then displayName, then description, and the && stops at the first
        // mismatch.
        return ke.b(this.id, bondingPreset.id) && ke.b(this.displayName, bondingPreset.displayName) && ke.b(this.description, bondingPreset.description);
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getId() {
        return this.id;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // id's hash times 31 and displayName go to a_2.i with 31, and description's hash is added.
        // A null id or description throws NullPointerException.
        return this.description.hashCode() + a_2.i(this.displayName, this.id.hashCode() * 31, 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("BondingPreset(id=");
        sb.append(this.id);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", description=");
        return a_2.p(sb, this.description, ")");
    }

    /**
     * Arguments map in order to id, displayName and description.
     */
    public BondingPreset(String str, String str2, String str3) {
        this.id = str;
        this.displayName = str2;
        this.description = str3;
    }
}
