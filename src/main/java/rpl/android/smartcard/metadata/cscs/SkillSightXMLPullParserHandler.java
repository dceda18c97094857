/*
 * Reads a qualifications XML stream with a pull parser and returns one record for each qual
 * element. The attributes of each opening qual tag fill a new record held in currentQualification.
 * Each file tag creates a certificate in currentCertificate, which is attached to the open record
 * at the file end tag. The record joins the result at the qual end tag. Both fields carry state
 * between parser events and between calls to parse.
 */
package rpl.android.smartcard.metadata.cscs;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SkillSightXMLPullParserHandler {

	/**
	 * Parses the AchievementDate and Expiry attributes, which are written as day/month/year.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	
	private SkillSightQualification currentQualification;
	private SkillSightCertificate currentCertificate;
	
	public List<SkillSightQualification> parse(InputStream is) {
		
		List<SkillSightQualification> qualifications = new ArrayList<SkillSightQualification>();
		
		try {
				
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(is, null);
				
			int eventType = parser.getEventType();
				
			while (eventType != XmlPullParser.END_DOCUMENT) {
					
				String name = null;
					
				// getName is null for text events, but name is only read under START_TAG and
				// END_TAG.
				name = parser.getName();
					
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// equalsIgnoreCase lets tags such as QUAL or File match too.
					if (name.equalsIgnoreCase("qual")) {
						
						currentQualification = new SkillSightQualification();
						currentQualification.Title = parser.getAttributeValue(null, "CourseTitle");
				    	currentQualification.Category = parser.getAttributeValue(null, "Category");
				    	currentQualification.Provider = parser.getAttributeValue(null, "Provider");
				    	currentQualification.Group = parser.getAttributeValue(null, "Group");
				    	currentQualification.ProviderWebsite = parser.getAttributeValue(null, "ProviderWebsite");
				    	currentQualification.TrainingProvider = parser.getAttributeValue(null, "TrainingProvider");
				    	currentQualification.AccreditedBy = parser.getAttributeValue(null, "AccreditedBy");
				    	if(StringUtils.isEmpty(currentQualification.ProviderWebsite)==false && !currentQualification.ProviderWebsite.startsWith("http") && !currentQualification.ProviderWebsite.startsWith("mailto")) {
				    		currentQualification.ProviderWebsite = "http://".concat(currentQualification.ProviderWebsite);
				    	}
				    	
				    	String dateStr = parser.getAttributeValue(null, "AchievementDate");
				    	String expiry = parser.getAttributeValue(null, "Expiry");
					    // A missing or unparseable date leaves the field null, because every parse
					    // failure, including one on a null string, is swallowed.
					    try {
							currentQualification.AchievementDate = DATE_FORMAT.parse(dateStr); 
					    } catch (Exception ex) {}
				    	
					    try
						{
							currentQualification.ExpiryDate = DATE_FORMAT.parse(expiry); 
						} catch (Exception e)
						{}
					    
					    String companyRegStr = parser.getAttributeValue(null, "CompanyRegNo");
						
					    boolean value = false;
					    try
						{
							// parseBoolean gives true only for "true" in any letter case; null or
							// any other text gives false.
							value = Boolean.parseBoolean(companyRegStr);
						} catch (Exception e)
						{}
					    currentQualification.CompanyRegNo = value;
					    
					} else if (name.equalsIgnoreCase("file")){
							
						String fileid = parser.getAttributeValue(null, "fileid");
				    	String filename = parser.getAttributeValue(null, "filename");
				    			    	
				    	currentCertificate = new SkillSightCertificate(fileid, filename);
					}
					
					break;
				case XmlPullParser.END_TAG:

					if (name.equalsIgnoreCase("qual")) {
						
						// Guards against a closing qual tag that has no matching opening tag.
						if(currentQualification!=null) {
							qualifications.add(currentQualification);
							currentQualification = null;
						}
					
					} else if (name.equalsIgnoreCase("file") && currentCertificate != null && currentQualification != null){

						// A certificate is added only while a qualification is open, so file
						// elements outside a qual are dropped.
						currentQualification.Certificates.add(currentCertificate);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
				
		} catch (XmlPullParserException e) {
			// On a parse or read error the trace is printed and the qualifications finished so far
			// are still returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return qualifications;
	}
	
}
