/*
 * A titled qualification line whose expiry date may be null.
 */
package rpl.android.smartcard.interfaces;

import java.util.Date;

public interface IQualificationData
{
    public Date GetExpiryDate();
    public String GetTitle();
}
