/*
 * Converts a SmartcardCommand and its APDUCommand to and from a flat object of strings, ints and
 * booleans suited to JSON. PreJSON fills the wrapper from a command before serialisation; PostJSON
 * builds a new command from a wrapper after deserialisation. Byte arrays and single bytes are
 * stored as Base64 text, and the command type as the enum constant's name, so PostJSON can reverse
 * each step. JCopKeys has no counterpart here and is not carried across.
 */
package quaveria.reader.sync;

import android.util.Base64;

// This class is used as a wrapper for the SmartcardCommand class, for JSON Import/Export
public class SmartcardCommandWrapper {

    public boolean HaltOnError;
    public boolean LeaveCardOpen;
    public boolean Done;
    public boolean RewindPoint;
    public String Message;
    public String TXData;
    public String RXData;
    public String[] PositiveReturnValues;
    public int NumReturnBytes;
    public String SerialNumber;
    public String TransactionID;
    public String Parameter1;
    public String Parameter2;
    public String LengthIn;
    public String LengthExpected;
    public String Instruction;
    public String Class;
    public String CommandType;

    /**
     * Reads parent and its APDU without changing them; a null TXData, RXData or
     * PositiveReturnValues leaves the matching wrapper field as it was, which is null on a fresh
     * wrapper.
     */
    public void PreJSON(SmartcardCommand parent){
        //  Form bytes into base64-encoded strings
        if (parent.APDU.TXData!=null) this.TXData= Base64.encodeToString(parent.APDU.TXData, Base64.DEFAULT);
        // Base64.DEFAULT ends each encoded string with a line break, which decoding skips.
        if (parent.APDU.RXData!=null) this.RXData=Base64.encodeToString(parent.APDU.RXData, Base64.DEFAULT);
        // Each accepted reply pattern becomes its own Base64 string, keeping order and length so
        // WasSuccessful's prefix checks behave the same after import.
        if (parent.APDU.PositiveReturnValues!=null)
        {
            this.PositiveReturnValues=new String[parent.APDU.PositiveReturnValues.length];
            for (int i=0;i<parent.APDU.PositiveReturnValues.length;i++)
            {
                byte[] x=parent.APDU.PositiveReturnValues[i];
                this.PositiveReturnValues[i]=Base64.encodeToString(x, Base64.DEFAULT);
            }
        }
        // Get simple values
        this.Done=parent.Done;
        this.HaltOnError=parent.HaltOnError;
        this.LeaveCardOpen=parent.LeaveCardOpen;
        this.RewindPoint=parent.RewindPoint;
        this.NumReturnBytes=parent.APDU.NumReturnBytes;
        this.SerialNumber=Base64.encodeToString(parent.SerialNumber,Base64.DEFAULT);
        this.TransactionID=parent.TransactionID;
        // Single bytes such as P1 are wrapped in one-element arrays so they share the Base64 text
        // form; PostJSON takes element 0 back out.
        this.Parameter1=Base64.encodeToString(new byte[]{parent.APDU.Parameter1}, Base64.DEFAULT);
        this.Parameter2=Base64.encodeToString(new byte[]{parent.APDU.Parameter2}, Base64.DEFAULT);
        this.LengthExpected=Base64.encodeToString(new byte[]{parent.APDU.LengthExpected}, Base64.DEFAULT);
        this.LengthIn=Base64.encodeToString(new byte[]{parent.APDU.LengthIn}, Base64.DEFAULT);
        this.Instruction=Base64.encodeToString(new byte[]{parent.APDU.Instruction}, Base64.DEFAULT);
        this.Class = Base64.encodeToString(new byte[]{parent.APDU.Class}, Base64.DEFAULT);
        this.Message=parent.Message;
        // Stores the enum constant's name as text; a type not listed falls to default and leaves
        // CommandType unchanged.
        switch (parent.CommandType) {
            // Jobs
            case Authentication: this.CommandType="Authentication"; break;
            // SmartcardAPDUCommands
            case CardAccess: this.CommandType="CardAccess"; break;
            case EndConversation: this.CommandType="EndConversation"; break;
            // Server Commands
            case AbortProcessing: this.CommandType="AbortProcessing"; break;
            case Return_To_GateKeeper: this.CommandType="Return_To_GateKeeper"; break;
            case Get_Skin: this.CommandType="Get_Skin"; break;
            case Progress_New: this.CommandType="Progress_New"; break;
            case Message_Info: this.CommandType="Message_Info"; break;
            case Message_Error: this.CommandType="Message_Error"; break;
            case Redirect: this.CommandType="Redirect"; break;
            case RedirectWithLock: this.CommandType="RedirectWithLock"; break;
            case Command_LaunchURL: this.CommandType="Command_LaunchURL"; break;
            case Command_General: this.CommandType="Command_General"; break;
            case ProductionJobOK: this.CommandType="ProductionJobOK"; break;
            default: break;
        }
    }

    /**
     * Builds a fresh command; the SmartcardCommand constructor already gives it an APDU and a
     * 16-byte zero serial, which the steps below replace.
     */
    public SmartcardCommand PostJSON()
    {
        SmartcardCommand returnVal=new SmartcardCommand();
        returnVal.Done=this.Done;
        returnVal.HaltOnError=this.HaltOnError;
        returnVal.LeaveCardOpen=this.LeaveCardOpen;
        returnVal.RewindPoint=this.RewindPoint;
        // Without a SerialNumber string the 16 zero bytes from the constructor remain.
        if (this.SerialNumber!=null)  returnVal.SerialNumber=Base64.decode(this.SerialNumber, Base64.DEFAULT);
        returnVal.Message=this.Message;
        returnVal.TransactionID=this.TransactionID;
        // A new APDUCommand is set here, so only the fields assigned below carry values from the
        // wrapper.
        returnVal.APDU=new APDUCommand();
        // Each header field is decoded from its Base64 text and only the first byte kept, matching
        // the one-element arrays PreJSON encodes.
        returnVal.APDU.Class=Base64.decode(this.Class, Base64.DEFAULT)[0];
        returnVal.APDU.Parameter1=Base64.decode(this.Parameter1, Base64.DEFAULT)[0];
        returnVal.APDU.Parameter2=Base64.decode(this.Parameter2, Base64.DEFAULT)[0];
        returnVal.APDU.LengthExpected=Base64.decode(this.LengthExpected, Base64.DEFAULT)[0];
        returnVal.APDU.Instruction=Base64.decode(this.Instruction, Base64.DEFAULT)[0];
        // NumReturnBytes travels as a plain int and needs no decoding.
        returnVal.APDU.NumReturnBytes=this.NumReturnBytes;
        returnVal.APDU.LengthIn=Base64.decode(this.LengthIn, Base64.DEFAULT)[0];
        if (this.PositiveReturnValues!=null){
            returnVal.APDU.PositiveReturnValues=new byte[this.PositiveReturnValues.length][];
            for (int i=0;i<this.PositiveReturnValues.length;i++){
                returnVal.APDU.PositiveReturnValues[i]=Base64.decode(this.PositiveReturnValues[i], Base64.DEFAULT);
            }
        }
        // Null TXData or RXData strings leave those APDU fields at whatever the new APDUCommand
        // holds.
        if (this.TXData!=null) returnVal.APDU.TXData=Base64.decode(this.TXData, Base64.DEFAULT);
        if (this.RXData!=null) returnVal.APDU.RXData=Base64.decode(this.RXData, Base64.DEFAULT);
        // The following will of course need updating each time we create a new smartcard command ENUM
        if (this.CommandType.equals("Authentication")) returnVal.CommandType=SmartCardCommandType.Authentication;
        if (this.CommandType.equals("CardAccess")) returnVal.CommandType=SmartCardCommandType.CardAccess;
        if (this.CommandType.equals("EndConversation")) returnVal.CommandType=SmartCardCommandType.EndConversation;
        if (this.CommandType.equals("AbortProcessing")) returnVal.CommandType=SmartCardCommandType.AbortProcessing;
        if (this.CommandType.equals("Return_To_GateKeeper")) returnVal.CommandType=SmartCardCommandType.Return_To_GateKeeper;
        if (this.CommandType.equals("Get_Skin")) returnVal.CommandType=SmartCardCommandType.Get_Skin;
        if (this.CommandType.equals("Progress_New")) returnVal.CommandType=SmartCardCommandType.Progress_New;
        if (this.CommandType.equals("Message_Info")) returnVal.CommandType=SmartCardCommandType.Message_Info;
        if (this.CommandType.equals("Message_Error")) returnVal.CommandType=SmartCardCommandType.Message_Error;
        if (this.CommandType.equals("Redirect")) returnVal.CommandType=SmartCardCommandType.Redirect;
        if (this.CommandType.equals("RedirectWithLock")) returnVal.CommandType=SmartCardCommandType.RedirectWithLock;
        if (this.CommandType.equals("Command_LaunchURL")) returnVal.CommandType=SmartCardCommandType.Command_LaunchURL;
        if (this.CommandType.equals("Command_General")) returnVal.CommandType=SmartCardCommandType.Command_General;
        if (this.CommandType.equals("ProductionJobOK")) returnVal.CommandType=SmartCardCommandType.ProductionJobOK;
        // The name tests are separate ifs, but the names are distinct so at most one matches; a
        // name PreJSON does not write leaves CommandType null, since the constructor never sets
        // it.
        return returnVal;
    }
}
