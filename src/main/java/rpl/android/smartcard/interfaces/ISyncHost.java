/*
 * Five operations each take an events callback together with their parameters. Next to them are
 * CanSyncCard and seven getters that return endpoint URLs.
 */
package rpl.android.smartcard.interfaces;

/**
 * A sync server: each call runs in the background and answers through its events.
 */
public interface ISyncHost
{
    /**
     * Takes the card's info label bytes and returns its answer directly, with no events callback.
     */
    public boolean CanSyncCard(byte[] infoLabel);
    public void CardInserted(ISyncEvents events, ICardInsertedParams params);
    public void CheckSyncStatus(ICheckSyncStatusEvents events, ICheckSyncStatusParams params);
    public void DoHeartbeat(IDoHeartbeatEvents events, IDoHeartbeatParams params);
    public void GetRenderData(IGetRenderDataEvents callback, IGetRenderDataParams params);
    public void ProcessCommandList(ISyncEvents events, IProcessCommandListParams params);
    public String CardInsertedURL();
    public String DoHeartbeatURL();
    public String GetBrandingURL();
    public String GetCheckSyncStatusURL();
    public String GetRenderDataURL();
    public String ProcessCommandListResponseURL();
    public String SOAPUrl();
}
