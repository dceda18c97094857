/*
 * Plain holder for quick-read output: metadata, ATR bytes, serial, data stores and a boxed
 * last-updated value that may be null.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.communication.api.DataStore;
import rpl.android.smartcard.interfaces.IMetadata;

public class QuickReadTaskResult
{
    public IMetadata Metadata;
    public byte[] ATR;
    public String Serial;
    public List<DataStore> DataStores;
    public Long LastUpdated;
}
