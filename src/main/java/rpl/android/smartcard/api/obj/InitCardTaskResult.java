/*
 * Result holder for card initialisation; the constructor sets CardData to a new CardData object,
 * so it is not null on creation.
 */
package rpl.android.smartcard.api.obj;

import rpl.android.smartcard.communication.api.CardData;

public class InitCardTaskResult
{
    public CardData CardData = null;
    
    public InitCardTaskResult()
    {
        this.CardData = new CardData();
    }
}
