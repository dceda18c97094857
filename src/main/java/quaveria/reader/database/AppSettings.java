package quaveria.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import swipe.CardSession;

/**
 * The applets' data saved with each card read, kept in the swipe database's AppletData table
 * against the read's row id. open() must succeed before any other method.
 */
public class AppSettings extends CardSession {

	public AppSettings(Context context) {
		super(context);
	}

	public void insertApplet(long cardId, String appletName, String content) {
		addIntegration(cardId, appletName, content);
	}

	public ArrayList<CardApplet> getApplets(long cardId) {
		ArrayList<CardApplet> applets = new ArrayList<CardApplet>();
		Cursor results = database.query("AppletData", new String[] { "appletName", "appletXML" },
				"swipeID = ?", new String[] { String.valueOf(cardId) }, null, null, null);
		while (results.moveToNext()) {
			CardApplet applet = new CardApplet();
			applet.appletName = results.getString(0);
			applet.content = results.getString(1);
			applets.add(applet);
		}
		results.close();
		return applets;
	}

	public void updateAppletContent(long cardId, String appletName, String content) {
		ContentValues values = new ContentValues();
		values.put("appletXML", content);
		database.update("AppletData", values, "swipeID = ? AND appletName = ?",
				new String[] { String.valueOf(cardId), appletName });
	}
}
