/*
 * Stores a render image as a Realm row keyed by id, with its data held as a single string. The
 * second constructor copies both values from a BaseRenderImage response object.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import uk.co.ixtetix.android.smartcard.sdk.models.response.BaseRenderImage;

public class RealmRenderImage extends RealmObject {

    @PrimaryKey
    @Index
    private String id;

    private String data;

    public String getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RealmRenderImage()
    {
        super();
    }

    /**
     * The id is copied unchanged, without the lower-casing the integration config constructor
     * applies, so lookups must match its exact case.
     */
    public RealmRenderImage(BaseRenderImage renderImage)
    {
        super();
        this.id = renderImage.id;
        this.data = renderImage.data;
    }
}
