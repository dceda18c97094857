/*
 * Holds one qualification record as public fields that the XML pull parser handler fills, with a
 * certificate list that starts empty; the interface getters return the expiry date and title
 * fields unchanged.
 */
package rpl.android.smartcard.metadata.cscs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rpl.android.smartcard.interfaces.IQualificationData;

public class SkillSightQualification implements IQualificationData
{
	public String Group;
	public String Category;
	public String Title;
	public String Provider;
	public String ProviderWebsite;
	public Date ExpiryDate;
	public Date AchievementDate;
	public boolean CompanyRegNo;
	public List<SkillSightCertificate> Certificates = new ArrayList<SkillSightCertificate>();
	public String TrainingProvider;
	public String AccreditedBy;
	
	@Override
	public Date GetExpiryDate() {
		return ExpiryDate;
	}
	@Override
	public String GetTitle() {
		return Title;
	}
}
