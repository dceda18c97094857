/*
 * Runs a list of smart card commands in order and reports whether the run ended in success. Each
 * command is dispatched on its type: card-access commands send their APDU through
 * SmartCardHandler.ProcessAPDU and keep the reply on the command, while most other types just mark
 * the command Done. An abort command, or a failed card access flagged HaltOnError, stops the loop,
 * so later commands are left untouched.
 */
package rpl.android.smartcard.communication.commandhandler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import rpl.android.smartcard.communication.api.SmartCardCommand;
import rpl.android.smartcard.communication.api.SmartCardException;

public class SmartCardCommandProcessor
{
    /**
     * The returned flag is whatever the last command that sets it left behind. For example, a
     * successful CardAccess followed by EndConversation returns false, and an empty list returns
     * false. A SmartCardException from the handler is not caught, so it ends the run part way.
     */
    public static boolean ProcessCommands(List<SmartCardCommand> commands, SmartCardHandler smartCardHandler) throws SmartCardException
    {
    	boolean success = false;
    	boolean processing = true;
    	
    	for(int commandCounter = 0 ; commandCounter < commands.size() && processing; commandCounter++)
        {
            SmartCardCommand command = commands.get(commandCounter);

            switch(command.CommandType)
            {
            	case AbortProcessing:
            	{
            		success = false;
            		processing = false;
            		command.Done = true;
            		break;
            	}
            	
            	case CardAccess:
            	{
            		// The stored reply still ends with its two status bytes, and the halt check
            		// below relies on command.Success() to judge it.
            		command.APDU.RXData = smartCardHandler.ProcessAPDU(command.getAPDU());
            		isSuccessStatus(command.APDU.RXData);
            		command.Done = true;
            		
            		// a failed card access halts the remaining commands when requested
            		if (!command.Success() && command.HaltOnError)
            		{
            			success = false;
            			processing = false;
            		}
            		else
            		{
            			success = true;
            		}
            		break;
            	}
            	
            	case EndConversation:
            	{
            		command.Message.equals("");
            		success = false;
            		
            		command.Done = true;
            		break;
            	}
            	
            	case Command_General:
            	{
            		String simpleCommand = command.Message;
            		if(command.Message.indexOf(":") >= 0)
            		{
            			// Only the text before the first colon is matched, so "MAXIMUM_STAGES:5"
            			// is treated as MAXIMUM_STAGES.
            			simpleCommand = command.Message.substring(0, command.Message.indexOf(":"));
            		}

            		if(simpleCommand.equals("CHANGE_CARD_POLL_INTERVAL_MSECS") || 
            		   simpleCommand.equals("MAXIMUM_STAGES") || 
            		   simpleCommand.equals("STAGE_MAXIMUM_INCREMENT"))
            		{
            			// These three settings are only acknowledged. DISPLAY_REG_NO_DATA, MOVE_ON
            			// and unrecognised names leave Done false.
            			command.Done = true;
            		}
            		
            		else if(simpleCommand.equals("DISPLAY_REG_NO_DATA"))
            		{
            			// no action for this command
            		}
            		
            		else if(simpleCommand.equals("MOVE_ON"))
            		{
            			success = true;
            		}
            		break;
            	}
            	
            	case Message_Error:
            	{
            		String message = command.Message;
            		if(!message.contains("NOT OP_SECURED"))
            		{
            			message.contains("non fatal");
            		}
            		command.Done = true;
            		break;
            	}
            	
            	case Message_Info:
            	{
            		command.Done = true;
            		break;
            	}
            	
            	case Command_LaunchURL:
            		processing = true;
            		command.Done = true;
            		break;
            		
            	case ProductionJobOK:
            		command.Done = true;
            		break;
            }
        }
    	return success;
    }
    
    /**
     * Reads the last two bytes as the status word and returns true only for 90 00, e.g. {0x6A,
     * 0x90, 0x00} gives true. Null or fewer than two bytes gives false rather than throwing.
     */
    private static boolean isSuccessStatus(byte[] statusByte)
    {
    	boolean retVal	= false;
    	if( statusByte != null && statusByte.length > 1 )
		{
			byte[] s = new byte[2];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2);
			s[0] = statusByte[statusByte.length-2];
			s[1] = statusByte[statusByte.length-1];
			baos.write(s, 0, 2);
			if(Arrays.toString(baos.toByteArray()).equals(Arrays.toString(new byte[]{(byte)0x90,(byte)0x00})))
			{
				retVal = true;
			}
		}
    	return retVal;
    }
}
