/*
 * Converts card custom fields and qualifications to and from JSON with Gson, and writes a read
 * card into the swipe database. addSearchResult and addCardResult each note whether the card has a
 * "citb-ctr" integration and forward to insertCardRecord. insertCardRecord opens the database and
 * the card session, inserts the swipe row, adds integration rows keyed by the new row id, and
 * closes both. All three writers are static synchronized, so they share the class lock and only
 * one insert runs at a time; the call from a public writer into insertCardRecord re-enters the
 * lock it already holds.
 */
package app.card;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import quaveria.enums.enumCardReadMethod;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import swipe.CardSession;
import swipe.SwipeDatabase;
import swipe.SwipeRecord;

import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSCardInfo;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSIntegration;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

public class CardDataHelper
{
    public static String customFieldsToJson(CSCSCardInfo cardInfo)
    {
        // A null card or a null field list gives null rather than an empty JSON array, and so does
        // any Gson failure below.
        if (cardInfo == null || cardInfo.customFields == null)
        {
            return null;
        }
        try
        {
            return new Gson().toJson(cardInfo.customFields);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static List<CustomField> parseCustomFields(SwipeRecord searchRecord)
    {
        // An empty or null JSON string yields a new empty list, while JSON that Gson cannot parse
        // yields null, so callers must handle both outcomes.
        if (TextUtils.isEmpty(searchRecord.customFieldsJson))
        {
            return new ArrayList<>();
        }
        try
        {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // CustomField objects for the list elements.
            return (List<CustomField>) new Gson().fromJson(
                searchRecord.customFieldsJson,
                new TypeToken<List<CustomField>>() { }.getType()
            );
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static ArrayList<CSCSQualification> parseQualifications(String json)
    {
        ArrayList<CSCSQualification> qualifications;
        // Any exception from parsing or from the cast to ArrayList is caught and turned into an
        // empty list.
        try
        {
            Type type = new TypeToken<List<CSCSQualification>>() { }.getType();
            qualifications = (ArrayList<CSCSQualification>) new Gson().fromJson(json, type);
        }
        catch (Exception ex)
        {
            qualifications = new ArrayList<>();
        }
        return qualifications;
    }

    /**
     * The record is stored with the type "SEARCHRESULT" and with null in the device serial number
     * slot.
     */
    public static synchronized long addSearchResult(
        SwipeDatabase db,
        CardSession cardSession,
        CSCSCardInfo cardDetails,
        Bitmap frontImage,
        Bitmap rearImage,
        enumCardReadMethod readMethod,
        long readTime,
        float longitude,
        float latitude,
        boolean cardValid,
        boolean offline,
        String deviceSerialNumber,
        long timeStamp,
        String timeZone)
    {
        boolean isCitbCard = (cardDetails.getCSCSIntegration("citb-ctr") != null);
        return insertCardRecord(
            db,
            cardSession,
            cardDetails,
            frontImage,
            rearImage,
            readMethod,
            readTime,
            longitude,
            latitude,
            cardValid,
            offline,
            null,
            timeStamp,
            timeZone,
            "SEARCHRESULT",
            isCitbCard
        );
    }

    /**
     * Works like addSearchResult, except that the type is the empty string and the given device
     * serial number is stored.
     */
    public static synchronized long addCardResult(
        SwipeDatabase db,
        CardSession cardSession,
        CSCSCardInfo cardDetails,
        Bitmap frontImage,
        Bitmap rearImage,
        enumCardReadMethod readMethod,
        long readTime,
        float longitude,
        float latitude,
        boolean cardValid,
        boolean offline,
        String deviceSerialNumber,
        long timeStamp,
        String timeZone)
    {
        boolean isCitbCard = (cardDetails.getCSCSIntegration("citb-ctr") != null);
        return insertCardRecord(
            db,
            cardSession,
            cardDetails,
            frontImage,
            rearImage,
            readMethod,
            readTime,
            longitude,
            latitude,
            cardValid,
            offline,
            deviceSerialNumber,
            timeStamp,
            timeZone,
            "",
            isCitbCard
        );
    }

    private static synchronized long insertCardRecord(
        SwipeDatabase db,
        CardSession cardSession,
        CSCSCardInfo cardDetails,
        Bitmap frontImage,
        Bitmap rearImage,
        enumCardReadMethod readMethod,
        long readTime,
        float longitude,
        float latitude,
        boolean cardValid,
        boolean offline,
        String deviceSerialNumber,
        long timeStamp,
        String timeZone,
        String searchResultType,
        boolean isCitbCard)
    {
        // The thumbnail is a fixed 90 by 60 copy of the front image, scaled without filtering, so
        // the front's aspect ratio is not kept.
        Bitmap thumbnail = Bitmap.createScaledBitmap(frontImage, 90, 60, false);
        String[] qualifications = new String[cardDetails.qualifications.size()];
        for (int i = 0; i < cardDetails.qualifications.size(); i++)
        {
            qualifications[i] = cardDetails.qualifications.get(i);
        }
        String[] tests = new String[cardDetails.tests.size()];
        for (int i = 0; i < cardDetails.tests.size(); i++)
        {
            tests[i] = cardDetails.tests.get(i);
        }

        // Both opens happen before the try, so the finally block only closes them once both have
        // succeeded.
        db.open();
        cardSession.open();
        long swipeRecordId;
        try
        {
            // The search type goes first; the flag after cardDetails.env is true only for NFC and
            // SEARCH reads. The returned row id is the key for the integration rows added below.
            swipeRecordId = db.insertSwipe(
                searchResultType,
                cardDetails.title,
                cardDetails.initial,
                cardDetails.surname,
                readTime,
                cardDetails.cscsRegNo,
                frontImage,
                thumbnail,
                rearImage,
                cardDetails.type,
                longitude,
                latitude,
                cardDetails.expiryDate,
                cardValid,
                offline,
                cardDetails.issuedBy,
                cardDetails.printDate,
                cardDetails.cscsQualifications,
                tests,
                cardDetails.foil,
                cardDetails.top,
                cardDetails.bottom,
                "",
                cardDetails.env,
                readMethod == enumCardReadMethod.NFC || readMethod == enumCardReadMethod.SEARCH,
                readMethod,
                deviceSerialNumber,
                timeStamp,
                timeZone,
                cardDetails.msShemeID
            );

            // A "coursesight" integration is stored with its JSON payload, while a CITB card gets
            // a "citb-ctr" row with an empty payload, both keyed by the new swipe row id.
            CSCSIntegration coursesightIntegration =
                cardDetails.getCSCSIntegration("coursesight");
            if (coursesightIntegration != null)
            {
                cardSession.addIntegration(
                    swipeRecordId,
                    "coursesight",
                    coursesightIntegration.getJSON()
                );
            }
            if (isCitbCard)
            {
                cardSession.addIntegration(swipeRecordId, "citb-ctr", "");
            }
        }
        catch (Exception ex)
        {
            // Any exception from the insert or from adding integrations makes the method return 0,
            // so callers can read 0 as a failed insert.
            swipeRecordId = 0;
        }
        finally
        {
            // Runs on success and on failure, so the database and the session are closed even when
            // 0 is returned.
            db.close();
            cardSession.close();
        }

        return swipeRecordId;
    }
}
