// Stand-in for the libbox engine (native, not served): the settings that override a config's.
package io.nekohasekai.libbox;

public class OverrideOptions {
    public boolean autoRedirect;
}
