package quaveria.reader.sync;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import rpl.android.logging.TraceLog;
import rpl.android.smartcard.cscs.QuaveRiaHandler;
import rpl.android.smartcard.cscs.SmartCardException;
import rpl.android.util.HexHelpers;

public class CommandProcessor {
    /**
     * Runs the commands in order and returns the last verdict written. A CardAccess that does not
     * halt, or a MOVE_ON, sets true; EndConversation and AbortProcessing set false. The loop ends
     * early only when a CardAccess command fails its own check with HaltOnError set.
     */
    public static boolean ProcessCommands(SmartcardCommand[] commandList, QuaveRiaHandler smartCardHandler) throws SmartCardException {
        /**
         * Return list has specified commands processed.
         * Return code of True means continue.
         */

        boolean bCommandsOK = false;
        boolean bCommandProcessingInProgress = true;

        for (int iCommand = 0; iCommand < commandList.length && bCommandProcessingInProgress; iCommand++) {
            SmartcardCommand Command = commandList[iCommand];

            // Types without a case here, such as Authentication or Redirect, are passed over and
            // keep Done unset.
            switch (Command.CommandType) {
                case CardAccess: {
                    boolean bSuccess = false;

                    while (!bSuccess) {
                        Command.APDU.RXData = smartCardHandler.ProcessAPDU(Command.getAPDU());
                        if (Success(Command.APDU.RXData)) {
                            bSuccess = true;
                            Command.Done = true;
                        } else {
                            // the APDU is sent only once; the command's own result is checked below
                            bSuccess = true;
                            Command.Done = true;
                            TraceLog.LogMessage("Proccess APDU Failed", HexHelpers.getHexString(Command.getAPDU(), Command.getAPDU().length), TraceLog.LogCategory.ERROR);
                        }
                    }

                    if (bSuccess) {
                        // The APDU status checked by Success below only drives logging; halting
                        // depends on the command's own Success().
                        if (Command.CommandType == SmartCardCommandType.CardAccess && Command.Success() == false && Command.HaltOnError) {
                            bCommandProcessingInProgress = false;
                        } else {
                            bCommandsOK = true;
                        }
                    }

                    break;
                }
                case Command_General: {
                    String command;
                    String parameter;
                    // Message must not be null. The split is at the first colon, so "MOVE_ON:x"
                    // gives the command "MOVE_ON".
                    int parameterIndexOf = Command.Message.indexOf(":");

                    if (parameterIndexOf >= 0) {
                        command = Command.Message.substring(0, Command.Message.indexOf(":"));
                        parameter = Command.Message.substring(Command.Message.indexOf(":") + 1, Command.Message.length());
                    } else {
                        command = Command.Message;
                        parameter = "";
                    }

                    if (command.equals("CHANGE_CARD_POLL_INTERVAL_MSECS") || command.equals("MAXIMUM_STAGES") || command.equals("STAGE_MAXIMUM_INCREMENT")) {
                        Command.Done = true;
                    } else if (command.equals("DISPLAY_REG_NO_DATA")) {
                        // nothing to do
                    } else if (command.equals("MOVE_ON")) {
                        bCommandsOK = true;
                    }

                    break;
                }
                case Command_LaunchURL: {
                    bCommandProcessingInProgress = true;
                    Command.Done = true;
                    break;
                }
                // Progress_New leaves Done false.
                case Progress_New: {
                    break;
                }
                case Message_Info: {
                    Command.Done = true;
                    break;
                }
                case Message_Error: {
                    String messageText = Command.Message;

                    if (messageText.contains("NOT OP_SECURED")) {

                    } else if (messageText.contains("non fatal")) {

                    }
                    Command.Done = true;

                    break;
                }
                case EndConversation: {
                    bCommandsOK = false;
                    Command.Done = true;
                    break;
                }
                case ProductionJobOK: {
                    Command.Done = true;
                    break;
                }
                case AbortProcessing: {
                    bCommandsOK = false;
                    Command.Done = true;
                    break;
                }
            }

        }

        return bCommandsOK;
    }

    /**
     * True only when the last two response bytes are 90 00; null or fewer than two bytes gives
     * false. Arrays.toString turns both into "[-112, 0]" when they match, so the string compare
     * equals a byte compare.
     */
    private static boolean Success(byte[] data) {
        boolean bRet = false;

        if (data != null && data.length > 1) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            outStream.write(data[data.length - 2]);
            outStream.write(data[data.length - 1]);
            byte[] val1 = outStream.toByteArray();

            byte[] val2 = new byte[2];
            val2[0] = (byte) 0x90;
            val2[1] = (byte) 0x00;

            String v1 = Arrays.toString(val1);
            String v2 = Arrays.toString(val2);
            bRet = (v1.toString().equals(v2.toString()));
        }
        return bRet;
    }
}
