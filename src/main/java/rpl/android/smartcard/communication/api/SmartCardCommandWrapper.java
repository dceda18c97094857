/*
 * Carries one smart card command in a JSON-friendly shape, where each byte or byte array is held
 * as a Base64 string and the command type is held as its name. PostJSON builds a new
 * SmartCardCommand and its ApduCommandData from these fields. PreJSON does the reverse, filling
 * the fields from such a command, so the two mirror each other field for field. No state is kept
 * beyond the public fields.
 */
package rpl.android.smartcard.communication.api;

import android.util.Base64;

// Wrapper for JSON
public class SmartCardCommandWrapper {

	/**
	 * Each single-byte APDU header field (Class, Instruction, Parameter1, Parameter2,
	 * LengthExpected, LengthIn) holds the Base64 form of exactly one byte; for example, the byte
	 * 0x84 travels as "hA==" followed by the newline that Base64.DEFAULT appends.
	 */
	public String Class;
	public String CommandType;
	public boolean Done;
	public boolean HaltOnError;
	public String Instruction;
	public boolean LeaveCardOpen;
	public String LengthExpected;
	public String LengthIn;
	public String Message;
	/**
	 * Unlike the header fields, NumReturnBytes is a plain int and is copied unchanged in both
	 * directions.
	 */
	public int NumReturnBytes;
	public String Parameter1;
	public String Parameter2;
	/**
	 * One Base64 string per accepted return value; each decodes to a whole byte array rather than
	 * to a single byte.
	 */
	public String[] PositiveReturnValues;
	public String RXData;
	public boolean RewindPoint;
	public String SerialNumber;
	public String TXData;
	public String TransactionID;

	/**
	 * Builds a fresh SmartCardCommand from the JSON fields. Each header string is decoded and only
	 * its first byte is kept, so extra decoded bytes are dropped, and a string that decodes to
	 * nothing throws ArrayIndexOutOfBoundsException.
	 */
	public SmartCardCommand PostJSON()
	{
		SmartCardCommand sc = new SmartCardCommand();
		sc.Done = Done;
		sc.HaltOnError = HaltOnError;
		sc.LeaveCardOpen = LeaveCardOpen;
		sc.RewindPoint = RewindPoint;
		// SerialNumber is the only decoded field checked for null; when it is absent, the command
		// keeps whatever serial SmartCardCommand starts with.
		if (SerialNumber != null) sc.SerialNumber = Base64.decode(SerialNumber, Base64.DEFAULT);
		sc.Message = Message;
		sc.TransactionID = TransactionID;
		sc.APDU = new ApduCommandData();
		sc.APDU.Class = Base64.decode(Class, Base64.DEFAULT)[0];
		sc.APDU.Parameter1 = Base64.decode(Parameter1, Base64.DEFAULT)[0];
		sc.APDU.Parameter2 = Base64.decode(Parameter2, Base64.DEFAULT)[0];
		sc.APDU.LengthExpected = Base64.decode(LengthExpected, Base64.DEFAULT)[0];
		sc.APDU.Instruction = Base64.decode(Instruction, Base64.DEFAULT)[0];
		sc.APDU.NumReturnBytes = NumReturnBytes;
		sc.APDU.LengthIn = Base64.decode(LengthIn, Base64.DEFAULT)[0];
		// A null array leaves the command's PositiveReturnValues as constructed, rather than
		// setting it to an empty array.
		if (PositiveReturnValues != null) {
			sc.APDU.PositiveReturnValues = new byte[PositiveReturnValues.length][];
			for (int x = 0; x < PositiveReturnValues.length; x++) {
				sc.APDU.PositiveReturnValues[x] = Base64.decode(PositiveReturnValues[x], Base64.DEFAULT);
			}
		}
		sc.APDU.TXData = Base64.decode(TXData, Base64.DEFAULT);
		sc.APDU.RXData = Base64.decode(RXData, Base64.DEFAULT);

		// The name must match an enum constant exactly, including case. An unknown name leaves the
		// command type at SmartCardCommand's initial value, and a null name throws
		// NullPointerException on the first check.
		if (CommandType.equals("Authentication")) sc.CommandType = SmartCardCommandType.Authentication;
		if (CommandType.equals("CardAccess")) sc.CommandType = SmartCardCommandType.CardAccess;
		if (CommandType.equals("EndConversation")) sc.CommandType = SmartCardCommandType.EndConversation;
		if (CommandType.equals("AbortProcessing")) sc.CommandType = SmartCardCommandType.AbortProcessing;
		if (CommandType.equals("Return_To_GateKeeper")) sc.CommandType = SmartCardCommandType.Return_To_GateKeeper;
		if (CommandType.equals("Get_Skin")) sc.CommandType = SmartCardCommandType.Get_Skin;
		if (CommandType.equals("Progress_New")) sc.CommandType = SmartCardCommandType.Progress_New;
		if (CommandType.equals("Message_Info")) sc.CommandType = SmartCardCommandType.Message_Info;
		if (CommandType.equals("Message_Error")) sc.CommandType = SmartCardCommandType.Message_Error;
		if (CommandType.equals("Redirect")) sc.CommandType = SmartCardCommandType.Redirect;
		if (CommandType.equals("RedirectWithLock")) sc.CommandType = SmartCardCommandType.RedirectWithLock;
		if (CommandType.equals("Command_LaunchURL")) sc.CommandType = SmartCardCommandType.Command_LaunchURL;
		if (CommandType.equals("Command_General")) sc.CommandType = SmartCardCommandType.Command_General;
		if (CommandType.equals("ProductionJobOK")) sc.CommandType = SmartCardCommandType.ProductionJobOK;

		return sc;
	}

	/**
	 * Fills the JSON fields from a SmartCardCommand. Each header byte is encoded through a
	 * one-element array, so it round-trips with the single-byte decoding in PostJSON.
	 */
	public void PreJSON(SmartCardCommand sc)
	{
		TXData = Base64.encodeToString(sc.APDU.TXData, Base64.DEFAULT);
		RXData = Base64.encodeToString(sc.APDU.RXData, Base64.DEFAULT);
		// When the command has no return values, the wrapper's existing PositiveReturnValues array
		// is left as it was.
		if (sc.APDU.PositiveReturnValues != null) {
			PositiveReturnValues = new String[sc.APDU.PositiveReturnValues.length];
			for (int x = 0; x < sc.APDU.PositiveReturnValues.length; x++) {
				byte[] temp = sc.APDU.PositiveReturnValues[x];
				PositiveReturnValues[x] = Base64.encodeToString(temp, Base64.DEFAULT);
			}
		}
		Done = sc.Done;
		HaltOnError = sc.HaltOnError;
		LeaveCardOpen = sc.LeaveCardOpen;
		RewindPoint = sc.RewindPoint;

		NumReturnBytes = sc.APDU.NumReturnBytes;
		SerialNumber = Base64.encodeToString(sc.SerialNumber, Base64.DEFAULT);

		TransactionID = sc.TransactionID;
		Parameter1 = Base64.encodeToString(new byte[] { sc.APDU.Parameter1 }, Base64.DEFAULT);
		Parameter2 = Base64.encodeToString(new byte[] { sc.APDU.Parameter2 }, Base64.DEFAULT);
		LengthExpected = Base64.encodeToString(new byte[] { sc.APDU.LengthExpected }, Base64.DEFAULT);
		LengthIn = Base64.encodeToString(new byte[] { sc.APDU.LengthIn }, Base64.DEFAULT);
		Instruction = Base64.encodeToString(new byte[] { sc.APDU.Instruction }, Base64.DEFAULT);
		Class = Base64.encodeToString(new byte[] { sc.APDU.Class }, Base64.DEFAULT);

		Message = sc.Message;

		// Each enum constant maps to its own name, which is the same string PostJSON accepts; a
		// constant without a case here leaves CommandType unchanged.
		switch (sc.CommandType) {
		case Authentication:
			CommandType = "Authentication";
			break;
		case CardAccess:
			CommandType = "CardAccess";
			break;
		case EndConversation:
			CommandType = "EndConversation";
			break;
		case AbortProcessing:
			CommandType = "AbortProcessing";
			break;
		case Return_To_GateKeeper:
			CommandType = "Return_To_GateKeeper";
			break;
		case Get_Skin:
			CommandType = "Get_Skin";
			break;
		case Progress_New:
			CommandType = "Progress_New";
			break;
		case Message_Info:
			CommandType = "Message_Info";
			break;
		case Message_Error:
			CommandType = "Message_Error";
			break;
		case Redirect:
			CommandType = "Redirect";
			break;
		case RedirectWithLock:
			CommandType = "RedirectWithLock";
			break;
		case Command_LaunchURL:
			CommandType = "Command_LaunchURL";
			break;
		case Command_General:
			CommandType = "Command_General";
			break;
		case ProductionJobOK:
			CommandType = "ProductionJobOK";
			break;
		}
	}
}
