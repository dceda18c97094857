/*
 * Turns raw byte arrays read from the card into a QuaveRiaData. Schema and XML bytes go through
 * HexHelpers to text, and fields are cut from that text by plain string search rather than by an
 * XML parser. CreateQuaveRiaData calls GetXMLTagValue for each field, then splits the Back and
 * Tests sections on <Line> markers into Qualifications and Tests.
 */
package rpl.android.smartcard.cscs;

import android.graphics.BitmapFactory;

import java.util.ArrayList;

import rpl.android.util.HexHelpers;

public class QuaveRiaDataFactory {
	public static QuaveRiaData CreateQuaveRiaData(byte[] byXmlData, byte[] byPhotoData, byte[] bySchemaData, String serialNo, int xmlcheckSum, int imageCheckSum, ArrayList<ThirdPartyApplet> thirdPartyApplets) throws SmartCardException {
		QuaveRiaData cscsSCData = new QuaveRiaData();
		// Schema is optional and stays null when absent.
		if (bySchemaData != null) {
			String strSchemaData = HexHelpers.BytesToString(bySchemaData);
			strSchemaData = strSchemaData.replace(" ", "");
			cscsSCData.Schema = HexHelpers.ConvertHexStringToAscii(strSchemaData);
		}
		// The photo is checked before the XML, so a null photo fails even when the XML is present.
		if (byPhotoData != null) {
			cscsSCData.PhotoData = byPhotoData;
			cscsSCData.Photo = BitmapFactory.decodeByteArray(byPhotoData, 0, byPhotoData.length);
		} else {
			throw new SmartCardException("Error reading Image data");
		}
		
		if (byXmlData != null) {
			String strXmlData = HexHelpers.BytesToString(byXmlData);
			strXmlData = strXmlData.replace(" ", "");
			strXmlData = HexHelpers.ConvertHexStringToAscii(strXmlData);

			cscsSCData.CSCSRegNo = GetXMLTagValue(strXmlData, "RegNo", true);
			cscsSCData.Title = GetXMLTagValue(strXmlData, "Title", true);
			cscsSCData.Initial = GetXMLTagValue(strXmlData, "Initial", true);
			cscsSCData.Surname = GetXMLTagValue(strXmlData, "Surname", true);
			cscsSCData.LogoID = GetXMLTagValue(strXmlData, "LogoID", true);
			cscsSCData.ExpiryDate = GetXMLTagValue(strXmlData, "ExpiryDate", true);
			cscsSCData.CancelledDate = GetXMLTagValue(strXmlData, "CancelledDate", true);
			cscsSCData.Colour = GetXMLTagValue(strXmlData, "Colour", true);
			cscsSCData.Scheme = GetXMLTagValue(strXmlData, "Scheme", true);
			cscsSCData.Type = GetXMLTagValue(strXmlData, "Type", true);
			cscsSCData.IssuedBy = GetXMLTagValue(strXmlData, "IssuedBy", true);
			cscsSCData.Foil = GetXMLTagValue(strXmlData, "Foil", true);
			cscsSCData.Top = GetXMLTagValue(strXmlData, "Top", true);
			cscsSCData.Bottom = GetXMLTagValue(strXmlData, "Bottom", true);
			cscsSCData.PrintDate = GetXMLTagValue(strXmlData, "PrintDate", true);
			cscsSCData.Env = GetXMLTagValue(strXmlData, "Env", true);
			// Back and Tests take full closing tags because their entries are themselves closed by
			// </>, and a short-tag search would stop there.
			String backData = GetXMLTagValue(strXmlData, "Back", false);
			String testData = GetXMLTagValue(strXmlData, "Tests", false);
			// Only null fails here. A missing start tag yields "", which leaves the list empty,
			// while null comes from a caught exception such as a missing end tag.
			if (backData == null || testData == null) {
				throw new SmartCardException("Error reading XML data");
			}
			cscsSCData.SerialNo = serialNo;
			cscsSCData.XmlDataCheckSum = xmlcheckSum;
			cscsSCData.ImageDataCheckSum = imageCheckSum;
			
			// Each entry is wrapped as <Line>value</>
			int lineStart = backData.indexOf("<Line>");
			int lineEnd = 0;
			// For "<Line>A</><Line>B</>", lineStart 0 becomes 6 and lineEnd 7, adding "A". The
			// search from 7 finds 10, adding "B", and then -1 ends the loop. An entry without </>
			// makes substring throw out of this method.
			while (lineStart != -1){
				lineStart = lineStart + "<Line>".length();
				lineEnd = backData.indexOf("</>", lineStart);
				String lineValue = backData.substring(lineStart, lineEnd);
				cscsSCData.Qualifications.add(lineValue);
				lineStart = backData.indexOf("<Line>", lineEnd);
			}
			lineStart = testData.indexOf("<Line>");
			lineEnd = 0;
			while (lineStart != -1){
				lineStart = lineStart + "<Line>".length();
				lineEnd = testData.indexOf("</>", lineStart);
				String lineValue = testData.substring(lineStart, lineEnd);
				cscsSCData.Tests.add(lineValue);
				lineStart = testData.indexOf("<Line>", lineEnd);
			}

			if(thirdPartyApplets!=null){
				for(int i=0;i<thirdPartyApplets.size();i++){
					ThirdPartyApplet t = thirdPartyApplets.get(i);
					ThirdPartyAppletData a = new ThirdPartyAppletData(t.AppletName, t.XmlData);
					cscsSCData.ThirdPartyApplets.add(a);
				}
			}
			
			return cscsSCData;
		} else {
			throw new SmartCardException("Error reading XML data");
		}
	}
	
	// shortTag: the value is closed by "</>" instead of "</tagName>"
	private static String GetXMLTagValue(String xmlString, String tagName, boolean shortTag){
		// Takes the text from the first start tag to the next end tag after it, so "<Title>Mr</>"
		// with shortTag true gives "Mr". A null xmlString also ends in the catch and returns null.
		String tagValue = null;		
		try{
			String startTag = '<' + tagName +'>';
			String endTag;
			if (shortTag) endTag = "</>";
			else endTag = "</" + tagName + ">";
			if (xmlString.indexOf(startTag) == -1) tagValue = "";
			else {
				int startPosition = xmlString.indexOf(startTag);
				startPosition = startPosition + startTag.length();						
				int endPosition = xmlString.indexOf(endTag,startPosition);							
				tagValue = xmlString.substring(startPosition, endPosition);
			}				
		} catch (Exception ex){			
		}
		
		return tagValue;
	}
}
