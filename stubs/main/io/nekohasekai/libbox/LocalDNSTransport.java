// Stand-in for the libbox engine (native, not served): a bare type.
package io.nekohasekai.libbox;

public class LocalDNSTransport {
}
