package quaveria.reader.sync;

import java.util.Date;

/**
 * GetResponse registers DateSerializer for Date, which shapes how this field is sent.
 */
public class JSONRequest_GetBranding {
    public Date lastUpdated;

    public JSONRequest_GetBranding(Date newLastUpdated) {
        this.lastUpdated = newLastUpdated;
    }

}
