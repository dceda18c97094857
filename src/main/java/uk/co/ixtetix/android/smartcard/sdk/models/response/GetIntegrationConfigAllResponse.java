package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

import com.google.gson.JsonElement;

import uk.co.ixtetix.android.smartcard.sdk.http.BaseHttpResponse;

/**
 * Answer of GET /integrations/{id}/all: an integration's configuration; like a scheme's, its jcop hardware type holds the read scripts and key sets.
 */
public class GetIntegrationConfigAllResponse extends BaseHttpResponse {
    public String identifier;
    public String name;
    public String description;
    public String logo;
    public String logoThumbnail;
    public String supportTelephoneNumber;
    public String dateLastUpdated;
    public JsonElement dataSchema;
    public List<HardwareType> hardwareTypes;

    public GetIntegrationConfigAllResponse(String message, int code, String detail) {
        super(message, code, detail);
    }
}
