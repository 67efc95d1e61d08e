package co.syvovex.datafreedom.core;

/**
 * An IPv4 network in CIDR form: an address and a prefix length.
 */
public class CIDRIP {
    public String mIp;
    public int len;

    public CIDRIP(String ip, int len) {
        this.mIp = ip;
        this.len = len;
    }

    /**
     * The address as an unsigned 32-bit number.
     */
    public long getInt() {
        long value = 0;
        for (String part : mIp.split("\\.")) {
            value = (value << 8) + Integer.parseInt(part);
        }
        return value;
    }

    @Override
    public String toString() {
        return mIp + "/" + len;
    }
}
