// Stand-in for the libbox engine (native, not served): a list of strings handed to the engine.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
