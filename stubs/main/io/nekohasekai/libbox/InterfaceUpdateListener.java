// Stand-in for the libbox engine (native, not served): told of the default network's changes.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
