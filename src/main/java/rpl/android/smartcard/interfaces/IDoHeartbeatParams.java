/*
 * Reader, service and station descriptions, plus user data, sent with a heartbeat.
 */
package rpl.android.smartcard.interfaces;

public interface IDoHeartbeatParams
{
    public String GetReaderDescription();
    public String GetReaderID();
    public String GetServiceDescription();
    public String GetStationID();
    public String GetUserData();
}
