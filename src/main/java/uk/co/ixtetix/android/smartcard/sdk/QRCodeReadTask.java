/*
 * Reads a scanned QR code string on a background thread and turns it into a
 * ReadCardByQRCodeTaskResult. A code that matches a scheme's static regex is sent as is to the
 * management service, and the last-seen data that comes back becomes the result. Any other code is
 * parsed as a JSON header, its payload is decrypted with AES keys taken from the cached scheme
 * config, the token signature is checked with RSA, and the timestamp is checked. Unless the read
 * is offline, the token then goes to the vircarda service, whose encrypted card data is decrypted,
 * verified and mapped into SDK card data. initVirtualKeys fills the per-task KeyBundle and must
 * run before unpackQrCode and extractCardData use it; start() drives the whole flow through an
 * RxJava Single.
 */
package uk.co.ixtetix.android.smartcard.sdk;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import com.google.gson.Gson;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenRequest;
import uk.co.ixtetix.android.smartcard.sdk.client.GetCardDataFromReadTokenResponse;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeJSONHeaderValues;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeJSONValues;
import uk.co.ixtetix.android.smartcard.sdk.client.QRCodeMemberInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SchemeInfo;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;
import uk.co.ixtetix.android.smartcard.sdk.common.helpers.DateHelpers;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataApplet;
import rpl.android.smartcard.api.obj.CardDataDataStore;
import uk.co.ixtetix.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumCardReadSwipeMethod;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSmartcardClientErrorType;
import uk.co.ixtetix.android.smartcard.sdk.exceptions.SmartcardExceptionEx;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IManagementService;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IRealmManager;
import uk.co.ixtetix.android.smartcard.sdk.interfaces.IVircardaService;
import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.DataStore;
import uk.co.ixtetix.android.smartcard.sdk.models.dto.SchemeConfigDTO;
import uk.co.ixtetix.android.smartcard.sdk.models.response.LastSeenDataResponse;
import uk.co.ixtetix.android.smartcard.sdk.models.response.VirtualKeyData;

class QRCodeReadTask extends ClientTask<ReadCardByQRCodeTaskResult>
{
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Caller input, read throughout the flow: the QR string, read-location info, the offline flag
     * and the already-read flag.
     */
    ReadCardByQRCodeTaskParams params;
    /**
     * When true, buildFullResult and handleServerResponse add HTTP call details to failure
     * messages.
     */
    boolean verboseErrors;
    /**
     * Key material for this task, filled by initVirtualKeys and read later by unpackQrCode,
     * extractCardData and the signature checks.
     */
    private KeyBundle keys;
    private Context context;
    private String appId;
    IRealmManager realmManager;
    IVircardaService vircardaService;
    IManagementService managementService;
    /**
     * Holds the same handler that the constructor passes to the base class.
     */
    ISmartcardClientEventHandler eventHandler2;

    /**
     * Only stores references; nothing is read or decrypted until start() runs the task, and the
     * key bundle stays empty until initVirtualKeys succeeds.
     */
    QRCodeReadTask(Context context, String appId, ISmartcardClientEventHandler eventHandler, ReadCardByQRCodeTaskParams params, HashMap<String, String> config, IRealmManager realmManager, IVircardaService vircardaService, IManagementService managementService)
    {
        super(eventHandler, config);
        this.keys = new KeyBundle();
        this.context = context;
        this.appId = appId;
        this.eventHandler2 = eventHandler;
        this.params = params;
        this.realmManager = realmManager;
        this.vircardaService = vircardaService;
        this.managementService = managementService;
    }

    /**
     * Checks run in a fixed order: parameters, static regex match, the already-read flag, header
     * parse, scheme lookup, keys, decrypt and verify, expiry, offline, and finally the server. Bad
     * input, unknown codes and key problems throw SmartcardExceptionEx. Expiry and offline return
     * a result object instead.
     */
    private ReadCardByQRCodeTaskResult readCardFromQrCode() throws SmartcardExceptionEx
    {
        this.postProgress("Verifying QR code...");

        if (this.params == null)
        {
            throw new SmartcardExceptionEx("ReadCardByQRCodeTaskParams object is null.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS);
        }

        String qrCodeString = this.params.qrCodeString;
        if (qrCodeString == null || qrCodeString.length() == 0)
        {
            throw new SmartcardExceptionEx("QR code is blank.", enumSmartcardClientErrorType.MISSING_OR_BAD_PARAMETERS);
        }

        // Compare this QR code to static QR codes defined for each scheme
        List<SchemeInfo> schemeInfoList = this.realmManager.getSchemeInfoList(true);
        // The first scheme whose regex matches wins. Matching uses find(), so the pattern may
        // match anywhere in the string, ignoring case; schemes with a null regex are skipped.
        for (SchemeInfo schemeInfo : schemeInfoList)
        {
            if (schemeInfo.getStaticQRRegex() != null)
            {
                Pattern p = Pattern.compile(schemeInfo.getStaticQRRegex(), Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(qrCodeString);
                if (m.find())
                {
                    // Static QR code for a known scheme: report it to the server and return its last seen data.
                    return this.reportProgress(qrCodeString);
                }
            }
        }

        // Reached only when no static regex matched, so a static code is still accepted when this
        // flag is set.
        if (this.params.hasQRAlreadyBeenRead)
        {
            throw new SmartcardExceptionEx("Client requested rejection if QR code is not static.", enumSmartcardClientErrorType.QR_CODE_ALREADY_READ);
        }

        // Not a static QR code: parse the header, decrypt with the scheme's virtual keys and verify the token.

        // Convert QR code from JSON to strongly-typed QRCodeJSONHeaderValues
        QRCodeJSONHeaderValues qrCodeHeaderValues = null;
        // Set when Gson throws, returns null, or leaves the encrypted payload dt unset; all three
        // cases end as QR_CODE_UNKNOWN.
        boolean qrCodeUnknownBool1 = false;
        try
        {
            Gson jacksonMapper = new Gson();
            qrCodeHeaderValues = jacksonMapper.fromJson(qrCodeString, QRCodeJSONHeaderValues.class);

            // If hydration failed the object or its payload will be null
            qrCodeUnknownBool1 = (qrCodeHeaderValues == null || qrCodeHeaderValues.dt == null);
        }
        catch (Exception ex)
        {
            qrCodeUnknownBool1 = true;
        }

        if (qrCodeUnknownBool1)
        {
            // QR code is invalid or not recognised.
            throw new SmartcardExceptionEx("QR code was not recognised.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }

        // Get appropriate scheme object for the ID embedded within this QR code
        this.onProgress("Decrypting QR code...");
        // Looked up by the embedded scheme id exactly as it appears in the header.
        SchemeConfigDTO scheme = this.realmManager.getSchemeConfig(qrCodeHeaderValues.si);
        if (scheme == null)
        {
            // No cached scheme for the embedded ID.
            this.onProgress("Scheme not found in cache for this QR code.");
            throw new SmartcardExceptionEx("Unable to find a cached scheme matching this QR code.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN_SCHEME);
        }

        // Initialise the scheme's virtual keys.
        if (!this.initVirtualKeys(scheme))
        {
            this.onProgress("Failed to initialise the virtual keys for QR code reading.");
            throw new SmartcardExceptionEx(String.format("Failed to initialise the virtual keys for scheme [%s].", scheme.id), enumSmartcardClientErrorType.QR_CODE_SCHEME_CONFIGURATION_ERROR);
        }

        // Other validations pass. Unpack the QR token.
        QRCodeJSONValues unpackedQRToken = this.unpackQrCode(qrCodeHeaderValues.dt, scheme);

        // ts is taken as epoch milliseconds, since it is compared with Date.getTime() below.
        long qrCodeDate;
        try
        {
            // A missing or non-numeric ts throws here and is reported as INTERNAL_ERROR, with the
            // decrypted JSON in the message.
            qrCodeDate = Long.parseLong(unpackedQRToken.ts);
        }
        catch (Exception ex)
        {
            this.onProgress("Failed to initialise the virtual keys for QR code reading.");
            throw new SmartcardExceptionEx(String.format("Exception thrown when parsing the time from an unpacked QR code which has passed verification. Json str: [%s]", unpackedQRToken.jsonStr), enumSmartcardClientErrorType.INTERNAL_ERROR, ex);
        }

        // Check expiry against the client's read time, when given.
        Date now = this.params.cardReadInfo.cardReadSwipeDateTime;
        // With no read time supplied, the expiry check is skipped and the code is treated as
        // current.
        if (now != null)
        {
            // diff is positive when the code is older than the read time. For example, a code
            // stamped 8 minutes after the read gives diff -480000, which is below -300000, so the
            // code has expired. A code 8 minutes old gives 480000 and passes. One 11 minutes old
            // gives 660000, which is above 600000, so it has expired. Both limits are inclusive.
            long diff = now.getTime() - qrCodeDate;
            long FiveMinutes = 5 * 60 * 1000, TenMinutes = 2 * FiveMinutes; // up to 5 minutes ahead of the read time and up to 10 minutes old
            if (diff < -FiveMinutes || diff > TenMinutes)
            {
                String message = "QR code has expired.";
                return this.buildResult(enumQRCodeReadResult.QRCODE_EXPIRED, message, unpackedQRToken, qrCodeString);
            }
        }

        // If the client requests offline processing or the device is offline, return without card data.
        if (this.params.forceOfflineMode || Helpers.isOffline(this.context))
        {
            // Helpers.isOffline is only consulted when forceOfflineMode is false, because the
            // condition short-circuits. The offline result carries the decoded member info but no
            // card data.
            String reason = this.params.forceOfflineMode ? "app requested offline read" : "device is offline";
            this.postProgress(String.format("Server verification bypassed - %s", reason));
            return this.buildResult(enumQRCodeReadResult.OFFLINE, null, unpackedQRToken, qrCodeString);
        }

        // Verify with the server service
        return this.verifyWithServer(this.params, unpackedQRToken, scheme.id);
    }

    /**
     * Static codes skip decryption, signature and expiry checks; the raw string is sent to the
     * management service and its response is mapped by resultFromLastSeen.
     */
    private ReadCardByQRCodeTaskResult reportProgress(String qrCodeString) throws SmartcardExceptionEx
    {
        // Report static QR string to server and return its last seen data
        LastSeenDataResponse serverResponse = this.managementService.getStaticQRCodeData(qrCodeString);
        return this.resultFromLastSeen(serverResponse, qrCodeString);
    }

    /**
     * Returns false as soon as any of the three named key entries is missing, leaving the keys
     * already read in the bundle. The two symmetric keys are decrypted through CertificateKeys
     * using the context and app id. The RSA signing key's modulus and exponent are only
     * base64-decoded.
     */
    public boolean initVirtualKeys(SchemeConfigDTO scheme)
    {
        // Get decryption keys for the scheme
        VirtualKeyData qrEncryptionKeyData = scheme.getVirtualKey("QR Code Encryption Key");
        if (qrEncryptionKeyData == null) return false;

        // Decrypt AES Keys
        this.keys.aesKey = CertificateKeys.decryptWithKey(this.context, this.appId, qrEncryptionKeyData.key);
        this.keys.aesIv = ByteUtils.base64StringToByteArray(qrEncryptionKeyData.iv);


        // Get signature verification keys for the scheme
        VirtualKeyData signingKeyData = scheme.getVirtualKey("Data Signing Key");
        if (signingKeyData == null) return false;

        // Signature Keys are not encrypted and are stored locally as byte arrays...
        this.keys.modulus = ByteUtils.base64StringToByteArray(signingKeyData.modulus);
        this.keys.exponent = ByteUtils.base64StringToByteArray(signingKeyData.exponent);

        // Get the card data decryption key for the scheme
        VirtualKeyData encryptionKeyData = scheme.getVirtualKey("Data Encryption Key");
        if (encryptionKeyData == null) return false;
        this.keys.dataKey = CertificateKeys.decryptWithKey(this.context, this.appId, encryptionKeyData.key);

        return true;
    }

    public void start()
    {
        // fromCallable defers the read until subscription, and subscribeOn(io) runs it on the io
        // scheduler. No observeOn is applied, so both consumers are called on that same io thread.
        Single single = Single.fromCallable(new ServiceCallable(this)).subscribeOn(Schedulers.io());
        // The same consumer class is built with 0 for the success path and 1 for the error path,
        // matching the argument order of ConsumerSingleObserver below.
        CardQrConsumer cardQrConsumer = new CardQrConsumer(this, 0);
        CardQrConsumer errorConsumer = new CardQrConsumer(this, 1);

        // This is the observer that Single.subscribe(onSuccess, onError) builds internally. It is
        // not stored, so this method keeps no handle to dispose the read.
        ConsumerSingleObserver<ReadCardByQRCodeTaskResult> disposable = new ConsumerSingleObserver<>(cardQrConsumer, errorConsumer);
        single.subscribe(disposable);
    }

    /**
     * A SmartcardExceptionEx is posted with its own error type. Any other throwable is posted as
     * an internal error with an empty result and the throwable attached.
     */
    private void handleError(Throwable err)
    {
        String message = "Error reading QR code.";
        this.postProgress(message);
        String exceptionDetails = Helpers.getExceptionDetails(err);
        this.onProgress(exceptionDetails);

        if (err instanceof SmartcardExceptionEx)
        {
            SmartcardExceptionEx ex = (SmartcardExceptionEx) err;
            this.postException(ex, null);
        }
        else
        {
            this.postInternalError(new ReadCardByQRCodeTaskResult(), "Unexpected error occurred. See inner exception.", err);
        }
    }

    private void publishResult(ReadCardByQRCodeTaskResult result)
    {
        this.postResult(result);
    }

    /**
     * Static entry points that give access to the private result, error and read methods of a
     * given task.
     */
    public static void deliverResult(final QRCodeReadTask task, final ReadCardByQRCodeTaskResult result) {
        task.publishResult(result);
    }

    public static void deliverError(final QRCodeReadTask task, final Throwable error) {
        task.handleError(error);
    }

    /**
     * Rethrows whatever the read throws, including the checked SmartcardExceptionEx, unchanged and
     * without a throws clause, so the caller sees the original exception type.
     */
    public static ReadCardByQRCodeTaskResult readCardSafely(final QRCodeReadTask task) {
        try {
            return task.readCardFromQrCode();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...) to satisfy
        // the compiler.
        throw (T) thrown;
    }

    /**
     * Base64-decodes the header's payload, AES-decrypts it with the bundle's QR key and IV, parses
     * the UTF-8 text into QRCodeJSONValues, then checks the token length and RSA signature.
     * Decode, decrypt and parse failures are all reported as QR_CODE_UNKNOWN, with the cause
     * attached.
     */
    private QRCodeJSONValues unpackQrCode(String qrCode, SchemeConfigDTO scheme) throws SmartcardExceptionEx
    {
        // Decrypt
        String unpackedJsonString = "";
        try
        {
            // Decrypt the given base64 QR code string with AES
            byte[] encryptedQRCodeBytes = Base64.decode(qrCode, Base64.DEFAULT);
            byte[] unpackedBytes = decryptAes(this.keys.aesKey, this.keys.aesIv, encryptedQRCodeBytes);
            unpackedJsonString = new String(unpackedBytes, "UTF-8");
        }
        catch (Exception e)
        {
            this.onProgress("Exception thrown while unpacking QR code.");
            throw new SmartcardExceptionEx("Exception error unpacking/decrypting QR code.", enumSmartcardClientErrorType.QR_CODE_UNKNOWN, e);
        }

        // Convert decrypted JSON text to strongly typed
        this.onProgress("Hydrate to JSON...");
        QRCodeJSONValues qrCodeValues;
        try
        {
            Gson jacksonMapper = new Gson();
            qrCodeValues = jacksonMapper.fromJson(unpackedJsonString, QRCodeJSONValues.class);
        }
        catch (Exception e)
        {
            this.onProgress("Exception thrown while hydrating QR code.");
            throw new SmartcardExceptionEx(String.format("Error hydrating QR code into JSON: [%s].", unpackedJsonString), enumSmartcardClientErrorType.QR_CODE_UNKNOWN, e);
        }

        this.onProgress("Verifying card schemes token signature...");
        // Check CardReadToken length is sensible
        if (qrCodeValues.st.length() < 38)
        {
            // A token shorter than 38 characters is rejected before its signature and data parts
            // are taken out.
            this.onProgress("Bad card data token length");
            throw new SmartcardExceptionEx(String.format("Card data token has a bad length. QR code json payload [%s].", unpackedJsonString), enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }

        // Extract parts from QR code and check signature to prove data is as sent from server
        String cardDataSignature = qrCodeValues.getCardDataSignature();
        // The signature is checked against this token text, so the server only accepts tokens
        // signed by the scheme's signing key.
        String cardDataToken = qrCodeValues.getCardDataToken();

        // Verify the signature, i.e. that the encrypted raw data was sent from the server
        if (!verifySignature(cardDataSignature, cardDataToken, this.keys.modulus, this.keys.exponent))
        {
            this.onProgress("Card data signature unrecognised.");
            throw new SmartcardExceptionEx(String.format("A CardReadToken from an unpacked QR code read has failed signature verification. QR code [%s]", unpackedJsonString), enumSmartcardClientErrorType.QR_CODE_UNKNOWN);
        }

        // Attached only after verification; later error messages, such as the timestamp parse
        // failure, quote it.
        qrCodeValues.jsonStr = unpackedJsonString;
        return qrCodeValues;
    }

    /**
     * AES in CBC mode with PKCS7 padding. The IV must be 16 bytes and the key 16, 24 or 32 bytes,
     * or init throws. A wrong key or corrupted data usually surfaces as BadPaddingException from
     * doFinal.
     */
    private static byte[] decryptAes(byte[] keyBytes, byte[] iv, byte[] cipher) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

        // For AES's 16-byte blocks PKCS7 padding is the same as PKCS5 padding
        Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");

        c.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        return c.doFinal(cipher);
    }

    /**
     * The arrays are null until initVirtualKeys runs. aesKey and aesIv decrypt the QR payload;
     * modulus and exponent verify both the QR token and the server's card data; dataKey decrypts
     * the server's card data field.
     */
    private class KeyBundle
    {
        byte[] aesKey;
        byte[] aesIv;

        byte[] modulus;
        byte[] exponent;
        byte[] dataKey;
    }

    /**
     * Builds an RSA public key from raw modulus and exponent bytes and checks a SHA1withRSA
     * signature over the payload's UTF-8 bytes. Any exception, such as bad base64, a malformed key
     * or null key bytes, returns false, so it looks the same as a wrong signature.
     */
    static boolean verifySignature(String signatureBase64, String payload, byte[] modulus, byte[] exponent)
    {
        if ((signatureBase64 == null) || (payload == null))
        {
            return false;
        }

        try
        {
            // Get the public key from the modulus and exponent
            BigInteger biModulus = new BigInteger(1, modulus);
            BigInteger biExponent = new BigInteger(1, exponent);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(biModulus, biExponent);
            PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);

            // Create a Signature object and initialize it with the public key
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);

            // Update and verify the data
            sig.update(payload.getBytes("UTF-8"));

            byte[] signatureBytes = Base64.decode(signatureBase64, Base64.DEFAULT);
            return sig.verify(signatureBytes);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * A null response gives SERVICE_ERROR. An offline status returns only the OFFLINE status, with
     * no card data or QR string. Otherwise the response data and QR string are copied even when
     * the call failed, and the status comes from the HTTP outcome.
     */
    private ReadCardByQRCodeTaskResult resultFromLastSeen(LastSeenDataResponse response, String qrCode)
    {
        ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();

        if (response == null)
        {
            return this.buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", (QRCodeJSONValues) null, qrCode);
        }

        if (response.getHttpResponseStatus() == enumHttpResponseStatus.OFFLINE)
        {
            result.qrCodeReadResult = enumQRCodeReadResult.OFFLINE;

            return result;
        }

        result.cardData = response.data;
        result.qrCodeString = qrCode;

        if (response.isHTTPSuccess())
        {
            result.qrCodeReadResult = enumQRCodeReadResult.SUCCESS;
        }
        else
        {
            // HTTP 422 (Unprocessable Entity) means the server judged the code invalid. Any other
            // failure code is treated as temporary, with a retry message.
            if (response.getHttpCode() == 422)
            {
                result.qrCodeReadResult = enumQRCodeReadResult.SERVER_REJECTED;
                result.serverRejectionReasonMessage = "This QR code is not valid";
            }
            else
            {
                result.qrCodeReadResult = enumQRCodeReadResult.RETRY_LATER;
                result.serverRejectionReasonMessage = "This QR code cannot currently be validated. Please try again later.";
            }
        }

        return result;
    }

    /**
     * Builds the request from the caller's read info and the verified token. The read time is sent
     * as ISO 8601 UTC, or null if unset. The swipe method is always QRCODE, and noCardData false
     * asks the server to return card data.
     */
    private ReadCardByQRCodeTaskResult verifyWithServer(ReadCardByQRCodeTaskParams params, QRCodeJSONValues unpackedQRToken, String schemeName) throws SmartcardExceptionEx
    {
        this.postProgress("Verifying QR code with server...");

        GetCardDataFromReadTokenRequest verifyParams = new GetCardDataFromReadTokenRequest();

        verifyParams.locationName = params.cardReadInfo.locationName;
        verifyParams.readerName = params.cardReadInfo.readerName;
        verifyParams.longitude = params.cardReadInfo.longitude;
        verifyParams.latitude = params.cardReadInfo.latitude;
        verifyParams.cardReadDateTime = (params.cardReadInfo.cardReadSwipeDateTime != null) ? DateHelpers.toISO8601UTC(params.cardReadInfo.cardReadSwipeDateTime) : null;
        verifyParams.cardReadSwipeType = params.cardReadInfo.getCardReadSwipeType().toString();
        verifyParams.payloadUniqueID = unpackedQRToken.id;
        verifyParams.cardReadSwipeMethod = enumCardReadSwipeMethod.QRCODE.toString();
        verifyParams.cardReadToken = unpackedQRToken.getCardDataToken();
        verifyParams.noCardData = false;

        GetCardDataFromReadTokenResponse response = this.vircardaService.GetCardDataFromReadToken(verifyParams);
        // The request's iVKey is read after the service call and used as the IV when decrypting
        // the returned card data.
        return this.handleServerResponse(response, verifyParams.iVKey, params.qrCodeString, unpackedQRToken, schemeName);
    }

    /**
     * A null response or non-success HTTP status gives SERVICE_ERROR. Otherwise the server's
     * result code is mapped. REJECTED passes rejectionReason through, so buildFullResult puts it
     * in serverRejectionReasonMessage. A SUCCESS result must also decrypt, verify and map before
     * it is reported as SUCCESS. Any result code not handled by the switch falls through to the
     * SERVER_ERROR exception at the end.
     */
    private ReadCardByQRCodeTaskResult handleServerResponse(GetCardDataFromReadTokenResponse r, String iVKey, String qrCodeString, QRCodeJSONValues qrCodeToken, String schemeName) throws SmartcardExceptionEx
    {
        this.onProgress("Processing server response...");

        if (r == null)
        {
            return this.buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", qrCodeToken, qrCodeString);
        }

        String httpResponse = r.getHTTPResponseDetailedMessage();
        if (r.getHttpResponseStatus() != enumHttpResponseStatus.SUCCESS)
        {
            return this.buildFullResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", null, qrCodeToken, qrCodeString, httpResponse);
        }

        CardData removeThisRetValue = null;

        switch (r.getResult())
        {
            case SUCCESS:
                {
                    if (r.cardData == null)
                    {
                        return this.buildFullResult(enumQRCodeReadResult.SERVICE_ERROR, "Server returned empty card schemes for the QR code.", null, qrCodeToken, qrCodeString, httpResponse);
                    }

                    // Card data received from the server; process it.
                    this.onProgress("Processing card data from the server...");

                    // Extract data from server response
                    removeThisRetValue = this.extractCardData(r, iVKey);
                    // Null covers an empty or undecryptable data field and unparseable JSON. A
                    // failed signature check throws from extractCardData instead of returning
                    // null.
                    if (removeThisRetValue == null)
                    {
                        return this.buildFullResult(enumQRCodeReadResult.SERVICE_ERROR, "Unable to process the card data returned by the server.", null, qrCodeToken, qrCodeString, httpResponse);
                    }

                    uk.co.ixtetix.android.smartcard.sdk.common.CardData cardData;
                    // Null here means the scheme config is missing or the mapping threw, for
                    // example when the primary applet has no XML or photo entry.
                    cardData = buildSdkCardData(removeThisRetValue, schemeName);

                    // No card data for the requested scheme means the member isn't allowed to read cards for this scheme.
                    if (cardData == null)
                    {
                        return this.buildFullResult(enumQRCodeReadResult.QRCODE_UNAUTHORISED, "Unauthorised to read cards for this scheme .", (uk.co.ixtetix.android.smartcard.sdk.common.CardData) null, qrCodeToken, qrCodeString, httpResponse);
                    }

                    return this.buildFullResult(enumQRCodeReadResult.SUCCESS, null, cardData, qrCodeToken, qrCodeString, httpResponse);
                }
            case REJECTED:
                {
                    return this.buildFullResult(enumQRCodeReadResult.SERVER_REJECTED, r.rejectionReason, null, qrCodeToken, qrCodeString, httpResponse);
                }
            case RETRY_LATER:
                {
                    return this.buildFullResult(enumQRCodeReadResult.RETRY_LATER, null, null, qrCodeToken, qrCodeString, httpResponse);
                }
        }

        // Built only for result codes the switch does not handle; the HTTP details are appended
        // only in verbose mode.
        String msg = "Unhandled server response code [" + r.result + "] when submitting a QR code read.";

        if (this.verboseErrors && httpResponse != null)
        {
            msg += " Http call info:[" + httpResponse + "].";
        }

        throw new SmartcardExceptionEx(msg, enumSmartcardClientErrorType.SERVER_ERROR);
    }

    /**
     * Looks up the scheme by its lowercased id. Block 0 is built from the primary applet's first
     * XML store and block 1 from its first photo store, with the MIME types given here. Secondary
     * applets are added as integration blocks only when an integration config exists, the scheme
     * supports it, and the applet has XML. Any exception discards the whole mapping and returns
     * null.
     */
    private uk.co.ixtetix.android.smartcard.sdk.common.CardData buildSdkCardData(CardData qrCodeServerData, String schemeIdentifier)
    {
        uk.co.ixtetix.android.smartcard.sdk.common.CardData cardData = new uk.co.ixtetix.android.smartcard.sdk.common.CardData();

        if (schemeIdentifier == null)
        {
            return null;
        }

        SchemeConfigDTO schemeConfig = this.realmManager.getSchemeConfig(schemeIdentifier.toLowerCase());

        // Missing scheme config - no data to map.
        if (schemeConfig == null)
        {
            return null;
        }

        try
        {
            cardData.scheme.dataBlocks.add(new CardDataBlock(0, "text/sml", qrCodeServerData.PrimaryApplet.XmlDataList.get(0).Data));
            cardData.scheme.dataBlocks.add(new CardDataBlock(1, "image/jpeg", qrCodeServerData.PrimaryApplet.PhotoDataList.get(0).Data));
            cardData.scheme.identifier = schemeConfig.id;

            // Find Integration data for any secondary apps returned
            if (qrCodeServerData.SecondaryApplets != null)
            {
                for (AppletData secondaryApplet : qrCodeServerData.SecondaryApplets)
                {
                    // AppletName was made with getBytes() in toAppletData, so decoding it with the
                    // default charset gives back the server's applet load name.
                    String integrationName = new String(secondaryApplet.AppletName);
                    if (this.realmManager.getIntegrationConfig(integrationName) == null) continue;

                    // Skip integrations the scheme does not support
                    if (!schemeConfig.supportsIntegration(integrationName)) continue;

                    // Add the integration data to the return object being built
                    if (secondaryApplet.XmlDataList != null && secondaryApplet.XmlDataList.size() > 0)
                    {
                        this.postProgress("Integration " + integrationName + "  data found on card...");
                        // Only the first XML store of each integration applet is carried over.
                        cardData.addIntegrationDataBlock(integrationName, 0, "text/xml", secondaryApplet.XmlDataList.get(0).Data);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            return null;
        }

        return cardData;
    }

    /**
     * Decrypts the card data field with the bundle's dataKey and the given IV string. The
     * signature is verified over the decrypted text, not the ciphertext. The text is then parsed
     * as CardDataResponse JSON and converted by parseCardData. Despite its name, cardDataBase64
     * holds that decrypted JSON text.
     */
    private CardData extractCardData(GetCardDataFromReadTokenResponse response, String IV) throws SmartcardExceptionEx
    {
        // Decrypt the Base64 encrypted card data
        String cardDataBase64 = decryptField(response.cardData, this.keys.dataKey, IV);
        if (cardDataBase64 == null)
        {
            return null;
        }

        // Verify the signature, i.e. that the encrypted raw data was sent from the server
        if (!QRCodeReadTask.verifySignature(response.cardDataSignature, cardDataBase64, this.keys.modulus, this.keys.exponent))
        {
            throw new SmartcardExceptionEx("Unable to verify the card data signature for a server response.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        }

        CardDataResponse cardDataResponse;
        try
        {
            Gson jacksonMapper = new Gson();
            cardDataResponse = jacksonMapper.fromJson(cardDataBase64, CardDataResponse.class);
        }
        catch (Exception e)
        {
            return null;
        }

        if (cardDataResponse == null)
        {
            return null;
        }

        return this.parseCardData(cardDataResponse);
    }

    /**
     * LastUpdated is set to the current time, because the data comes from the server now rather
     * than from a card. A missing primary applet throws; null secondary or third-party entries are
     * skipped.
     */
    private CardData parseCardData(CardDataResponse response) throws SmartcardExceptionEx
    {
        CardData cardData = new CardData();
        cardData.Serial = response.serialNumber;
        cardData.LastUpdated = System.currentTimeMillis();

        AppletData primaryApplet = this.toAppletData(response.primaryApplet);
        if (primaryApplet == null)
        {
            throw new SmartcardExceptionEx("Primary applet schemes response from server is null or unrecognised.", enumSmartcardClientErrorType.INTERNAL_ERROR);
        }

        cardData.PrimaryApplet = primaryApplet;

        // Secondary Applets
        if (response.secondaryApplets != null)
        {
            for (CardDataApplet applet : response.secondaryApplets)
            {
                AppletData appletData = this.toAppletData(applet);

                if (appletData != null)
                {
                    cardData.SecondaryApplets.add(appletData);
                }
            }
        }

        // Third Party Apps
        if (response.thirdPartyApplets != null)
        {
            for (CardDataApplet applet : response.thirdPartyApplets)
            {
                AppletData appletData = this.toAppletData(applet);

                if (appletData != null)
                {
                    cardData.ThirdPartyApplets.add(appletData);
                }
            }
        }

        return cardData;
    }

    /**
     * AID and load name become default-charset bytes. Every XML and image store is base64-decoded
     * in server order, keeping its index, and both lists are set even when empty, so callers can
     * index them without null checks.
     */
    private AppletData toAppletData(CardDataApplet responseApplet)
    {
        if (responseApplet == null)
        {
            return null;
        }

        AppletData appletData = new AppletData();
        appletData.AID = responseApplet.aid.getBytes();
        appletData.AppletName = responseApplet.appletLoadName.getBytes();

        // Add any XML records
        ArrayList<DataStore> xmlList = new ArrayList<>();
        if (responseApplet.xmlDataStores != null)
        {
            for (CardDataDataStore dataStore : responseApplet.xmlDataStores)
            {
                byte[] data = Base64.decode(dataStore.dataStore, Base64.DEFAULT);
                xmlList.add(new DataStore(dataStore.index, data));
            }
        }

        appletData.XmlDataList = xmlList;

        // Add any Photo records
        ArrayList<DataStore> photoList = new ArrayList<>();
        if (responseApplet.imageDataStores != null)
        {
            for (CardDataDataStore dataStore : responseApplet.imageDataStores)
            {
                byte[] data = Base64.decode(dataStore.dataStore, Base64.DEFAULT);
                photoList.add(new DataStore(dataStore.index, data));
            }
        }

        appletData.PhotoDataList = photoList;

        return appletData;
    }

    /**
     * The IV is the UTF-8 bytes of the string, so it must be exactly 16 characters long for
     * AES-CBC. A null or wrong-length IV, bad base64 or a padding failure all return null instead
     * of throwing.
     */
    private String decryptField(String fieldText, byte[] aesKey, String iv)
    {
        if (fieldText == null || fieldText.length() == 0)
        {
            return null;
        }

        try
        {
            byte[] encryptedBytes = Base64.decode(fieldText, Base64.NO_WRAP);
            byte[] decryptedBytes = decryptAes(aesKey, iv.getBytes("UTF-8"), encryptedBytes);
            String fieldData = new String(decryptedBytes, "UTF-8");
            return fieldData;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Shortcut for results that carry no card data and no HTTP details.
     */
    private ReadCardByQRCodeTaskResult buildResult(enumQRCodeReadResult qrResult, String serverRejectionReasonMessage, QRCodeJSONValues qrCodeToken, String qrCodeString)
    {
        return this.buildFullResult(qrResult, serverRejectionReasonMessage, null, qrCodeToken, qrCodeString, null);
    }

    /**
     * Sorts the message by outcome. For SERVER_REJECTED, the message goes to
     * serverRejectionReasonMessage, and failureMessage gets only the HTTP details when verbose.
     * For every other outcome, the message becomes failureMessage; in verbose mode with HTTP
     * details it becomes, for example, "Server response was blank. [details]".
     */
    private ReadCardByQRCodeTaskResult buildFullResult(enumQRCodeReadResult qrResult, String serverRejectionReasonMessage, uk.co.ixtetix.android.smartcard.sdk.common.CardData cardData, QRCodeJSONValues qrCodeToken, String qrCodeString, String httpResponseMessage)
    {
        ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();
        result.qrCodeReadResult = qrResult;

        // server rejection is a special, consistent type of failure we'll publish back to the client for displaying
        if (qrResult == enumQRCodeReadResult.SERVER_REJECTED)
        {
            result.serverRejectionReasonMessage = serverRejectionReasonMessage;

            if (this.verboseErrors)
            {
                result.failureMessage = httpResponseMessage;
            }
        }
        else
        {
            // For other results the message goes into failureMessage, with the HTTP details appended when verbose.
            if (serverRejectionReasonMessage != null)
            {
                result.failureMessage = serverRejectionReasonMessage;
            }

            if (this.verboseErrors && (httpResponseMessage != null))
            {
                result.failureMessage = String.format("%s [%s]", result.failureMessage, httpResponseMessage);
            }
        }


        result.cardData = cardData;
        result.qrCodeString = qrCodeString;

        // Get CSCS Number, Name and scheme from QR code
        if (qrCodeToken != null)
        {
            // Member number, name and scheme come from the decoded token. They are left unset when
            // no token exists, as with static-code results.
            QRCodeMemberInfo qrCodeMemberInfo = new QRCodeMemberInfo();
            result.qrCodeMemberInfo = qrCodeMemberInfo;

            qrCodeMemberInfo.cscsNumber = qrCodeToken.cn;
            qrCodeMemberInfo.fullName = qrCodeToken.us;
            qrCodeMemberInfo.scheme = qrCodeToken.cs;
        }

        return result;
    }
}
