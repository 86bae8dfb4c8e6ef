// Stand-in for the libbox engine (native, not served): the prefixes of one TunOptions list.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    public RoutePrefixIterator(List<RoutePrefix> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public RoutePrefix next() {
        return items.next();
    }
}
