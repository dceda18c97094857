package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.Gson;

import uk.co.ixtetix.android.smartcard.sdk.common.IQualificationData;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;

/**
 * One qualification line from the card: a title, an optional expiry and category, and attached
 * files parsed from JSON.
 */
public class CSCSQualification implements IQualificationData {

    public String Title;
    public Date ExpiryDate;
    public List<CSCSQualificationFile> cscsQualificationFiles;
    public String Category;

    /**
     * @param title     - Qualification title.
     * @param date      - Qualification expiry date.
     * @param jsonFiles - Raw data containing a JSON array of CSCSQualificationFile objects.
     * @param category  - Qualification category.
     */
    public CSCSQualification(String title, Date date, String jsonFiles, String category) {
        Title = title;
        ExpiryDate = date;
        cscsQualificationFiles = new ArrayList<>();
        // With no JSON the file list is empty rather than null.
        if (jsonFiles != null) {
            Gson jsonMapper = new Gson();
            Type listType = new TypeToken<List<CSCSQualificationFile>>() {
            }.getType();
            cscsQualificationFiles = jsonMapper.fromJson(jsonFiles, listType);
            if (cscsQualificationFiles == null) {
                cscsQualificationFiles = new ArrayList<>();
            }
        }
        Category = category;
    }

    /**
     * Reads an alternating title|expiry pipe list. A value that does not parse as a date saves the
     * pending title without an expiry and becomes the next title. For example, "A|B|C" gives three
     * undated qualifications, and "A|X|B", with X a date, gives A dated X and B undated.
     */
    public static ArrayList<CSCSQualification> convertOldToNewQualification(String oldValue) {

        ArrayList<CSCSQualification> convertedQuals = new ArrayList<>();

        try {

            // extract out the qualifications...
            String[] qualArgs = oldValue.split("\\|");

            String tmpName = null;

            for (int i = 0; i < qualArgs.length; i++) {

                // Empty parts, such as those from "||", are skipped, as are parts starting with
                // "[{".
                if (TextUtils.isEmpty(qualArgs[i])) {
                    continue;
                }

                if (qualArgs[i].startsWith("[{")) { // this could be json.
                    continue;
                }

                if (tmpName == null) {

                    tmpName = qualArgs[i];

                } else {

                    Date expiry = DateHelpers.tryParseDateStringToDate(qualArgs[i]);

                    // populate current qualification data with extracted data.
                    CSCSQualification cscsQualification = new CSCSQualification(tmpName, expiry, null, null);

                    convertedQuals.add(cscsQualification);

                    if (expiry == null) { // current item is a qual title... so set up tmp name to be added as a new qual if need be.
                        tmpName = qualArgs[i];
                    } else { // quals title and expiry date set so reset string so we can accept another title.
                        tmpName = null;
                    }

                }

            }

            // if we have been left with a temp name and no date... add to the list as it must not have an expiry date.
            if (tmpName != null) {
                // there is a title but no expiry date...
                CSCSQualification qual = new CSCSQualification(tmpName, null, null, null);
                convertedQuals.add(qual);
            }

            return convertedQuals;

        } catch (Exception ex) {

            // On failure the qualifications converted so far are returned. A null oldValue gives
            // an empty list.
            ex.printStackTrace();

        }

        return convertedQuals;

    }

    @Override
    public String GetTitle() {
        return Title;
    }

    @Override
    public Date GetExpiryDate() {
        return ExpiryDate;
    }

    public List<CSCSQualificationFile> GetCSCSQualificationFiles() {
        return cscsQualificationFiles;
    }
}
