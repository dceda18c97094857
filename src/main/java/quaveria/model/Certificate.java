package quaveria.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for certificates
 */
public class Certificate implements Parcelable {

    /**
     * Reserved for implementing parcelable
     * @return contents
     */
    @Override
    public int describeContents() {
        // Zero reports no file descriptors in the parcel; writeToParcel writes nothing, as there
        // are no fields.
        return 0;
    }

    /**
     * Reserved for implementing parcelable
     * @param parcel the parcel to write to
     * @param flag the flags for writing
     */
    @Override
    public void writeToParcel(Parcel parcel, int flag){}
}
