package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.Date;

/**
 * A qualification or test printed on a card.
 */
public interface IQualificationData {
    String GetTitle();

    Date GetExpiryDate();
}
