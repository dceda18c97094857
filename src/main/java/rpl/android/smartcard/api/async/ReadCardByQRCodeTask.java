package rpl.android.smartcard.api.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.webservice.client.ServiceClient;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import quaveria.reader.sync.JSONServiceException;
import quaveria.reader.sync.LoaderGSR;

import rpl.android.smartcard.api.SmartCardAPIConfig;
import rpl.android.smartcard.api.enums.enumCardReadSwipeMethod;
import rpl.android.smartcard.api.enums.enumQRCodeReadResult;
import rpl.android.smartcard.api.helpers.DataHelpers;
import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.CardDataApplet;
import rpl.android.smartcard.api.obj.CardDataDataStore;
import rpl.android.smartcard.api.obj.CardDataResponse;
import rpl.android.smartcard.api.obj.GetCardDataFromReadTokenRequest;
import rpl.android.smartcard.api.obj.GetCardDataFromReadTokenResponse;
import rpl.android.smartcard.api.obj.QRCodeJSONValues;
import rpl.android.smartcard.api.obj.QRCodeMemberInfo;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskParams;
import rpl.android.smartcard.api.obj.ReadCardByQRCodeTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.DataStore;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class ReadCardByQRCodeTask extends AsyncTask
<ReadCardByQRCodeTaskParams,
ITaskProgress,
AsyncTaskResult<ReadCardByQRCodeTaskResult>>
{
	public interface IReadCardByQRCodeTaskEvents
	{
    void onProgressUpdate(ITaskProgress... values);
    void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> result);
	}

	private IReadCardByQRCodeTaskEvents eventListener = null;
	private Context context;
	
	public ReadCardByQRCodeTask(Context context_, IReadCardByQRCodeTaskEvents eventListener_)
	{

		eventListener = eventListener_;
		this.context = context_;
	}

	/**
	 * Returns null for null or empty input and for any failure in Base64 decoding, decryption or
	 * UTF-8 conversion, and never throws. Here the caller's string goes in the first decrypt slot
	 * and loaderInfo(3) in the second.
	 */
	private static String decryptString(String theEncryptedString, String theCardReadToken)
	{
		if (theEncryptedString == null || theEncryptedString.length() == 0)
			return null;

		String decryptedString = null;

		try
		{
			//first convert the encrypted data from base64
			byte[] decodedRequestURLEncryptedData = Base64.decode(theEncryptedString, Base64.NO_WRAP);
			byte[] decrypted = DataHelpers.decrypt(theCardReadToken.getBytes("UTF-8"), LoaderGSR.loaderInfo(3), decodedRequestURLEncryptedData);
			decryptedString = new String(decrypted, "UTF-8");
		}
		catch (Exception e)
		{
			decryptedString = null;
		}

		return decryptedString;
	}

	private ReadCardByQRCodeTaskResult unrecognisedResult(String qrCodeString)
	{
		//whatever the qrcode data was we could not store it in our data structure so it must
		//be in the wrong format.
		return buildResult(enumQRCodeReadResult.QRCODE_UNKNOWN, "QR code was not recognised.", null, null, null, qrCodeString);
	}

	/**
	 * Failures from ahttp.callService come back as results, not exceptions: a thrown
	 * JSONServiceException whose innerException is a SocketTimeoutException gives TIMEOUT, and any other gives SERVICE_ERROR. Only problems
	 * while handling a response are thrown.
	 */
	private ReadCardByQRCodeTaskResult fetchCardData(String theCardReadToken, ReadCardByQRCodeTaskParams taskParams, QRCodeJSONValues qrCodeInfo) throws SmartCardException
	{
		//tell the UI really.

		publishProgress(new TaskProgress("Requesting latest card data..."));

		ServiceClient ahttp = new ServiceClient();

		//create request object
		GetCardDataFromReadTokenRequest requestData = new GetCardDataFromReadTokenRequest();

		//copy location
		requestData.locationName = taskParams.cardReadInfo.locationName;
		//copy reader name
		requestData.readerName = taskParams.cardReadInfo.readerName;

		//copy location
		requestData.longitude = taskParams.cardReadInfo.longitude;
		requestData.latitude = taskParams.cardReadInfo.latitude;

		requestData.cardReadDateTime = taskParams.cardReadInfo.cardReadSwipeDateTime;

		//copy
		requestData.cardReadSwipeType = taskParams.cardReadInfo.cardReadSwipeType.toString();

		//copy over the unique ID from the QR code.
		requestData.payloadUniqueID = qrCodeInfo.id;

		requestData.cardReadSwipeMethod = enumCardReadSwipeMethod.QRCODE.toString();

		//copy the card read token
		requestData.cardReadToken = theCardReadToken;

		requestData.noCardData = false;

		Object responseData;

		//0. Try to send the server request.
		try
		{
			// Settings are read on each call, so a changed key or service node applies from the
			// next read.
			String strAPIKey = SmartCardAPIConfig.GetString(SmartCardAPIConfig.Setting.APIKEY, context);
			String strTargetEndPoint = SmartCardAPIConfig.GetString(SmartCardAPIConfig.Setting.SERVICENODE, context) + "/api/CardData/GetCardDataFromReadToken";

			responseData = ahttp.callService(strTargetEndPoint, requestData, GetCardDataFromReadTokenResponse.class, strAPIKey);
		}
		catch (JSONServiceException ex)
		{
			//if it timed out
			if (ex.innerException != null && ex.innerException instanceof SocketTimeoutException)
			{
				return buildResult(enumQRCodeReadResult.TIMEOUT, null, null, null, qrCodeInfo, taskParams.qrCodeString);
			}
			else
			{
				return buildResult(enumQRCodeReadResult.SERVICE_ERROR, null, null, null, qrCodeInfo, taskParams.qrCodeString);
			}
		}

        ReadCardByQRCodeTaskResult result = null;
		// Any exception while handling the response is rethrown wrapped, including a failed cast
		// of responseData. A SmartCardException from handleResponse is wrapped again, so its
		// message ends up in the cause.
		try
		{
			//1. Check the response status from the server call.
			if (ahttp.responseCode < 200 || ahttp.responseCode > 299)
			{
				// A value of ahttp.responseCode outside 200..299 gives SERVICE_ERROR with that value in the
				// message, and responseData is not looked at.
				publishProgress(new TaskProgress("Unable to get the card details due to a server error"));
				result = buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Unable to contact the server to get the card details. HTTP Response code [" + String.valueOf(ahttp.responseCode) + "].", null, null, qrCodeInfo, taskParams.qrCodeString);
			}
			else
			{
				//all ok.
				//2. Handle the response
				result = handleResponse((GetCardDataFromReadTokenResponse) responseData, requestData.iVKey, taskParams.qrCodeString, qrCodeInfo);
			}
		}
		catch (Exception e)
		{
			throw new SmartCardException("Unexpected error exception processing the card data response from the server.", e);
		}

		return result;
	}

	/**
	 * qrCodeMemberInfo is created only when qrCodeInfo is given, so QRCODE_UNKNOWN results never
	 * carry member info.
	 */
	private ReadCardByQRCodeTaskResult buildResult(enumQRCodeReadResult theQRCodeReadResult, String theRejectedMessage, CardData theCardData, IMetadata meta, QRCodeJSONValues qrCodeInfo, String qrCodeString)
	{
        ReadCardByQRCodeTaskResult result = new ReadCardByQRCodeTaskResult();
		result.qrCodeReadResult = theQRCodeReadResult;
		result.rejectedMessage = theRejectedMessage;
		result.CardData = theCardData;
		result.Metadata = meta;
		result.qrCodeString = qrCodeString;

		if (qrCodeInfo != null)
		{
			result.qrCodeMemberInfo = new QRCodeMemberInfo();
			result.qrCodeMemberInfo.cscsNumber = qrCodeInfo.cn;
			result.qrCodeMemberInfo.fullName = qrCodeInfo.us;
			result.qrCodeMemberInfo.scheme = qrCodeInfo.cs;
		}

		return result;
	}

	/**
	 * A null response, or a null result field, gives SERVICE_ERROR, and a result value not listed
	 * below throws. SUCCESS is returned only when card data is present and decodes.
	 */
	private ReadCardByQRCodeTaskResult handleResponse(GetCardDataFromReadTokenResponse responseData, String theUrlRequestEncryptionKey, String qrCodeString, QRCodeJSONValues qrCodeJSON) throws SmartCardException
	{
        ReadCardByQRCodeTaskResult result = null;

		//now process the response message
		if (responseData != null && responseData.result != null)
		{
			switch (responseData.getResult())
			{
				case RETRY_LATER:
					result = buildResult(enumQRCodeReadResult.RETRY_LATER, null, null, null, qrCodeJSON, qrCodeString);
					break;

				case SUCCESS:
					if (responseData.cardData == null)
					{
						//we should have been send some data if the request was successful
						result = buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response returned some blank data.", null, null, qrCodeJSON, qrCodeString);
					}
					else
					{
						//unpack the JSON messsage.
						CardData cardData = decodeCardData(responseData, theUrlRequestEncryptionKey);
						// decodeCardData returns null when the payload fails to decrypt or to
						// parse, and both cases become SERVICE_ERROR. A signature mismatch throws
						// instead.
						if (cardData == null && responseData.cardData != null)
						{
							//we fetched a card data response from the server but we couldn't unpack it for some reason.
							result = buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Unable to process data returned by the server.", null, null, qrCodeJSON, qrCodeString);
						}
						else
						{
							publishProgress(new TaskProgress("Completed successfully"));

							//all ok.
							result = buildResult(enumQRCodeReadResult.SUCCESS, null, cardData, null, qrCodeJSON, qrCodeString);
						}
					}
					break;

				case REJECTED:
					result = buildResult(enumQRCodeReadResult.SERVER_REJECTED, responseData.rejectionReason, null, null, qrCodeJSON, qrCodeString);
					break;

				default: throw new SmartCardException("Unhandled server response code [" + String.valueOf(responseData.result) + "] when submitting a QR code read.");
			}
			
		}
		else
		{
			//we should have been send some data
			result = buildResult(enumQRCodeReadResult.SERVICE_ERROR, "Server response was blank.", null, null, qrCodeJSON, qrCodeString);
		}
		
		return result;
	}

	/**
	 * Only params[0] is used. Only a SmartCardException is caught, and it is returned inside
	 * AsyncTaskResult in place of a result.
	 */
	@Override
	protected AsyncTaskResult<ReadCardByQRCodeTaskResult> doInBackground(ReadCardByQRCodeTaskParams... params)
	{
		AsyncTaskResult<ReadCardByQRCodeTaskResult> taskResult = null;

		try
		{
            ReadCardByQRCodeTaskResult result = processQRCode(params[0]);
			taskResult = new AsyncTaskResult<ReadCardByQRCodeTaskResult>(result);
		}
		catch (SmartCardException e)
		{
			publishProgress(new TaskProgress("Exception thrown while processing the QR code..."));
		  	taskResult =  new AsyncTaskResult<ReadCardByQRCodeTaskResult>(e);
		}

		//return back the result.
		return taskResult;
	}

	private ReadCardByQRCodeTaskResult processQRCode(ReadCardByQRCodeTaskParams taskParams) throws SmartCardException
	{
		//let the UI know what's happening.
		publishProgress(new TaskProgress("Verifying QR code..."));

        ReadCardByQRCodeTaskResult result;

		//check our parameters.
		if (taskParams == null)
			throw new SmartCardException("Bad parameter values. Unable to process the QR code.");

		//unpack the task params
		String qrCodeString = taskParams.qrCodeString;

		// Null or empty input gives QRCODE_UNKNOWN; only a null taskParams throws.
		if (qrCodeString == null || qrCodeString.length() == 0)
		{
			//whatever the QR code data was we could not understand it.
			return unrecognisedResult(qrCodeString);
		}

		//1. Unpack the data.
		String decryptedString;
		// Any failure in Base64 decoding, decryption or UTF-8 conversion maps to QRCODE_UNKNOWN,
		// so an unrelated QR code gives a result rather than an exception.
		try
		{
			byte [] encryptionKeyBytes = LoaderGSR.loaderInfo(1);

			//now decrypt the data
			byte [] decodedQRCodeData = Base64.decode(qrCodeString, Base64.DEFAULT);
			byte [] decryptedBuffer = DataHelpers.decrypt(LoaderGSR.loaderInfo(2), encryptionKeyBytes, decodedQRCodeData);

			//and decode
			decryptedString = new String(decryptedBuffer, "UTF-8");
		}
    catch (Exception e)
    {
			//whatever the QR code data was it was unrecognisable.
			return unrecognisedResult(qrCodeString);
    }

		//now parse the JSON string.
		QRCodeJSONValues qrCodeJSON = null;
		// A thrown JsonSyntaxException maps to QRCODE_UNKNOWN. Any other exception is rethrown as a
		// SmartCardException whose message carries the decrypted text.
		try
		{
			Gson jsonParser = new Gson();
			qrCodeJSON = jsonParser.fromJson(decryptedString, QRCodeJSONValues.class);
		}
		catch (JsonSyntaxException jse)
		{
			return unrecognisedResult(qrCodeString);
    }
		catch (Exception e)
		{
			throw new SmartCardException("Exception raised when trying to convert the QR code to JSON [" + decryptedString + "].", e);
		}

		//check the token (36 characters) and its signature are present.
		if (qrCodeJSON == null || qrCodeJSON.st == null || qrCodeJSON.st.length() < 38)
		{
			//whatever the QR code data was we could not store it in our data structure so it must
			//be the wrong one.
			result = unrecognisedResult(qrCodeString);
		}
		else
		{
			String theCardReadToken;
			String checksumBase64;
			// st is the 36-character read token followed by its Base64 signature. The length check
			// guarantees at least 2 signature characters; a 60-character st gives the token at
			// 0..35 and a 24-character signature from index 36.
			checksumBase64 = qrCodeJSON.st.substring(36, qrCodeJSON.st.length());
			theCardReadToken = qrCodeJSON.st.substring(0, 36);

			//2. Check the signature of the token.
			if (!DataHelpers.verifyCardDataSignature(checksumBase64, theCardReadToken, LoaderGSR.loaderInfoStr(5), LoaderGSR.loaderInfoStr(4)))
			{
				// A signature failure throws instead of returning QRCODE_UNKNOWN, so the caller
				// gets it as the exception inside AsyncTaskResult rather than as a read result.
				throw new SmartCardException("A CardReadToken from an unpacked QR code read has failed signature verification [" + decryptedString + "]. Suggests problem at server with signature generation or in-proper use. Requires further investigation.");
			}

			//3. Check the age of the request.
			long timestamp = 0;
			// A ts that fails to parse throws rather than giving QRCODE_UNKNOWN, because by this
			// point the token has already passed signature verification.
			try
			{
				// ts must be in milliseconds on the same scale as getTime(). Both bounds are
				// inclusive: with a swipe at 1,000,000 ms, a ts of 400,000 (diff 600,000) is
				// accepted and 399,999 (diff 600,001) is expired.
				timestamp = Long.parseLong(qrCodeJSON.ts);
			}
			catch (Exception e)
			{
				throw new SmartCardException("Unable to parse the time from an unpacked QR code which has passed verification. [" + decryptedString + "]");
			}

			//difference, in milliseconds since the swipe of the QR code
			long diffMilliseconds = taskParams.cardReadInfo.cardReadSwipeDateTime.getTime() - timestamp;


			//i.e. the QR code time may be up to 5 minutes (300,000 millis) after the swipe and up to 10 minutes (600,000 millis) before it
			if (diffMilliseconds < -300000 || diffMilliseconds > 600000)
			{
				//whatever the QR code data was it is expired by our definition.
				result = buildResult(enumQRCodeReadResult.QRCODE_EXPIRED, "QR code has expired.", null, taskParams.metadata, qrCodeJSON, taskParams.qrCodeString);
			}
			else
			{
				//Can only call the server if not forcing offline mode & network available.

				//if user forcing offline mode or network not available then just return them the details.
				if (taskParams.forceOfflineMode || !isNetworkAvailable())
				{
					// An OFFLINE result still carries the decoded member info and the metadata,
					// but no card data.
					publishProgress(new TaskProgress("Offline - unable to get card data"));
					result = buildResult(enumQRCodeReadResult.OFFLINE, null, null, taskParams.metadata, qrCodeJSON, taskParams.qrCodeString);
				}
				else
				{
					result = fetchCardData(theCardReadToken, taskParams, qrCodeJSON);
					// fetchCardData always builds its results with null metadata, so the metadata
					// is attached here. Expired and offline results get it through buildResult
					// instead.
					result.Metadata = taskParams.metadata;
				}
			}
		}

		return result;
  }

	/**
	 * Returns null for a null applet. The aid and load name use the platform default charset,
	 * UTF-8 on Android, and data stores are Base64-decoded. Null store lists become empty lists.
	 */
	private AppletData convertApplet(CardDataApplet theApplet)
	{
		if (theApplet == null)
			return null;
		
		AppletData  appletData = new AppletData();
		appletData.AID = theApplet.aid.getBytes();
		appletData.AppletName = theApplet.appletLoadName.getBytes();

		List<DataStore> xmlDataList = new ArrayList<DataStore>();

		if (theApplet.xmlDataStores != null)
		{
			for (CardDataDataStore cardDataXmlDataStore : theApplet.xmlDataStores)
			{
				xmlDataList.add(new DataStore(cardDataXmlDataStore.index, Base64.decode(cardDataXmlDataStore.dataStore, Base64.DEFAULT)));
			}
		}

		appletData.XmlDataList = xmlDataList;

		List<DataStore> photoDataList = new ArrayList<DataStore>();

		if (theApplet.imageDataStores != null)
		{
			for (CardDataDataStore cardDataPhotoDataStore : theApplet.imageDataStores)
			{
				photoDataList.add(new DataStore(cardDataPhotoDataStore.index, Base64.decode(cardDataPhotoDataStore.dataStore, Base64.DEFAULT)));
			}
		}
		
		appletData.PhotoDataList = photoDataList;
		
		return appletData;
	}
	
	/**
	 * LastUpdated is the receipt time on this device. A missing primary applet throws, while null
	 * secondary or third-party entries are skipped.
	 */
	private CardData convertCardData(CardDataResponse theCardDataResponse) throws SmartCardException
	{
		CardData cardData = new CardData();

		cardData.Serial = theCardDataResponse.serialNumber;

		//set the last updated (DateTime) time to now as the CardData was just received from the server
		cardData.LastUpdated = System.currentTimeMillis();

		AppletData primaryApplet = convertApplet(theCardDataResponse.primaryApplet);
		//the primary applet returned by the server must be valid
		if (primaryApplet == null)
		{
			throw new SmartCardException("Primary applet data response from server is null or unrecognised.");
		}

		cardData.PrimaryApplet = primaryApplet;

		//process secondary applets as they are stored in the CardData object
		if (theCardDataResponse.secondaryApplets != null)
		{
			for (CardDataApplet secondaryApplet : theCardDataResponse.secondaryApplets)
			{
				AppletData  appletData = convertApplet(secondaryApplet);
				
				//only add if valid
				if (appletData != null)
					cardData.SecondaryApplets.add(appletData);
			}
		}
		
		if (theCardDataResponse.thirdPartyApplets != null)
		{
			for (CardDataApplet thirdPartyApplet : theCardDataResponse.thirdPartyApplets)
			{
				AppletData  appletData =  convertApplet(thirdPartyApplet);

				//only add if valid				
				if (appletData != null)
					cardData.ThirdPartyApplets.add(appletData);
			}
		}
		
		return cardData;
	}

	/**
	 * There are three outcomes. It returns null when cardData is absent, will not decrypt, or will
	 * not parse. It throws when the decrypted text fails signature verification. Otherwise it
	 * returns the converted CardData. The signature is checked on the decrypted text before
	 * parsing.
	 */
	private CardData decodeCardData(GetCardDataFromReadTokenResponse theGetCardDataFromReadTokenResponse, String theUrlRequestEncryptionKey) throws SmartCardException
	{
		publishProgress(new TaskProgress("Processing card data response..."));
		CardData cardData = null;

		//there may not be any card data
		if (theGetCardDataFromReadTokenResponse.cardData != null)
		{
		  //now work through the steps required to decrypt and deserialise the Json
			String decryptedCardDataXml = decryptString(theGetCardDataFromReadTokenResponse.cardData, theUrlRequestEncryptionKey);
			
			//only continue if the envelope decrypted
			if (decryptedCardDataXml != null)
			{
				//check the signature again
				if (!DataHelpers.verifyCardDataSignature(theGetCardDataFromReadTokenResponse.cardDataSignature, decryptedCardDataXml, LoaderGSR.loaderInfoStr(5), LoaderGSR.loaderInfoStr(4)))
				{
				    //the signature given along with the payload does not match the payload. throw an exception
				    //back to the UI.
				    throw new SmartCardException("This is not a valid QR code");
				}
				 
				CardDataResponse cardDataResponse = null;
				try
				{
					Gson jsonParser = new Gson();
					cardDataResponse = jsonParser.fromJson(decryptedCardDataXml, CardDataResponse.class);
				}
				catch (Exception e)
				{
			    //unable to deserialise the Json to the data structure
					return null;
				}

				if (cardDataResponse != null)
				{
					cardData = convertCardData(cardDataResponse);				}
			}
			
		}
		
		//submit the fetched data, or null if one could not be extracted.
		return cardData;
	}


	/**
	 * CONNECTING also counts as available, so the server call can still fail later and come back
	 * as TIMEOUT or SERVICE_ERROR.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		//get current network connectivity information
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo == null)
		{
			// not connected to the internet
			return false;
		}
		else
		{
			//state is connected or connecting
			NetworkInfo.State networkState = activeNetworkInfo.getState();

			return (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING);
		}
	}	


	@Override
	protected void onPostExecute(AsyncTaskResult<ReadCardByQRCodeTaskResult> result)
	{
		// The listener is called without a null check, so one must be supplied to the constructor.
		eventListener.onPostExecute(result);
	}


	@Override
	protected void onProgressUpdate(ITaskProgress... values)
	{
		eventListener.onProgressUpdate(values);
	}
}
