package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.CardSyncException;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SchemeIntegrationReadException;

/**
 * A card read: the data, whether it came from a completed sync, and why a sync or an integration
 * read failed when they did.
 */
public class ReadCardTaskResult {
    public CardData cardData;
    public boolean isCardSynced;
    public CardSyncException cardSyncException;
    public SchemeIntegrationReadException integrationException;

    public ReadCardTaskResult(CardData cardData, boolean isCardSynced, CardSyncException cardSyncException, SchemeIntegrationReadException integrationException) {
        this.cardData = cardData;
        this.isCardSynced = isCardSynced;
        this.cardSyncException = cardSyncException;
        this.integrationException = integrationException;
    }
}
