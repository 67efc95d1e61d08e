package co.syvovex.datafreedom.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Picks the tun interface's private address and free local ports.
 */
public class VpnUtils {

    /**
     * The tun address with its /24 prefix, the subnet it lies in and the router address that
     * tun2socks takes.
     */
    public static class PrivateAddress {
        public final String mIpAddress;
        public final int mPrefixLength;
        public final String mSubnet;
        public final String mRouter;

        PrivateAddress(String prefix) {
            mIpAddress = prefix + ".1";
            mPrefixLength = 24;
            mSubnet = prefix + ".0";
            mRouter = prefix + ".2";
        }
    }

    /**
     * The first of the private /24 networks 172.16.0.0 to 172.31.0.0 that no interface of the
     * device uses.
     */
    public static PrivateAddress selectPrivateAddress() {
        Set<String> used = new HashSet<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    String text = address.getHostAddress();
                    used.add(text.substring(0, Math.max(text.lastIndexOf('.'), 0)));
                }
            }
        } catch (Exception ignored) {
        }
        for (int i = 16; i < 32; i++) {
            String prefix = "172." + i + ".0";
            if (!used.contains(prefix)) {
                return new PrivateAddress(prefix);
            }
        }
        return new PrivateAddress("172.31.0");
    }

    /**
     * The first port from start that can be bound, trying at most tries ports; -1 when none can.
     */
    public static int findAvailablePort(int start, int tries) {
        for (int port = start; port < start + tries; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (Exception ignored) {
            }
        }
        return -1;
    }
}
