/*
 * Read result pairing metadata with card data; the constructor creates a new CardData, while
 * Metadata starts null.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardTaskResult
{
    public IMetadata Metadata = null;
    public CardData CardData = null;
    
    public ReadCardTaskResult()
    {
        this.CardData = new CardData();
    }
}
