package quaveria.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model for certificates
 */
public class Certificate implements Parcelable {

    /**
     * The file's id on the web service and its name; the downloaded data and its MIME type.
     */
    public String fileId;
    public String fileName;
    public byte[] fileData;
    public String mimeType;

    /**
     * Reserved for implementing parcelable
     * @return contents
     */
    @Override
    public int describeContents() {
        // Zero reports no file descriptors in the parcel; writeToParcel writes nothing.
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
