package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An integration's data blocks on a card.
 */
public class CardDataIntegration {
    public String identifier;
    public List<CardDataBlock> dataBlocks = new ArrayList<>();

    public CardDataIntegration(String identifier) {
        this.identifier = identifier;
    }
}
