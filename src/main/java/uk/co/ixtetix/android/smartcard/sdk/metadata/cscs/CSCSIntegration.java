/*
 * Pairs an integration identifier with its text payload and sorts the trimmed payload by its first
 * character: a leading '<' exposes it through getXml, a leading '{' through getJSON, and anything
 * else, including an empty or null payload, leaves both null.
 */
package uk.co.ixtetix.android.smartcard.sdk.metadata.cscs;

public class CSCSIntegration {

    private String identifierName;
    private String integrationData;
    private String xml;
    private String json;

    public CSCSIntegration(String identifierName, String integrationData){
        this.identifierName = identifierName;
        this.integrationData = integrationData;

        if(integrationData != null){
            String trimmed = integrationData.trim();
            if(trimmed.startsWith("<")){
                xml = trimmed;
            } else if(trimmed.startsWith("{")){
                json = trimmed;
            }
        }
    }

    public String getIdentifierName(){
        return identifierName;
    }

    public String getJSON(){
        return json;
    }

    public String getXml(){
        return xml;
    }

    public void setIdentifierName(String identifierName){
        this.identifierName = identifierName;
    }

    public void setJSON(String json){
        this.json = json;
    }

    public void setXml(String xml){
        this.xml = xml;
    }

}
