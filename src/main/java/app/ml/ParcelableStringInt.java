/*
 * Parcelable pair of an int version code and a string version name, written as entries 1 and 2
 * within one framed object.
 */
package app.ml;

import android.os.Parcel;
import android.os.Parcelable;
import creators.IndexedCreator;
import parcel.ParcelableBase;

public final class ParcelableStringInt extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableStringInt> CREATOR = new IndexedCreator(27);
    public final int versionCode;
    public final String versionName;

    public ParcelableStringInt(int i, String str) {
        this.versionCode = i;
        this.versionName = str;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = ParcelWriter.beginObject(parcel, 20293);
        // Id 1 gets its header from writeHeader and its payload from a raw writeInt, so these two
        // calls must stay adjacent and in this order.
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.versionCode);
        ParcelWriter.writeString(parcel, 2, this.versionName);
        ParcelWriter.finishObject(parcel, header);
    }
}
