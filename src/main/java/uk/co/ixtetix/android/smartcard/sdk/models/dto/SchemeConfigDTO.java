/*
 * Flattens a scheme's configuration into strings and arrays, built either from a server response
 * plus render items fetched separately or from a cached Realm row. Nested parts such as the data
 * schema, the QR code keys and the jcop read metadata are kept as JSON and parsed again when
 * needed by getDataSchemaBlock and getVirtualKey. As an ICardDataSchema it answers block lookups
 * the same way integrations do, and it also reports whether a card needs a resolver and which
 * integrations are supported.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.dto;

import android.text.TextUtils;

import java.util.List;

import com.google.gson.Gson;

import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.ICardDataSchema;
import uk.co.ixtetix.android.smartcard.sdk.models.response.GetSchemeConfigAllResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareType;
import uk.co.ixtetix.android.smartcard.sdk.models.response.VirtualKeyData;
import uk.co.ixtetix.android.smartcard.sdk.realm.tables.RealmSchemeConfig;

/**
 * A scheme's configuration, as synced from the server or as cached in Realm. The integrations are
 * kept in Realm as one comma-separated string.
 */
public class SchemeConfigDTO implements ICardDataSchema {
    public String id;
    public String name;
    public String short_name;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dataEndpoint;
    public String dateLastUpdated;
    public String schemeConfigurationJSON;
    public String renderItemsJSON;
    public String physicalReadMetadataJSON;
    public String virtualReadMetadataJSON;
    public String resolver;
    public String memberIdentifierRegex;
    public boolean isHidden;
    public String dataSchemaJSON;
    public String integrationsAsStringList;
    /**
     * Non-null after either constructor, so supportsIntegration can loop over it without a null
     * check.
     */
    public String[] integrations;
    public String staticQRRegex;
    public boolean isSearchable;
    /**
     * Only the Realm constructor sets this; a DTO built from a server response leaves it null.
     */
    public String primaryAID;

    public SchemeConfigDTO(RealmSchemeConfig config) {
        this.id = config.getId();
        this.name = config.getName();
        this.short_name = config.getShort_name();
        this.description = config.getDescription();
        this.logo = config.getLogo();
        this.logoThumbnail = config.getLogoThumbnail();
        this.supportTelephoneNumber = config.getSupportTelephoneNumber();
        this.dataEndpoint = config.getDataEndpoint();
        this.dateLastUpdated = config.getDateLastUpdated();
        this.schemeConfigurationJSON = config.getFullSchemeConfigJSON();
        this.renderItemsJSON = config.getRenderItemsJSON();
        this.physicalReadMetadataJSON = config.getPhysicalReadMetadataJSON();
        this.virtualReadMetadataJSON = config.getVirtualReadMetadataJSON();
        this.resolver = config.getResolver();
        this.memberIdentifierRegex = config.getMemberIdentifierRegex();
        this.isHidden = config.isHidden();
        this.dataSchemaJSON = config.getDataSchemaJSON();
        this.integrationsAsStringList = config.getIntegrations();
        // A null or empty string gives no integrations, and "a,b" splits to {a, b}. Parts are not
        // trimmed, so "a, b" keeps a leading space on b.
        this.integrations = TextUtils.isEmpty(integrationsAsStringList) ? new String[0] : integrationsAsStringList.split(",");
        this.staticQRRegex = config.getStaticQRRegex();
        this.isSearchable = config.isSearchable();
        this.primaryAID = config.getPrimaryAID();
    }

    /**
     * The render items are passed in by the caller rather than read from the response.
     */
    public SchemeConfigDTO(GetSchemeConfigAllResponse response, String renderItemsJSON) {
        Gson gson = new Gson();
        this.id = response.identifier;
        this.name = response.name;
        this.short_name = response.shortName;
        this.description = response.description;
        this.logo = response.logo;
        this.logoThumbnail = response.logoThumbnail;
        this.supportTelephoneNumber = response.supportTelephoneNumber;
        this.dataEndpoint = response.dataEndpoint;
        this.dateLastUpdated = response.dateLastUpdated;
        // The full raw body is kept here, the same field the Realm constructor fills from
        // getFullSchemeConfigJSON.
        this.schemeConfigurationJSON = response.getRawHttpResponse();
        this.renderItemsJSON = renderItemsJSON;
        this.physicalReadMetadataJSON = jcopMetadataJSON(response.hardwareTypes);
        this.virtualReadMetadataJSON = response.virtualReadMetadata == null ? null : gson.toJson(response.virtualReadMetadata);
        this.resolver = response.resolver;
        this.memberIdentifierRegex = response.memberIdentifierRegex;
        this.isHidden = response.isHidden;
        this.dataSchemaJSON = response.dataSchema == null ? null : gson.toJson(response.dataSchema);
        this.integrations = response.integrations == null ? new String[0] : response.integrations;
        // Joined into the comma form that the Realm constructor splits, so {a, b} becomes "a,b".
        this.integrationsAsStringList = TextUtils.join(",", this.integrations);
        this.staticQRRegex = response.staticQRRegex;
        this.isSearchable = response.isSearchable;
    }

    /**
     * The physical read metadata (scripts and keys) of the "jcop" hardware type, as JSON.
     */
    static String jcopMetadataJSON(List<HardwareType> hardwareTypes) {
        // A null list, or no jcop entry with metadata, yields null; if several entries qualify,
        // the first one wins.
        if (hardwareTypes != null) {
            for (HardwareType type : hardwareTypes) {
                if ("jcop".equals(type.identifier) && type.metadata != null) {
                    return new Gson().toJson(type.metadata);
                }
            }
        }
        return null;
    }

    /**
     * A scheme whose cards share their AID with other schemes names a resolver that tells them
     * apart by the card data.
     */
    public boolean requiresSchemeResolution() {
        // True for any non-empty resolver string; a null or empty resolver means no resolution is
        // needed.
        return !TextUtils.isEmpty(resolver);
    }

    /**
     * The QR code key of this name, or null.
     */
    public VirtualKeyData getVirtualKey(String keyName) {
        // The QR metadata JSON is parsed on every call; a null result or a missing key list gives
        // null.
        VirtualKeys virtualKeys = Helpers.rehydrateJSONString(virtualReadMetadataJSON, VirtualKeys.class);
        if (virtualKeys != null && virtualKeys.keys != null) {
            for (VirtualKeyData key : virtualKeys.keys) {
                // The match is exact and case-sensitive, and keyName must not be null because
                // equals is called on it; the first key with the name wins.
                if (keyName.equals(key.name)) {
                    return key;
                }
            }
        }
        return null;
    }

    public boolean supportsIntegration(String integrationId) {
        for (String integration : integrations) {
            // Unlike the key lookup, ids here compare case-insensitively, so "ABC" matches a
            // stored "abc".
            if (integration.equalsIgnoreCase(integrationId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DataSchemaBlock getDataSchemaBlock(int index) {
        // Same lookup as IntegrationConfigDTO: parse the stored schema JSON, then scan its blocks
        // for a matching index, returning null when none matches.
        return DataSchemaBlock.find(Helpers.rehydrateJSONString(dataSchemaJSON, DataSchemaBlock.DataSchema.class), index);
    }

    @Override
    public boolean isIntegration() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Shape of the virtual read metadata JSON, {"keys": [...]}, which getVirtualKey parses into.
     */
    static class VirtualKeys {
        List<VirtualKeyData> keys;
    }
}
