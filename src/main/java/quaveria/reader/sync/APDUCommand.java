package quaveria.reader.sync;

/**
 * Byte 4 holds LengthIn or LengthExpected, chosen per call by the isLengthInSet flag; TXData
 * follows from byte 5.
 */
public class APDUCommand {
    public byte Class;
    public byte Instruction;
    public byte Parameter1;
    public byte Parameter2;
    public byte LengthIn;
    public byte LengthExpected;
    public byte[] TXData = new byte[0];
    public byte[] RXData = new byte[0];
    public int NumReturnBytes;
    public byte[][] PositiveReturnValues;

    public static byte[] ToByteArray(APDUCommand command, boolean isLengthInSet) {
        // Layout is CLA INS P1 P2 length then TXData, so 3 data bytes give an 8-byte array. TXData
        // must not be null here, unlike in GetBytes.
        byte[] buffer = new byte[5 + command.TXData.length];
        buffer[0] = command.Class;
        buffer[1] = command.Instruction;
        buffer[2] = command.Parameter1;
        buffer[3] = command.Parameter2;
        if (isLengthInSet)
            buffer[4] = command.LengthIn;
        else
            buffer[4] = command.LengthExpected;
        System.arraycopy(command.TXData, 0, buffer, 5, command.TXData.length);
        return buffer;
    }

    public static APDUCommand FromByteArray(byte[] buffer, boolean isLengthInSet) {
        APDUCommand command = new APDUCommand();
        command.Class = buffer[0];
        command.Instruction = buffer[1];
        command.Parameter1 = buffer[2];
        command.Parameter2 = buffer[3];
        if (isLengthInSet)
            command.LengthIn = buffer[4];
        else
            command.LengthExpected = buffer[4];

        // buffer needs at least 5 bytes; exactly 5 gives an empty TXData.
        command.TXData = new byte[buffer.length - 5];
        System.arraycopy(buffer, 5, command.TXData, 0, buffer.length - 5);
        return command;
    }

    public byte[] GetBytes(boolean isLengthInSet) {
        // A null TXData counts as no data and yields a 5-byte header.
        byte[] buffer = new byte[TXData != null ? 5 + TXData.length : 5];

        buffer[0] = Class;
        buffer[1] = Instruction;
        buffer[2] = Parameter1;
        buffer[3] = Parameter2;
        if (isLengthInSet)
            buffer[4] = LengthIn;
        else
            buffer[4] = LengthExpected;

        if (TXData != null)
            System.arraycopy(TXData, 0, buffer, 5, TXData.length);

        return buffer;
    }

    public void FromBytes(byte[] bytes, boolean FromBytes) {
        Class = bytes[0];
        Instruction = bytes[1];
        Parameter1 = bytes[2];
        Parameter2 = bytes[3];

        // This flag plays the role of isLengthInSet.
        if (FromBytes)
            LengthIn = bytes[4];
        else
            LengthExpected = bytes[4];

        // With exactly 5 bytes, TXData keeps whatever it held before.
        if (bytes.length > 5) {
            TXData = new byte[bytes.length - 5];
            for (int i = 5; i < bytes.length; i++)
                TXData[i - 5] = bytes[i];
        }
    }
}
