package quaveria.reader.sync;

/**
 * Reply to GetBranding: the branding images (base64) changed since the date asked about, none
 * when nothing changed, and the date of the latest change ("/Date(ms)/").
 */
public class JSONResponse_GetBranding {
    public String LastUpdated;
    public String[] Images;

    public JSONResponse_GetBranding() {
    }
}
