package uk.co.ixtetix.android.smartcard.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The scheme's own data blocks on a card, and the scheme's id.
 */
public class CardDataScheme {
    public String identifier;
    public List<CardDataBlock> dataBlocks = new ArrayList<>();

    /**
     * The block with this index, or null.
     */
    public CardDataBlock getDataBlock(int index) {
        for (CardDataBlock block : dataBlocks) {
            if (block.index == index) {
                return block;
            }
        }
        return null;
    }
}
