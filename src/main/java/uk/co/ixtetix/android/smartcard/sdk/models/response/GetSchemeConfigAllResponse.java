package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import com.google.gson.JsonElement;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /schemes/{id}/all: a scheme's whole configuration. The jcop hardware type's metadata holds the card AIDs, read scripts and key sets; virtualReadMetadata holds the QR code keys ({"keys": [VirtualKeyData]}); dataSchema lists the data blocks ({"blocks": [{"index", "type"}]}).
 */
public class GetSchemeConfigAllResponse extends BaseHttpResponse {
    public String identifier;
    public String name;
    public String shortName;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dataEndpoint;
    public String dateLastUpdated;
    public String resolver;
    public String memberIdentifierRegex;
    public String staticQRRegex;
    public boolean isHidden;
    public boolean isSearchable;
    public String[] integrations;
    public JsonElement dataSchema;
    public JsonElement virtualReadMetadata;
    public List<HardwareType> hardwareTypes;

    public GetSchemeConfigAllResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}
