/*
 * Kinds of command a SmartCardCommand can carry, set through its CommandType field.
 */
package rpl.android.smartcard.communication.api;

public enum SmartCardCommandType {

	Authentication,
    CardAccess,
    EndConversation,
    AbortProcessing,
    Return_To_GateKeeper,
    Get_Skin,
    Progress_New,
    Message_Info,
    Message_Error,
    Redirect,
    RedirectWithLock,
    Command_LaunchURL,
    Command_General,
    ProductionJobOK
}
