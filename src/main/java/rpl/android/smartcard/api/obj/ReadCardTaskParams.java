/*
 * Input bundle for a card read: the triggering Intent, an optional single metadata item, an
 * optional SmartCardHandler and a metadata collection.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

import java.util.List;

import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardTaskParams
{
    public Intent intent;
    public IMetadata metadata;
    /**
     * None of the constructors sets this list, so it is null until a caller assigns it.
     */
    public List<IMetadata> metadataCollection;
    public SmartCardHandler handler;
    
    /**
     * The overloads differ only in how many fields they set; the others keep their null defaults.
     */
    public ReadCardTaskParams(Intent intent)
    {
        this.intent = intent;
    }
    
    public ReadCardTaskParams(Intent intent, IMetadata metadata)
    {
        this.intent = intent;
        this.metadata = metadata;
    }
    
    public ReadCardTaskParams(Intent intent, IMetadata metadata, SmartCardHandler handler)
    {
        this.intent = intent;
        this.metadata = metadata;
        this.handler = handler;
    }
}
