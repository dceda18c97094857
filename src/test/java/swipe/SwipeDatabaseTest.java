/*
 * Checks under Robolectric that a CSCS card saved through CardDataHelper.addCardResult into a
 * SwipeDatabase reads back, by the id that call returns, with each value in its SwipeRecord field.
 * The record's names differ from the card's: cscsRegNo becomes cscsNo, type becomes cardType,
 * issuedBy becomes issuer and printDate becomes printedDate.
 */
package swipe;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import app.card.CardDataHelper;
import quaveria.enums.enumCardReadMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;

@RunWith(RobolectricTestRunner.class)
public class SwipeDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedCardComesBackWithEachValueInItsField() {
        CSCSCardInfo card = new CSCSCardInfo();
        card.title = "MR";
        card.initial = "J";
        card.surname = "Smith";
        card.cscsRegNo = "12345678";
        card.type = "Gold Card";
        card.issuedBy = "CSCS";
        card.printDate = "2020-01-31";
        card.expiryDate = "2030-01-31";
        card.top = "SUPERVISOR";
        card.bottom = "CONSTRUCTION";
        // One 120x80 bitmap is passed for both image arguments, and its pixels are never checked.
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        SwipeDatabase db = new SwipeDatabase(context);
        long id = CardDataHelper.addCardResult(db, new CardSession(context), card, image, image,
                enumCardReadMethod.QRCODE, 1000L, 0f, 0f, true, true, "qr", 0L, null);

        // The database is opened only for this read and is closed before the asserts, so a wrong
        // field does not leave it open.
        SwipeRecord saved = db.open().getSwipe(id);
        db.close();
        // Title, initial, surname and expiry date are set but not asserted; only these six fields
        // are checked.
        assertEquals("12345678", saved.cscsNo);
        assertEquals("Gold Card", saved.cardType);
        assertEquals("CSCS", saved.issuer);
        assertEquals("2020-01-31", saved.printedDate);
        assertEquals("SUPERVISOR", saved.top);
        assertEquals("CONSTRUCTION", saved.bottom);
    }
}
