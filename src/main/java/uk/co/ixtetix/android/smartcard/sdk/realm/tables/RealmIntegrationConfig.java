/*
 * Persists one integration configuration as a Realm row keyed by id. The row holds display fields
 * (name, description, logo, thumbnail, support phone number), a last-updated date string and three
 * JSON payloads kept as raw text. The DTO constructor copies every field and lower-cases the id,
 * while the no-argument constructor plus setters store the id exactly as set.
 */
package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.IntegrationConfigDTO;

public class RealmIntegrationConfig extends RealmObject {

    /**
     * Primary key, so at most one row exists per id. Because the DTO constructor lower-cases it, a
     * DTO id of "ABC" is stored as "abc", and queries must use that form to match such rows.
     */
    @PrimaryKey
    @Index
    private String id;

    private String name;

    private String description;

    private String logo;

    private String logoThumbnail;

    private String supportTelephoneNumber;

    /**
     * This and the next two fields hold unparsed JSON text; nothing here parses or validates it,
     * so readers must decode it themselves.
     */
    private String physicalReadMetadataJSON;

    private String dataSchemaJSON;

    private String fullIntegrationConfigJSON;

    /**
     * Kept as the DTO's string without parsing, so sorting or comparing dates depends on the
     * format it arrives in.
     */
    private String dateLastUpdated;

    public String getDataSchemaJSON() {
        return dataSchemaJSON;
    }

    public String getDateLastUpdated() {
        return dateLastUpdated;
    }

    public String getDescription() {
        return description;
    }

    public String getFullIntegrationConfigJSON() {
        return fullIntegrationConfigJSON;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoThumbnail() {
        return logoThumbnail;
    }

    public String getName() {
        return name;
    }

    public String getPhysicalReadMetadataJSON() {
        return physicalReadMetadataJSON;
    }

    public String getSupportTelephoneNumber() {
        return supportTelephoneNumber;
    }

    public void setDataSchemaJSON(String dataSchemaJSON) {
        this.dataSchemaJSON = dataSchemaJSON;
    }

    public void setDateLastUpdated(String dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFullIntegrationConfigJSON(String fullIntegrationConfigJSON) {
        this.fullIntegrationConfigJSON = fullIntegrationConfigJSON;
    }

    /**
     * Unlike the DTO constructor, this setter does not lower-case, so a mixed-case id set here
     * gives a different key than the same id arriving through a DTO.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhysicalReadMetadataJSON(String physicalReadMetadataJSON) {
        this.physicalReadMetadataJSON = physicalReadMetadataJSON;
    }

    public void setSupportTelephoneNumber(String supportTelephoneNumber) {
        this.supportTelephoneNumber = supportTelephoneNumber;
    }

    public RealmIntegrationConfig()
    {
        super();
    }

    /**
     * Copies each DTO field one-to-one apart from id, which is lower-cased first; a null DTO id
     * makes toLowerCase throw a NullPointerException before any other field is assigned.
     */
    public RealmIntegrationConfig(IntegrationConfigDTO integrationConfig)
    {
        super();
        this.id = integrationConfig.id.toLowerCase();
        this.name = integrationConfig.name;
        this.description = integrationConfig.description;
        this.logo = integrationConfig.logo;
        this.logoThumbnail = integrationConfig.logoThumbnail;
        this.supportTelephoneNumber = integrationConfig.supportTelephoneNumber;
        this.dateLastUpdated = integrationConfig.dateLastUpdated;
        this.physicalReadMetadataJSON = integrationConfig.physicalReadMetadataJSON;
        this.dataSchemaJSON = integrationConfig.dataSchemaJSON;
        this.fullIntegrationConfigJSON = integrationConfig.fullIntegrationConfigJSON;
    }
}
