// Stand-in for the libbox engine (native, not served): one string value.
package io.nekohasekai.libbox;

public final class StringBox {
    public final String value;

    public StringBox(String value) {
        this.value = value;
    }
}
