/*
 * Bundles an Android Intent with a list of applet metadata as the input to a card analysis step.
 */
package rpl.android.smartcard.api.obj;

import android.content.Intent;

import java.util.List;

import rpl.android.smartcard.communication.api.AppletMetadata;

public class AnalyseCardTaskParams
{
    public Intent Intent = null;
    public List<AppletMetadata> Applets = null;
    
    /**
     * Both arguments are stored as given, including null.
     */
    public AnalyseCardTaskParams(Intent intent, List<AppletMetadata> applets)
    {
        this.Intent = intent;
        this.Applets = applets;
    }
}
