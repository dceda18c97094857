/*
 * Wraps one raw line from a card's Tests section as an IQualificationData item that carries only a
 * title, so its expiry is always null.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.common.IQualificationData;

public class CSCSTest implements IQualificationData {

    public String Title;

    public CSCSTest(String title) {
        Title = title;
    }

    @Override
    public String GetTitle() {
        return Title;
    }

    @Override
    public Date GetExpiryDate() {
        return null;
    }
}
