/*
 * Turns the data read from a CSCS smart card into card details, qualification entries and a flat
 * map of display properties, and describes the card applets that should be read. GetCardInfo
 * decodes the first XML store of the primary applet from hex to text, pulls single fields out with
 * extractTag and splits the Back, Tests and Custom sections into entries. GetQualificationData and
 * GetRenderData each call GetCardInfo afresh and build on its result. The applet metadata methods
 * supply AIDs, keys and data-store sizes, and the SkillSight applet is only described or read when
 * the SkillSight access class can be loaded. The only shared state is the static SkillSight AID
 * and the hex digit table.
 */
package rpl.android.smartcard.metadata.cscs;

import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.DataStoreMetadata;
import rpl.android.smartcard.interfaces.ICardInfo;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.IQualificationData;
import rpl.android.util.HexHelpers;

public class CSCSMetadata implements IMetadata {
    /**
     * AID of the SkillSight applet. SecondaryAppletMetadata hands out this array, and
     * GetQualificationData matches secondary applets against it with Arrays.equals, so both rely
     * on the same bytes.
     */
    private static byte[] skillSightAid = {-96, 0, 0, 3, 117, 0, 5, 0, 1, 1};
	/**
	 * Returns the text between the opening tag and the first end marker found after it. With
	 * trimWhitespace the end marker is the short form "</>" instead of the named closing tag.
	 * Returns "" when the opening tag is absent. Returns null when any step throws, for instance
	 * when data is null, or when no end marker follows so indexOf gives -1 and substring fails.
	 */
	private static String extractTag(String data, String tagName, boolean trimWhitespace)
    {
        String toReturn = null;
        try
        {
            String start = "<" + tagName + ">";
            String end = "</" + tagName + ">";

            if (trimWhitespace )
                end = "</>";

            if (!data.contains(start))
                toReturn = "";
            else
            {
                int s = data.indexOf(start);
                s = s + start.length();
                // Example: for data "<RegNo>123</>", s is 0 + 7 = 7, the end marker is at 10, and
                // the result is "123".
                toReturn = data.substring(s, data.indexOf(end, s));
            };
        }
        catch (Exception ex)
        {
            toReturn = null;
        };
        return toReturn;
    };
    
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. Byte -1 masks to 255 and
	 * gives "FF", and byte 10 gives "0A". The output is twice the input length, and an empty array
	 * gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	@Override
	public boolean CanReadCard(byte[] infoLabel) {
		// The label bytes are turned into a hex string and then back into ASCII text. The card is
		// accepted when that text is not blank and contains "cscs" in any letter case.
		String infoLabelAscii = HexHelpers.ConvertHexStringToAscii(HexHelpers.getHexString(infoLabel, infoLabel.length));
		return (StringUtils.isNotBlank(infoLabelAscii) && infoLabelAscii.toLowerCase().contains("cscs"));
	}

	@Override
	public ICardInfo GetCardInfo(CardData data) {
		// When PrimaryApplet is null nothing is decoded, and the returned object holds only what
		// CSCSCardInfo sets on construction.
		CSCSCardInfo returnCardInfo = new CSCSCardInfo();
		
		// Lets read the decoded xml
		if( data.PrimaryApplet != null )
		{
			if( data.PrimaryApplet.XmlDataList.get(0) != null )
			{
				// The store's bytes become a hex string, spaces are stripped, and the hex is
				// converted to ASCII, giving the tagged text that extractTag searches.
				String decodedXml = HexHelpers.ConvertHexStringToAscii(HexHelpers.BytesToString(data.PrimaryApplet.XmlDataList.get(0).Data).replace(" ", ""));
				// Single-value fields end at the short "</>" marker. A missing tag yields "" and
				// an unterminated one yields null.
				returnCardInfo.CSCSRegNo = extractTag(decodedXml,"RegNo", true);
		        returnCardInfo.Title = extractTag(decodedXml, "Title", true);
		        returnCardInfo.Initial = extractTag(decodedXml, "Initial", true);
		        returnCardInfo.Firstname = extractTag(decodedXml, "Firstname", true);
		        returnCardInfo.Surname = extractTag(decodedXml, "Surname", true);
		        returnCardInfo.LogoID = extractTag(decodedXml, "LogoID", true);
		        returnCardInfo.ExpiryDate = extractTag(decodedXml, "ExpiryDate", true);
		        returnCardInfo.CancelledDate = extractTag(decodedXml, "CancelledDate", true);
		        returnCardInfo.SuspendedDate = extractTag(decodedXml, "SuspendedDate", true);
		        returnCardInfo.Colour = extractTag(decodedXml, "Colour", true);
		        returnCardInfo.Scheme = extractTag(decodedXml, "Scheme", true);
		        returnCardInfo.Type = extractTag(decodedXml, "Type", true);
		        returnCardInfo.IssuedBy = extractTag(decodedXml, "IssuedBy", true);
		        returnCardInfo.Foil = extractTag(decodedXml, "Foil", true);
		        returnCardInfo.Top = extractTag(decodedXml, "Top", true);
		        returnCardInfo.Bottom = extractTag(decodedXml, "Bottom", true);
		        returnCardInfo.PrintDate = extractTag(decodedXml, "PrintDate", true);
		        returnCardInfo.Env = extractTag(decodedXml, "Env", true);
		        // Back, Tests and Custom are read up to their full closing tags because they
		        // contain nested "</>" markers. defaultString turns null into "", so the loops
		        // below then find no entries.
		        String back = StringUtils.defaultString(extractTag(decodedXml, "Back", false));
		        String tests = StringUtils.defaultString(extractTag(decodedXml, "Tests", false));
		        String customFields = StringUtils.defaultString(extractTag(decodedXml, "Custom", false));	                	                
		        
		        returnCardInfo.SerialNo = data.Serial;
		        
		        // Process back (qualifications)
		        String XMLLineTagName = "<Line>";
		        // Walks each <Line> in Back in order. The text runs from just after <Line> to the
		        // next "</>", and the next search starts at that marker. A <Line> with no later
		        // "</>" makes endTagPos -1, so substring throws out of this method.
		        int currentLinePos = back.indexOf(XMLLineTagName);
		        while (currentLinePos != -1)
		        {
		        	int endLinePos = currentLinePos + XMLLineTagName.length();
		            int endTagPos = back.indexOf("</>", endLinePos);
		            
		            String line = back.substring(endLinePos, endTagPos );
		            
		            // Each line has the form: label | dd-MM-yyyy
		            String expiryDateStr = null; 		            
		            String label = line;
		            // A line of the form "label | dd-MM-yyyy" splits on the literal pipe into a
		            // trimmed label and a trimmed date. A line with no pipe keeps the whole line
		            // as its label with a null expiry. A date that fails to parse also leaves the
		            // expiry null.
		            String[] lineParts = line.split(Pattern.quote("|"));
		            Date expiryDate = null;
		            if( lineParts.length >= 2 )
		            {	
		            	label = lineParts[0].trim();
		            	expiryDateStr = lineParts[1].trim();
		            	try
		            	{
		            		SimpleDateFormat sdf = new SimpleDateFormat(
		    	            	    "dd-MM-yyyy");
		            		expiryDate = sdf.parse(expiryDateStr);		            		
		            	}
		            	catch( Exception ex )
		            	{
		            		// IGNORE
		            	}
		            }
		            
		            // Qualifications keeps the raw, untrimmed line, which GetRenderData splits
		            // again. CSCSQualifications holds the parsed form used by
		            // GetQualificationData.
		            returnCardInfo.Qualifications.add(line);
		            returnCardInfo.CSCSQualifications.add(new CSCSQualification(label, expiryDate));
		            // get the next line
		            
		            currentLinePos = back.indexOf(XMLLineTagName, endTagPos);
		        }
		        
		        // Process tests
		        currentLinePos = tests.indexOf(XMLLineTagName);
		        // Test lines are found the same way but stored whole, with no pipe splitting.
		        while (currentLinePos != -1)
		        {
		        	int endLinePos = currentLinePos + XMLLineTagName.length();
		            int endTagPos = tests.indexOf("</>", endLinePos);

		            String line = tests.substring(endLinePos, endTagPos);
		            returnCardInfo.Tests.add(line);
		            returnCardInfo.CSCSTests.add(new CSCSTest(line));
		            // get the next line

		            currentLinePos = tests.indexOf(XMLLineTagName, endTagPos);
		        };
		        String CustomFieldTagName = "<Field>";
		        currentLinePos = customFields.indexOf(CustomFieldTagName);
		        // Each <Field> holds "label|value". Only the first two pipe parts are kept,
		        // untrimmed. A field with no value part is dropped, and a repeated label
		        // overwrites the earlier value in the map.
		        while (currentLinePos != -1)
		        {
		        	int endLinePos = currentLinePos + CustomFieldTagName.length();
		            int endTagPos = customFields.indexOf("</>", endLinePos);

		            String[] fieldParts = customFields.substring(endLinePos, endTagPos).split(Pattern.quote("|"));
		            if( fieldParts.length >= 2 )
		            {
		                returnCardInfo.CustomFieldMap.put( fieldParts[0], fieldParts[1] );
		            }
		            // get the next field
		            currentLinePos = customFields.indexOf(CustomFieldTagName, endTagPos);
		        };
			}
			// Read the photo
			if( data.PrimaryApplet.PhotoDataList.get(0) != null )
			{
				// The raw photo bytes are kept for the hex output of GetRenderData and are also
				// decoded to a bitmap. decodeByteArray returns null when the bytes are not a
				// recognised image.
				returnCardInfo.PhotoData = data.PrimaryApplet.PhotoDataList.get(0).Data;
				returnCardInfo.Photo = BitmapFactory.decodeByteArray(returnCardInfo.PhotoData, 0, returnCardInfo.PhotoData.length);
			}
		};
		return returnCardInfo;
	}

	@Override
	public List<IQualificationData> GetQualificationData(CardData data) {
		// Adds CSCS qualifications first, then tests, then any SkillSight entries. The card data
		// is decoded afresh by GetCardInfo on every call.
		List<IQualificationData> returnList = new ArrayList<IQualificationData>();
		CSCSCardInfo cardInfo = (CSCSCardInfo) GetCardInfo(data);
		// The CardInfo contains CSCSQualification which already implements 
		// IQualification data, so add those to the return list
		for( CSCSQualification q : cardInfo.CSCSQualifications )
			returnList.add(q);

		for( CSCSTest t : cardInfo.CSCSTests )
			returnList.add(t);
		
		// Also add any SkillSight qualifications stored on the card
		try 
		{
			// Only when the SkillSight module is present
			Class.forName("rpl.android.smartcard.metadata.skillsight.SkillSightAccess");

			// Only secondary applets whose AID equals skillSightAid are read. Their first XML
			// store is decoded the same way as the primary one and handed to the SkillSight parser
			// as UTF-8 bytes.
			for( AppletData appletData : data.SecondaryApplets )
			{
				if( Arrays.equals(appletData.AID, CSCSMetadata.skillSightAid) )
				{
					if( appletData.XmlDataList.get(0) != null )
					{
						String decodedXml = HexHelpers.ConvertHexStringToAscii(HexHelpers.BytesToString(appletData.XmlDataList.get(0).Data).replace(" ", ""));
						ByteArrayInputStream in;
						in = new ByteArrayInputStream(decodedXml.getBytes("UTF-8"));
	                    SkillSightXMLPullParserHandler parser = new SkillSightXMLPullParserHandler();
	                    
	                    for( SkillSightQualification ss : parser.parse(in) )
	                    {
	                    	returnList.add(ss);
	                    }

					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			
			// An encoding failure is only logged and ends the applet loop. Everything gathered
			// before it, including the CSCS entries, is still returned, just as when the
			// SkillSight class is missing.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// We don't have Skill Sight, so we can't get the info
		}		
		return returnList;
	}

	@Override
	public HashMap<String, String> GetRenderData(CardData data) {
		// Builds the string properties used to render the card from a fresh GetCardInfo. Values
		// copied straight from card fields may be "" or null when a tag was missing or
		// unterminated.
		HashMap<String, String> properties = new HashMap<String, String>();
		CSCSCardInfo cardInfo = (CSCSCardInfo) GetCardInfo(data);
		
		properties.put("printdate",cardInfo.PrintDate);
		properties.put("top",StringUtils.upperCase(cardInfo.Top));

		// Each of the three name variants joins only the non-blank parts with single spaces. With
		// Title "Mr", Initial "J" and a blank Surname, fullname is "Mr J". Firstname is never part
		// of fullname.
		String fullName = "";
		if( StringUtils.isNotBlank(cardInfo.Title) )
			fullName += cardInfo.Title + " ";
		if( StringUtils.isNotBlank(cardInfo.Initial) )
			fullName += cardInfo.Initial + " ";
		if( StringUtils.isNotBlank(cardInfo.Surname) )
			fullName += cardInfo.Surname + " ";
		
		fullName = fullName.trim();
		
		properties.put("fullname",fullName);

		fullName = "";
		if( StringUtils.isNotBlank(cardInfo.Initial) )
			fullName += cardInfo.Initial + " ";
		if( StringUtils.isNotBlank(cardInfo.Surname) )
			fullName += cardInfo.Surname + " ";

		fullName = fullName.trim();
		
		properties.put("initialsurname",fullName);
		
		fullName = "";
		if( StringUtils.isNotBlank(cardInfo.Firstname) )
			fullName += cardInfo.Firstname + " ";
		if( StringUtils.isNotBlank(cardInfo.Surname) )
			fullName += cardInfo.Surname + " ";
		
		fullName = fullName.trim();

		properties.put("firstnamesurname",fullName);
		
		properties.put("regno",cardInfo.CSCSRegNo);
		properties.put("colour",cardInfo.Colour);
		properties.put("bottom",cardInfo.Bottom);
		               
		// The photo goes out as an uppercase hex string of two characters per byte. The key is
		// absent when there are no photo bytes.
		if( cardInfo.PhotoData != null && cardInfo.PhotoData.length > 0 )		               
			properties.put("photo",bytesToHex(cardInfo.PhotoData));
		
		properties.put("scheme",cardInfo.Scheme);
		properties.put("foil",cardInfo.Foil);

		// logo is set only when LogoID is neither null nor empty.
		if( !StringUtils.isEmpty(cardInfo.LogoID) )
		{
			properties.put("logo",cardInfo.LogoID);
		};
		
		// Need to retrieve data in format [{}{}]
		if( cardInfo.Qualifications != null && cardInfo.Qualifications.size() > 0 )
		{
			// Each raw qualification line adds one {…} entry to both lists, so the two lists
			// always have the same number of entries. Exactly two pipe parts give the label and
			// the date, untrimmed. One part, which includes a line ending in a lone pipe, gives
			// the label with an empty date. Three or more parts keep the whole line with an empty
			// date. For example, lines "A|x" and "B" give "[{A}{B}]" and "[{x}{}]".
			StringBuilder qualifications = new StringBuilder();
			StringBuilder expiryDates = new StringBuilder();
			
			qualifications.append("[");
			expiryDates.append("[");
			for( String qualificationString : cardInfo.Qualifications )
			{
				String qualification=qualificationString;
				String expirydate = null;
				
	            // Each line has the form: label | expiry date

	            String[] lineParts = qualification.split(Pattern.quote("|"));
	            if( lineParts.length == 2 )
	            {
	            	qualification = lineParts[0];
	            	expirydate = lineParts[1];

	            	qualifications.append("{");
	            	qualifications.append(qualification);
	            	qualifications.append("}");

	            	expiryDates.append("{");
	            	expiryDates.append(expirydate);
	            	expiryDates.append("}");
	            }
	            else
	            {
	            	if( lineParts.length == 1 )
	            	{
	                	qualifications.append("{");
	                	qualifications.append(lineParts[0]);
	                	qualifications.append("}");

	            		expiryDates.append("{");
	            		expiryDates.append("}");		            		
	            	}
	            	else
	            	{
	                	qualifications.append("{");
	                	qualifications.append(qualificationString);
	                	qualifications.append("}");

	            		expiryDates.append("{");
	            		expiryDates.append("}");		            		
	            	}
	            }
			}
			qualifications.append("]");
			expiryDates.append("]");
			// Pairs of qualification and expiry date lists
			properties.put("qualificationslist", qualifications.toString());
			properties.put("qualificationsexpirylist", expiryDates.toString());
		};
		
		// And a load of cscs card is valid / expired related stuff to work out
		Date expiryDate = null;
		Date today = new Date();

		boolean parsed = false;

		// First try short month name
		try
		{
			// Expiry is month and year only, tried as a short month name and then a full one, in
			// English. If neither parses, expiryDate stays null, both month-year properties are "",
			// and the card is never marked expired.
			SimpleDateFormat sdf = new SimpleDateFormat(
            	    "MMM yyyy", Locale.ENGLISH);
			expiryDate = sdf.parse(cardInfo.ExpiryDate);
			parsed = true;
		} catch( Exception ex ) { };
		
		if( !parsed )
		{
			// If we didn't parse, try full month name
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(
            	    "MMMM yyyy", Locale.ENGLISH);
				expiryDate = sdf.parse(cardInfo.ExpiryDate);
				parsed = true;
			} catch( Exception ex ) { };				
		};
		
		if( parsed )
		{
			// Lastly, move the expiryDate to the last second of its month
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTime(expiryDate);
	        tempCal.set(Calendar.DAY_OF_MONTH, 1);
	        tempCal.set(Calendar.HOUR, 0);
	        tempCal.set(Calendar.MINUTE, 0);
	        tempCal.set(Calendar.SECOND, 0);
	        // Parsing gives the first of the month at midnight. Adding one month and then
	        // subtracting one second lands on 23:59:59 of the last day, so a February expiry ends
	        // on the 28th or 29th.
	        tempCal.add(Calendar.MONTH, 1);
	        tempCal.add(Calendar.SECOND, -1);
	        expiryDate = tempCal.getTime();
		};
		
		// And create both month year values
		
		SimpleDateFormat sdf = new SimpleDateFormat(
	    	    "MMM yyyy");
		SimpleDateFormat sdf2 = new SimpleDateFormat(
        	    "MMMM yyyy");
		
		// These formatters use the default locale while parsing used English, so the output month
		// names follow the device language. Both properties are "" when no expiry parsed.
		properties.put("expirydatemonthyear", expiryDate != null ? sdf.format(expiryDate) : "");
		properties.put("expirydatemonthyearfull", expiryDate != null ? sdf2.format(expiryDate) : "");
		
		// Second, some indicators

		if( !StringUtils.isEmpty(cardInfo.CancelledDate) )
		{
			// Cancellation wins over suspension, and suspension wins over expiry. A cancelled or
			// suspended card reports expired "0" even past its expiry. An expiry that could not be
			// parsed never counts as expired.
			properties.put("cancelled","1");
			properties.put("expired","0");
			properties.put("suspended","0");
		}
		else
		{
			if( !StringUtils.isEmpty(cardInfo.SuspendedDate) )
			{
				properties.put("cancelled","0");
				properties.put("expired","0");
				properties.put("suspended","1");			
			}
			else
			{
				properties.put("cancelled","0");
				properties.put("suspended","0");
				if( expiryDate != null && today.after(expiryDate) )
					properties.put("expired","1");				
				else
					properties.put("expired","0");
			}
		}
		
		// Always "0"; no grace period is computed.
		properties.put("inexpirygraceperiod", "0");
		
		// They also have a free form env property
		properties.put("env", cardInfo.Env);
		
		// Strip all non-alphabetic characters from the key and make it lowercase
		for( String customFieldKey : cardInfo.CustomFieldMap.keySet() )			
		{
			// Keys are reduced to their ASCII letters in lower case, so "Site No. 2" gives
			// customlabel_siteno and customvalue_siteno. Two labels that reduce to the same
			// letters overwrite each other, and whichever the map iterates last wins.
			String processedKey = customFieldKey.replaceAll("[^a-zA-Z]", "").toLowerCase();
			properties.put("customlabel_" + processedKey, customFieldKey);
			properties.put("customvalue_" + processedKey, cardInfo.CustomFieldMap.get(customFieldKey));
		}
		return properties;
	}
	
	@Override
	public AppletMetadata PrimaryAppletMetadata() {
		// Describes the primary applet: one photo store with ID 1 and one XML store with ID 0,
		// each of length 2048. Its session and MAC keys come from CSCSKeyMangler.
		AppletMetadata returnData = new AppletMetadata();

		returnData.Name = "CSCS Data";
		returnData.AID = new byte[]{-96, 0, 0, 3, 117, 0, 1, 0, 2, 1};
		returnData.SessionTDESKey = CSCSKeyMangler.GetSessionTDESKey();
		returnData.MACTDesKey = CSCSKeyMangler.GetMACTDESKey();
		returnData.PhotoDataStores = new ArrayList<DataStoreMetadata>();
		DataStoreMetadata dsm = new DataStoreMetadata();
		dsm.ID = 1;
		dsm.Length = 2048;
		returnData.PhotoDataStores.add(dsm);
		
		returnData.XmlDataStores = new ArrayList<DataStoreMetadata>();
		dsm = new DataStoreMetadata();
		dsm.ID = 0;
		dsm.Length = 2048;
		returnData.XmlDataStores.add(dsm);
		
		return returnData;
	}

	@Override
	public List<AppletMetadata> SecondaryAppletMetadata() {
		List<AppletMetadata> returnList = new ArrayList<AppletMetadata>();
		try 
		{
			// The SkillSight applet is listed only when its access class loads; otherwise the list
			// is empty. This matches GetQualificationData skipping SkillSight in the same case.
			// Its store layout mirrors the primary applet's.
			Class.forName("rpl.android.smartcard.metadata.skillsight.SkillSightAccess");
			AppletMetadata appletData = new AppletMetadata();
			appletData.Name = "SkillSight";
			appletData.AID = CSCSMetadata.skillSightAid;
			appletData.SessionTDESKey = CSCSKeyMangler.GetSessionTDESKey();
			appletData.MACTDesKey = CSCSKeyMangler.GetMACTDESKey();
			appletData.PhotoDataStores = new ArrayList<DataStoreMetadata>();
			DataStoreMetadata dsm = new DataStoreMetadata();
			dsm.ID = 1;
			dsm.Length = 2048;
			appletData.PhotoDataStores.add(dsm);
			
			appletData.XmlDataStores = new ArrayList<DataStoreMetadata>();
			dsm = new DataStoreMetadata();
			dsm.ID = 0;
			dsm.Length = 2048;
			appletData.XmlDataStores.add(dsm);

			returnList.add(appletData);
		} catch (ClassNotFoundException e) {
			// We don't have Skill Sight, so we can't get the info
		}			
		return returnList;
	}

	@Override
	public AppletMetadata ThirdPartyAppletMetadata() {
		
		// The third-party applet has a single XML store with ID 1 and length 20048. Its photo
		// store list is empty but not null.
		AppletMetadata returnData = new AppletMetadata();
		
		returnData.Name = "ThirdParty";
		returnData.AID = new byte[]{-96, 0, 0, 3, 117, 0, 1};
		returnData.SessionTDESKey = CSCSKeyMangler.GetSessionTDESKey();
		returnData.MACTDesKey = CSCSKeyMangler.GetMACTDESKey();
		returnData.XmlDataStores = new ArrayList<DataStoreMetadata>();
		DataStoreMetadata dsm = new DataStoreMetadata();
		dsm.ID = 1;
		dsm.Length = 20048;
		returnData.XmlDataStores.add(dsm);
		returnData.PhotoDataStores = new ArrayList<DataStoreMetadata>();
		
		return returnData;
	}

}
