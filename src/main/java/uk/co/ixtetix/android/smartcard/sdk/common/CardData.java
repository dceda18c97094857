/*
 * Collects the tagged byte blocks read from a card into one scheme section and a list of
 * integrations keyed by identifier. Callers add blocks by tag, and an integration is created the
 * first time its identifier is seen.
 */
package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

public class CardData {
    public CardDataScheme scheme = new CardDataScheme();
    public List<CardDataIntegration> integrations = new ArrayList<>();

    /**
     * Finds an integration by a linear search on identifier and appends a new one if none matches,
     * so the result is never null. An identifier added only through this method appears once in
     * the list.
     */
    private CardDataIntegration getIntegration(String identifier){
        CardDataIntegration integration = null;

        for(CardDataIntegration _integration : integrations){
            if(_integration.identifier.equals(identifier)){
                integration = _integration;
                break;
            }
        }

        if(integration == null){
            integration = new CardDataIntegration(identifier);
            integrations.add(integration);
        }

        return integration;
    }

    public void addIntegrationDataBlock(String identifier, int tagNumber, String tagName, byte[] bytes){
        CardDataIntegration integration = getIntegration(identifier);

        if(integration != null){
            integration.dataBlocks.add(new CardDataBlock(tagNumber, tagName, bytes));
        }
    }

    public void addSchemeDataBlock(int tagNumber, String tagName, byte[] bytes){
        scheme.dataBlocks.add(new CardDataBlock(tagNumber, tagName, bytes));
    }
}
