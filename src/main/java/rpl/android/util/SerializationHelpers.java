/*
 * Turns objects into bytes with Java serialization and back, and wraps this in Base64 text so that
 * fromString undoes toString.
 */
package rpl.android.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationHelpers {

	public static byte[] serialize(Object obj) throws IOException {
	
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ObjectOutputStream os = new ObjectOutputStream(out);
	    // The whole object graph must be Serializable, otherwise writeObject throws.
	    os.writeObject(obj);
	    return out.toByteArray();
	}
	
	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
	    
		ByteArrayInputStream in = new ByteArrayInputStream(data);
	    ObjectInputStream is = new ObjectInputStream(in);
	    return is.readObject();
	}

	public static Object fromString( String s ) throws IOException, ClassNotFoundException {
		
	    // Base64.DEFAULT puts line breaks into the encoded text, and decode accepts them.
	    return deserialize( Base64.decode( s, Base64.DEFAULT ) );
	}

	public static String toString( Object o ) throws IOException {
	    return Base64.encodeToString(serialize( o ), Base64.DEFAULT);
	}

}
