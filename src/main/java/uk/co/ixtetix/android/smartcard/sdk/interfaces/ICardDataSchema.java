package uk.co.ixtetix.android.smartcard.sdk.interfaces;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.DataSchemaBlock;

/**
 * The data blocks a scheme or an integration keeps on a card.
 */
public interface ICardDataSchema {

    /**
     * The block with this index, or null when the schema has none.
     */
    DataSchemaBlock getDataSchemaBlock(int index);

    boolean isIntegration();

    String getId();
}
