/*
 * Carries the outcome of card analysis: the SmartCardHandler to use and the applet metadata list,
 * both in public mutable fields.
 */
package rpl.android.smartcard.api.obj;

import java.util.List;

import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;

public class AnalyseCardTaskResult
{
    public SmartCardHandler Handler = null;
    public List<AppletMetadata> Applets = null;
    /**
     * Stores the references as passed; the list is not copied.
     */
    public AnalyseCardTaskResult(SmartCardHandler handler, List<AppletMetadata> applets)
    {
        Handler = handler;
        Applets = applets;
    }
}
