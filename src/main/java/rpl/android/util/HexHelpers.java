package rpl.android.util;

public class HexHelpers {

	/**
	 * Convert an hex string to a byte array
	 * @param s The string to convert into a byte array
	 * @return A byte array of the string value in HEX
	 */
	public static byte[] hexStringToByteArray(String s) {

	    int len = s.length();
	    
	    byte[] data = new byte[len / 2];
	    
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
	    }
	    
	    return data;
	}

	/**
	 * Method to convert hex digits to ASCII string value
	 * @param hexStr The value to translate into string
	 * @return A string containing the ASCII representation of the translated hex string
	 */
	public static String ConvertHexStringToAscii(String hexStr)
	{
		StringBuilder output = new StringBuilder();
		for (int i = 0; i < hexStr.length(); i+=2)
		{
			String str = hexStr.substring(i, i+2);
			output.append((char)Integer.parseInt(str, 16));
		}
		
		return output.toString();
	}
	
	// ASCII codes of "0123456789ABCDEF"
    final private static byte[] hexArray = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
    
    /**
     * Convert the first bytes of a byte array to a hex string
     * @param bytes the bytes to convert
     * @param size the number of bytes to convert
     * @return the hex string
     */
	public static String getHexString(byte[] bytes, int size)
	{
	    byte[] hexChars = new byte[size * 2];
	    int v;
	    int i = 0;
	    int j = 0;
	    for (byte b: bytes )
	    {
	        if(i >= size) {
	        	break;
	        }
	    	
	    	i++;
	    	
	    	v = b & 0xFF;
	    	
	        hexChars[j++] = hexArray[v >>> 4];
	        hexChars[j++] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}	
	
	/**
	 * Convert string containing hex digit to an integer all assuming its in hex
	 * @param hexString The hex string to translate to int
	 * @return the integer value
	 */
	public static int hex2decimal(String hexString) {
		
		String digits = "0123456789ABCDEF";
		hexString = hexString.toUpperCase();
		int val = 0;
		
		for (int i = 0; i < hexString.length(); i++) {
			char c = hexString.charAt(i);
			
			int d = digits.indexOf(c);
			
			val = 16*val + d;
		}
		
		return val;
	}
	
	/**
	 * Convert an int to a hex string
	 * @param n The number to convert to hex
	 * @return the hex string
	 */
	public static String decimal2hex(int n) {
		
		String digits = "0123456789ABCDEF";
		String hex = "";
		
		if (n == 0) {
			return "0";
		}
		
		while (n != 0) {
			
			int digit = n & 0xF;
			
			hex = digits.charAt(digit) + hex;
			
			n = n >>> 4;
		}
		
		return hex;
	}
	
	/**
	 * Method to convert an array of bytes to a string representing the byte values in hex. 
	 * @param data the bytes to convert to a string
	 * @return string containing the hex values
	 */
	public static String BytesToString(byte[] data) {
		StringBuilder result = new StringBuilder();
		for (byte b : data) {			
			String h = Integer.toHexString(Integer.valueOf(String.valueOf(b))).replace("ffffff", "");
			
			if(h.length() == 1){
				h = "0" + h;
			}
			
			if (result.length() != 0) {
				result.append(" ");
			}
			result.append(h);
		}
		return result.toString();
	}
	
	/**
	 * Method to convert an array of bytes to a string representing the byte values in decimal. 
	 * @param data the bytes to convert to a string
	 * @return string containing the decimal values
	 */
	public static String BytesToDecimalString(byte[] data) {
		StringBuilder result = new StringBuilder();
		for (byte b : data) {			
			
			// Convert to integer
			int val = Integer.valueOf(String.valueOf(b));
			
			// If less than 0 it means that the unsigned value is 128 or more, i.e. 128 - 255
			if(val<0) {

				// Convert this into a value in range.
				val = 256 + val;
			}
			
			String decimal = Integer.toString(val);
			
			
			if (result.length() != 0) {
				result.append(" ");
			}
			result.append(decimal);
		}
		return result.toString();
	}

	// Reads the first four bytes as a little-endian int
	public static int bytesToInt(byte[] b) {
	    return (b[0] & 0xFF) + ((b[1] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
	}
}
