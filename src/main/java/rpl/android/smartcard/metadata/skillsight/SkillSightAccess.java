/*
 * Declares a metadata access type with no members of its own.
 */
package rpl.android.smartcard.metadata.skillsight;

import rpl.android.smartcard.interfaces.IMetadataAccess;

public class SkillSightAccess implements IMetadataAccess
{
}
