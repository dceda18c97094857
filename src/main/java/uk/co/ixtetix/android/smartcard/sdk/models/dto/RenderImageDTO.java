/*
 * Copies the id and data of a Realm render image row into a plain object with public fields.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmRenderImage;

/**
 * A cached render image.
 */
public class RenderImageDTO {
    public String id;
    public String data;

    public RenderImageDTO(RealmRenderImage renderImage) {
        this.id = renderImage.getId();
        this.data = renderImage.getData();
    }
}
