package quaveria.util;

import android.graphics.Bitmap;

import quaveria.enums.enumCardReadMethod;
import quaveria.reader.database.AppSettings;
import quaveria.reader.database.CardDatabase;

import rpl.android.smartcard.cscs.QuaveRiaData;
import rpl.android.smartcard.cscs.ThirdPartyAppletData;

/**
 * Saves a rendered card read, with its applets, to the card database.
 */
public class CardHelper {

	/**
	 * A sync counts as successful when it was performed and the read did not fall back to an
	 * offline read. Returns the new row id, or 0 when the card could not be saved.
	 */
	public static long saveCard(CardDatabase database, AppSettings appletStore, QuaveRiaData data,
			enumCardReadMethod readMethod, long readTime, float latitude, float longitude, boolean syncPerformed,
			boolean offlineRead, String mifareId, long offlineSyncTime) {
		try {
			Bitmap thumbnail = Bitmap.createScaledBitmap(data.CardFront, 90, 60, false);
			long id = database.insertCardRead(data.SerialNo, data.Title, data.Initial, data.Surname, readTime,
					data.CSCSRegNo, data.CardFront, thumbnail, data.CardBack, data.Type, latitude, longitude,
					data.ExpiryDate, syncPerformed, syncPerformed && !offlineRead, data.IssuedBy, data.PrintDate,
					data.Qualifications.toArray(new String[0]), data.Tests.toArray(new String[0]), data.Foil, data.Top,
					data.Bottom, mifareId == null ? "" : mifareId, data.Env, true, readMethod, null, offlineSyncTime);
			if (id <= 0) {
				return 0;
			}
			for (ThirdPartyAppletData applet : data.ThirdPartyApplets) {
				appletStore.insertApplet(id, applet.get_appletName(), applet.get_xml());
			}
			return id;
		} catch (Exception e) {
			return 0;
		}
	}
}
