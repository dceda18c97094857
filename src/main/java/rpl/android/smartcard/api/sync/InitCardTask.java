/*
 * Reads basic identity from an NFC smart card. It takes the tag from the first parameter's intent
 * and wraps it in an IsoDep-backed SmartCardHandler, connecting only if needed. It then resets the
 * card, reads CPLC, and returns the serial number and ATR. Any exception during the card exchange
 * returns null.
 */
package rpl.android.smartcard.api.sync;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import rpl.android.smartcard.api.obj.InitCardTaskParams;
import rpl.android.smartcard.api.obj.InitCardTaskResult;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;

public class InitCardTask {

	/**
	 * Only params[0] is read. An empty array throws before the try block, so the caller gets that
	 * exception instead of null.
	 */
	public InitCardTaskResult execute(InitCardTaskParams...  params) {
		
		InitCardTaskResult result = new InitCardTaskResult();
		
		IsoDep isodep = null;
        Tag tag = (Tag) params[0].intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        isodep = IsoDep.get(tag);

		SmartCardHandler handler = new SmartCardHandler(isodep);
		
		try {
			if(!handler.IsConnected())
				handler.Connect();
			
			handler.ResetCard();
			handler.ReadCPLC();
			
			CardData cardData = new CardData();
			cardData.Serial = handler.GetSerialNo();
			cardData.ATR = handler.GetATR();
			
			result.CardData = cardData;
		}
		catch (Exception e) {
			result = null;
		}
		
		return result;
	}
}
