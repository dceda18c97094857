package uk.co.ixtetix.android.smartcard.sdk.client;

import java.util.Date;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeType;

/**
 * When, where and by whom a card was read; sent with a QR read to the server.
 */
public class CardReadInfo {
    public Date cardReadSwipeDateTime;
    public String readerName;
    public String locationName;
    public double longitude;
    public double latitude;
    public enumCardReadSwipeType cardReadSwipeType;
    public String dataTag;

    public CardReadInfo(Date cardReadSwipeDateTime, String readerName, String locationName, double longitude, double latitude, enumCardReadSwipeType cardReadSwipeType) {
        this.cardReadSwipeDateTime = cardReadSwipeDateTime;
        this.readerName = readerName;
        this.locationName = locationName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.cardReadSwipeType = cardReadSwipeType;
    }

    /**
     * A read whose type was not given is a plain READ.
     */
    public enumCardReadSwipeType getCardReadSwipeType() {
        return cardReadSwipeType == null ? enumCardReadSwipeType.READ : cardReadSwipeType;
    }
}
