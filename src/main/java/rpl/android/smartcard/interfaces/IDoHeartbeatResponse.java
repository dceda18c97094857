/*
 * A heartbeat's outcome: whether the service is up, whether the api key is valid, and the node
 * URLs.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatResponse
{
    public boolean GetServiceIsUp();
    public boolean GetIsValidApiKey();
    public String[] GetNodeURLs();
}
