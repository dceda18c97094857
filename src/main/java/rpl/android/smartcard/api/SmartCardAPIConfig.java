/*
 * Stores string settings in a private SharedPreferences file named "SmartCardAPISettings", with
 * each Setting's key string as the preference key. Init gives READERID, STATIONID and DEVICEID a
 * random UUID only when they are absent, so calling it again keeps the existing ids. SERVICENODE
 * and APIKEY are never generated and stay unset until SetString writes them.
 */
package rpl.android.smartcard.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SmartCardAPIConfig {
	
	
	public enum Setting {
		STATIONID("stationid"), READERID("readerid"), DEVICEID("deviceid"), SERVICENODE("servicenode"), APIKEY("apikey");
		
		private String key;

		private Setting(String key) {
			this.key = key;
		}
		
		public final String getKey() {
			return this.key;
		}
	}
	
	/**
	 * Returns null when the setting has never been stored, for example APIKEY before any SetString
	 * call.
	 */
	public static String GetString(Setting setting, Context context) {
		String result = getPreferences(context).getString(setting.getKey(), null);
		
		return result;
	}
	
	public static void Init(Context context) {
		if (!getPreferences(context).contains(Setting.READERID.getKey())) {
			UUID newId = UUID.randomUUID();
			SetString(Setting.READERID, newId.toString(), context);			
		}
		if (!getPreferences(context).contains(Setting.STATIONID.getKey())) {
			UUID newId = UUID.randomUUID();
			SetString(Setting.STATIONID, newId.toString(), context);			
		}
		if (!getPreferences(context).contains(Setting.DEVICEID.getKey())) {
			UUID newId = UUID.randomUUID();
			SetString(Setting.DEVICEID, newId.toString(), context);
		}		
	}
	
	/**
	 * commit writes synchronously, so a following GetString on any thread sees the new value.
	 */
	public static void SetString(Setting setting, String value, Context context) {
		getPreferences(context).edit().putString(setting.getKey(), value).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("SmartCardAPISettings", Context.MODE_PRIVATE);
	}
}
