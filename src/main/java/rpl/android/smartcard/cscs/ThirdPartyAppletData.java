/*
 * Keeps the raw applet name and XML bytes, and decodes each to text once, in the constructor. Each
 * array is rendered as a hex string, its spaces are stripped, and the hex is converted back to
 * ASCII. The arrays are stored by reference, so later changes to them are not reflected in the
 * decoded strings.
 */
package rpl.android.smartcard.cscs;

import rpl.android.util.HexHelpers;

public class ThirdPartyAppletData
{
	public byte[] get_xmlData() {
		return _xmlData;
	}

	public byte[] get_appletNameData() {
		return _appletNameData;
	}

	public ThirdPartyAppletData(byte[] appletName, byte[] xmlData)
	{
		_xmlData = xmlData;
		_appletNameData = appletName;
		
		set_xml(HexHelpers.ConvertHexStringToAscii(HexHelpers.BytesToString(_xmlData).replace(" ", "")));
		set_appletName(HexHelpers.ConvertHexStringToAscii(HexHelpers.BytesToString(_appletNameData).replace(" ", "")));			
	}

	private byte[] _xmlData;
	private byte[] _appletNameData;
	private String _xml;
	private String _appletName;

	public String get_xml() {
		return _xml;
	}

	private void set_xml(String _xml) {
		this._xml = _xml;
	}

	public String get_appletName() {
		return _appletName;
	}

	public void set_appletName(String _appletName) {
		this._appletName = _appletName;
	}
}
