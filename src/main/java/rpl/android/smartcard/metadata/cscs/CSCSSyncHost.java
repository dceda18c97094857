/*
 * Connects CSCS cards to the management service. It accepts cards whose info label mentions CSCS,
 * builds each endpoint URL from the base URL, and starts a new background task for each request,
 * passing the URL and the stored token. Results go back through the events or callback object
 * handed to each call.
 */
package rpl.android.smartcard.metadata.cscs;

import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.interfaces.ICardInsertedParams;
import rpl.android.smartcard.interfaces.ICheckSyncStatusEvents;
import rpl.android.smartcard.interfaces.ICheckSyncStatusParams;
import rpl.android.smartcard.interfaces.IDoHeartbeatEvents;
import rpl.android.smartcard.interfaces.IDoHeartbeatParams;
import rpl.android.smartcard.interfaces.IGetRenderDataEvents;
import rpl.android.smartcard.interfaces.IGetRenderDataParams;
import rpl.android.smartcard.interfaces.IProcessCommandListParams;
import rpl.android.smartcard.interfaces.ISyncEvents;
import rpl.android.smartcard.interfaces.ISyncHost;
import rpl.android.util.HexHelpers;

public class CSCSSyncHost implements ISyncHost {

	private String baseUrl;
	private String token;
	public CSCSSyncHost(String baseUrl, String token)
	{
		this.baseUrl = baseUrl;
		this.token = token;
	};
	
	@Override
	public boolean CanSyncCard(byte[] infoLabel) {
		String infoLabelAscii = HexHelpers.ConvertHexStringToAscii(HexHelpers.getHexString(infoLabel, infoLabel.length));
		// Uses the same test as CSCSMetadata.CanReadCard: the label bytes become hex, then ASCII,
		// and must contain "cscs" in any case.
		return (StringUtils.isNotBlank(infoLabelAscii) && infoLabelAscii.toLowerCase().contains("cscs"));
	}

	@Override
	public void CardInserted(ISyncEvents events, ICardInsertedParams params) {
		// A fresh task is created on every call because an AsyncTask can be executed only once.
		// The token is passed to each task unchanged.
		new CSCSCardInsertedTask(events, CardInsertedURL(), token).execute(params);
	}

	@Override
	public String CardInsertedURL() {
		// Paths are appended to baseUrl with no separator handling, so a trailing slash in baseUrl
		// would produce a double slash.
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/CardInserted";
	}

	@Override
	public void CheckSyncStatus(ICheckSyncStatusEvents events,
			ICheckSyncStatusParams params) {
		new CSCSCheckSyncStatusTask(events, GetCheckSyncStatusURL(), token).execute(params);		
	}

	@Override
	public void DoHeartbeat(IDoHeartbeatEvents events, IDoHeartbeatParams params) {
		new CSCSDoHeartbeatTask(events, DoHeartbeatURL(), token).execute(params);		
	}

	@Override
	public String DoHeartbeatURL() {
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/DoHeartbeat";
	}

	@Override
	public String GetBrandingURL() {
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/GetBranding";
	}

	@Override
	public String GetCheckSyncStatusURL() {
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/CheckSyncStatus";
	}

	@Override
	public void GetRenderData(IGetRenderDataEvents callback, IGetRenderDataParams params) {
		new CSCSGetRenderDataTask(callback, GetRenderDataURL(), token).execute(params);
	}

	@Override
	public String GetRenderDataURL() {
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/GetCardRenderData";
	}

	@Override
	public void ProcessCommandList(ISyncEvents events, IProcessCommandListParams params) {
		new CSCSProcessCommandListTask(events, ProcessCommandListResponseURL(), token).execute(params);		
	}

	@Override
	public String ProcessCommandListResponseURL() {
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService_JSON.svc/ProcessCommandListResponse";
	}
	
	@Override
	public String SOAPUrl() {
		// Unlike the other endpoints, the SOAP address has no _JSON service name and no operation
		// path.
		return baseUrl + "/v2/RPL.SmartCard.Service.ManagementService.svc";
	}
}
