// Stand-in for the libbox engine (native, not served): the service's answers to the engine's commands.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload();

    void serviceStop();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);
}
