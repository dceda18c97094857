/*
 * Flattens an integration's configuration into strings and implements ICardDataSchema, so card
 * reading can look up its data blocks the same way it does for a scheme. One constructor maps a
 * server response and serialises nested parts to JSON. The other copies a Realm row field by
 * field, so both routes produce the same shape.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import com.google.gson.Gson;

import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetIntegrationConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmIntegrationConfig;

/**
 * An integration's configuration, as synced from the server or as cached in Realm.
 */
public class IntegrationConfigDTO implements ICardDataSchema {
    public String id;
    public String name;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dateLastUpdated;
    public String physicalReadMetadataJSON;
    public String dataSchemaJSON;
    public String fullIntegrationConfigJSON;

    public IntegrationConfigDTO(GetIntegrationConfigAllResponse response) {
        this.id = response.identifier;
        this.name = response.name;
        this.description = response.description;
        this.logo = response.logo;
        this.logoThumbnail = response.logoThumbnail;
        this.supportTelephoneNumber = response.supportTelephoneNumber;
        this.dateLastUpdated = response.dateLastUpdated;
        // Only the metadata of the jcop hardware type is kept; without such an entry the field is
        // null.
        this.physicalReadMetadataJSON = SchemeConfigDTO.jcopMetadataJSON(response.hardwareTypes);
        // The schema is serialised here and parsed back in getDataSchemaBlock, and this JSON
        // string is the form both constructors store.
        this.dataSchemaJSON = response.dataSchema == null ? null : new Gson().toJson(response.dataSchema);
        // This is the whole response body as HttpRequest kept it, including fields this class does
        // not map.
        this.fullIntegrationConfigJSON = response.getRawHttpResponse();
    }

    public IntegrationConfigDTO(RealmIntegrationConfig config) {
        this.id = config.getId();
        this.name = config.getName();
        this.description = config.getDescription();
        this.logo = config.getLogo();
        this.logoThumbnail = config.getLogoThumbnail();
        this.supportTelephoneNumber = config.getSupportTelephoneNumber();
        this.dateLastUpdated = config.getDateLastUpdated();
        this.physicalReadMetadataJSON = config.getPhysicalReadMetadataJSON();
        this.dataSchemaJSON = config.getDataSchemaJSON();
        this.fullIntegrationConfigJSON = config.getFullIntegrationConfigJSON();
    }

    @Override
    public DataSchemaBlock getDataSchemaBlock(int index) {
        // The schema JSON is parsed again on every call; find returns null when the parsed schema,
        // its block list or a block with this index is missing.
        return DataSchemaBlock.find(Helpers.rehydrateJSONString(dataSchemaJSON, DataSchemaBlock.DataSchema.class), index);
    }

    @Override
    public boolean isIntegration() {
        // SchemeConfigDTO returns false here, so callers can tell the two kinds of schema apart.
        return true;
    }

    @Override
    public String getId() {
        return id;
    }
}
