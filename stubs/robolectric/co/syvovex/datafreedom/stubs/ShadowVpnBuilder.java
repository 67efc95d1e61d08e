/*
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, which on the JVM has no
 * device to build. It records the addresses, routes and DNS servers given to it, and establish()
 * hands out a real descriptor, on a temporary file, in place of the tun interface.
 */
package co.syvovex.datafreedom.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The builder that established the latest interface. */
    public static ShadowVpnBuilder last;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        last = this;
        return tun;
    }
}
