/*
 * Parcelable model description whose writeToParcel writes seven fields, five strings and two
 * ModelOptions, as numbered entries 2 to 8 inside one framed object.
 */
package app.ml;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;

public final class ParcelableModelInfo extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableModelInfo> CREATOR = new MultiCreator(3);
    public String checksum;
    public ModelOptions firstOptions;
    public ModelOptions secondOptions;
    public String modelName;
    public String modelHash;
    public String localPath;
    public String remotePath;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The header from beginObject must be handed to finishObject, so every write stays between
        // the two calls.
        int header = ParcelWriter.beginObject(parcel, 20293);
        // Ids follow write order, not declaration order: checksum, declared first, is written as
        // id 6, and the two ModelOptions are ids 7 and 8.
        ParcelWriter.writeString(parcel, 2, this.modelName);
        ParcelWriter.writeString(parcel, 3, this.modelHash);
        ParcelWriter.writeString(parcel, 4, this.localPath);
        ParcelWriter.writeString(parcel, 5, this.remotePath);
        ParcelWriter.writeString(parcel, 6, this.checksum);
        ParcelWriter.writeParcelable(parcel, 7, this.firstOptions, i);
        ParcelWriter.writeParcelable(parcel, 8, this.secondOptions, i);
        ParcelWriter.finishObject(parcel, header);
    }
}
