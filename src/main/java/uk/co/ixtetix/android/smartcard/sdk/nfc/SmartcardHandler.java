package uk.co.ixtetix.android.smartcard.sdk.nfc;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import rpl.android.crypto.TripleDesCbc;

import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardHandlerException;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * Talks APDUs to a card over ISO-DEP: applet selection, CPLC, reads, and the GlobalPlatform
 * SCP02 mutual authentication (INITIALIZE UPDATE, EXTERNAL AUTHENTICATE with C-MAC) of the
 * currently selected applet.
 */
public class SmartcardHandler {

    private static final byte[] SUCCESS = {(byte) 0x90, 0x00};
    private static final byte[] ZERO_IV = new byte[8];

    private final IsoDep isoDep;
    private final SecureRandom random = new SecureRandom();

    public SmartcardHandler(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public void connect() throws SmartcardHandlerException {
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
        } catch (IOException ex) {
            throw new SmartcardHandlerException("Unable to connect to the card.", ex);
        }
    }

    public void close() {
        try {
            isoDep.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Sends one APDU; the answer keeps its status word. Null when the exchange failed (the card
     * was taken away).
     */
    public byte[] transceive(byte[] command) {
        try {
            return isoDep.transceive(command);
        } catch (IOException ex) {
            return null;
        }
    }

    public boolean selectApplet(byte[] aid) throws SmartcardHandlerException {
        return isSuccess(transceive(select(aid)));
    }

    /**
     * Selects the applet; its answer (less the status word) is the applet's checksum. Null when
     * the applet can't be selected.
     */
    public byte[] getAppletChecksum(byte[] aid) throws SmartcardHandlerException {
        byte[] response = transceive(select(aid));
        return isSuccess(response) ? data(response) : null;
    }

    /**
     * The card's CPLC data, read through the card manager; null when the card refuses.
     */
    public byte[] getCPLC() throws SmartcardHandlerException {
        if (!isSuccess(transceive(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x00}))) {
            return null;
        }
        byte[] response = transceive(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x7F, 0x00});
        return isSuccess(response) ? data(response) : null;
    }

    /**
     * Sends the read APDUs (hex) in turn and joins their data; every answer must succeed. With
     * stripStatusWords the status words are left out of the joined data.
     */
    public byte[] sendReadDataAPDUs(List<String> apduCommands, boolean stripStatusWords) throws SmartcardHandlerException {
        ByteArrayOutputStream combined = new ByteArrayOutputStream();
        for (String apduCommand : apduCommands) {
            byte[] response = transceive(ByteUtils.hexStringToByteArray(apduCommand));
            if (!isSuccess(response)) {
                throw new SmartcardHandlerException("Read command " + apduCommand + " was refused by the card.");
            }
            byte[] part = stripStatusWords ? data(response) : response;
            combined.write(part, 0, part.length);
        }
        return combined.toByteArray();
    }

    /**
     * SCP02 mutual authentication with the static ENC and MAC keys (16-byte 3DES): checks the
     * card cryptogram, then answers with the host cryptogram. True when the card accepts it.
     */
    public boolean authenticate(byte[] sessionKey, byte[] macKey) throws SmartcardHandlerException {
        byte[] hostChallenge = new byte[8];
        random.nextBytes(hostChallenge);

        byte[] initUpdate = new byte[13];
        initUpdate[0] = (byte) 0x80;
        initUpdate[1] = 0x50;
        initUpdate[4] = 0x08;
        System.arraycopy(hostChallenge, 0, initUpdate, 5, 8);
        byte[] response = transceive(initUpdate);
        if (!isSuccess(response) || response.length < 30) {
            return false;
        }
        byte[] sequenceCounter = Arrays.copyOfRange(response, 12, 14);
        byte[] cardChallenge = Arrays.copyOfRange(response, 14, 20);
        byte[] cardCryptogram = Arrays.copyOfRange(response, 20, 28);

        try {
            byte[] sessionEnc = deriveSessionKey(sessionKey, (byte) 0x82, sequenceCounter);
            byte[] sessionMac = deriveSessionKey(macKey, (byte) 0x01, sequenceCounter);

            byte[] cardData = concat(hostChallenge, sequenceCounter, cardChallenge, new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0});
            if (!Arrays.equals(cardCryptogram, lastBlock(desCbc(cardData, sessionEnc, ZERO_IV)))) {
                return false;
            }

            byte[] hostData = concat(sequenceCounter, cardChallenge, hostChallenge, new byte[]{(byte) 0x80, 0, 0, 0, 0, 0, 0, 0});
            byte[] hostCryptogram = lastBlock(desCbc(hostData, sessionEnc, ZERO_IV));

            byte[] header = {(byte) 0x84, (byte) 0x82, 0x01, 0x00, 0x10};
            byte[] macInput = concat(header, hostCryptogram, new byte[]{(byte) 0x80, 0, 0});
            byte[] mac = lastBlock(desCbc(macInput, sessionMac, ZERO_IV));

            return isSuccess(transceive(concat(header, hostCryptogram, mac)));
        } catch (SmartcardHandlerException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SmartcardHandlerException("Secure channel cryptography failed.", ex);
        }
    }

    private static byte[] deriveSessionKey(byte[] staticKey, byte constant, byte[] sequenceCounter) throws Exception {
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = constant;
        System.arraycopy(sequenceCounter, 0, derivation, 2, 2);
        return desCbc(derivation, staticKey, ZERO_IV);
    }

    private static byte[] desCbc(byte[] data, byte[] key16, byte[] iv) throws Exception {
        return TripleDesCbc.encrypt(data, concat(key16, Arrays.copyOf(key16, 8)), iv);
    }

    private static byte[] lastBlock(byte[] data) {
        return Arrays.copyOfRange(data, data.length - 8, data.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] select(byte[] aid) {
        byte[] command = new byte[5 + aid.length + 1];
        command[1] = (byte) 0xA4;
        command[2] = 0x04;
        command[4] = (byte) aid.length;
        System.arraycopy(aid, 0, command, 5, aid.length);
        return command;
    }

    private static boolean isSuccess(byte[] response) {
        return response != null && response.length >= 2
                && response[response.length - 2] == SUCCESS[0] && response[response.length - 1] == SUCCESS[1];
    }

    private static byte[] data(byte[] response) {
        return Arrays.copyOf(response, response.length - 2);
    }
}
