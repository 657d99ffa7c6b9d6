/*
 * Parcelable model bundle whose writeToParcel writes seven fields as numbered entries 2 to 8
 * inside one framed object, with the static CREATOR serving as its Parcelable.Creator.
 */
package app.ml;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;

public final class ParcelableModelBundle extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableModelBundle> CREATOR = new MultiCreator(4);
    public ModelDescriptor primaryModel;
    public String modelName;
    public String modelHash;
    public TensorInfo[] tensors;
    public LabelInfo[] labels;
    public String[] names;
    public BundleDetail[] details;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The value from beginObject must reach finishObject, so every field write stays between
        // the two calls. The flags argument i is passed on to each nested parcelable and typed
        // array.
        int header = ParcelWriter.beginObject(parcel, 20293);
        // Each field is written under a fixed number starting at 2, in this order, and no entry
        // uses number 1.
        ParcelWriter.writeParcelable(parcel, 2, this.primaryModel, i);
        ParcelWriter.writeString(parcel, 3, this.modelName);
        ParcelWriter.writeString(parcel, 4, this.modelHash);
        ParcelWriter.writeTypedArray(parcel, 5, this.tensors, i);
        ParcelWriter.writeTypedArray(parcel, 6, this.labels, i);
        ParcelWriter.writeStringArray(parcel, 7, this.names);
        ParcelWriter.writeTypedArray(parcel, 8, this.details, i);
        ParcelWriter.finishObject(parcel, header);
    }
}
