/*
 * Holds one smartcard exchange: an APDUCommand to send and the card's reply, plus flags and a
 * message key used to steer a sequence of such commands. getAPDU serialises the request bytes, and
 * once the reply is stored in RXData, Success, WasSuccessful and GetRXData read it by splitting it
 * into a leading data part and a trailing NumReturnBytes tail. Static helpers work on arrays of
 * commands: joining two arrays, looking commands up by Message, and checking that every CardAccess
 * command flagged HaltOnError ended with an accepted reply.
 */
package quaveria.reader.sync;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rpl.android.smartcard.cscs.SmartCardException;

public class SmartcardCommand {

    public SmartcardCommand(String Msg)
    {
        Init();
    }

    public SmartcardCommand()
    {
        Init();
    }

      /**
       * Uses the given array itself as SerialNumber, replacing the 16-byte array Init just made;
       * Init must run first or it would overwrite this value.
       */
      public SmartcardCommand(byte[] idin)
      {
          Init();
          SerialNumber=idin;
      }

    /**
     * Every constructor calls this, so APDU is never null after construction and SerialNumber
     * starts as 16 zero bytes.
     */
    private void Init(){
        this.APDU=new APDUCommand();
        this.SerialNumber=new byte[16];
    }

    /**
     * Only CardAccess commands with this set are checked by WasAllCardAccessSuccessful.
     */
    public boolean HaltOnError;
    public boolean LeaveCardOpen;
    public boolean Done;
    public boolean RewindPoint;
    /**
     * Key matched by the Find helpers below; a null key matches only commands whose Message is
     * null.
     */
    public String Message;
    public APDUCommand APDU;
    public SmartCardCommandType CommandType;
    public byte[] SerialNumber;
    public Object JCopKeys;
    public String TransactionID;

    /**
     * Builds the command bytes in the order class, instruction, P1, P2, optional length, optional
     * data, expected length. For example Class 0x00, Instruction 0xA4, P1 0x04, P2 0x00, LengthIn
     * 2, TXData {0x3F,0x00} and LengthExpected 0 give 8 bytes ending in 0x00.
     */
    public byte[] getAPDU()
    {
        ByteArrayOutputStream APDU2 = new ByteArrayOutputStream();

        APDU2.write(this.APDU.Class);
        APDU2.write(this.APDU.Instruction);
        APDU2.write(this.APDU.Parameter1);
        APDU2.write(this.APDU.Parameter2);
        // A zero LengthIn is left out entirely rather than sent as a zero byte.
        if (this.APDU.LengthIn!=0)
            APDU2.write(this.APDU.LengthIn);
        if (this.APDU.TXData != null && this.APDU.TXData.length>0)
            APDU2.write(this.APDU.TXData, 0, this.APDU.TXData.length);
        // The expected length is always appended, even when it is zero.
        APDU2.write(this.APDU.LengthExpected);

         return APDU2.toByteArray();
    }

    /**
     * True only when the last two reply bytes are 0x90 0x00; their Arrays.toString forms are
     * compared, so a matching tail gives "[-112, 0]" on both sides. A null reply or one shorter
     * than two bytes gives false.
     */
    public boolean Success() throws SmartCardException {
        if (this.APDU.RXData==null || this.APDU.RXData.length<=1)
            return false;
        ByteArrayOutputStream StatusWord = new ByteArrayOutputStream();
        StatusWord.write(this.APDU.RXData[this.APDU.RXData.length - 2]);
        StatusWord.write(this.APDU.RXData[this.APDU.RXData.length - 1]);

        String STS = Arrays.toString(StatusWord.toByteArray());
        String Expected = Arrays.toString(new byte[]{(byte) 0x90, 0x00});

        return STS.toString().equals(Expected.toString());
    }

        public boolean WasSuccessful(){
            // A reply shorter than NumReturnBytes cannot hold the status tail and counts as
            // failure.
            if (this.APDU.RXData.length>=this.APDU.NumReturnBytes)
            {
                // First copy the bytes that were returned in the final APDU, into parray

                byte[] parray=new byte[this.APDU.NumReturnBytes];

                // Example: a 4-byte reply with NumReturnBytes 2 gives StartPoint 2, so parray
                // holds reply bytes 2 and 3.
                int StartPoint=this.APDU.RXData.length - this.APDU.NumReturnBytes;

                for (int i=0;i+StartPoint<this.APDU.RXData.length;i++)
                {
                    parray[i]=this.APDU.RXData[StartPoint+i];
                }

                // Now compare each region against target

                for (int PosValueNum=0;PosValueNum<this.APDU.PositiveReturnValues.length;PosValueNum++){
                      boolean result1=true; // Assume match until proven otherwise

                    for (int i=0;i<this.APDU.PositiveReturnValues[PosValueNum].length;i++){
                        // Each accepted value is compared as a prefix of parray, so {0x90} accepts
                        // a tail of {0x90,0x00}; the first full match ends the search, and an
                        // empty PositiveReturnValues gives false.
                        if (parray[i]!=this.APDU.PositiveReturnValues[PosValueNum][i]) result1=false;
                    }
                    if (result1==true) return true;
                }
                return false;
            }
            else
            {
                 return false;
            }
        }

        /**
         * Returns a new array of the reply's leading bytes, dropping the last NumReturnBytes; a
         * 6-byte reply with NumReturnBytes 2 yields bytes 0 to 3.
         */
        public byte[] GetRXData(){
            // This excludes the command success status bytes along with any that may have been returned with them

            byte[] parray=new byte[this.APDU.RXData.length-this.APDU.NumReturnBytes];
            for (int i=0;i<this.APDU.RXData.length-this.APDU.NumReturnBytes;i++)
                parray[i]=this.APDU.RXData[i];

            return parray;
        }

      /**
       * Returns a new array with List1's entries followed by List2's; the command objects
       * themselves are shared, not copied.
       */
      public static SmartcardCommand[] ConcatCommandLists(SmartcardCommand[] List1,SmartcardCommand[] List2){
        SmartcardCommand[] Target=new SmartcardCommand[List1.length+List2.length];
        for (int i=0;i<List1.length;i++)
            Target[i]=List1[i];
          for (int i=0;i<List2.length;i++)
                Target[List1.length+i]=List2[i];
          return Target;
    }

    /**
     * Returns the first command whose Message equals KeyWord, or null if none does.
     */
    public static SmartcardCommand FindCommandByMessageKey(SmartcardCommand[] CmdArray,String KeyWord){
         for (SmartcardCommand smartcardCommand : CmdArray)
         {
             if (KeyWord==null ? smartcardCommand.Message==null : KeyWord.equals(smartcardCommand.Message)) return smartcardCommand;
         }
         return null;
    }

    public static List<SmartcardCommand> FindAllCommandsByMessageKey(SmartcardCommand[] CmdArray,String KeyWord){
        List<SmartcardCommand> ReturnList=new ArrayList<SmartcardCommand>();
        for (SmartcardCommand smartcardCommand : CmdArray)
        {
            if (KeyWord==null ? smartcardCommand.Message==null : KeyWord.equals(smartcardCommand.Message)) ReturnList.add(smartcardCommand);
        }
        return ReturnList;
    }

    /**
     * The loop does not stop on a match, so the index of the last matching command is returned, or
     * -1 if none matches; FindCommandByMessageKey returns the first instead.
     */
    public static int FindCommandByMessageKey_GetIndex(SmartcardCommand[] CmdArray,String KeyWord){
        int index=-1;
        for (int i=0;i<CmdArray.length;i++)
        {
            if (KeyWord==null ? CmdArray[i].Message==null : KeyWord.equals(CmdArray[i].Message)) index=i;
        }
        return index;
    }

    /**
     * Commands of other types or without HaltOnError are ignored, so an empty array, or one with
     * no such commands, gives true.
     */
    public static boolean WasAllCardAccessSuccessful(SmartcardCommand[] CmdArray){
        // Returns TRUE if smartcard was successfully accessed by all commands marked "HaltOnError"

        boolean result=true;

        for (int i=0;i<CmdArray.length;i++)
        {
            if (CmdArray[i].CommandType==SmartCardCommandType.CardAccess)
            {
                if (CmdArray[i].HaltOnError==true)
                {
                    if (!CmdArray[i].WasSuccessful()) result=false;
                }
            }
        }
        return result;

    }

}
