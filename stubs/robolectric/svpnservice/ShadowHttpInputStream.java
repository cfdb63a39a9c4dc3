// Stand-in for the native library libsvpnservice (its https client's response stream):
// HttpInputStream's native reads the open response body of the request that handed out the handle.
package svpnservice;

import com.garsadex.ssl.service.https.SFException;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garsadex.ssl.service.https.HttpInputStream", isInAndroidSdk = false)
public class ShadowHttpInputStream {
    @Implementation
    protected static int readNative(long ptr, byte[] b, int off, int len) throws SFException {
        InputStream in = (InputStream) ShadowHttpRequest.OBJECTS.get(ptr);
        if (in == null) {
            throw new SFException("stream closed with its request");
        }
        try {
            return in.read(b, off, len);
        } catch (IOException e) {
            throw new SFException(e.toString());
        }
    }
}
