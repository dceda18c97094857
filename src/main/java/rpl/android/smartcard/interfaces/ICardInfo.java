/*
 * A read-only view of a card: validity, cancellation and expiry state with their dates, serial,
 * holder name and photo, scheme, card number and custom fields.
 */
package rpl.android.smartcard.interfaces;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashMap;

public interface ICardInfo
{
    public Boolean IsValid();
    public Boolean IsCancelled();
    public Boolean HasExpired();
    public Date GetExpiryDate();
    public Date GetCancelledDate();
    public String GetSerial();
    public String GetFullName();
    public Bitmap GetPhoto();
    public String GetSchemeId();
    public String GetCardNo();
    public HashMap<String, String> GetCustomFields();
}
