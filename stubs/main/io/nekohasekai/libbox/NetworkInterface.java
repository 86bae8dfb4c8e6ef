// Stand-in for the libbox engine (native, not served): one network interface as the platform reports it.
package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public boolean metered;
    public int flags;
    public StringIterator addresses;
    public StringIterator dnsServer;
}
