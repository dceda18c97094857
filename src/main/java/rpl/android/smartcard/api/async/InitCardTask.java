/*
 * Initialises a card on a background thread. The NFC tag is taken from the first parameter's
 * intent and wrapped as IsoDep in a new SmartCardHandler. The handler then connects if needed,
 * resets the card and reads CPLC, and the serial and ATR are packed into CardData. A progress
 * message is published before each stage. The events callback receives the progress and the final
 * result on the UI thread.
 */
package rpl.android.smartcard.api.async;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;

public class InitCardTask extends AsyncTask<InitCardTaskParams, TaskProgress, AsyncTaskResult<InitCardTaskResult>> {

	/**
	 * onPostExecute and onProgressUpdate dereference this without a check, so a null callback
	 * fails at the first progress update.
	 */
	private IInitCardTaskEvents events = null;

	public InitCardTask(IInitCardTaskEvents events) {
		this.events = events;
	}
	
	@Override
	protected AsyncTaskResult<InitCardTaskResult> doInBackground(
			InitCardTaskParams... params) {
		
		InitCardTaskResult result = new InitCardTaskResult();
		
		// Only params[0] is used, and its intent must carry EXTRA_TAG.
		Tag tag = params[0].intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isodep = IsoDep.get(tag);
		
		SmartCardHandler handler = new SmartCardHandler(isodep);
		
		AsyncTaskResult<InitCardTaskResult> asyncResult;
		
		try {
		
			if (!handler.IsConnected()) {
				TaskProgress progress = new TaskProgress("Connecting.\n\nPlease wait...");
				publishProgress(progress);
				
				handler.Connect();
			}

			TaskProgress progress = new TaskProgress("Resetting.\n\nPlease wait...");
			publishProgress(progress);

			handler.ResetCard();
			
			progress = new TaskProgress("Reading card serial.\n\nPlease wait...");
			publishProgress(progress);
						
			// The serial and ATR are fetched from the handler only after ReadCPLC has run.
			handler.ReadCPLC();
			
			CardData cardData = new CardData();
			cardData.Serial = handler.GetSerialNo();
			cardData.ATR = handler.GetATR();
			result.CardData = cardData;
			
			asyncResult = new AsyncTaskResult<InitCardTaskResult>(result);
			
		} catch (Exception ex) {
			// Every exception, including runtime ones such as a missing tag, is wrapped so the
			// callback always gets a result object instead of a crash.
			asyncResult = new AsyncTaskResult<InitCardTaskResult>(new SmartCardException(ex));
		}
		
		return asyncResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<InitCardTaskResult> result) {
		events.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(TaskProgress... values) {
		events.onProgressUpdate(values);
	}

	public interface IInitCardTaskEvents {
		void onPostExecute(AsyncTaskResult<InitCardTaskResult> result);
		void onProgressUpdate(TaskProgress... values);
	}

}
