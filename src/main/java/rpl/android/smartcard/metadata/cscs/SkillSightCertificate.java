package rpl.android.smartcard.metadata.cscs;

/**
 * A certificate file of a SkillSight qualification.
 */
public class SkillSightCertificate
{
	public String FileId;
	public String FileName;

	public SkillSightCertificate(String fileid, String filename)
	{
		FileId = fileid;
		FileName = filename;
	}
}
