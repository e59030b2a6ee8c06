/*
 * Turns a Serializable object into a string and back using Java object serialization, writing each
 * serialized byte as two letters so the string holds only 'a' to 'p'. serialize maps null to the
 * empty string, and deserialize maps null or empty back to null. Any other failure is rethrown as
 * an IOException that carries the original cause.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {

    public static String serialize(Serializable object) throws IOException {
        if (object == null)
            return "";
        else {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ObjectOutputStream o = new ObjectOutputStream(b);
                o.writeObject(object);
                // Closing flushes buffered serialization data into the byte array before it is
                // read.
                o.close();
                return toHexString(b.toByteArray());
            } catch (Exception e) {
                throw new IOException("Serialization error: " + e.getMessage(), e);
            }
        }
    }

    public static Object deserialize(String object) throws IOException {
        if (object == null || object.length() == 0)
            return null;
        else {
            try {
                ByteArrayInputStream b = new ByteArrayInputStream(
                        fromHexString(object));
                ObjectInputStream o = new ObjectInputStream(b);
                // An unknown class or bytes that are not serialization data make readObject throw,
                // and the catch below wraps that exception.
                return o.readObject();
            } catch (Exception e) {
                throw new IOException("Deserialization error: " + e.getMessage(),
                        e);
            }
        }
    }

    // Each nibble is written as a letter from 'a' to 'p'.
    public static String toHexString(byte[] bytes) {
        // Example: byte 0x3C becomes "dm". For byte -1 the shift keeps the sign bits, but the mask
        // leaves 15 for each nibble, giving "pp".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append((char) (((bytes[i] >> 4) & 0xF) + ('a')));
            sb.append((char) (((bytes[i]) & 0xF) + ('a')));
        }
        return sb.toString();
    }

    /**
     * Reverses toHexString, reading each letter pair as the high and low nibble. An odd-length
     * string throws StringIndexOutOfBoundsException at its last letter. Example: "pp" gives 240,
     * which is -16 as a byte, and adding 15 gives -1.
     */
    public static byte[] fromHexString(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
