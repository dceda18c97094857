/*
 * Realm-stored record of one scheme configuration, filled from a SchemeConfigDTO by copying its
 * fields one to one with two changes: the id is lower-cased and an empty virtual-read metadata
 * string is saved as null. Every other copied field keeps the DTO value unchanged, and the JSON,
 * regex and date fields stay plain strings that nothing here parses. cardSchemeType is not copied
 * from the DTO, so it stays 0 until setCardSchemeType is called. staticQRRegex, isSearchable and
 * primaryAID have private setters, so outside this class they can only be filled through the DTO
 * constructor.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;

/**
 * Stored form of a scheme definition, built from SchemeConfigDTO and keyed by its id.
 */
public class RealmSchemeConfig extends RealmObject {

    /**
     * Realm keeps this primary key unique per table. Because the DTO constructor lower-cases it,
     * DTO ids "Scheme-A1" and "SCHEME-a1" both become the key "scheme-a1" and refer to the same
     * record.
     */
    @PrimaryKey
    private String id; //The ID of a Scheme Definition
    private String memberIdentifierRegex;
    private String staticQRRegex;
    private String name;
    private String short_name;
    private String description;
    private String logo;
    private String logoThumbnail;
    private String supportTelephoneNumber; //the contact number for helpline
    private String dataEndpoint;
    /**
     * Filled from the DTO's schemeConfigurationJSON field, whose name differs from this one.
     */
    private String fullSchemeConfigJSON;
    private boolean isHidden;
    private String dataSchemaJSON;
    private String renderItemsJSON;
    /**
     * Held as the DTO's string, copied verbatim with no date parsing or format check here.
     */
    private String dateLastUpdated;
    private String resolver;
    private String integrations;
    private String primaryAID;
    private String physicalReadMetadataJSON; //Configuration for physical reading
    private String virtualReadMetadataJSON; //Configuration for virtual reading
    private boolean isSearchable;
    /**
     * Not set by either constructor, so a record built from a DTO holds 0 here until
     * setCardSchemeType is called.
     */
    private int cardSchemeType;

    /**
     * Realm needs a public no-argument constructor to create instances. Here all fields start as
     * null, false or 0.
     */
    public RealmSchemeConfig() {
    }

    /**
     * Copies the DTO field by field. A null DTO id makes toLowerCase throw NullPointerException on
     * the first statement, before any field is set.
     */
    public RealmSchemeConfig(SchemeConfigDTO schemeConfigDTO) {
        // IDs are kept lower-case, e.g. "Scheme-A1" is stored as "scheme-a1", so any query or
        // comparison against getId() must lower-case its key the same way.
        this.setId(schemeConfigDTO.id.toLowerCase());
        this.setName(schemeConfigDTO.name);
        this.setShort_name(schemeConfigDTO.short_name);
        this.setDescription(schemeConfigDTO.description);
        this.setLogo(schemeConfigDTO.logo);
        this.setLogoThumbnail(schemeConfigDTO.logoThumbnail);
        this.setSupportTelephoneNumber(schemeConfigDTO.supportTelephoneNumber);
        this.setDataEndpoint(schemeConfigDTO.dataEndpoint);
        this.setDateLastUpdated(schemeConfigDTO.dateLastUpdated);
        this.setFullSchemeConfigJSON(schemeConfigDTO.schemeConfigurationJSON);
        this.setRenderItemsJSON(schemeConfigDTO.renderItemsJSON);
        this.setPhysicalReadMetadataJSON(schemeConfigDTO.physicalReadMetadataJSON);
        // Only this field maps an empty string to null: "" is stored as null, null stays null and
        // "{}" is kept as is, so readers need only test for null. physicalReadMetadataJSON, set
        // just above, gets no such mapping.
        this.setVirtualReadMetadataJSON((schemeConfigDTO.virtualReadMetadataJSON != null && schemeConfigDTO.virtualReadMetadataJSON.length() == 0 ? null : schemeConfigDTO.virtualReadMetadataJSON));
        this.setResolver(schemeConfigDTO.resolver);
        this.setMemberIdentifierRegex(schemeConfigDTO.memberIdentifierRegex);
        this.setHidden(schemeConfigDTO.isHidden);
        this.setDataSchemaJSON(schemeConfigDTO.dataSchemaJSON);
        // The DTO's integrationsAsStringList value is stored unchanged as the single integrations
        // string.
        this.setIntegrations(schemeConfigDTO.integrationsAsStringList);
        this.setStaticQRRegex(schemeConfigDTO.staticQRRegex);
        this.setSearchable(schemeConfigDTO.isSearchable);
        this.setPrimaryAID(schemeConfigDTO.primaryAID);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIntegrations() {
        return integrations;
    }

    public void setIntegrations(String integrations) {
        this.integrations = integrations;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogoThumbnail() {
        return logoThumbnail;
    }

    public void setLogoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    public String getMemberIdentifierRegex() {
        return memberIdentifierRegex;
    }

    public void setMemberIdentifierRegex(String memberIdentifierRegex) {
        this.memberIdentifierRegex = memberIdentifierRegex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSupportTelephoneNumber() {
        return supportTelephoneNumber;
    }

    public void setSupportTelephoneNumber(String supportTelephoneNumber) {
        this.supportTelephoneNumber = supportTelephoneNumber;
    }

    public String getDataEndpoint() {
        return dataEndpoint;
    }

    public void setDataEndpoint(String dataEndpoint) {
        this.dataEndpoint = dataEndpoint;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        this.isHidden = hidden;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getFullSchemeConfigJSON() {
        return fullSchemeConfigJSON;
    }

    public void setFullSchemeConfigJSON(String fullSchemeConfigJSON) {
        this.fullSchemeConfigJSON = fullSchemeConfigJSON;
    }

    public String getDataSchemaJSON() {
        return dataSchemaJSON;
    }

    public void setDataSchemaJSON(String dataSchemaJSON) {
        this.dataSchemaJSON = dataSchemaJSON;
    }

    public String getDateLastUpdated() {
        return dateLastUpdated;
    }

    public void setDateLastUpdated(String dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public String getRenderItemsJSON() {
        return renderItemsJSON;
    }

    public void setRenderItemsJSON(String renderItemsJSON) {
        this.renderItemsJSON = renderItemsJSON;
    }

    public String getPhysicalReadMetadataJSON() {
        return physicalReadMetadataJSON;
    }

    public void setPhysicalReadMetadataJSON(String physicalReadMetadataJSON) {
        this.physicalReadMetadataJSON = physicalReadMetadataJSON;
    }

    public String getVirtualReadMetadataJSON() {
        return virtualReadMetadataJSON;
    }

    public void setVirtualReadMetadataJSON(String virtualReadMetadataJSON) {
        this.virtualReadMetadataJSON = virtualReadMetadataJSON;
    }

    public String getResolver() {
        return resolver;
    }

    public void setResolver(String resolver) {
        this.resolver = resolver;
    }

    public int getCardSchemeType() {
        return cardSchemeType;
    }

    /**
     * The only setter for cardSchemeType, and the only way it leaves its default of 0.
     */
    public void setCardSchemeType(int cardSchemeType) {
        this.cardSchemeType = cardSchemeType;
    }

    public String getStaticQRRegex() {
        return staticQRRegex;
    }

    /**
     * Private, like setSearchable and setPrimaryAID, so outside this class staticQRRegex can only
     * be filled through the DTO constructor.
     */
    private void setStaticQRRegex(String staticQRRegex) {
        this.staticQRRegex = staticQRRegex;
    }

    public boolean isSearchable() {
        return isSearchable;
    }

    public String getPrimaryAID() {
        return primaryAID;
    }

    /**
     * Private, so isSearchable keeps the value the DTO constructor gave it, or false on an object
     * built with the no-argument constructor.
     */
    private void setSearchable(boolean isSearchable) {
        this.isSearchable = isSearchable;
    }

    /**
     * Private, so primaryAID is written here only from the DTO and stays null on an object built
     * with the no-argument constructor.
     */
    private void setPrimaryAID(String primaryAID) {
        this.primaryAID = primaryAID;
    }
}
