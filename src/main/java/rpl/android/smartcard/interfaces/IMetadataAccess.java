package rpl.android.smartcard.interfaces;

/**
 * Marks an optional metadata module; CSCSMetadata probes for one by class name.
 */
public interface IMetadataAccess
{
}
