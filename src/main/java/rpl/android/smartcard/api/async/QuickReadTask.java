/*
 * Reads a card's identity and, when the reset succeeds, the data stores of its primary applet, on
 * a background thread. The handler is connected if needed, the card is reset, and CPLC is read to
 * fill the serial, ATR and last-updated time. If the reset succeeded, the card type is taken from
 * the given metadata or matched from the collection. The primary applet is then selected and
 * authenticated, and data stores are read only when authentication succeeds. Progress goes to the
 * events callback, and each SmartCardException becomes an error result.
 */
package rpl.android.smartcard.api.async;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.util.List;

import rpl.android.smartcard.api.obj.AsyncTaskResult;
import rpl.android.smartcard.api.obj.QuickReadTaskParams;
import rpl.android.smartcard.api.obj.QuickReadTaskResult;
import rpl.android.smartcard.api.obj.TaskProgress;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.interfaces.ITaskProgress;

public class QuickReadTask extends
		AsyncTask<QuickReadTaskParams, ITaskProgress, AsyncTaskResult<QuickReadTaskResult>> {

	private IQuickReadCardTaskEvents events = null;

	public QuickReadTask(IQuickReadCardTaskEvents events) {
		this.events = events;
	}

	@Override
	protected AsyncTaskResult<QuickReadTaskResult> doInBackground(
			QuickReadTaskParams... params) {
		Intent intent = params[0].intent;
		IMetadata metadata = params[0].metadata;
		List<IMetadata> metadataCollection = params[0].metadataCollection;

		QuickReadTaskResult result = new QuickReadTaskResult();

		// A caller-supplied handler is reused, and Connect is skipped if it is already connected;
		// when it is null, the intent must carry an NFC tag.
		SmartCardHandler handler = params[0].handler;
		if (handler == null) {
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			IsoDep isodep = IsoDep.get(tag);
			handler = new SmartCardHandler(isodep);
		}

		AsyncTaskResult<QuickReadTaskResult> asyncResult;

		try {

			if (!handler.IsConnected()) {
				TaskProgress progress = new TaskProgress("Connecting...");
				publishProgress(progress);

				handler.Connect();
			}

			TaskProgress progress = new TaskProgress("Resetting...");
			publishProgress(progress);

			// A false reset is not an error: the result still holds serial, ATR and LastUpdated,
			// but no metadata or data stores.
			boolean resetSuccess = handler.ResetCard();

			progress = new TaskProgress("Reading card serial...");
			publishProgress(progress);

			handler.ReadCPLC();

			result.Serial = handler.GetSerialNo();
			result.ATR = handler.GetATR();
			result.LastUpdated = handler.GetLastUpdated();

			// the applets are only read when the card was reset
			if (resetSuccess) {
				if (metadata == null) {
					// try and match the type of card to a known type
					if (metadataCollection == null) {
						throw new SmartCardException("No card types configured");
					}

					// Entries are tried in list order and the first whose primary applet selects
					// wins; entries without a primary applet are skipped. An empty list or no
					// match leaves metadata null, which ends in "Unrecognised card type".
					for (IMetadata mdata : metadataCollection) {
						if (mdata.PrimaryAppletMetadata() != null) {
							boolean selectSuccess = handler.SelectApplet(mdata
									.PrimaryAppletMetadata());

							if (selectSuccess) {
								metadata = mdata;
								break;
							}
						}
					}

				}

				if (metadata != null) {
					result.Metadata = metadata;

					if (metadata.PrimaryAppletMetadata() == null) {
						throw new SmartCardException(
								"No primary applet specified");
					}

					progress = new TaskProgress("Selecting primary applet...");
					publishProgress(progress);

					// This runs for both given and matched metadata, so a matched card's primary
					// applet is selected a second time here.
					boolean selectSuccess = handler.SelectApplet(metadata
							.PrimaryAppletMetadata());

					if (!selectSuccess) {
						throw new SmartCardException("Unrecognised card type");
					}
					
					progress = new TaskProgress("Authenticating primary applet...");
					publishProgress(progress);
					
					boolean authenticateSuccess = handler.Authenticate(metadata.PrimaryAppletMetadata());
					
					// A failed authentication still yields a successful result, with DataStores
					// left unassigned.
					if (authenticateSuccess) {
						progress = new TaskProgress("Reading primary applet datastores...");
						publishProgress(progress);

						result.DataStores = handler.GetStatus(metadata
								.PrimaryAppletMetadata());
					}

				} else {
					throw new SmartCardException("Unrecognised card type");
				}
			}

			asyncResult = new AsyncTaskResult<QuickReadTaskResult>(result);

		} catch (SmartCardException ex) {
			asyncResult = new AsyncTaskResult<QuickReadTaskResult>(ex);
		}

		return asyncResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<QuickReadTaskResult> result) {
		events.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(ITaskProgress... values) {
		events.onProgressUpdate(values);
	}

	public interface IQuickReadCardTaskEvents {
		void onPostExecute(AsyncTaskResult<QuickReadTaskResult> result);

		void onProgressUpdate(ITaskProgress... values);
	}
}
