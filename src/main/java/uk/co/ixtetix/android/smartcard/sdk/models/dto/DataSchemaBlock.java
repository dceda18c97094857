package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import java.util.List;

/**
 * One data block of a card data schema: its index and its content type ("text/sml",
 * "image/jpeg", ...). A schema's JSON is {"blocks": [DataSchemaBlock]}.
 */
public class DataSchemaBlock {
    public int index;
    public String type;

    static class DataSchema {
        List<DataSchemaBlock> blocks;
    }

    static DataSchemaBlock find(DataSchema schema, int index) {
        if (schema == null || schema.blocks == null) {
            return null;
        }
        for (DataSchemaBlock block : schema.blocks) {
            if (block.index == index) {
                return block;
            }
        }
        return null;
    }
}
