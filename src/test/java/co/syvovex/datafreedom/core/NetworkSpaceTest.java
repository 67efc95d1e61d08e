/*
 * Checks NetworkSpace, which collects CIDR blocks marked included (true) or excluded (false) and
 * derives the blocks to route. The first test adds the default route plus exclusions. It then
 * checks that the positive list neither overlaps nor contains any exclusion and that its block
 * sizes add up to the remaining address count. The second test checks that IpAddress.containsNet
 * works in one direction only and that getIPv4Address masks to the network address.
 */
package co.syvovex.datafreedom.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The routes that establishVpn gives the device rest on getPositiveIPList and containsNet. */
public class NetworkSpaceTest {

    @Test
    public void positiveListIsTheDefaultRouteLessEveryExclusion() {
        NetworkSpace routes = new NetworkSpace();
        routes.addIP(new CIDRIP("127.0.0.1", 32), false);
        routes.addIP(new CIDRIP("0.0.0.0", 0), true);
        routes.addIP(new CIDRIP("10.0.0.0", 8), false);
        routes.addIP(new CIDRIP("172.16.0.0", 24), false);
        routes.addIP(new CIDRIP("8.8.8.8", 32), false);
        routes.addIP(new CIDRIP("8.8.4.4", 32), false);

        List<String> blocks = new ArrayList<>();
        // Each block adds 2^(32−prefix) addresses; a /8, for example, adds 16777216.
        long covered = 0;
        for (NetworkSpace.IpAddress block : routes.getPositiveIPList()) {
            blocks.add(block.toString());
            covered += 1L << (32 - block.networkMask);
            for (NetworkSpace.IpAddress excluded : routes.getNetworks(false)) {
                assertFalse(block + " overlaps " + excluded, block.containsNet(excluded) || excluded.containsNet(block));
            }
        }
        assertEquals((1L << 32) - (1L << 24) - 256 - 3, covered);
        // These blocks sit just past an exclusion, which shows where the default route was split.
        assertTrue(blocks.contains("11.0.0.0/8"));
        assertTrue(blocks.contains("8.8.8.9/32"));
        assertTrue(blocks.contains("172.16.1.0/24"));

        // After clear() no positive block is left, so the default route is gone as well.
        routes.clear();
        assertTrue(routes.getPositiveIPList().isEmpty());
    }

    @Test
    public void containsNetComparesWholeNetworks() {
        NetworkSpace.IpAddress multicast = new NetworkSpace.IpAddress(new CIDRIP("224.0.0.0", 3), true);
        assertTrue(multicast.containsNet(new NetworkSpace.IpAddress(new CIDRIP("239.1.2.3", 32), true)));
        assertFalse(multicast.containsNet(new NetworkSpace.IpAddress(new CIDRIP("192.0.0.0", 2), true)));
        assertFalse(multicast.containsNet(new NetworkSpace.IpAddress(new CIDRIP("0.0.0.0", 0), true)));
        // The /3 mask keeps the top three bits of 225 (11100001 becomes 11100000), which gives
        // 224.0.0.0.
        assertEquals("224.0.0.0", new NetworkSpace.IpAddress(new CIDRIP("225.1.2.3", 3), true).getIPv4Address());
    }
}
