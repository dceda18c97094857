// Stand-in crypto for the card-data servers and the NFC cards that can't be had here: GlobalPlatform SCP02
// secure channel values (3DES), the instance keys' RSA encryption, QR code AES and signatures, and the
// registration one-time code.
package quaveria.standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInCrypto {

    private static final byte[] ZERO_IV = new byte[8];

    private StandInCrypto() {
    }

    /** SCP02 session key from a static 16-byte key: 3DES-CBC of 01 constant counter 00..00. */
    public static byte[] sessionKey(byte[] staticKey, int constant, byte[] sequenceCounter) {
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = (byte) constant;
        System.arraycopy(sequenceCounter, 0, derivation, 2, 2);
        return tripleDesCbc(staticKey, derivation);
    }

    /** The card cryptogram the reader checks after INITIALIZE UPDATE. */
    public static byte[] cardCryptogram(byte[] sessionEnc, byte[] hostChallenge, byte[] sequenceCounter, byte[] cardChallenge) {
        return mac(sessionEnc, StandInData.concat(hostChallenge, sequenceCounter, cardChallenge));
    }

    /** The host cryptogram the card checks in EXTERNAL AUTHENTICATE. */
    public static byte[] hostCryptogram(byte[] sessionEnc, byte[] sequenceCounter, byte[] cardChallenge, byte[] hostChallenge) {
        return mac(sessionEnc, StandInData.concat(sequenceCounter, cardChallenge, hostChallenge));
    }

    /** Last block of 3DES-CBC (zero IV) over the data padded with 80 00..00. */
    public static byte[] mac(byte[] key16, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] out = tripleDesCbc(key16, padded);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    private static byte[] tripleDesCbc(byte[] key16, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(StandInData.concat(key16, Arrays.copyOf(key16, 8)), "DESede"), new IvParameterSpec(ZERO_IV));
            return cipher.doFinal(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** RSA/ECB/PKCS1 encryption with a base64 X.509 public key, in 245-byte blocks; base64. */
    public static String rsaEncrypt(String publicKeyBase64, byte[] data) throws Exception {
        PublicKey key = publicKey(publicKeyBase64);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int block = ((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
        for (int i = 0; i < data.length; i += block) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A base64 X.509 RSA public key (MIME base64, as a device may wrap it). */
    public static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    public static byte[] aesCbc(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** SHA1withRSA signature of the text (UTF-8) with a base64 PKCS#8 private key; base64. */
    public static String sign(String privateKeyBase64, String text) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyBase64))));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * The registration one-time code: HMAC-SHA1 over the 8-byte counter time/5s followed by the
     * ASCII app identifier name, key = the app's base64-decoded api key, RFC 4226 truncation to 6 digits.
     */
    public static int oneTimeCode(String appIdentifierName, String apiKeyBase64, long step) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(Base64.getDecoder().decode(apiKeyBase64), "RAW"));
            hmac.update(ByteBuffer.allocate(8).putLong(step).array());
            byte[] hash = hmac.doFinal(appIdentifierName.getBytes(StandardCharsets.US_ASCII));
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return binary % 1000000;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
