package rpl.android.smartcard.api.helpers;

import android.annotation.TargetApi;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataHelpers
{
    
    public static byte[] decrypt(byte[] initialisationVector, byte[] key, byte[] data)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException
    {
        // Decrypts data encrypted with AES.
        
        // Get the key
        IvParameterSpec iv = new IvParameterSpec(initialisationVector);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        
        // Get Cipher instance
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        
        byte[] originalData = aesCipher.doFinal(data);
        return originalData;
    }
    
    @TargetApi(19)
    public static boolean verifyCardDataSignature(String cardDataSignatureBase64,
                                                  String cardDataPJSExpressionString, String modulusBase64,
                                                  String exponentBase64)
    {
        boolean result = false;
        String dataSignature = null;
        
        try
        {
            // Check arguments for null and return false if this is the case
            if (cardDataSignatureBase64 == null || cardDataPJSExpressionString == null)
            {
                return false;
            }
            
            dataSignature = cardDataPJSExpressionString;
            
            // Get binary for the exponent and the modulus
            byte[] exp = Base64.decode(exponentBase64, Base64.DEFAULT);
            byte[] mod = Base64.decode(modulusBase64, Base64.DEFAULT);
            
            // Create bignums out of the exponent and modulus byte arrays
            BigInteger bnMod, bnExp;
            bnMod = new BigInteger(1, mod);
            bnExp = new BigInteger(1, exp);
            
            // Now create the RSA key and the signature verifier
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec keySpecRsa = new RSAPublicKeySpec(bnMod, bnExp);
            PublicKey keyPub = keyFactory.generatePublic(keySpecRsa);
            
            // Create a new SHA1 signature and check against the signed data
            Signature verifier = Signature.getInstance("SHA1withRSA");
            
            verifier.initVerify(keyPub);
            
            // Get the binary for the string data and update the verifier
            byte[] bs = dataSignature.getBytes("UTF-8");
            verifier.update(bs);
            
            // Verify the decoded signature against the data
            result = verifier.verify(Base64.decode(cardDataSignatureBase64, Base64.DEFAULT));
        }
        catch (Exception ex)
        { // Eat all errors - just return false
        }
        
        return result;
    }
}
