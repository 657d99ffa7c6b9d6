/*
 * An immutable value for a picked file: its Uri, an optional display name and its size. Two
 * instances are equal when all three fields match.
 */
package app.ui.handlers;

import android.net.Uri;

import app.ml.RuntimeChecks;

public final class PickedFile {
    public final String name;
    public final long size;
    public final Uri uri;

    /**
     * uri is required and checked for null. name may be null, and size is stored as given with no
     * range check.
     */
    public PickedFile(Uri uri, String str, long j) {
        RuntimeChecks.checkParameter("uri", uri);
        this.uri = uri;
        this.name = str;
        this.size = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PickedFile)) {
            return false;
        }
        PickedFile pickedFile = (PickedFile) obj;
        Uri uri = this.uri;
        Uri uri2 = pickedFile.uri;
        // Compares uri first and returns early on a mismatch. name is then compared null-safely
        // through areEqual, and size last.
        if (!RuntimeChecks.areEqual(uri, uri2)) {
            return false;
        }
        if (RuntimeChecks.areEqual(this.name, pickedFile.name)) {
            return this.size == pickedFile.size;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is (uri*31 + nameHash)*31 + Long.hashCode(size), with a null name counting as
        // 0. It uses the same three fields as equals, so equal files always hash alike.
        int result = this.uri.hashCode() * 31;
        result = (result + (this.name == null ? 0 : this.name.hashCode())) * 31;
        return Long.hashCode(this.size) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("PickedFile(uri=");
        sb.append(this.uri);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(")");
        return sb.toString();
    }
}
