/*
 * Turns a raw card read into a CSCSCardInfo and into a flat string map for rendering.
 * transformCardDataResponse decodes the first base64 XML store and the first base64 image store
 * into data blocks 0 and 1, and getCardInfo reads those same block indexes back. The XML is not
 * parsed as a document: each value is cut out by plain string search between an opening tag and
 * either a bare "</>" or a named closing tag. getRenderData runs getCardInfo again and reshapes
 * its result into keyed strings: names, the expiry date in three formats, status flags, a hex
 * photo and bracketed qualification lists.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataException;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataIntegration;
import uk.co.ixtetix.android.smartcard.sdk.common.CustomField;
import uk.co.ixtetix.android.smartcard.sdk.common.ICardInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.IMetadata;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.HexHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;

public class CSCSMetadata implements IMetadata {

    /**
     * Digit table for bytesToHex, indexed by a nibble value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static final String COURSESIGHT_INTEGRATION_NAME = "coursesight";
    public static final String CITB_INTEGRATION_NAME = "citb-ctr";

    /**
     * Writes two uppercase hex characters per byte, high nibble first, with no separators. For
     * example, the bytes 0x0A and 0xFF give "0AFF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255, so that a byte of -1 becomes 255 and maps
            // to "FF" instead of producing a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Places the decoded XML in block 0 and the decoded photo in block 1, which are the indexes
     * getCardInfo reads. Only the first data store of each kind is used.
     */
    @Override
    public CardData transformCardDataResponse(CardDataResponse response, String msSchemeID) {

        CardData cardData = new CardData();

        cardData.scheme.identifier = msSchemeID;

        cardData.scheme.dataBlocks.add(new CardDataBlock(0, "text/sml",
                Base64.decode(response.primaryApplet.xmlDataStores.get(0).dataStore, Base64.DEFAULT)));

        cardData.scheme.dataBlocks.add(new CardDataBlock(1, "image/jpeg",
                Base64.decode(response.primaryApplet.imageDataStores.get(0).dataStore, Base64.DEFAULT)));

        return cardData;
    }

    /**
     * Block 0 is required and must not be empty. Block 1 is optional, so a card with no photo
     * still parses. After parsing, the scheme identifier and the integrations from the CardData
     * are attached to the result.
     */
    @Override
    public ICardInfo getCardInfo(CardData cardData) throws CardDataException {

        // check card data.
        if (cardData == null) {
            throw new CardDataException("Card data parameter was null.");
        }
        // check scheme data.
        if (cardData.scheme == null) {
            throw new CardDataException("Scheme data is null.");
        }

        // first data block is the xml data block.
        CardDataBlock dataBlock = cardData.scheme.getDataBlock(0);
        if (dataBlock == null || dataBlock.data == null || dataBlock.data.length == 0) {
            throw new CardDataException("Card data block is null or empty.");
        }

        CardDataBlock photoDataBlock = cardData.scheme.getDataBlock(1);

        byte[] photoData = null;
        if (photoDataBlock != null) {
            photoData = photoDataBlock.data;
        }

        // get card info.
        CSCSCardInfo cardInfo = this.getCardInfo(dataBlock.data, photoData);
        // These two values come from the CardData rather than from the XML, so they are set here
        // after the byte-level parse.
        cardInfo.msShemeID = cardData.scheme.identifier;
        cardInfo.integrations = getCSCSIntegrations(cardData);

        return cardInfo;
    }

    /**
     * Walks the CardData integrations and keeps only the two known identifiers; all other
     * identifiers are dropped. Within each kind, the output keeps the input order.
     */
    private List<CSCSIntegration> getCSCSIntegrations(CardData cardData){
        ArrayList<CSCSIntegration> integrations = new ArrayList<>();
        for(CardDataIntegration dataIntegration : cardData.integrations){
            if(dataIntegration.identifier.equals(CITB_INTEGRATION_NAME)){
                // The citb-ctr entry carries an empty payload, so the resulting CSCSIntegration
                // has neither XML nor JSON set; its presence alone is the information.
                integrations.add(new CSCSIntegration(CITB_INTEGRATION_NAME, ""));
            } else if(dataIntegration.identifier.equals(COURSESIGHT_INTEGRATION_NAME)){
                // the first data block holds the integration data as hex-encoded ascii.
                if(dataIntegration.dataBlocks != null && dataIntegration.dataBlocks.size() > 0){
                    byte[] bytes = dataIntegration.dataBlocks.get(0).data;
                    // The bytes are rendered as hex text, the spaces that BytesToString may leave
                    // between pairs are removed, and the contiguous hex is converted to ASCII; the
                    // result becomes the integration payload and is then sorted into XML or JSON
                    // by CSCSIntegration.
                    String hex = HexHelpers.BytesToString(bytes);
                    hex = hex.replace(" ", "");
                    String ascii = HexHelpers.ConvertHexStringToAscii(hex);
                    integrations.add(new CSCSIntegration(COURSESIGHT_INTEGRATION_NAME, ascii));
                }
            }
        }
        return  integrations;
    }


    /**
     * Simple fields end at a bare "</>", while the Back, Tests and Custom sections end at their
     * own named closing tag, because their nested Line or Field entries each end with "</>" and
     * would otherwise cut the section short. Any exception in the body, including a malformed
     * section or bad qualification JSON, is rethrown as a CardDataException.
     */
    private CSCSCardInfo getCardInfo(byte[] containerBytes, byte[] photoBytes) throws CardDataException {

        // check block data.
        if (containerBytes == null) {
            throw new CardDataException("Unable to extract card info - main xml data block is null.");
        }

        // add card info details.
        CSCSCardInfo cardInfo = new CSCSCardInfo();

        try {

            // decode as utf-8 string.
            String xml = new String(containerBytes);

            cardInfo.cscsRegNo = getXMLTagValue(xml, "RegNo", true);
            cardInfo.title = getXMLTagValue(xml, "Title", true);
            cardInfo.initial = getXMLTagValue(xml, "Initial", true);
            cardInfo.firstName = getXMLTagValue(xml, "Firstname", true);
            cardInfo.surname = getXMLTagValue(xml, "Surname", true);
            cardInfo.logoID = getXMLTagValue(xml, "LogoID", true);
            cardInfo.expiryDate = getXMLTagValue(xml, "ExpiryDate", true);
            cardInfo.cancelledDate = getXMLTagValue(xml, "CancelledDate", true);
            cardInfo.suspendedDate = getXMLTagValue(xml, "SuspendedDate", true);
            cardInfo.colour = getXMLTagValue(xml, "Colour", true);
            cardInfo.scheme = getXMLTagValue(xml, "Scheme", true);
            cardInfo.type = getXMLTagValue(xml, "Type", true);
            cardInfo.issuedBy = getXMLTagValue(xml, "IssuedBy", true);
            cardInfo.foil = getXMLTagValue(xml, "Foil", true);
            cardInfo.top = getXMLTagValue(xml, "Top", true);
            cardInfo.bottom = getXMLTagValue(xml, "Bottom", true);
            cardInfo.printDate = getXMLTagValue(xml, "PrintDate", true);
            cardInfo.env = getXMLTagValue(xml, "Env", true);

            // If a section's opening tag is absent, its value is "", so the loops below find
            // nothing. If the opening tag is present but its closing tag is missing, the value is
            // null, and the first indexOf on it throws.
            String backData = getXMLTagValue(xml, "Back", false);
            String testData = getXMLTagValue(xml, "Tests", false);
            String customData = getXMLTagValue(xml, "Custom", false);

            // populate qualification info.
            populateQuals(cardInfo, backData);

            // populate test info.
            String testLineTag = "<Line>";
            String testLineClose = "</>";
            int startIndex = 0;
            int stopIndex = 0;
            String testValue;
            // Each "<Line>...</>" entry in the Tests section becomes one raw string and one
            // CSCSTest. The search resumes from the end of the previous entry, so entries are read
            // in order and none is read twice.
            startIndex = testData.indexOf(testLineTag);
            while (startIndex != -1) {
                startIndex += testLineTag.length();
                // If a Line has no "</>" after it, stopIndex is -1, substring throws, and the
                // catch below reports a CardDataException.
                stopIndex = testData.indexOf(testLineClose, startIndex);
                testValue = testData.substring(startIndex, stopIndex);
                cardInfo.tests.add(testValue);

                // add test object.
                CSCSTest cscsTest = new CSCSTest(testValue);
                cardInfo.cscsTests.add(cscsTest);

                // search again
                startIndex = testData.indexOf(testLineTag, stopIndex);
            }

            // populate custom fields.
            String customLineTag = "<Field>";
            String customLineClose = "</>";
            int customStartIndex = 0;
            int customStopIndex = 0;
            String customFieldData;
            customStartIndex = customData.indexOf(customLineTag);
            while (customStartIndex != -1) {
                customStartIndex += customLineTag.length();
                customStopIndex = customData.indexOf(customLineClose, customStartIndex);
                customFieldData = customData.substring(customStartIndex, customStopIndex);
                // Pattern.quote is required because a bare "|" in a regular expression matches the
                // empty string. Example: "Site|North" gives the label Site and the value North,
                // and "A|B|C" keeps A and B only. "Label|" splits to a single part, because
                // String.split drops trailing empty strings, so it is skipped.
                String[] customFieldParts = customFieldData.split(Pattern.quote("|"));
                // fields without a label and value are skipped.
                if (customFieldParts.length >= 2) {
                    CustomField customField = new CustomField(customFieldParts[0], customFieldParts[1]);
                    cardInfo.customFields.add(customField);
                }
                // search again.
                customStartIndex = customData.indexOf(customLineTag, customStopIndex);
            }

            // read photo data.
            if (photoBytes != null) {
                cardInfo.photoData = photoBytes;
                // The raw bytes are kept even when decoding fails; BitmapFactory returns null for
                // data it cannot decode, which leaves photo null while photoData is still set.
                cardInfo.photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            }

        } catch (Exception ex) {
            throw new CardDataException(
                    "Unexpected exception error when extracting card info. See inner exception for more info.", ex);
        }

        return cardInfo;

    }

    /**
     * Parses each "<Line>...</>" entry of the Back section into a raw string and a
     * CSCSQualification. The field order within an entry is title, expiry, JSON files, category.
     * Because this method is public and has no catch of its own, a malformed entry or bad JSON
     * throws straight to the caller unless the caller wraps it, as getCardInfo does.
     */
    public static void populateQuals(CSCSCardInfo cardInfo, String backData) {

        // A null section, or one of nine characters or fewer, adds no qualifications.
        if (backData == null || backData.length() <= 9) {
            return;
        }

        String lineTag = "<Line>";
        String lineClose = "</>";
        int startIndex = 0;
        int stopIndex = 0;

        String fullValue;

        String[] segments;

        startIndex = backData.indexOf(lineTag);

        while (startIndex != -1) {

            startIndex += lineTag.length();

            stopIndex = backData.indexOf(lineClose, startIndex);

            fullValue = backData.substring(startIndex, stopIndex);

            segments = fullValue.split(Pattern.quote("|"));

            String qualificationTitle;
            Date expiryDate = null;
            String extraData = null;
            String category = null;

            // One part gives a title only. Two to four parts give the trimmed title, an expiry
            // from the trimmed second part, the untrimmed third part as extra data and the
            // untrimmed fourth part as the category. For example, "T|E|J|K" gives title T, the
            // expiry parsed from E, extra data J and category K.
            if (segments.length == 1) {
                qualificationTitle = segments[0].trim();
            } else if (segments.length == 2 || segments.length == 3 || segments.length == 4) {
                qualificationTitle = segments[0].trim();
                expiryDate = DateHelpers.tryParseDateStringToDate(segments[1].trim());
                if (segments.length > 2) {
                    // This text is handed to CSCSQualification, which parses it with Gson as a
                    // JSON list of files; text that is not valid JSON makes Gson throw.
                    extraData = segments[2];
                }
                if(segments.length == 4){
                    category = segments[3];
                }
            } else {
                // Five or more parts give an empty title and no other values, but the raw line is
                // still kept in qualifications.
                qualificationTitle = "";
            }

            // add back data so can be used in rendering.
            cardInfo.qualifications.add(fullValue);

            // build qualification object.
            CSCSQualification qual = new CSCSQualification(qualificationTitle, expiryDate, extraData, category);
            cardInfo.cscsQualifications.add(qual);

            // search again.
            startIndex = backData.indexOf(lineTag, stopIndex);

        }

    }

    /**
     * Each call re-parses the whole card through getCardInfo, and any exception after that point
     * is rethrown as a CardDataException. Most keys are always written, even when their value is
     * null; photo and logo are only added when present, and the three qualification lists only
     * when at least one Back line exists.
     */
    @Override
    public HashMap<String, String> getRenderData(CardData cardData) throws CardDataException {

        if (cardData == null) {
            throw new CardDataException("Card data supplied was null.");
        }

        HashMap<String, String> renderData = new HashMap<String, String>();
        ICardInfo cardInfo = this.getCardInfo(cardData);
        CSCSCardInfo cscsCardInfo = (CSCSCardInfo) cardInfo;

        if (cscsCardInfo == null) {
            return null;
        }

        try {

            renderData.put("printdate", cscsCardInfo.printDate);
            renderData.put("top", cscsCardInfo.top != null ? cscsCardInfo.top : null);

            // full name with name/initial
            String fullname =
                    (StringUtils.isNotEmpty(cscsCardInfo.title) ? cscsCardInfo.title + " " : "") +
                            (StringUtils.isNotEmpty(cscsCardInfo.initial) ? cscsCardInfo.initial + " " : "") +
                            (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            renderData.put("fullname", fullname.trim());

            // initial/surname.
            String initialSurname =
                    (StringUtils.isNotEmpty(cscsCardInfo.initial) ? cscsCardInfo.initial + " " : "") +
                            (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            renderData.put("initialsurname", initialSurname.trim());

            // first name/surname.
            String firstnameSurname =
                    (StringUtils.isNotEmpty(cscsCardInfo.firstName) ? cscsCardInfo.firstName + " " : "") +
                            (StringUtils.isNotEmpty(cscsCardInfo.surname) ? cscsCardInfo.surname + " " : "");

            renderData.put("firstnamesurname", firstnameSurname.trim());

            // card number.
            renderData.put("regno", cscsCardInfo.cscsRegNo);

            // colour.
            renderData.put("colour", cscsCardInfo.colour);

            // bottom line.
            renderData.put("bottom", cscsCardInfo.bottom);

            // photo.
            if (cscsCardInfo.photoData != null && cscsCardInfo.photoData.length > 0 ) {
                // The photo travels as one uppercase hex string, two characters per byte.
                String hex = bytesToHex(cscsCardInfo.photoData);
                renderData.put("photo", hex);
            }

            // scheme.
            renderData.put("scheme", cscsCardInfo.scheme);

            // foil colour.
            renderData.put("foil", cscsCardInfo.foil);

            // logo.
            if (!StringUtils.isBlank(cscsCardInfo.logoID)) {
                renderData.put("logo", cscsCardInfo.logoID);
            }

            // Three parallel lists of the form "[{a}{b}]". Each raw Back line adds exactly one
            // brace pair to every builder, so position n means the same qualification in all
            // three. For example, the lines "First Aid|E1" and "Manual Handling" give "[{First
            // Aid}{Manual Handling}]" and "[{E1}{}]".
            if (cscsCardInfo.qualifications != null && cscsCardInfo.qualifications.size() > 0) {

                // build bracketed lists of qualification titles and expiry dates.
                StringBuilder qualificationslistBuilder = new StringBuilder();
                StringBuilder qualificationsexpirylistBuilder = new StringBuilder();
                StringBuilder qualificationsexpirylistaltBuilder = new StringBuilder();

                qualificationslistBuilder.append("[");
                qualificationsexpirylistBuilder.append("[");
                qualificationsexpirylistaltBuilder.append("[");

                for (String qualification : cscsCardInfo.qualifications) {

                    // This split works on the raw line, so titles here are not trimmed, unlike in
                    // populateQuals. Only the first two parts are used; a third or fourth part is
                    // not rendered.
                    String[] qualificationArgs = qualification.split(Pattern.quote("|"));

                    if (qualificationArgs.length >= 2) {

                        // add the qualification title.
                        qualificationslistBuilder.append("{");
                        qualificationslistBuilder.append(qualificationArgs[0]);
                        qualificationslistBuilder.append("}");

                        // add the expiry date.
                        qualificationsexpirylistBuilder.append("{");
                        qualificationsexpirylistBuilder.append(qualificationArgs[1]);
                        qualificationsexpirylistBuilder.append("}");

                        // add the alternative formatted expiry date.
                        qualificationsexpirylistaltBuilder.append("{");
                        // The second list copies the expiry text as it appears on the card, while
                        // this one passes it through DateHelpers.convertDateString with the
                        // day/month/year pattern.
                        qualificationsexpirylistaltBuilder.append(DateHelpers.convertDateString(qualificationArgs[1],
                                "dd/MM/yyyy"));
                        qualificationsexpirylistaltBuilder.append("}");

                    } else if (qualificationArgs.length == 1) {

                        // add the qualification title.
                        qualificationslistBuilder.append("{");
                        qualificationslistBuilder.append(qualificationArgs[0]);
                        qualificationslistBuilder.append("}");

                        // add the expiry date.
                        qualificationsexpirylistBuilder.append("{}");

                        // add the alternative formatted expiry date.
                        qualificationsexpirylistaltBuilder.append("{}");

                    } else {


                        // add the qualification title.
                        qualificationslistBuilder.append("{");
                        // Reached only when the split yields no parts, as for a line made only of
                        // "|" characters; the whole raw line is then used as the title, so "|"
                        // renders as "{|}".
                        qualificationslistBuilder.append(qualification);
                        qualificationslistBuilder.append("}");

                        // add the expiry date.
                        qualificationsexpirylistBuilder.append("{}");

                        // add the alternative formatted expiry date.
                        qualificationsexpirylistaltBuilder.append("{}");

                    }

                }

                qualificationslistBuilder.append("]");
                qualificationsexpirylistBuilder.append("]");
                qualificationsexpirylistaltBuilder.append("]");

                renderData.put("qualificationslist", qualificationslistBuilder.toString());
                renderData.put("qualificationsexpirylist", qualificationsexpirylistBuilder.toString());
                renderData.put("qualificationsexpirylistalt", qualificationsexpirylistaltBuilder.toString());

            }

            // format expiry date.
            Date expiryDate = DateHelpers.dateStringToDate(cscsCardInfo.expiryDate, true);

            // The expiry is formatted as a short month name with a four-digit year, a full month
            // name with a four-digit year, and day/month/year. Each key gets "" when the expiry
            // string does not parse.
            SimpleDateFormat mmmyy = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
            SimpleDateFormat mmmmyy = new SimpleDateFormat("MMMM yyyy", Locale.UK);
            SimpleDateFormat ddmmyyyy = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);

            // set the values.
            renderData.put("expirydatemonthyear", expiryDate != null ? mmmyy.format(expiryDate) : "");
            renderData.put("expirydatemonthyearfull", expiryDate != null ? mmmmyy.format(expiryDate) : "");
            renderData.put("expirydateddmmyyyy", expiryDate != null ? ddmmyyyy.format(expiryDate) : "");

            // All three flags are always written as "0" or "1", and at most one is "1".
            // Cancellation wins over suspension, which wins over expiry. Here a non-blank raw
            // string is enough, whereas isCancelled requires the string to parse to a date.
            if (!StringUtils.isBlank(cscsCardInfo.cancelledDate)) {

                // card has been cancelled.
                renderData.put("cancelled", "1");
                renderData.put("expired", "0");
                renderData.put("suspended", "0");

            } else if (!StringUtils.isBlank(cscsCardInfo.suspendedDate)) {

                // card has been suspended.
                renderData.put("cancelled", "0");
                renderData.put("expired", "0");
                renderData.put("suspended", "1");

            } else {

                // see if date has passed.
                Date dateNow = new Date();

                renderData.put("cancelled", "0");
                renderData.put("suspended", "0");

                // A card is expired only when the current time is strictly after the parsed
                // expiry; an unparseable expiry renders as not expired.
                if (expiryDate != null && dateNow.after(expiryDate)) {

                    renderData.put("expired", "1");

                } else {

                    renderData.put("expired", "0");

                }


            }

            // The grace-period flag is always "0"; nothing in this class computes it.
            renderData.put("inexpirygraceperiod", "0");
            renderData.put("env", cscsCardInfo.env);

            // add custom fields.
            for (CustomField field : cscsCardInfo.customFields) {
                // The key is the label with every non-letter removed, then lower-cased. For
                // example, "Site Ref 2" gives customlabel_siteref and customvalue_siteref. Labels
                // that reduce to the same key overwrite each other, and the later field wins.
                String fieldName = field.name.replaceAll("[^a-zA-Z]", "").toLowerCase();
                renderData.put("customlabel_" + fieldName, field.name);
                renderData.put("customvalue_" + fieldName, field.value);
            }

        } catch (Exception ex) {
            throw new CardDataException(
                    "Unexpected exception error when extracting card render info. See inner exception for more info.", ex);
        }

        return renderData;

    }


    /**
     * Finds the first opening tag and returns the text up to the next closing marker. It returns
     * "" when the opening tag is absent and null when anything throws, such as a missing closing
     * marker or null input. For example, for "<Top>X</><Bottom>Y</>" with tag Top and isClosing
     * true, the content starts at index 5, "</>" is found at index 6, and the result is "X".
     */
    private static String getXMLTagValue(String xmlData, String tag, boolean isClosing) {

        try {

            String xmlTagOpen = "<" + tag + ">";
            // isClosing selects the bare "</>" marker; otherwise the matching named closing tag is
            // used. Matching is not aware of nesting, so the first marker found ends the value.
            String xmlTagClosing = isClosing ? "</>" : "</" + tag + ">";

            if (!xmlData.contains(xmlTagOpen)) {
                return "";
            }

            int index = xmlData.indexOf(xmlTagOpen) + xmlTagOpen.length();

            return xmlData.substring(index, xmlData.indexOf(xmlTagClosing, index));

        } catch (Exception ex) {

            return null;

        }

    }

}
