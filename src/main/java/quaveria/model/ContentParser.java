/*
 * Parses one stream in two passes. The first hands qualifications to the SDK handler and copies
 * each into a TrainingItem with its certificate files; the second rewinds and turns "work" start
 * tags into WorklistItems. Results pile up in the two lists across parse calls. The provider,
 * category and group getters build new lists of distinct, non-empty values from those lists on
 * each call.
 */
package quaveria.model;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rpl.android.smartcard.metadata.cscs.SkillSightCertificate;
import rpl.android.smartcard.metadata.cscs.SkillSightQualification;
import rpl.android.smartcard.metadata.cscs.SkillSightXMLPullParserHandler;

/**
 * Reads a SkillSight applet's XML: its qualifications ("qual" elements, read by the card SDK's
 * SkillSightXMLPullParserHandler) and its worklist ("work" elements), and the providers,
 * categories and groups they name.
 */
public class ContentParser {

    /**
     * Neither list is ever cleared, so parsing two streams with one instance combines their items.
     */
    private final ArrayList<TrainingItem> trainingItems = new ArrayList<TrainingItem>();
    private final ArrayList<WorklistItem> worklistItems = new ArrayList<WorklistItem>();

    /**
     * The stream is read twice, so it must support mark and reset (as a ByteArrayInputStream does).
     */
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        // The largest mark limit lets reset return to the start however much the first pass reads.
        in.mark(Integer.MAX_VALUE);
        for (SkillSightQualification qualification : new SkillSightXMLPullParserHandler().parse(in)) {
            TrainingItem item = new TrainingItem();
            item.title = qualification.Title;
            item.group = qualification.Group;
            item.category = qualification.Category;
            item.provider = qualification.Provider;
            item.expiryDate = qualification.ExpiryDate;
            item.incorporated = qualification.CompanyRegNo;
            for (SkillSightCertificate file : qualification.Certificates) {
                Certificate certificate = new Certificate();
                certificate.fileId = file.FileId;
                certificate.fileName = file.FileName;
                item.certificates.add(certificate);
            }
            trainingItems.add(item);
        }

        // Rewinds to the mark so the pull parser sees the document from its beginning.
        in.reset();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the pull parser work out the encoding from the document itself.
        parser.setInput(in, null);
        // Every event up to END_DOCUMENT is visited, so work elements at any depth are collected.
        // Names match ignoring case, so "Work" counts too.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("work")) {
                WorklistItem item = new WorklistItem();
                // A missing attribute gives null here. A null provider is later dropped by
                // addOnce.
                item.title = parser.getAttributeValue(null, "CourseTitle");
                item.provider = parser.getAttributeValue(null, "Provider");
                worklistItems.add(item);
            }
        }
    }

    public ArrayList<TrainingItem> getTrainingItems() {
        return trainingItems;
    }

    public ArrayList<WorklistItem> getWorklistItems() {
        return worklistItems;
    }

    /**
     * Qualification providers come first, then worklist ones, in first-seen order without repeats.
     * For example, A, B, A followed by B, C gives [A, B, C].
     */
    public ArrayList<String> getProviders() {
        ArrayList<String> providers = new ArrayList<String>();
        for (TrainingItem item : trainingItems) {
            addOnce(providers, item.provider);
        }
        for (WorklistItem item : worklistItems) {
            addOnce(providers, item.provider);
        }
        return providers;
    }

    public ArrayList<String> getCategories() {
        ArrayList<String> categories = new ArrayList<String>();
        for (TrainingItem item : trainingItems) {
            addOnce(categories, item.category);
        }
        return categories;
    }

    public ArrayList<String> getGroups() {
        ArrayList<String> groups = new ArrayList<String>();
        for (TrainingItem item : trainingItems) {
            addOnce(groups, item.group);
        }
        return groups;
    }

    /**
     * Null and empty values are skipped. contains uses String.equals, so "Acme" and "acme" are
     * both kept.
     */
    private static void addOnce(ArrayList<String> values, String value) {
        if (value != null && value.length() > 0 && !values.contains(value)) {
            values.add(value);
        }
    }
}
