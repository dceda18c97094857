package quaveria.reader.sync;

/**
 * ProcessCommands handles only some of these; the others are passed over.
 */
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
