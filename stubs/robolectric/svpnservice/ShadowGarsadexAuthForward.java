// Stand-in for the native library libsvpnservice (its gateway session): GarsadexAuthForward's natives
// read and end the session of the stand-in gateway in ShadowGarsadexAuth.
package svpnservice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garsadex.ssl.easyapp.GarsadexAuthForward", isInAndroidSdk = false)
public class ShadowGarsadexAuthForward {
    @Implementation
    protected String nGetTwfid() {
        return ShadowGarsadexAuth.session();
    }

    @Implementation
    protected void nSetTwfid(String twfid) {
        ShadowGarsadexAuth.setSession(twfid);
    }

    @Implementation
    protected String nGetResultProperty(String key) {
        return ShadowGarsadexAuth.result(key);
    }

    @Implementation
    protected void nVpnLogout(boolean waitForEnd) {
        ShadowGarsadexAuth.logout();
    }
}
