// Stand-in for the libbox engine (native, not served): the platform's network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
