package rpl.android.smartcard.api.obj;

import java.util.Date;

import rpl.android.smartcard.api.enums.enumCardReadSwipeType;

/**
 * Where, when and by which reader a QR code was read; sent with the read token.
 */
public class CardReadInfo
{
    public String locationName;
    public String readerName;
    public double longitude;
    public double latitude;
    public enumCardReadSwipeType cardReadSwipeType;
    public Date cardReadSwipeDateTime;
}
