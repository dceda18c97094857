package quaveria.reader.sync;

/**
 * The no-argument constructor leaves NodeURLs null and ServiceIsUp false.
 */
public class JSONResponse_DoHeartbeat {
    public boolean ServiceIsUp;
    public String[] NodeURLs;
    public boolean IsValidApiKey;

    public JSONResponse_DoHeartbeat() {
    }

    public JSONResponse_DoHeartbeat(boolean serviceIsUp, String[] nodeURLs) {
        ServiceIsUp = serviceIsUp;
        NodeURLs = nodeURLs;
    }

}
