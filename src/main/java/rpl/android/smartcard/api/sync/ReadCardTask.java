/*
 * Reads a card's identity and applet data over NFC. It reuses the handler passed in, or builds one
 * from the intent's tag, then connects, resets and reads CPLC. Next it picks card metadata: the
 * one given, or the first in the collection whose primary applet can be selected. With that
 * metadata it selects, authenticates and reads the primary applet, each listed secondary applet,
 * and each applet matched by the third-party prefix, gathering them into CardData.
 */
package rpl.android.smartcard.api.sync;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.util.ArrayList;
import java.util.List;

import rpl.android.smartcard.api.obj.ReadCardTaskParams;
import rpl.android.smartcard.api.obj.ReadCardTaskResult;
import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.AppletMetadata;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.communication.api.SmartCardException;
import rpl.android.smartcard.communication.commandhandler.SmartCardHandler;
import rpl.android.smartcard.interfaces.IMetadata;

public class ReadCardTask  {

	public ReadCardTaskResult execute(ReadCardTaskParams...  params) {
		Intent intent = params[0].intent;
		IMetadata metadata = params[0].metadata;
		List<IMetadata> metadataCollection = params[0].metadataCollection;
		ReadCardTaskResult result = new ReadCardTaskResult();
		
		SmartCardHandler handler = params[0].handler; 
		// A handler supplied by the caller keeps its existing connection. Only when none is given
		// is the tag taken from the intent.
		if(handler == null) {
			IsoDep isodep = null;
	        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	        isodep = IsoDep.get(tag);    
			handler = new SmartCardHandler(isodep);
		}			
		
		try {
			if(!handler.IsConnected())
				handler.Connect();
			
			boolean resetCardResult = handler.ResetCard();
			handler.ReadCPLC();
			
			CardData cardData = new CardData();
			cardData.Serial = handler.GetSerialNo();
			cardData.ATR = handler.GetATR();		
			cardData.LastUpdated = handler.GetLastUpdated();			
						
			// When the reset fails, the method returns early. The result then has neither Metadata
			// nor CardData, and the serial and ATR already read are dropped with the local.
			if(!resetCardResult)
				return result;
			
			if(metadata == null) {
				
				if(metadataCollection == null)
					throw new SmartCardException("No card types configured");
				
				// The first configured type whose primary applet selects wins, so collection order
				// sets priority. Types without a primary applet are skipped.
				for(IMetadata checkingMetadata : metadataCollection) {
					if(checkingMetadata.PrimaryAppletMetadata() != null) {
						if(handler.SelectApplet(checkingMetadata.PrimaryAppletMetadata())) {
							metadata = checkingMetadata;
							break;
						}
					}
				}
			}
			
			if(metadata == null)
				throw new SmartCardException("Unrecognised card type");
				
			result.Metadata = metadata;
			
			// The primary applet is selected again even if detection just selected it. If select
			// or authentication fails, PrimaryApplet stays null and no error is raised.
			if(metadata.PrimaryAppletMetadata() != null) {
				
				// select the Applet
				if(handler.SelectApplet(metadata.PrimaryAppletMetadata())) {				
					// authenticate
					if(handler.Authenticate(metadata.PrimaryAppletMetadata())) {				
						// read the data
						AppletData aid = handler.ReadData(metadata.PrimaryAppletMetadata());
						aid.AID = metadata.PrimaryAppletMetadata().AID;
						cardData.PrimaryApplet = aid;
					}
				}
			}
		
			if(metadata.SecondaryAppletMetadata() != null) {
				
				cardData.SecondaryApplets = new ArrayList<AppletData>();
				
				for(AppletMetadata appletInfo : metadata.SecondaryAppletMetadata()) {
					
					// select the Applet
					if(handler.SelectApplet(appletInfo)) {									
						// authenticate
						if(handler.Authenticate(appletInfo)) {									
							// read the data
							AppletData aid = handler.ReadData(appletInfo);		
							aid.AID = appletInfo.AID;
							cardData.SecondaryApplets.add(aid);
						}
					}
				}
			}
			
			if(metadata.ThirdPartyAppletMetadata() != null) {
				
				cardData.ThirdPartyApplets = new ArrayList<AppletData>();				
				
				// The loop ends only when SelectNextAppletByPrefix returns false. Applets that
				// fail authentication are skipped without stopping it, and each entry records the
				// prefix in PrefixAID, not AID.
				boolean selectAppletResult = handler.SelectNextAppletByPrefix(metadata.ThirdPartyAppletMetadata());
				while(selectAppletResult) {
					// authenticate
					if(handler.Authenticate(metadata.ThirdPartyAppletMetadata())) {
						// read the data
						AppletData aid = handler.ReadData(metadata.ThirdPartyAppletMetadata());
						aid.PrefixAID = metadata.ThirdPartyAppletMetadata().AID;
						cardData.ThirdPartyApplets.add(aid);
					}
					
					selectAppletResult = handler.SelectNextAppletByPrefix(metadata.ThirdPartyAppletMetadata());
				}
			}

			result.CardData = cardData;
		}
		catch (SmartCardException e) {
			result = null;
		}
		
		return result;
	}
}
