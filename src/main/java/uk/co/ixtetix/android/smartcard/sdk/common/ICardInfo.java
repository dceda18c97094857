/*
 * What IMetadata.getCardInfo returns for a CardData: status checks, dates, identity, photo and
 * custom fields.
 */
package uk.co.ixtetix.android.smartcard.sdk.common;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

/**
 * What a scheme's metadata reads from a card's data.
 */
public interface ICardInfo {
    /**
     * Boxed, as are the two checks below, so callers must allow for null before unboxing.
     */
    Boolean hasExpired();

    Boolean isValid();

    Boolean isCancelled();

    Date getCancelledDate();

    String getCardNo();

    Date getExpiryDate();

    Bitmap getPhoto();

    String getSchemeId();

    String getSerial();

    String getFullName();

    List<CustomField> getCustomFields();
}
