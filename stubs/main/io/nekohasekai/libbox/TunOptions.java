// Stand-in for the libbox engine (native, not served): the TUN that the engine asks the platform to open.
package io.nekohasekai.libbox;

public class TunOptions {
    public int mtu;
    public boolean autoRoute;
    public StringBox dnsServerAddress;
    public RoutePrefixIterator inet4Address;
    public RoutePrefixIterator inet6Address;
    public RoutePrefixIterator inet4RouteAddress;
    public RoutePrefixIterator inet6RouteAddress;
    public RoutePrefixIterator inet4RouteExcludeAddress;
    public RoutePrefixIterator inet6RouteExcludeAddress;
    public RoutePrefixIterator inet4RouteRange;
    public RoutePrefixIterator inet6RouteRange;
}
