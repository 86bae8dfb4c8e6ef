// Stand-in for the libbox engine (native, not served): what the engine asks of the platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    boolean useProcFS();
}
