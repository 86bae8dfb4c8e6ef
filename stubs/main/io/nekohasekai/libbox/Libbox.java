// Stand-in for the libbox engine (native, not served): its one-time setup.
package io.nekohasekai.libbox;

public final class Libbox {
    public static SetupOptions setupOptions;

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }
}
