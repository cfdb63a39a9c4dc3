// Stand-in for the system's VPN (not the native library): Robolectric hosts VpnService, but its
// Builder needs the platform's address parser and VPN manager. Here the Builder keeps the tunnel
// configuration it is given, checks allowed apps against the package manager, and establish() hands
// back a tunnel descriptor once the app is the prepared VPN, as the system does.
package svpnservice;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The configuration of the tunnel the system last established: addresses, routes, DNS, apps. */
    public static volatile List<String> established = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> config = new ArrayList<>();

    /**
     * Unlike Android, whose Builder throws IllegalArgumentException for a malformed address or
     * prefix length here and in addRoute and addDnsServer, this stub records any value.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        config.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        config.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        config.add("dns " + address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        config.add("app " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tun = File.createTempFile("tun", ".dev");
        tun.deleteOnExit();
        established = new ArrayList<>(config);
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
