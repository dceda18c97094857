package quaveria.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rpl.android.smartcard.communication.api.AppletData;
import rpl.android.smartcard.communication.api.CardData;
import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.cscs.ThirdPartyAppletData;
import rpl.android.smartcard.interfaces.IMetadata;
import rpl.android.smartcard.metadata.cscs.CSCSCardInfo;

/**
 * Turns card data read by the card SDK into the card screens' QuaveRiaData.
 */
public class CardDataParser {

	/**
	 * Null when the card's primary data could not be read. The other applets read from the card
	 * (SkillSight's and third-party ones) are kept by name with their XML.
	 */
	public static QuaveRiaData parse(CardData cardData, IMetadata metadata) {
		CSCSCardInfo info = (CSCSCardInfo) metadata.GetCardInfo(cardData);
		if (StringUtils.isEmpty(info.CSCSRegNo)) {
			return null;
		}
		QuaveRiaData data = new QuaveRiaData();
		data.CardATR = cardData.ATR;
		data.CSCSRegNo = info.CSCSRegNo;
		data.Title = info.Title;
		data.Initial = info.Initial;
		data.Surname = info.Surname;
		data.LogoID = info.LogoID;
		data.ExpiryDate = info.ExpiryDate;
		data.CancelledDate = info.CancelledDate;
		data.Colour = info.Colour;
		data.Scheme = info.Scheme;
		data.Type = info.Type;
		data.IssuedBy = info.IssuedBy;
		data.Foil = info.Foil;
		data.Top = info.Top;
		data.Bottom = info.Bottom;
		data.PrintDate = info.PrintDate;
		data.Env = info.Env;
		data.SerialNo = info.SerialNo;
		data.Photo = info.Photo;
		data.PhotoData = info.PhotoData;
		data.Qualifications.addAll(info.Qualifications);
		data.Tests.addAll(info.Tests);
		List<AppletData> applets = new ArrayList<AppletData>(cardData.SecondaryApplets);
		applets.addAll(cardData.ThirdPartyApplets);
		for (AppletData applet : applets) {
			if (applet.AppletName != null && applet.XmlDataList != null && !applet.XmlDataList.isEmpty()) {
				data.ThirdPartyApplets.add(new ThirdPartyAppletData(applet.AppletName, applet.XmlDataList.get(0).Data));
			}
		}
		return data;
	}
}
