/*
 * Holds the values read from a CSCS card's XML block, as filled in by CSCSMetadata, and answers
 * the ICardInfo queries from them. Dates stay as the raw strings taken from the card and become
 * Date objects only on demand through DateHelpers, so the expiry and cancellation answers depend
 * on how those strings parse. Back lines and test lines are each kept twice: once as raw text for
 * rendering and once as parsed objects. Integrations are attached by CSCSMetadata after parsing
 * and are looked up by identifier name.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;

public class CSCSCardInfo implements ICardInfo {

    public String cscsRegNo;
    public String title;
    public String initial;
    public String firstName;
    public String surname;
    public String logoID;
    public String expiryDate;
    public String suspendedDate;
    /**
     * Raw text of each Back line in card order; populateQuals adds to this list and to
     * cscsQualifications in the same step, so both lists line up index by index.
     */
    public ArrayList<String> qualifications = new ArrayList<>();
    public ArrayList<String> tests = new ArrayList<>();
    public List<CSCSQualification> cscsQualifications = new ArrayList<>();
    public List<CSCSTest> cscsTests = new ArrayList<>();
    public List<CustomField> customFields = new ArrayList<>();
    public String cancelledDate;
    public String colour;
    public String scheme;
    public String type;
    public String issuedBy;
    public String foil;
    public String top;
    public String bottom;
    public String printDate;
    public String env;
    public String serialNo;
    public Bitmap photo;
    public byte[] photoData;
    public String msShemeID;
    public List<CSCSIntegration> integrations = new ArrayList<>();

    /**
     * If the expiry string does not parse to a Date, the card counts as not expired; otherwise it
     * is expired only once the current time is strictly after the parsed expiry.
     */
    @Override
    public Boolean hasExpired() {

        Boolean expired = false;

        Date now = new Date();
        Date expiry = this.getExpiryDate();

        if (expiry == null) {
            return false;
        }

        if (now.after(expiry)) {

            expired = true;

        } else {

            expired = false;

        }

        return expired;

    }


    @Override
    public Boolean isValid() {
        return true;
    }

    /**
     * True exactly when getCancelledDate yields a non-null Date, so the answer rests on how
     * DateHelpers treats the stored cancellation string.
     */
    @Override
    public Boolean isCancelled() {
        if (this.getCancelledDate() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Date getCancelledDate() {
        return DateHelpers.dateStringToDate(this.cancelledDate, false);
    }

    @Override
    public String getCardNo() {
        return this.cscsRegNo;
    }

    @Override
    public Date getExpiryDate() {
        return DateHelpers.dateStringToDate(this.expiryDate, true);
    }

    @Override
    public Bitmap getPhoto() {
        return this.photo;
    }

    @Override
    public String getSchemeId() {
        return this.scheme;
    }

    @Override
    public String getSerial() {
        return this.serialNo;
    }

    @Override
    public String getFullName(){

        String fullName = "";

        fullName += StringUtils.isNotBlank(this.title)?this.title + " ":"";
        fullName += StringUtils.isNotBlank(this.initial)?this.initial + " ":"";
        fullName += StringUtils.isNotBlank(this.surname)?this.surname:"";

        return fullName;

    }

    /**
     * Linear search that returns the first attached integration whose identifier equals the
     * argument, or null when none matches.
     */
    public CSCSIntegration getCSCSIntegration(String identifierName){
        for(CSCSIntegration integration : integrations){
            if(integration.getIdentifierName().equals(identifierName)){
                return integration;
            }
        }
        return null;
    }

    @Override
    public List<CustomField> getCustomFields() {
        return customFields;
    }

}
