// Stand-in for the maker's com.mivino.lang library, which can't be had: an immutable count.
package com.mivino.lang;

public final class Counter {

    private final long value;

    public Counter() {
        this(0L);
    }

    public Counter(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}
