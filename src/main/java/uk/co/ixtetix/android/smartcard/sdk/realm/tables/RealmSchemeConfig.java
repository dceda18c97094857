package uk.co.ixtetix.android.smartcard.sdk.realm.tables;

import io.realm.internal.m_2;
import io.realm.v0_2;
import io.realm.x_2;

import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;

/**
 * Stored form of a scheme definition, built from SchemeConfigDTO. Every public getter and setter
 * goes through the matching realmGet$/realmSet$ method rather than the field, so a subclass that
 * overrides those methods sees every read and write. The fields below hold values only for an
 * instance whose accessors are not overridden.
 */
public class RealmSchemeConfig extends x_2 implements v0_2 {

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
    private String fullSchemeConfigJSON;
    /**
     * False on an instance made with the no-arg constructor until set. isSearchable below starts
     * the same way.
     */
    private boolean isHidden;
    private String dataSchemaJSON;
    private String renderItemsJSON;
    private String dateLastUpdated;
    private String resolver;
    private String integrations;
    private String primaryAID;
    private String physicalReadMetadataJSON; //Configuration for physical reading
    private String virtualReadMetadataJSON; //Configuration for virtual reading
    private boolean isSearchable;
    /**
     * Not filled by the DTO constructor. It stays 0 until setCardSchemeType is called.
     */
    private int cardSchemeType;

    public RealmSchemeConfig() {
        // Let a managed proxy set up its Realm context
        if (this instanceof m_2) {
            ((m_2) this).b();
        }
    }

    /**
     * Copies a DTO into a new instance. schemeConfigDTO must be non-null and carry a non-null id,
     * or this throws NullPointerException at the id copy. Every other value is copied as given,
     * nulls included, except virtualReadMetadataJSON as noted below.
     */
    public RealmSchemeConfig(SchemeConfigDTO schemeConfigDTO) {
        // Let a managed proxy set up its Realm context
        if (this instanceof m_2) {
            ((m_2) this).b();
        }

        // IDs are kept lower-case, e.g. "Scheme-A1" is stored as "scheme-a1", so any query or
        // comparison against getId() must lower-case its key the same way. The copies start only
        // after the b() call above, so b() has already run before the first realmSet$ call on this
        // instance.
        this.setId(schemeConfigDTO.id.toLowerCase());
        this.setName(schemeConfigDTO.name);
        this.setShort_name(schemeConfigDTO.short_name);
        this.setDescription(schemeConfigDTO.description);
        this.setLogo(schemeConfigDTO.logo);
        this.setLogoThumbnail(schemeConfigDTO.logoThumbnail);
        this.setSupportTelephoneNumber(schemeConfigDTO.supportTelephoneNumber);
        this.setDataEndpoint(schemeConfigDTO.dataEndpoint);
        this.setDateLastUpdated(schemeConfigDTO.dateLastUpdated);
        // The DTO field is named schemeConfigurationJSON and is stored under fullSchemeConfigJSON.
        this.setFullSchemeConfigJSON(schemeConfigDTO.schemeConfigurationJSON);
        this.setRenderItemsJSON(schemeConfigDTO.renderItemsJSON);
        this.setPhysicalReadMetadataJSON(schemeConfigDTO.physicalReadMetadataJSON);
        // An empty string is stored as null, so readers need only a null check: "" becomes null
        // and "{}" is kept. physicalReadMetadataJSON above is not treated this way, so an empty
        // value there stays "".
        this.setVirtualReadMetadataJSON((schemeConfigDTO.virtualReadMetadataJSON != null && schemeConfigDTO.virtualReadMetadataJSON.length() == 0 ? null : schemeConfigDTO.virtualReadMetadataJSON));
        this.setResolver(schemeConfigDTO.resolver);
        this.setMemberIdentifierRegex(schemeConfigDTO.memberIdentifierRegex);
        this.setHidden(schemeConfigDTO.isHidden);
        this.setDataSchemaJSON(schemeConfigDTO.dataSchemaJSON);
        // The DTO's integrationsAsStringList is kept here as one String column, not as a list.
        this.setIntegrations(schemeConfigDTO.integrationsAsStringList);
        this.setStaticQRRegex(schemeConfigDTO.staticQRRegex);
        this.setSearchable(schemeConfigDTO.isSearchable);
        this.setPrimaryAID(schemeConfigDTO.primaryAID);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String id) {
        this.realmSet$id(id);
    }

    public String getIntegrations() {
        return realmGet$integrations();
    }

    public void setIntegrations(String integrations) {
        this.realmSet$integrations(integrations);
    }

    public String getLogo() {
        return realmGet$logo();
    }

    public void setLogo(String logo) {
        this.realmSet$logo(logo);
    }

    public String getLogoThumbnail() {
        return realmGet$logoThumbnail();
    }

    public void setLogoThumbnail(String logoThumbnail) {
        this.realmSet$logoThumbnail(logoThumbnail);
    }

    public String getMemberIdentifierRegex() {
        return realmGet$memberIdentifierRegex();
    }

    public void setMemberIdentifierRegex(String memberIdentifierRegex) {
        this.realmSet$memberIdentifierRegex(memberIdentifierRegex);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setDescription(String description) {
        this.realmSet$description(description);
    }

    public String getSupportTelephoneNumber() {
        return realmGet$supportTelephoneNumber();
    }

    public void setSupportTelephoneNumber(String supportTelephoneNumber) {
        this.realmSet$supportTelephoneNumber(supportTelephoneNumber);
    }

    public String getDataEndpoint() {
        return realmGet$dataEndpoint();
    }

    public void setDataEndpoint(String dataEndpoint) {
        this.realmSet$dataEndpoint(dataEndpoint);
    }

    /**
     * The getter keeps the field's name isHidden while the setter is setHidden. isSearchable and
     * setSearchable follow the same split.
     */
    public boolean isHidden() {
        return realmGet$isHidden();
    }

    public void setHidden(boolean hidden) {
        this.realmSet$isHidden(hidden);
    }

    public String getShort_name() {
        return realmGet$short_name();
    }

    public void setShort_name(String short_name) {
        this.realmSet$short_name(short_name);
    }

    public String getFullSchemeConfigJSON() {
        return realmGet$fullSchemeConfigJSON();
    }

    public void setFullSchemeConfigJSON(String fullSchemeConfigJSON) {
        this.realmSet$fullSchemeConfigJSON(fullSchemeConfigJSON);
    }

    public String getDataSchemaJSON() {
        return realmGet$dataSchemaJSON();
    }

    public void setDataSchemaJSON(String dataSchemaJSON) {
        this.realmSet$dataSchemaJSON(dataSchemaJSON);
    }

    public String getDateLastUpdated() {
        return realmGet$dateLastUpdated();
    }

    public void setDateLastUpdated(String dateLastUpdated) {
        this.realmSet$dateLastUpdated(dateLastUpdated);
    }

    public String getRenderItemsJSON() {
        return realmGet$renderItemsJSON();
    }

    public void setRenderItemsJSON(String renderItemsJSON) {
        this.realmSet$renderItemsJSON(renderItemsJSON);
    }

    public String getPhysicalReadMetadataJSON() {
        return realmGet$physicalReadMetadataJSON();
    }

    public void setPhysicalReadMetadataJSON(String physicalReadMetadataJSON) {
        this.realmSet$physicalReadMetadataJSON(physicalReadMetadataJSON);
    }

    public String getVirtualReadMetadataJSON() {
        return realmGet$virtualReadMetadataJSON();
    }

    public void setVirtualReadMetadataJSON(String virtualReadMetadataJSON) {
        this.realmSet$virtualReadMetadataJSON(virtualReadMetadataJSON);
    }

    public String getResolver() {
        return realmGet$resolver();
    }

    public void setResolver(String resolver) {
        this.realmSet$resolver(resolver);
    }

    public int getCardSchemeType() {
        return realmGet$cardSchemeType();
    }

    public void setCardSchemeType(int cardSchemeType) {
        this.realmSet$cardSchemeType(cardSchemeType);
    }

    public String getStaticQRRegex() {
        return realmGet$staticQRRegex();
    }

    /**
     * Private, like setSearchable and setPrimaryAID. Outside this class these three values can
     * only be set through the DTO constructor.
     */
    private void setStaticQRRegex(String staticQRRegex) {
        this.realmSet$staticQRRegex(staticQRRegex);
    }

    public boolean isSearchable() {
        return realmGet$isSearchable();
    }

    public String getPrimaryAID() {
        return realmGet$primaryAID();
    }

    private void setSearchable(boolean isSearchable) {
        this.realmSet$isSearchable(isSearchable);
    }

    private void setPrimaryAID(String primaryAID) {
        this.realmSet$primaryAID(primaryAID);
    }

    /**
     * These overrides are the only methods that read or write the fields directly. Keep the public
     * accessors calling them and not the fields, or an overriding subclass would be bypassed.
     */
    @Override
    public int realmGet$cardSchemeType() {
        return cardSchemeType;
    }

    @Override
    public String realmGet$dataEndpoint() {
        return dataEndpoint;
    }

    @Override
    public String realmGet$dataSchemaJSON() {
        return dataSchemaJSON;
    }

    @Override
    public String realmGet$dateLastUpdated() {
        return dateLastUpdated;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public String realmGet$fullSchemeConfigJSON() {
        return fullSchemeConfigJSON;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$integrations() {
        return integrations;
    }

    @Override
    public boolean realmGet$isHidden() {
        return isHidden;
    }

    @Override
    public boolean realmGet$isSearchable() {
        return isSearchable;
    }

    @Override
    public String realmGet$logo() {
        return logo;
    }

    @Override
    public String realmGet$logoThumbnail() {
        return logoThumbnail;
    }

    @Override
    public String realmGet$memberIdentifierRegex() {
        return memberIdentifierRegex;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$physicalReadMetadataJSON() {
        return physicalReadMetadataJSON;
    }

    @Override
    public String realmGet$primaryAID() {
        return primaryAID;
    }

    @Override
    public String realmGet$renderItemsJSON() {
        return renderItemsJSON;
    }

    @Override
    public String realmGet$resolver() {
        return resolver;
    }

    @Override
    public String realmGet$short_name() {
        return short_name;
    }

    @Override
    public String realmGet$staticQRRegex() {
        return staticQRRegex;
    }

    @Override
    public String realmGet$supportTelephoneNumber() {
        return supportTelephoneNumber;
    }

    @Override
    public String realmGet$virtualReadMetadataJSON() {
        return virtualReadMetadataJSON;
    }

    @Override
    public void realmSet$cardSchemeType(int cardSchemeType) {
        this.cardSchemeType = cardSchemeType;
    }

    @Override
    public void realmSet$dataEndpoint(String dataEndpoint) {
        this.dataEndpoint = dataEndpoint;
    }

    @Override
    public void realmSet$dataSchemaJSON(String dataSchemaJSON) {
        this.dataSchemaJSON = dataSchemaJSON;
    }

    @Override
    public void realmSet$dateLastUpdated(String dateLastUpdated) {
        this.dateLastUpdated = dateLastUpdated;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$fullSchemeConfigJSON(String fullSchemeConfigJSON) {
        this.fullSchemeConfigJSON = fullSchemeConfigJSON;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$integrations(String integrations) {
        this.integrations = integrations;
    }

    @Override
    public void realmSet$isHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    @Override
    public void realmSet$isSearchable(boolean isSearchable) {
        this.isSearchable = isSearchable;
    }

    @Override
    public void realmSet$logo(String logo) {
        this.logo = logo;
    }

    @Override
    public void realmSet$logoThumbnail(String logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }

    @Override
    public void realmSet$memberIdentifierRegex(String memberIdentifierRegex) {
        this.memberIdentifierRegex = memberIdentifierRegex;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$physicalReadMetadataJSON(String physicalReadMetadataJSON) {
        this.physicalReadMetadataJSON = physicalReadMetadataJSON;
    }

    @Override
    public void realmSet$primaryAID(String primaryAID) {
        this.primaryAID = primaryAID;
    }

    @Override
    public void realmSet$renderItemsJSON(String renderItemsJSON) {
        this.renderItemsJSON = renderItemsJSON;
    }

    @Override
    public void realmSet$resolver(String resolver) {
        this.resolver = resolver;
    }

    @Override
    public void realmSet$short_name(String short_name) {
        this.short_name = short_name;
    }

    @Override
    public void realmSet$staticQRRegex(String staticQRRegex) {
        this.staticQRRegex = staticQRRegex;
    }

    @Override
    public void realmSet$supportTelephoneNumber(String supportTelephoneNumber) {
        this.supportTelephoneNumber = supportTelephoneNumber;
    }

    @Override
    public void realmSet$virtualReadMetadataJSON(String virtualReadMetadataJSON) {
        this.virtualReadMetadataJSON = virtualReadMetadataJSON;
    }
}
