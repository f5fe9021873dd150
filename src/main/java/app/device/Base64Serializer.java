/*
 * Turns a Serializable object into Base64 text through Java object serialization, and turns such
 * text back into an object. A null object becomes the empty string and an empty or null string
 * becomes null, so those cases round-trip.
 */
package app.device;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64Serializer {
    public static Object deserialize(String str) throws IOException {
        if( str==null || str.length()==0 )
            return null;

        byte [] data = Base64.decode( str,
                Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        ObjectInputStream ois = new ObjectInputStream( bais );
        try {
            return ois.readObject();
        } catch (ClassNotFoundException e) {e.printStackTrace(); return null;}
    }

    public static String serialize( Serializable v ) throws IOException {
        if( v==null )
            return "";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( v );
        // Closing flushes the object stream's buffered bytes into baos; reading the array before
        // this could miss the end of the serialized data.
        oos.close();
        return Base64.encodeToString(baos.toByteArray(),
                Base64.DEFAULT);
    }
}
