// Stands in for the device's VPN interface under Robolectric: establish() hands back a real descriptor.
package shadows;

import android.content.pm.PackageManager;
import android.net.InetAddresses;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Registered by tests with {@code @Config(shadows = ShadowVpnServiceBuilder.class)}. The String
 * overloads parse with android.net.InetAddresses, because the framework's parser is missing on the
 * JVM, and then go on to the framework's InetAddress overloads.
 */
@Implements(value = VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The apps left out of the last established interface, for tests to read. */
    public static List<String> disallowed = List.of();

    @RealObject private VpnService.Builder builder;
    private final List<String> excluded = new ArrayList<>();

    /** The framework checks the package through a system service Robolectric lacks; the app's package manager does here. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        excluded.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(InetAddresses.parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(InetAddresses.parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(InetAddresses.parseNumericAddress(address));
    }

    /** The read end of a fresh pipe stands in for the tun descriptor. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            pipe[1].close();
            disallowed = List.copyOf(excluded);
            return pipe[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
