package quaveria.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * A SkillSight qualification: what it is, who provided it, when it expires and its certificate
 * files. Incorporated items were given by a registered company.
 */
public class TrainingItem {
    public String title;
    public String group;
    public String category;
    public String provider;
    public Date expiryDate;
    public boolean incorporated;
    public ArrayList<Certificate> certificates = new ArrayList<Certificate>();
}
