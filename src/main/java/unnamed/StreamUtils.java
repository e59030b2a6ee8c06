/*
 * Stream helpers. copyStream moves bytes in 8 KB chunks until end of stream and closes neither
 * stream; readResponseBody buffers an HTTP entity in memory and returns it as a String.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

public class StreamUtils {

	public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		
		final byte[] buffer = new byte[8192];
		while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
	}
	
	public static String readResponseBody(HttpResponse response) throws IOException {
		String res = "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try {
            response.getEntity().writeTo(out);
            res = out.toString();
         
        } catch (OutOfMemoryError e) {
        	out = null;
        	System.gc();
        	throw new IOException("Response body too large to read into memory", e);
		} 
		return res;
	}
}
