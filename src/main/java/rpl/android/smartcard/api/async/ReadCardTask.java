package rpl.android.smartcard.api.async;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class ReadCardTask extends AsyncTask
<ReadCardTaskParams,
ITaskProgress,
AsyncTaskResult<ReadCardTaskResult>>
{
	public interface IReadCardTaskEvents
	{
    void onProgressUpdate(ITaskProgress... values);
    void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result);
	}

	private IReadCardTaskEvents eventListener = null;

	public ReadCardTask(IReadCardTaskEvents eventListener_)
	{
		eventListener = eventListener_;
	}

	/**
	 * A supplied handler is reused. Without one, the intent must carry an EXTRA_TAG tag for
	 * IsoDep.
	 */
	@Override
	protected AsyncTaskResult<ReadCardTaskResult> doInBackground(
			ReadCardTaskParams... params)
	{
		Intent passedInIntent = params[0].intent;
		IMetadata metadata = params[0].metadata;
		List<IMetadata> metadataCollection = params[0].metadataCollection;
		ReadCardTaskResult result = new ReadCardTaskResult();

		AsyncTaskResult<ReadCardTaskResult> taskResult = null;

        //if we don't have a sc handler yet
		SmartCardHandler handler = params[0].handler;
		IsoDep ownedIsoDep = null;
		if (handler == null)
		{
			//create our smartcard helper object
			Tag myTag = passedInIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			IsoDep isoDep = IsoDep.get(myTag);
			ownedIsoDep = isoDep;
			handler = new SmartCardHandler(isoDep);
		}

		try
		{
			if (!handler.IsConnected())
			{
				publishProgress(new TaskProgress("Connecting..."));
				handler.Connect();
			}

			//reset
			publishProgress(new TaskProgress("Resetting..."));
			boolean isNFC = handler.ResetCard();


			//get the serial no
			publishProgress(new TaskProgress("Reading card serial..."));
			//read the CPLC
			handler.ReadCPLC();

			CardData cardData = new CardData();

			cardData.Serial = handler.GetSerialNo();

			cardData.ATR = handler.GetATR();
			
			//get the last updated datetime
			cardData.LastUpdated = handler.GetLastUpdated();

			// When isNFC is false, the serial, ATR and LastUpdated read above are dropped, and the
			// result carries neither CardData nor Metadata.
			if (isNFC)
			{
				//if no metadata was passed in, the caller must have passed us in a set of metadatas;
				//try each card type to see which one works.
				IMetadata metadataWorking = null;
				// An explicit metadata skips detection. Otherwise the first entry whose primary
				// applet selects is used, so the order of the collection sets precedence.
				if (metadata == null)
				{
					if (metadataCollection == null)
						throw new SmartCardException("No card types configured");

					for (IMetadata metadataLoop : metadataCollection)
					{
						//check it can be auto-detected
						if (metadataLoop.PrimaryAppletMetadata() != null && handler.SelectApplet(metadataLoop.PrimaryAppletMetadata()))
						{
							//set the working metadata
							metadataWorking = metadataLoop;
							break;
						}
					}
					
					//we have just discovered a working configuration by looping above, if any.
					metadata = metadataWorking;
				}
				
				//check we had a working configuration to which we could successfully select the primary applet.
				if (metadata == null)
				{
					throw new SmartCardException("Unrecognised card type");
				}

				// save the metadata against the result.
				result.Metadata = metadata;

				if (metadata.PrimaryAppletMetadata() == null)
				{
					throw new SmartCardException("No primary applet specified");
				}


				publishProgress(new TaskProgress("Selecting primary applet..."));
				// An explicitly given metadata has not been selected yet. After auto-detection
				// this selects the same applet a second time.
				if (!handler.SelectApplet(metadata.PrimaryAppletMetadata()))
					throw new SmartCardException("Unrecognised card type");

				publishProgress(new TaskProgress("Running garbage collection..."));
				handler.DoGarbageCollect();

				publishProgress(new TaskProgress("Authenticating primary applet..."));
				// A failed primary authentication is not an error: PrimaryApplet stays unset, and
				// secondary and third-party applets are still read.
				if (handler.Authenticate(metadata.PrimaryAppletMetadata()))
				{
					publishProgress(new TaskProgress("Reading primary applet..."));
					AppletData primaryAppletData = handler.ReadData(metadata.PrimaryAppletMetadata());
					primaryAppletData.AID = metadata.PrimaryAppletMetadata().AID;  // in this case, we know the AID, it's the same as specified in Metadata
					cardData.PrimaryApplet = primaryAppletData;
				}

				//select & copy across any secondary applets
				if (metadata.SecondaryAppletMetadata() != null)
				{
					// Secondary applets that fail to select or to authenticate are skipped without
					// an error.
					cardData.SecondaryApplets = new ArrayList<AppletData>();

					for (AppletMetadata secondaryAppletMetadata : metadata.SecondaryAppletMetadata())
					{
						publishProgress(new TaskProgress("Selecting " + secondaryAppletMetadata.Name + " applet..."));
						if (handler.SelectApplet(secondaryAppletMetadata))
						{
							publishProgress(new TaskProgress("Authenticating " + secondaryAppletMetadata.Name + " applet..."));
							if (handler.Authenticate(secondaryAppletMetadata))
							{
								publishProgress(new TaskProgress("Reading " + secondaryAppletMetadata.Name + " applet..."));
								AppletData secondaryAppletData = handler.ReadData(secondaryAppletMetadata);
								secondaryAppletData.AID = secondaryAppletMetadata.AID; // in this case, we know the AID, it's the same as specified in Metadata
								cardData.SecondaryApplets.add(secondaryAppletData);
							}
						}
					}
				}

				//used to fetch the third party/assorted applets.
				if (metadata.ThirdPartyAppletMetadata() != null)
				{
					cardData.ThirdPartyApplets = new ArrayList<AppletData>();

					//try and select the optional applet
					publishProgress(new TaskProgress("Selecting third party applet..."));
					boolean selected = handler.SelectNextAppletByPrefix(metadata.ThirdPartyAppletMetadata());

					// This loop ends only when SelectNextAppletByPrefix returns false, so each
					// call must move past the previous match. Data is stored under PrefixAID, not
					// AID.
					while (selected)
					{
						publishProgress(new TaskProgress("Authenticating third party applet..."));
						if (handler.Authenticate(metadata.ThirdPartyAppletMetadata()))
						{
							publishProgress(new TaskProgress("Reading third party applet..."));

							//import the data from the third party applet.
							AppletData thirdPartyAppletData = handler.ReadData(metadata.ThirdPartyAppletMetadata());

							//store it against the partial prefix AID selected earlier
							thirdPartyAppletData.PrefixAID = metadata.ThirdPartyAppletMetadata().AID;
							
							//add the data to the list
							cardData.ThirdPartyApplets.add(thirdPartyAppletData);
						}

						publishProgress(new TaskProgress("Selecting next third party applet..."));
						//attempt to select the next optional applet, if detected keep reading.
						selected = handler.SelectNextAppletByPrefix(metadata.ThirdPartyAppletMetadata());
					}
				}


				//save the card data back against the result.
				result.CardData = cardData;
			}

			//pass the result back via the AsyncResult wrapper
			taskResult = new AsyncTaskResult<ReadCardTaskResult>(result);
		}
		catch (SmartCardException e)
		{
			//the caller can check the Smartcard exception object to get more details, such as reason
			//the smartcard operation/read failed.
			taskResult = new AsyncTaskResult<ReadCardTaskResult>(e);
		}
		finally
		{
			//close the card link if this task opened it itself
			if (ownedIsoDep != null)
			{
				try
				{
					ownedIsoDep.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		//return back the result.
		return taskResult;
	}


	@Override
	protected void onPostExecute(AsyncTaskResult<ReadCardTaskResult> result)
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
