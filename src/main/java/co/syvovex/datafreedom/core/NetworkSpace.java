/*
 * Each added network is stored as an IpAddress with its host bits cleared, in insertion order,
 * together with its included flag. getPositiveIPList starts from the included blocks and subtracts
 * the excluded blocks one after another. Each subtraction splits a block into halves recursively,
 * until every piece lies either wholly inside or wholly outside the excluded block.
 */
package co.syvovex.datafreedom.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * IPv4 networks added as included or excluded. getPositiveIPList gives what the included ones
 * cover less every excluded one, as CIDR blocks.
 */
public class NetworkSpace {

    public static class IpAddress {
        private final long netAddress;
        public int networkMask;
        public boolean included;

        public IpAddress(CIDRIP ip, boolean include) {
            networkMask = ip.len;
            included = include;
            netAddress = ip.getInt() & mask(networkMask);
        }

        private IpAddress(long netAddress, int networkMask, boolean include) {
            this.netAddress = netAddress;
            this.networkMask = networkMask;
            this.included = include;
        }

        private static long mask(int len) {
            // Length 24 gives 0xFFFFFF00. For length 0 the ones are shifted past bit 31 and the
            // 32-bit mask leaves 0, so a /0 block matches every address.
            return (0xFFFFFFFFL << (32 - len)) & 0xFFFFFFFFL;
        }

        public String getIPv4Address() {
            return String.format("%d.%d.%d.%d", (netAddress >> 24) & 0xFF, (netAddress >> 16) & 0xFF,
                    (netAddress >> 8) & 0xFF, netAddress & 0xFF);
        }

        /**
         * True when network lies wholly inside this one.
         */
        public boolean containsNet(IpAddress network) {
            return networkMask <= network.networkMask
                    && (network.netAddress & mask(networkMask)) == netAddress;
        }

        /**
         * This network less the excluded one, as the halves that remain.
         */
        private List<IpAddress> without(IpAddress excluded, List<IpAddress> out) {
            if (excluded.containsNet(this)) {
                return out;
            }
            if (!containsNet(excluded)) {
                out.add(this);
                return out;
            }
            long half = 1L << (31 - networkMask);
            new IpAddress(netAddress, networkMask + 1, included).without(excluded, out);
            new IpAddress(netAddress + half, networkMask + 1, included).without(excluded, out);
            return out;
        }

        @Override
        public String toString() {
            return getIPv4Address() + "/" + networkMask;
        }
    }

    private final List<IpAddress> mIpAddresses = new ArrayList<>();

    public void addIP(CIDRIP ip, boolean include) {
        mIpAddresses.add(new IpAddress(ip, include));
    }

    public void clear() {
        mIpAddresses.clear();
    }

    public Collection<IpAddress> getNetworks(boolean included) {
        List<IpAddress> networks = new ArrayList<>();
        for (IpAddress ip : mIpAddresses) {
            if (ip.included == included) {
                networks.add(ip);
            }
        }
        return networks;
    }

    public Collection<IpAddress> getPositiveIPList() {
        List<IpAddress> positive = new ArrayList<>(getNetworks(true));
        for (IpAddress excluded : getNetworks(false)) {
            List<IpAddress> remaining = new ArrayList<>();
            for (IpAddress ip : positive) {
                ip.without(excluded, remaining);
            }
            positive = remaining;
        }
        return positive;
    }
}
